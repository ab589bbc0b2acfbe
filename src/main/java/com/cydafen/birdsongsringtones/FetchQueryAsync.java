/*
 * Scans the media store in the background for ogg files in the ringtones, notifications or alarms
 * folders whose names follow the birds_ scheme. Each match becomes a ComplexSndPosition built from
 * the name's index in a list of known base names and its optional numeric suffix. The constructor
 * copies the known names, and doInBackground queries and parses the paths. On the main thread,
 * onPostExecute passes the list to the listener and then clears it, unless the task was cancelled.
 */
package com.cydafen.birdsongsringtones;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FetchQueryAsync extends AsyncTask<Void, Void, List<ComplexSndPosition>> {
    public static final String fileExt = "ogg";
    /**
     * Matches names such as birds_robin.ogg or birds_robin_2.ogg: letters and underscores ending
     * in a letter, then an optional underscore and single digit before the extension.
     */
    public static final String fileNamePattern = "birds_([a-zA-Z_]+)([a-zA-Z])(_\\d)?[.]" + fileExt;
    public static final String filePathPattern = "/(" + Environment.DIRECTORY_RINGTONES + "|" + Environment.DIRECTORY_NOTIFICATIONS + "|" + Environment.DIRECTORY_ALARMS + ")/" + fileNamePattern;
    public static final String fileNameQuerySelection = MediaStore.Audio.Media.MIME_TYPE + "='audio/" + fileExt + "' AND " + MediaStore.Audio.Media.DATA + " like ? ";
    /**
     * The LIKE filter only keeps rows whose data path ends in /birds_ something .ogg. The regex
     * then limits the matches to the three folders.
     */
    public static final String fileNameQuerySelectionArgs = "%/birds_%." + fileExt;

    private ContentResolver contentResolver;
    private String fileBase;
    private String fileKey;
    private ArrayList<String> knownFileNames = new ArrayList<>();
    private OnSuccessQueryFetchListener listener;

    public interface OnSuccessQueryFetchListener {
        void onSuccessQueryFetchListener(List<ComplexSndPosition> positions);
    }

    public FetchQueryAsync(ContentResolver contentResolver, String fileBase, String fileKey, ArrayList<String> knownFileNames, OnSuccessQueryFetchListener listener) {
        this.contentResolver = contentResolver;
        this.fileBase = fileBase;
        this.fileKey = fileKey;
        // The known names are copied into this task's own list, so later changes to the caller's
        // list do not affect matching.
        this.knownFileNames.addAll(knownFileNames);
        this.listener = listener;
    }

    protected List<ComplexSndPosition> doInBackground(Void... param) {
        List<ComplexSndPosition> positions = new ArrayList<>();

        //ogg files query
        String[] projection = new String[]{MediaStore.Audio.Media.DATA};
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        final String[] selectionArgs = new String[]{fileNameQuerySelectionArgs};

        final String selection = fileNameQuerySelection;
        Cursor cursor = null;

        //MEDIA STORE QUERY
        try {
            Pattern p = Pattern.compile(filePathPattern);

            cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);

            // A null cursor or a cursor with no rows leaves the list empty.
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String value = cursor.getString(cursor.getColumnIndex(projection[0]));
                    // find() is used rather than matches(), so the folder and name may sit at the
                    // end of a longer absolute path such as
                    // /storage/emulated/0/Ringtones/birds_robin_2.ogg.
                    if (value != null && p.matcher(value).find()) {
                        // Strips the folders and the extension: .../Ringtones/birds_robin_2.ogg
                        // becomes birds_robin_2.
                        String result = value.substring(value.lastIndexOf('/'));
                        result = result.replaceAll("/", "");
                        result = result.replace("." + fileExt, "");

                        try {
                            // Trace: birds_robin_2 gives baseStr birds_robin, with every _digit
                            // removed, and extStr 2, with every letter and underscore removed.
                            // Plain birds_robin gives an empty extStr, so the suffix stays 0.
                            String baseStr = result.replaceAll("(_\\d)", "");
                            String extStr = result.replaceAll("[a-zA-Z_]", "");


                            // indexOf gives -1 when the base name is not in the known list.
                            ComplexSndPosition complexSndPosition = new ComplexSndPosition(knownFileNames.indexOf(baseStr), 0);
                            if(!extStr.isEmpty()) complexSndPosition.extPosition = Integer.parseInt(extStr);

                            // Unknown names are dropped. Repeats are skipped through contains,
                            // which relies on ComplexSndPosition's equals.
                            if(complexSndPosition.basePosition != -1 && !positions.contains(complexSndPosition)) positions.add(complexSndPosition);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Cancellation is checked once per row, so a cancelled scan stops early with a
                    // partial list.
                    if (isCancelled()) break;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) { e.printStackTrace(); } finally {
            if (null != cursor) cursor.close();
        }

        return positions;
    }

    @Override
    protected void onPostExecute(List<ComplexSndPosition> result) {
        super.onPostExecute(result);
        if (isCancelled()) return;

        if (listener != null) listener.onSuccessQueryFetchListener(result);

        // The list is cleared right after the callback returns, so a listener must copy any
        // positions it wants to keep.
        result.clear();
    }
}
