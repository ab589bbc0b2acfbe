/*
 * Stand-in for the Android system's media provider (authority "media"), which serves MediaStore on
 * a device and which Robolectric does not have. The start and the tests register it with
 * Robolectric.setupContentProvider(MediaProvider.class, "media"). It keeps the audio table the
 * app reads and writes, and each row's bytes in a file under the external storage directory.
 */
package com.cydafen.birdsongsringtones.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {
    private static final String TABLE = "audio";
    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "external" and "external_primary" name the same primary volume, so one table serves both.
        for (String volume : new String[]{MediaStore.VOLUME_EXTERNAL, MediaStore.VOLUME_EXTERNAL_PRIMARY}) {
            // Only audio media URIs match; images, video, downloads and the generic files table
            // throw IllegalArgumentException here, whereas the device's provider serves them.
            MATCHER.addURI(MediaStore.AUTHORITY, volume + "/audio/media", AUDIO);
            MATCHER.addURI(MediaStore.AUTHORITY, volume + "/audio/media/#", AUDIO_ID);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "external.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The device's table has many more columns, such as date_added or duration, and
                // the device fills size and mime type from the file; here only the values given
                // are stored, and _size is never filled in.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "_data TEXT, _display_name TEXT, relative_path TEXT, title TEXT, "
                        + "mime_type TEXT, artist TEXT, _size INTEGER, is_ringtone INTEGER DEFAULT 0, "
                        + "is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, "
                        + "is_music INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] args = whereArgs(uri, selectionArgs);
        return helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        if (match(uri) == AUDIO) return "vnd.android.cursor.dir/audio";
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (match(uri) != AUDIO) throw new IllegalArgumentException("Unknown URI " + uri);
        ContentValues row = new ContentValues(values);
        String relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (relativePath != null && !relativePath.endsWith("/")) {
            // Android keeps relative paths with a trailing "/", e.g. "Ringtones/".
            relativePath += "/";
            row.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        }
        if (!row.containsKey(MediaStore.MediaColumns.DATA) && name != null) {
            File file = new File(Environment.getExternalStorageDirectory(),
                    (relativePath == null ? "" : relativePath) + name);
            row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        String data = row.getAsString(MediaStore.MediaColumns.DATA);
        if (!row.containsKey(MediaStore.MediaColumns.TITLE) && data != null) {
            // Like the media scanner: the file name without its extension.
            String fileName = new File(data).getName();
            int dot = fileName.lastIndexOf('.');
            row.put(MediaStore.MediaColumns.TITLE, dot > 0 ? fileName.substring(0, dot) : fileName);
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    /** Deletes the matching rows and the files they name. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        String[] args = whereArgs(uri, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        try (Cursor c = db.query(TABLE, new String[]{MediaStore.MediaColumns.DATA}, where, args, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) new File(c.getString(0)).delete();
            }
        }
        return db.delete(TABLE, where, args);
    }

    /** Opens the file behind one row, creating its folders when it is written for the first time. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (match(uri) != AUDIO_ID) throw new FileNotFoundException("Not a media item: " + uri);
        String data = null;
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c.moveToFirst()) data = c.getString(0);
        }
        if (data == null) throw new FileNotFoundException("No file for " + uri);
        File file = new File(data);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new FileNotFoundException("Cannot create " + parent);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
        return code;
    }

    /** The caller's selection, limited to the row id when the URI names one. */
    private static String where(Uri uri, String selection) {
        if (match(uri) == AUDIO) return selection;
        return "_id=?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (match(uri) == AUDIO) return selectionArgs;
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[1 + extra];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (extra > 0) System.arraycopy(selectionArgs, 0, args, 1, extra);
        return args;
    }
}
