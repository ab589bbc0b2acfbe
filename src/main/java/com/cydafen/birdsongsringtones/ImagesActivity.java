/*
 * Runs the main screen of a sound gallery. It groups animal sounds into categories, plays them
 * through an AudioPlayer, and copies a chosen sound into the media store to set it as ringtone,
 * notification, alarm or contact ringtone. onCreate restores state and reads the launching intent,
 * then initUI wires the views and builds the Gallery. selectAnimalType turns the chosen category
 * into selectedFlags, and refreshGallery turns those flags plus the search text into gallery
 * entries. Setting a sound goes from setSoundAsRingtone through permission checks to setRingtone,
 * and results come back in onActivityResult or onRequestPermissionsResult. Removing a sound
 * deletes media rows, records the default types it occupied in defaultTypes, and
 * clearDefaultRingtones restores or re-picks those defaults.
 */
package com.cydafen.birdsongsringtones;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.transition.TransitionManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.cydafen.birdsongsringtones.util.PositionSwitcher;
import com.cydafen.birdsongsringtones.util.Utilities;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.soldanor.audioplayer.AudioPlayer;
import com.soldanor.audioplayer.AudioPlayerListener;
import com.soldanor.catchexception.CatchException;
import com.soldanor.locale.LocaleManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;

/**
 * Activity that owns the gallery, playback, ringtone setting and removal, interstitial gating and
 * the menu dialogs. It builds on the wiki web view base class, whose fields (metrics, wiki_links,
 * mInterstitial, mModelessDialog, mShowSoundExtensions and the remote-config flags) it reads and
 * writes throughout.
 */
public class ImagesActivity extends WikiWebView {
    /**
     * Run count below which showQuitDialog hides the rating prompt and turns the rate button into
     * an "other apps" button.
     */
    final static public int RATE_TRIGGER = 2;
    /**
     * Sentinel shared by several fields and results: no ringtone picker type, no pending removal
     * position, and no media id found by findMediaId.
     */
    final static public int NONE = -1;

    // sorting types
    public static final int SORTING_TYPE_DEFAULT = 0;
    /**
     * Sorting values double as item indexes of the sorting dialog: 0 default, 1 ascending, 2
     * descending. showSortingTypeDialog passes sortingType as the checked index and switches on
     * the clicked index directly.
     */
    public static final int SORTING_TYPE_ASCENDING = 1;
    public static final int SORTING_TYPE_DESCENDING = 2;
    /**
     * Key used both in SharedPreferences, to persist the chosen sorting, and in the saved-instance
     * Bundle.
     */
    public static final String SORTING_TYPE_PREFIX = "sortingType";
    /**
     * Restored from the Bundle after recreation, otherwise read from preferences in onCreate. Any
     * non-default value makes refreshGallery call sortGallery instead of a plain notify.
     */
    private int sortingType;

    // animals type
    private ArrayList<String> animalNames;
    /**
     * Parallel to animalNames: a sound's basePosition indexes both lists, and the file name is the
     * base for resource lookups, media-store file names and like-list bounds.
     */
    private ArrayList<String> animalFileNames;
    // animals type values
    final static public int type_singing = 0;
    /**
     * Category values 0 to 5 select their own typed array in selectAnimalType. The values 97, 98
     * and 99 are pseudo-categories that load the all_animals array and build their flags from
     * usedPositions or likedPositions.
     */
    public final static int type_funny = 1;
    public final static int type_loud = 2;
    public final static int type_farm = 3;
    public final static int type_wild = 4;
    public final static int type_water_wading = 5;
    public final static int type_all_animals = 98;
    public final static int type_used = 97;
    public final static int type_favourites = 99;

    /**
     * Language list handed to the locale preparation in onCreate and to the language dialog from
     * the menu.
     */
    public final Languages mLanguages = new Languages();
    /**
     * Media-store URI of the sound inserted or updated by setRingtone. It is saved under
     * "newRingtonUri" in the Bundle, because the contact chooser result that writes it into a
     * contact can arrive after the activity was recreated.
     */
    private Uri newRingtoneUri = null;
    /**
     * Sound currently being set. It is kept across permission dialogs and settings screens so that
     * setRingtone can run again when their results arrive.
     */
    private ComplexSndPosition ringtonePosition = new ComplexSndPosition();
    /**
     * Target of setRingtone: 1 ringtone, 2 notification, 3 contact, 4 alarm. Any other value, such
     * as RingtoneManager.TYPE_ALL coming from a picker intent, marks the row as ringtone,
     * notification and alarm at once, but sets no system default.
     */
    private int setAsType = 0;
    /**
     * Sound pending removal. A basePosition of NONE means nothing is pending, and the removal
     * paths then return without deleting anything.
     */
    private ComplexSndPosition removePosition = new ComplexSndPosition();

    /**
     * Currently shown category, one of the type_ constants. It is restored from the Bundle or
     * defaults to the first entry of typeOrder, and a launcher action in the intent overrides
     * both.
     */
    private int animalsType; // selected animals type
    /**
     * One entry per element of the selected category's typed array, indexed by base position. A
     * nonzero entry means the sound belongs to the view before the search filter is applied.
     */
    private ArrayList<Integer> selectedFlags = new ArrayList<>();
    /**
     * Maps a base position to the masked resource name used for raw sounds and for cached
     * downloaded files.
     */
    private ResourceFileNamesMasker fileNameMasker = new ResourceFileNamesMasker();
    private AudioPlayer audioPlayer = null;
    /**
     * Created in initUI before the first selectAnimalType. Several callbacks still null-check it
     * because they can run around destruction.
     */
    private Gallery gallery = null;
    /**
     * Gallery keys that were started and not yet stopped. playSound adds to it without removing
     * earlier keys, so it can hold several entries until stopAllPlaying clears them all; an empty
     * list makes the back key show the quit dialog.
     */
    private List<Integer> playingIds = new ArrayList<>();

    // used to restore default ringtone after removing rings
    private ConcurrentHashMap<Integer, Boolean> defaultTypes = new ConcurrentHashMap<>();
    /**
     * Set to true just before a dialog action that opens another dialog, a permission request or
     * the language dialog. The closing dialog's dismiss listener then leaves the banner paused,
     * and the next screen restores it.
     */
    private boolean keepBannerHidden = false;

    // for handling animals type
    private final ArrayList<Integer> typeOrder = new ArrayList<>(Arrays.asList(
            type_all_animals,
            type_used,
            type_favourites,
            type_singing,
            type_funny,
            type_loud,
            type_farm,
            type_wild,
            type_water_wading));

    /**
     * Base positions the user liked. updateLikeList drops any value past the end of
     * animalFileNames, so the favourites flags can be indexed safely.
     */
    private final ArrayList<Integer> likedPositions = new ArrayList<>(); // liked favorites
    /**
     * Sounds of this app found in the media store, filled only by the FetchQueryAsync listener.
     * They drive the Used category and the gallery's trash markers.
     */
    private final List<ComplexSndPosition> usedPositions = new ArrayList<>(); // used for rings

    /**
     * At most one query runs at a time: fetchUsedSounds cancels the previous task before starting
     * a new one, and onDestroy cancels the last one.
     */
    private FetchQueryAsync fetchTask = null;

    /**
     * RingtoneManager type requested by a picker intent, or NONE. When it is set, the Gallery is
     * built in picker mode, setRingtone returns the URI and finishes instead of changing defaults,
     * and the back key finishes instead of asking to quit.
     */
    private int ringtonePickerType = NONE;

    // for filtering
    private String filterText = "";

    /**
     * Zero until the radio group first reports a checked button. This skips the fade-in animation
     * for the selection made during initUI.
     */
    private int lastCheckedButtonId = 0;

    // for InterstitialAd
    private int playClicks = 0;
    /**
     * Counted per click, and each counter resets to 0 only in onAdShowedFullScreenContent. If no
     * ad is loaded when the threshold is reached, the count keeps growing and the next loaded ad
     * shows on the next click.
     */
    private int pauseClicks = 0;

    // for set ringtone
    public static final int REQUEST_PICKER_FOR_DEFAULT_SOUND_CODE = 730731323;
    public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 73729;
    public static final int REQUEST_PERMISSION_CODE = 73073123;
    public static final int WRITE_SETTINGS_PERMISSION_CODE = 73073124;
    public static final int WRITE_CONTACT_STORAGE_PERMISSION_CODE = 73073129;
    public static final int WRITE_STORAGE_PERMISSION_CODE = 73073130;
    public static final int REQUEST_PERMISSION_FOR_REMOVING_ALL_RINGS_CODE = 730731125;
    public static final int REQUEST_PERMISSION_FOR_REMOVING_ONE_RING_CODE = 730731227;
    public static final int WRITE_SETTINGS_PERMISSION_FOR_REMOVING_ALL_RINGS_CODE = 730731126;
    public static final int WRITE_SETTINGS_PERMISSION_FOR_REMOVING_ONE_RING_CODE = 730731228;
    /**
     * Preference key prefix for the saved previous default sound. The key is the prefix followed
     * by the RingtoneManager type, so TYPE_RINGTONE (1) is stored under "defaultType1".
     */
    private static String defaultTypePrefix = "defaultType";

    /**
     * Maps each category radio button to its type. A click on a view with any other id does
     * nothing.
     */
    View.OnClickListener buttonGroupClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.buttonGroup0:
                    selectAnimalType(type_singing);
                    break;
                case R.id.buttonGroup1:
                    selectAnimalType(type_funny);
                    break;
                case R.id.buttonGroup2:
                    selectAnimalType(type_loud);
                    break;
                case R.id.buttonGroup3:
                    selectAnimalType(type_farm);
                    break;
                case R.id.buttonGroup4:
                    selectAnimalType(type_wild);
                    break;
                case R.id.buttonGroup5:
                    selectAnimalType(type_water_wading);
                    break;
                case R.id.buttonGroup97:
                    selectAnimalType(type_used);
                    break;
                case R.id.buttonGroup98:
                    selectAnimalType(type_all_animals);
                    break;
                case R.id.buttonGroup99:
                    selectAnimalType(type_favourites);
                    break;
            }
        }
    };

    /**
     * Moves to the next entry of typeOrder (all, used, favourites, then the six categories),
     * skipping Used when usedPositions is empty and Favourites when likedPositions is empty. From
     * all_animals at index 0, with neither list filled: 1 is Used, which is skipped to 2; 2 is
     * Favourites, which is skipped to 3; singing is selected. At the last entry the index runs
     * past the end and nothing changes.
     */
    public void onChangeToNextAnimalsType() {
        int index = typeOrder.indexOf(animalsType) + 1;
        // Used comes before Favourites in typeOrder, so it is checked first. After it is skipped,
        // the next check sees Favourites, so both can be skipped in one step.
        if (index < typeOrder.size() && typeOrder.get(index) == type_used) {
            if (usedPositions.size() == 0)
                index += 1;
        }
        if (index < typeOrder.size() && typeOrder.get(index) == type_favourites) {
            if (likedPositions.size() == 0)
                index += 1;
        }
        if (index < typeOrder.size())
            selectAnimalType(typeOrder.get(index));
    }

    /**
     * Mirror of the forward step: Favourites is checked before Used because it comes later in
     * typeOrder. From singing at index 3, with both lists empty, the index goes 2, then 1, then 0,
     * which selects all animals. At index 0 the result is -1 and nothing changes.
     */
    public void onChangeToPreviousAnimalsType() {
        int index = typeOrder.indexOf(animalsType) - 1;
        if (index >= 0 && typeOrder.get(index) == type_favourites) {
            if (likedPositions.size() == 0)
                index -= 1;
        }
        if (index >= 0 && typeOrder.get(index) == type_used) {
            if (usedPositions.size() == 0)
                index -= 1;
        }

        if (index >= 0)
            selectAnimalType(typeOrder.get(index));
    }

    /**
     * Stops playback, then rebuilds the view for a category: it loads the category's typed array,
     * checks and scrolls to its radio button, rebuilds selectedFlags, sets the list background and
     * refreshes the gallery. Many paths call it to redraw the current type.
     */
    private void selectAnimalType(int animalsType) {
        stopSound();

        this.animalsType = animalsType;
        Resources res = getResources();
        TypedArray selectedBirds;
        int id;

        // Any value not listed, including the three pseudo-types, falls to the default branch.
        // That branch uses the all_animals array, so flags for Used and Favourites are sized to
        // the whole list.
        switch (animalsType) {
            case type_singing:
                selectedBirds = res.obtainTypedArray(R.array.singing);
                id = R.id.buttonGroup0;
                break;
            case type_funny:
                selectedBirds = res.obtainTypedArray(R.array.funny);
                id = R.id.buttonGroup1;
                break;
            case type_loud:
                selectedBirds = res.obtainTypedArray(R.array.loud);
                id = R.id.buttonGroup2;
                break;
            case type_farm:
                selectedBirds = res.obtainTypedArray(R.array.farm);
                id = R.id.buttonGroup3;
                break;
            case type_wild:
                selectedBirds = res.obtainTypedArray(R.array.wild);
                id = R.id.buttonGroup4;
                break;
            case type_water_wading:
                selectedBirds = res.obtainTypedArray(R.array.water);
                id = R.id.buttonGroup5;
                break;
            case type_all_animals:
            case type_used:
            case type_favourites:
            default:
                selectedBirds = res.obtainTypedArray(R.array.all_animals);
                // Among the pseudo-types, 99 checks the Favourites button, 97 the Used button, and
                // everything else the All button.
                id = animalsType == type_favourites ? R.id.buttonGroup99 : (animalsType == type_used ? R.id.buttonGroup97 : R.id.buttonGroup98);
                break;
        }

        // Checking the button fires the RadioGroup listener set in initUI, which plays the fade-in
        // unless this is the first check.
        RadioButton button = findViewById(id);
        button.setChecked(true);

        scrollToButton(button);

        // Favourites: all flags start at 0, then each liked position is set to 1. This relies on
        // updateLikeList having removed positions that fall outside the all_animals array length.
        if (animalsType == type_favourites) {
            selectedFlags.clear();
            for (int i = 0; i < selectedBirds.length(); i++)
                selectedFlags.add(0);
            for (int i = 0; i < likedPositions.size(); i++) {
                selectedFlags.set(likedPositions.get(i), 1);
            }
        } else if (animalsType == type_used) {
            // Used: several stored copies of one sound, differing only in extPosition, set the
            // same base flag, so each sound appears once.
            selectedFlags.clear();
            for (int i = 0; i < selectedBirds.length(); i++)
                selectedFlags.add(0);
            for (ComplexSndPosition position : usedPositions) {
                selectedFlags.set(position.basePosition, 1);
            }
        } else if (animalsType <= type_all_animals) {
            // Categories and all animals copy each array element as the flag, with 0 when an
            // element is not an integer. A value above 98 other than 99 matches no branch and
            // keeps the previous flags.
            selectedFlags.clear();
            for (int i = 0; i < selectedBirds.length(); i++)
                selectedFlags.add(selectedBirds.getInt(i, 0));
        }

        // The TypedArray is recycled only after every branch has read its length and values.
        selectedBirds.recycle();

        // Opaque list background for Used, Favourites or an open search box, transparent
        // otherwise. hideSearchBox applies the same rule when the box closes.
        if (animalsType == type_favourites || animalsType == type_used || isSearchBoxVisible()) {
            findViewById(R.id.gallery_list).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.listview_bkg, null));
        } else
            findViewById(R.id.gallery_list).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.transparent, null));

        refreshGallery();
    }

    /**
     * Runs 100 ms later and scrolls only if the button is clipped. If it sticks out on the left,
     * it scrolls to the button's left edge. If it sticks out on the right, it aligns the right
     * edges: with a visible range of 0..400 and a button at 350..450, it scrolls to 0 + (450 -
     * 400) = 50.
     */
    private void scrollToButton(final RadioButton button) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Rect visibleRect = new Rect();
                HorizontalScrollView scrollView = findViewById(R.id.buttonsGroup);
                scrollView.getDrawingRect(visibleRect);
                float buttonLeft = button.getX();
                float buttonRight = button.getWidth() + buttonLeft;
                // scroll only when the button is not fully visible
                if (visibleRect.left <= buttonLeft) {
                    // Both edges are inside the visible range, so no scroll is needed.
                    if (visibleRect.right >= buttonRight)
                        return;
                    buttonLeft = visibleRect.left + (buttonRight - visibleRect.right);
                }
                scrollView.scrollTo((int) buttonLeft, 0);
            }
        }, 100);
    }

    /**
     * Rebuilds the gallery from scratch. It copies the flags, applies the search filter, adds an
     * entry for each flagged and named position in PositionSwitcher order, sorts if needed and
     * selects the first entry. Every entry gets the height derived from the first image.
     */
    private void refreshGallery() {
        if (gallery != null)
            gallery.clear();

        // getSwitchedPosition maps display slot i to the index used for flags, names, links and
        // extensions, so entries are added in that order.
        PositionSwitcher ps = new PositionSwitcher(mContext);

        // The filter works on a copy, so selectedFlags keeps the unfiltered category. Clearing or
        // changing the query can then start again from the full set.
        ArrayList<Integer> flags = new ArrayList<>(selectedFlags);
        if (!filterText.isEmpty()) {
            for (int i = 0; i < ps.size(); i++) {
                int index = ps.getSwitchedPosition(i);
                // A position stays only if its original flag is nonzero, its name exists, it is
                // not the "--" placeholder, and it contains the query ignoring case. With the
                // query "ar", a flagged "Sparrow" stays and a flagged "Owl" is dropped.
                flags.set(index, selectedFlags.get(index) == 0 ? 0 :
                        ((index < animalNames.size() &&
                                !animalNames.get(index).contentEquals("--") &&
                                animalNames.get(index).toLowerCase().contains(filterText.toLowerCase()))
                                ? 1 : 0));
            }
        }

        // Per-position integers passed to gallery.add as the extension value, or 0 for every entry
        // when the remote flag turns extensions off.
        TypedArray ext = getResources().obtainTypedArray(R.array.animal_extensions);

        // Screen width in pixels, filled by getMetrics at the start of initUI. Every image is
        // scaled to this width.
        int imageWidth = metrics.widthPixels;

        ComplexSndPosition sndPosi = new ComplexSndPosition();
        int imageHeight = 0;
        boolean firstImage = true;
        for (int i = 0; i < ps.size(); i++) {
            int index = ps.getSwitchedPosition(i);

            // Unflagged or filtered-out positions are skipped, as are positions past the names
            // list or holding the "--" placeholder.
            if (flags.get(index) == 0)
                continue;

            if (index >= animalNames.size() || animalNames.get(index).contentEquals("--"))
                continue;

            // One ComplexSndPosition is reused for every entry with extPosition 0, so getPhotoId
            // resolves the base drawable of each sound.
            sndPosi.basePosition = index;
            sndPosi.extPosition = 0;

            // Only the first shown image is measured, and with inJustDecodeBounds no pixels are
            // decoded. Its scaled height is used for all entries: on a 1080 px screen, a 540x360
            // image gives a factor of 2.0 and a height of 720.
            if (firstImage) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                BitmapFactory.decodeResource(getResources(), getPhotoId(sndPosi), options);
                float scalingFactor = (float) imageWidth / options.outWidth;
                imageHeight = (int) (options.outHeight * scalingFactor);
                firstImage = false;
            }

            // Each entry carries its base index, name, wiki link from the same index, extension
            // value, size and drawable id.
            gallery.add(index, animalNames.get(index), wiki_links.get(index),
                    mShowSoundExtensions ? ext.getInt(index, 0) : 0, imageWidth, imageHeight, getPhotoId(sndPosi));
        }
        ext.recycle();

        // With a non-default sorting, sortGallery reorders the freshly added entries. Otherwise
        // the adapter is only notified of the change.
        if (sortingType != SORTING_TYPE_DEFAULT)
            sortGallery();
        else
            gallery.notifyDataSetChanged();

        gallery.setSelected(0);
    }

    /**
     * Copies the descriptor's whole content into a private temp file, then writes the title into
     * its tag. It returns the file, or null when reading or writing the tag fails; callers then
     * fall back to the descriptor and delete the file when done.
     */
    private File writeTempSoundFile(AssetFileDescriptor afd, String title) {
        // Writes to a private file named tmpsound followed by two random digits from 00 to 99,
        // such as tmpsound07.ogg, in the files directory. openFileOutput takes only the name, so
        // the short name is cut from the same path.
        String path = getFilesDir() + File.separator + String.format(Locale.ENGLISH,"tmpsound%02d.ogg", new Random().nextInt(100));
        String fileName = path.substring(path.lastIndexOf(File.separator) + 1);
        FileOutputStream outputStream = null;
        try {
            outputStream = this.openFileOutput(fileName, MODE_PRIVATE);
            int size;
            try {
                // The whole sound is read into one array sized from the descriptor length, cast to
                // int.
                size = (int) afd.getLength();
                byte[] bytes = new byte[size];
                try {
                    BufferedInputStream buf = new BufferedInputStream(afd.createInputStream());
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                    outputStream.write(bytes);
                } catch (IOException e) {
                    CatchException.logException(e);
                }
            } catch (Exception e) {
                CatchException.logException(e);
            }

        } catch (Exception e) {
            CatchException.logException(e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    outputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        File f;
        try {
            f = new File(path);
            // The tag library's Android option is switched on before the file is read.
            TagOptionSingleton.getInstance().setAndroid(true);
            AudioFile audioFile = AudioFileIO.read(f);
            org.jaudiotagger.tag.Tag tag = audioFile.getTag();
            // Only the title field is changed, and commit writes the tag back into the same temp
            // file.
            tag.setField(FieldKey.TITLE, title);
            audioFile.commit();

            // Reached only after a successful commit; any exception instead returns null.
            return f;
        } catch (IOException | CannotReadException | TagException | ReadOnlyFileException | InvalidAudioFrameException | CannotWriteException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gives the gallery the current usedPositions so it can mark the sounds that have stored
     * copies.
     */
    private void refreshTrashPositions() {
        if (gallery != null)
            gallery.updateTrashPositions(usedPositions);
    }

    /**
     * Starts a background media-store query for this app's stored sounds and replaces
     * usedPositions with the result. It returns early without read permission, which
     * hasReadStoragePermission treats as granted from Q on.
     */
    private void fetchUsedSounds() {
        if (!hasReadStoragePermission())
            return;

        if (fetchTask != null)
            fetchTask.cancel(true);

        // The package name and title prefix are the same values setRingtone writes as ARTIST and
        // title, and the file names let the task map found files back to base positions.
        fetchTask = new FetchQueryAsync(getContentResolver(), getPackageNameForAudio(),
                getAppTitlePrefix(), animalFileNames, new FetchQueryAsync.OnSuccessQueryFetchListener() {
            @Override
            public void onSuccessQueryFetchListener(List<ComplexSndPosition> list) {
                // The list is replaced, not merged, so sounds deleted since the last query
                // disappear from Used. The trash markers and the Used button are then brought in
                // line.
                usedPositions.clear();
                usedPositions.addAll(list);
                refreshTrashPositions();
                showHideUsedGroup();
            }
        });
        fetchTask.execute();
    }

    /**
     * Called from onCreate after the name lists, state and audio player are ready. It needs this
     * order: metrics before any refreshGallery, the Gallery and like list before selectAnimalType,
     * and fetchUsedSounds last so its result finds the gallery in place.
     */
    @Override
    protected void initUI() {
        super.initUI();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RadioGroup radioGroup = findViewById(R.id.radioButtonsGroup);
        // Fades in each newly checked category button, except for the very first check.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (lastCheckedButtonId != 0) {
                    Animation anim = new AlphaAnimation(0.2f, 1.0f);
                    anim.setDuration(350);
                    RadioButton btn = findViewById(checkedId);
                    btn.startAnimation(anim);
                }

                lastCheckedButtonId = checkedId;
            }
        });

        // Puts a custom behavior on the app bar.
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        appBarLayoutParams.setBehavior(new FixAppBarLayoutBehavior());

        // The floating button opens the restart info dialog without the error-report button.
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showRestartInfoDialog(false);
            }
        });

        // init filtering box
        final SearchView searchView = findViewById(R.id.filteringBox);

        // After recreation with a saved query, the box is reopened and the text put back. The
        // query listener is attached only further down, so this setQuery triggers no refresh;
        // selectAnimalType at the end of initUI refreshes using filterText.
        if (!filterText.isEmpty() && !isSearchBoxVisible()) {
            showSearchBox();
            searchView.setQuery(filterText, false);
        }

        // Toggles the search box and the soft keyboard together. Hiding also clears the query
        // through hideSearchBox.
        appBarLayout.findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!isSearchBoxVisible()) {
                    showSearchBox();
                    if (imm != null)
                        imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    if (imm != null)
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    hideSearchBox();
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Refreshes only when the trimmed text changes, so typing "owl " after "owl" does
                // not rebuild the gallery.
                if (!filterText.equals(newText.trim())) {
                    filterText = newText.trim();
                    refreshGallery();
                }
                return false;
            }
        });

        findViewById(R.id.button_menu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showMenuDialog();
            }
        });

        // Shows the interstitial held for the ad button, if one is loaded.
        findViewById(R.id.button_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInterstitialForADButton != null)
                    mInterstitialForADButton.show(ImagesActivity.this);
            }
        });

        // The second argument is true in picker mode.
        gallery = new Gallery(this, ringtonePickerType != NONE);
        // Restoring the like list also shows or hides the Favourites button, and falls back to all
        // animals if a restored Favourites view has nothing left.
        updateLikeList(LikeList.restoreLikeList(mContext));
        gallery.setLikeList(likedPositions);
        // When the network comes back, the gallery redraws.
        setOnNetworkReturnListener(new NetworkReturnListener() {
            @Override
            public void onNetworkReturn() {
                if (gallery != null)
                    gallery.notifyDataSetChanged();
            }
        });

        findViewById(R.id.buttonGroup0).setOnClickListener(buttonGroupClickListener);
        findViewById(R.id.buttonGroup1).setOnClickListener(buttonGroupClickListener);
        findViewById(R.id.buttonGroup2).setOnClickListener(buttonGroupClickListener);
        findViewById(R.id.buttonGroup3).setOnClickListener(buttonGroupClickListener);
        findViewById(R.id.buttonGroup4).setOnClickListener(buttonGroupClickListener);
        findViewById(R.id.buttonGroup5).setOnClickListener(buttonGroupClickListener);
        findViewById(R.id.buttonGroup97).setOnClickListener(buttonGroupClickListener);
        findViewById(R.id.buttonGroup98).setOnClickListener(buttonGroupClickListener);
        findViewById(R.id.buttonGroup99).setOnClickListener(buttonGroupClickListener);

        // Remote config and ad creation are started only when ads are not removed.
        if (!mRemoveAds)
            initRemoteConfig();

        // First fill of the gallery, with the type from state, intent or default.
        selectAnimalType(animalsType);

        // Fills usedPositions asynchronously. The Used button and the trash markers update when
        // the result arrives.
        fetchUsedSounds();
    }

    private String getAppTitlePrefix() {
        return getString(R.string.app_name) + ": ";
    }

    /**
     * Reads all ad and display flags from remote config twice. It reads them at once from the
     * defaults or the last activated values, and again after fetchAndActivate succeeds.
     * createAdsIfInitialized(true, true) runs after a successful fetch, after a failed one, or
     * when setup throws.
     */
    void initRemoteConfig() {
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            // Debuggable builds fetch with no minimum interval.
            long cacheExpiration = com.soldanor.myutilities.Utilities.isDebugable(mContext) ? 0 : 21600; // 6 hours in seconds.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(cacheExpiration)
                    .build();
            remoteConfig.setConfigSettingsAsync(configSettings);
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

            // The immediate read gives the UI working values before the network fetch completes.
            mShowAfterPlayInterstitial = remoteConfig.getBoolean("after_play_interstitial_enable");
            mShowAfterSetInterstitial = remoteConfig.getBoolean("after_set_interstitial_enable");
            mShowAfterPauseInterstitial = remoteConfig.getBoolean("after_pause_interstitial_enable");
            mShowBannerAds = remoteConfig.getBoolean("lower_banner_enable");
            mShowFilledStars = remoteConfig.getBoolean("show_filled_stars");
            mShowADButton = remoteConfig.getBoolean("show_ad_button");
            mShowAdaptiveBanner = remoteConfig.getBoolean("show_adaptive_banner");
            mBannerIdChoice = remoteConfig.getLong("lower_banner_id_choice");
            mInterstitialIdChoice =remoteConfig.getLong("interstitial_id_choice");
            mShowNonPersonalizedAds = remoteConfig.getBoolean("show_non_personalized_ads");
            mShowSoundExtensions = remoteConfig.getBoolean("show_sound_extensions");
            mPlayClicksToInterstitial = remoteConfig.getLong("play_clicks_to_interstitial");
            mPauseClicksToInterstitial = remoteConfig.getLong("pause_clicks_to_interstitial");
            mInterstitialFilteringTime = (int) remoteConfig.getLong("interstit_filtering_time");
            mShowSortOption = remoteConfig.getBoolean("show_sort_option");

            // The listeners are tied to the activity, so they are removed when it stops.
            remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(mActivity, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                boolean updated = task.getResult();

                                mShowAfterPlayInterstitial = remoteConfig.getBoolean("after_play_interstitial_enable");
                                mShowAfterSetInterstitial = remoteConfig.getBoolean("after_set_interstitial_enable");
                                mShowAfterPauseInterstitial = remoteConfig.getBoolean("after_pause_interstitial_enable");

                                mShowBannerAds = remoteConfig.getBoolean("lower_banner_enable");
                                mShowFilledStars = remoteConfig.getBoolean("show_filled_stars");
                                mShowADButton = remoteConfig.getBoolean("show_ad_button");
                                mShowAdaptiveBanner = remoteConfig.getBoolean("show_adaptive_banner");
                                mBannerIdChoice = remoteConfig.getLong("lower_banner_id_choice");
                                mInterstitialIdChoice =remoteConfig.getLong("interstitial_id_choice");
                                mShowNonPersonalizedAds = remoteConfig.getBoolean("show_non_personalized_ads");
                                boolean oldShowSoundExtensionsStatus = mShowSoundExtensions;
                                mShowSoundExtensions = remoteConfig.getBoolean("show_sound_extensions");
                                mPlayClicksToInterstitial = remoteConfig.getLong("play_clicks_to_interstitial");
                                mPauseClicksToInterstitial = remoteConfig.getLong("pause_clicks_to_interstitial");
                                mInterstitialFilteringTime = (int) remoteConfig.getLong("interstit_filtering_time");
                                mShowSortOption = remoteConfig.getBoolean("show_sort_option");

                                // The gallery is rebuilt only when extensions go from off to on.
                                // Going from on to off leaves the current entries until the next
                                // refresh.
                                if (!oldShowSoundExtensionsStatus && mShowSoundExtensions)
                                    selectAnimalType(animalsType);

                                // Ads are created only after the fetched values are in place, so
                                // they use the current flags.
                                createAdsIfInitialized(true, true);
                            }
                        }
                    })
                    .addOnFailureListener(mActivity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Ads are still created with the values read earlier when the fetch
                            // fails.
                            createAdsIfInitialized(true, true);
                        }
                    });
        }
        catch (Exception e) {
            // Creates the ads even when config setup throws.
            CatchException.logException(e);
            createAdsIfInitialized(true, true);
        }
    }

    /**
     * The search box's visibility alone stands for search mode; there is no separate flag.
     */
    private boolean isSearchBoxVisible() {
        return findViewById(R.id.filteringBox).getVisibility() == View.VISIBLE;
    }

    private void showSearchBox() {
        // Swaps the search button for the open box, shrinks the fab, turns the logo into a back
        // button that closes the search, and makes the list opaque.
        findViewById(R.id.button_search).setVisibility(View.GONE);
        ((FloatingActionButton) findViewById(R.id.fab)).setSize(FloatingActionButton.SIZE_MINI);
        // Animates the toolbar change.
        TransitionManager.beginDelayedTransition(findViewById(R.id.toolbar));
        SearchView sv = findViewById(R.id.filteringBox);
        sv.setVisibility(View.VISIBLE);
        sv.requestFocus();

        ImageView logo = findViewById(R.id.logo);
        logo.setBackgroundResource(R.drawable.search_back_button);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchBox();
            }
        });

        findViewById(R.id.gallery_list).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.listview_bkg, null));
    }

    private void hideSearchBox() {
        ((FloatingActionButton) findViewById(R.id.fab)).setSize(FloatingActionButton.SIZE_NORMAL);
        // Reverses showSearchBox.
        TransitionManager.beginDelayedTransition(findViewById(R.id.toolbar));
        findViewById(R.id.button_search).setVisibility(View.VISIBLE);
        SearchView sv = findViewById(R.id.filteringBox);
        sv.setVisibility(View.GONE);
        // Clearing the query fires onQueryTextChange. That resets filterText to empty and
        // refreshes the gallery if a filter was set.
        sv.setQuery("", false);

        ImageView logo = findViewById(R.id.logo);
        logo.setBackgroundResource(R.drawable.logo);
        logo.setOnClickListener(null);

        // The list stays opaque for Used and Favourites, matching selectAnimalType.
        if (animalsType != type_favourites && animalsType != type_used)
            findViewById(R.id.gallery_list).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.transparent, null));
    }

    private void updateLikeList(ArrayList<Integer> indexes) {
        // Replaces the liked list with the given indexes, then removes any index not smaller than
        // animalFileNames.size().
        likedPositions.clear();
        likedPositions.addAll(indexes);
        for (Integer index : indexes) {
            // index is an Integer, so remove(Object) drops the first equal value, not the element
            // at that position.
            if (index >= animalFileNames.size())
                likedPositions.remove(index);
        }

        // When likes remain, Favourites is shown and redrawn if it is the current view. When none
        // remain, the button hides and a Favourites view switches to all animals.
        if (likedPositions.size() > 0) {
            findViewById(R.id.buttonGroup99).setVisibility(View.VISIBLE);
            if (animalsType == type_favourites)
                selectAnimalType(animalsType);
            return;
        }

        findViewById(R.id.buttonGroup99).setVisibility(View.GONE);

        if (animalsType == type_favourites)
            selectAnimalType(type_all_animals);
    }

    private boolean showPauseInterstitial() {
        // Counts every pause click. The ad shows once the count reaches the remote threshold; with
        // a threshold of 3, the third pause is the first that can show it.
        ++pauseClicks;

        // Requires ads not removed, the pause ad enabled, an interstitial loaded and the threshold
        // reached. It returns true only when show was called, which the caller uses to skip the
        // rating dialog.
        if (!mRemoveAds && mShowAfterPauseInterstitial && mInterstitial != null && pauseClicks >= mPauseClicksToInterstitial) {
            // Callbacks shared by the three interstitial paths: dismissal loads the next ad after
            // the filtering time, a failure clears the ad and loads at once, and showing clears
            // the reference so the same ad is not shown again.
            mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    loadInterstitial(mInterstitialFilteringTime);

                    // The app's locale config is applied again with mLang after the ad closes.
                    LocaleManager.updateConfig(mContext, mLang);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    mInterstitial = null;
                    loadInterstitial(IMMEDIATELY);

                    LocaleManager.updateConfig(mContext, mLang);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    mInterstitial = null;

                    // The pause counter resets only when an ad was actually shown.
                    pauseClicks = 0;
                }
            });

            // Any visible toast is hidden before the full-screen ad appears.
            hideToast();
            mInterstitial.show(ImagesActivity.this);

            return true;
        }

        return false;
    }

    private boolean showSetInterstitial() {
        // No click counter here. The ad is also skipped while the activity is paused.
        if (!mRemoveAds && !isActivityPaused && mShowAfterSetInterstitial && mInterstitial != null) {
            mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    loadInterstitial(mInterstitialFilteringTime);

                    LocaleManager.updateConfig(mContext, mLang);
                    // The success toast is held back until the ad closes or fails, so it appears
                    // after the ad.
                    toastBottom(getSuccessMessage(), TOAST_TYPE_SUCCESS);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    mInterstitial = null;
                    loadInterstitial(IMMEDIATELY);

                    LocaleManager.updateConfig(mContext, mLang);
                    toastBottom(getSuccessMessage(), TOAST_TYPE_SUCCESS);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    // Clearing the reference on show keeps it from being shown twice. The
                    // replacement is loaded in the dismiss callback.
                    mInterstitial = null;
                }
                });

            hideToast();
            mInterstitial.show(ImagesActivity.this);

            return true;
        }

        return false;
    }

    private void playSoundWithAd(final int key, final ComplexSndPosition sndPosi) {
        // Shares the playClicks counter with showInterstitialAndDownloadAndPlaySound.
        ++playClicks;

        // When the ad shows, playback is postponed to its dismiss or failure callback. Otherwise
        // the sound plays at once.
        if (!mRemoveAds && mShowAfterPlayInterstitial && mInterstitial != null && playClicks >= mPlayClicksToInterstitial) {
            mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    loadInterstitial(mInterstitialFilteringTime);

                    LocaleManager.updateConfig(mContext, mLang);

                    // Only logged; playSound itself skips the player when it is null.
                    if (audioPlayer == null)
                        CatchException.log("sound==null in onAdDismissedFullScreenContent()");
                    // Plays the sound once the ad has closed.
                    playSound(key, sndPosi);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    mInterstitial = null;
                    loadInterstitial(IMMEDIATELY);

                    LocaleManager.updateConfig(mContext, mLang);

                    if (audioPlayer == null)
                        CatchException.log("sound==null in onAdFailedToShowFullScreenContent()");
                    playSound(key, sndPosi);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    mInterstitial = null;

                    playClicks = 0;
                }
            });

            hideToast();
            mInterstitial.show(ImagesActivity.this);

            return;
        }

        // No ad was shown, so the sound plays right away.
        playSound(key, sndPosi);
    }

    public void showInterstitialAndDownloadAndPlaySound(final int key, final ComplexSndPosition sndPosi) {
        // Same gating as playSoundWithAd on the same counter, but the action after the ad is the
        // gallery's download-and-play for the given key and position.
        ++playClicks;

        if (!mRemoveAds && mShowAfterPlayInterstitial && mInterstitial != null && playClicks >= mPlayClicksToInterstitial) {
            mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    loadInterstitial(mInterstitialFilteringTime);

                    LocaleManager.updateConfig(mContext, mLang);

                    // The gallery may have been destroyed while the ad was on screen.
                    if (gallery != null)
                        gallery.downloadAndPlaySoundFile(sndPosi, key);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    mInterstitial = null;
                    loadInterstitial(IMMEDIATELY);

                    LocaleManager.updateConfig(mContext, mLang);

                    if (gallery != null)
                        gallery.downloadAndPlaySoundFile(sndPosi, key);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    mInterstitial = null;

                    playClicks = 0;
                }
            });

            hideToast();
            mInterstitial.show(ImagesActivity.this);

            return;
        }

        if (gallery != null)
            gallery.downloadAndPlaySoundFile(sndPosi, key);
    }

    private void releaseAudioPlayer() {
        if (audioPlayer != null) {
            // Setting the field to null makes stopSound and playSound skip the player from then
            // on.
            audioPlayer.release();
            CatchException.log("releaseSound()");
            audioPlayer = null;
        }
    }

    private boolean deleteAllRings() {
        //The columns we want
        String[] projection = new String[]{MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.DATA};

        // Deletes every stored copy of this app's sounds. It queries external audio rows with an
        // ogg mime type and a path containing "/birds_", keeps those whose name, without copy
        // suffixes, is a known file name and whose path matches FetchQueryAsync.filePathPattern,
        // and removes each row. It returns true when at least one row was deleted.
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        Cursor cur = null;
        ContentResolver cr = getContentResolver();
        int rowsDeleted = 0;
        try {
            // Only rows matching both the SQL LIKE and this regex are touched.
            Pattern pattern = Pattern.compile(FetchQueryAsync.filePathPattern);
            String criteria = "mime_type='audio/ogg' AND " + MediaStore.Audio.AudioColumns.DATA + " like ? ";
            String[] paramArray = new String[] { "%/birds_%.ogg" };

            cur = cr.query(uri, projection, criteria, paramArray, null);
            if ((cur != null) && (cur.getCount() > 0)) {
                cur.moveToFirst();
                String data;
                // The three current default names are read once before the loop, so each row is
                // compared with the defaults as they were before any deletion.
                Set<Map.Entry<Integer,String>> ringNames = getDefaultRingtoneNames().entrySet();
                do {
                    data = cur.getString(cur.getColumnIndex(projection[1]));
                    long id;
                    if (data != null) {
                        // Takes the file name after the last "/" and drops ".ogg". For
                        // ".../birds_x_2.ogg" this gives "birds_x_2".
                        String fileName = data.substring(data.lastIndexOf('/')).replaceAll("/", "");
                        fileName = fileName.replace(".ogg", "");
                        // Removing each "_" followed by one digit turns "birds_x_2" into
                        // "birds_x", so every copy of a sound maps back to its base name in
                        // animalFileNames.
                        if (animalFileNames.indexOf(fileName.replaceAll("(_\\d)", "")) != -1
                                && pattern.matcher(data).find()) {
                            // check is default
                            for (Map.Entry<Integer,String> entry : ringNames) {
                                // A default whose name equals the row's full name, suffix
                                // included, is recorded in defaultTypes. clearDefaultRingtones
                                // later restores or re-picks that type.
                                if (entry.getValue().equals(fileName))
                                    defaultTypes.put(entry.getKey(), true);
                            }

                            id = cur.getLong(cur.getColumnIndex(projection[0]));

                            // Before Q, the file on disk is deleted as well as the row; from Q on,
                            // only the media-store row is deleted.
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                                File soundFile = new File(data);
                                if (soundFile.exists())
                                    soundFile.delete();
                            }

                            // Each row is deleted by its own id URI, and the counts are summed.
                            Uri rowUri = ContentUris.withAppendedId(uri, id);
                            if (rowUri != null)
                                rowsDeleted += cr.delete(rowUri, null, null);
                        }
                    }
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null)
                cur.close();
        }

        // Used list and trash markers are refreshed after the deletions.
        fetchUsedSounds();

        return rowsDeleted > 0;
    }

    /**
     * Same query as deleteAllRings, but deletes only rows whose file name equals this position's
     * unmasked name, including any "_N" suffix. Default types using that exact name are recorded
     * in defaultTypes first. It returns true when at least one row was deleted.
     */
    private boolean deleteRing(ComplexSndPosition position) {
        Pattern pattern;

        //The columns we want
        String[] projection = new String[]{MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.DATA};

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // For base name "x" and extPosition 2, the match is "x_2". A null name matches nothing.
        String matchedFileName = getUnmaskedFileName(position);
        Cursor cur = null;
        ContentResolver cr = getContentResolver();
        int rowsDeleted = 0;
        try {
            pattern = Pattern.compile(FetchQueryAsync.filePathPattern);
            String criteria = "mime_type='audio/ogg' AND " + MediaStore.Audio.AudioColumns.DATA + " like ? ";
            String[] paramArray = new String[]{"%/birds_%.ogg"};

            cur = cr.query(uri, projection, criteria, paramArray, null);

            if ((cur != null) && (cur.getCount() > 0)) {
                cur.moveToFirst();
                String data;
                long id;
                Set<Map.Entry<Integer,String>> ringNames = getDefaultRingtoneNames().entrySet();
                do {
                    data = cur.getString(cur.getColumnIndex(projection[1]));
                    if (data != null) {
                        if (matchedFileName != null && pattern.matcher(data).find() && matchedFileName.contentEquals(data.substring(data.lastIndexOf('/')).replaceAll("/", "").replace(".ogg", ""))) {
                            // check is default
                            for (Map.Entry<Integer,String> entry : ringNames) {
                                if (entry.getValue().equals(matchedFileName))
                                    defaultTypes.put(entry.getKey(), true);
                            }

                            id = cur.getLong(cur.getColumnIndex(projection[0]));

                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                                File soundFile = new File(data);
                                if (soundFile.exists())
                                    soundFile.delete();
                            }

                            Uri rowUri = ContentUris.withAppendedId(uri, id);
                            if (rowUri != null)
                                rowsDeleted += cr.delete(rowUri, null, null);
                        }
                    }
                } while (cur.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null)
                cur.close();
        }

        // Used list is refreshed whether or not anything was deleted.
        fetchUsedSounds();

        return rowsDeleted > 0;
    }

    private void showWriteStoragePermissionDialog() {
        // The rationale state is recorded so that neverAskAgainSelected can later tell whether a
        // further request would be ignored.
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Utilities.setShouldShowStatus(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);

        builder.setTitle(R.string.permissionRequired);

        builder.setMessage(getString(R.string.writeStoragePermissionInfo));

        builder.setPositiveButton(getResources().getString(R.string.buttonOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // From M on, once "never ask again" is in force, the app details screen opens and
                // its result returns under WRITE_STORAGE_PERMISSION_CODE. Otherwise a normal
                // storage request is made.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && Utilities.neverAskAgainSelected(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);

                    try {
                        startActivityForResult(intent, WRITE_STORAGE_PERMISSION_CODE);
                    } catch (Exception e) {
                        CatchException.logException(e);
                        toastBottom(getString(R.string.permissionIntentException), TOAST_TYPE_ERROR);
                    }
                } else {
                    // The request follows this dialog, so its dismissal must not restore the
                    // banner; onRequestPermissionsResult restores it.
                    keepBannerHidden = true;
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
                }
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.buttonNotNow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        // Clears the shared dialog reference and restores the banner, unless a permission request
        // is pending.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mModelessDialog = null;
                if (!keepBannerHidden)
                    restoreAdMobBanner();
            }
        });

        mModelessDialog = builder.create();
        mModelessDialog.setCancelable(true);
        mModelessDialog.setOwnerActivity(this);
        pauseBannerAd();
        // Reset before show, because the OK button sets it to true before the dismiss listener
        // runs.
        keepBannerHidden = false;
        mModelessDialog.show();
    }

    private void showContactsPermissionDialog() {
        // Records the rationale state of both permissions this dialog may request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Utilities.setShouldShowStatus(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_CONTACTS)) {
            Utilities.setShouldShowStatus(mContext, Manifest.permission.READ_CONTACTS);
        }

        String dialogMessage = getString(R.string.contactPermissionInfo);
        // Adds the storage explanation when read permission is missing.
        if (!hasReadStoragePermission())
            dialogMessage += "\n\n" + getString(R.string.writeStoragePermissionInfo);
        AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);

        builder.setTitle(R.string.permissionRequired);

        builder.setMessage(dialogMessage);

        builder.setPositiveButton(getResources().getString(R.string.buttonOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Goes to app details if either permission is set to never ask again. Otherwise it
                // requests contacts permissions, plus storage below Q where storage still needs a
                // runtime grant.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && (Utilities.neverAskAgainSelected(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        || Utilities.neverAskAgainSelected(mActivity, Manifest.permission.READ_CONTACTS))) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);

                    try {
                        startActivityForResult(intent, WRITE_CONTACT_STORAGE_PERMISSION_CODE);
                    } catch (Exception e) {
                        CatchException.logException(e);
                        toastBottom(getString(R.string.permissionIntentException), TOAST_TYPE_ERROR);
                    }
                } else {
                    keepBannerHidden = true;
                    // All variants share REQUEST_PERMISSION_CODE, and setAsType 3 sends the
                    // granted result straight to setRingtone.
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
                        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
                    else
                        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, REQUEST_PERMISSION_CODE);
                }
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.buttonNotNow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mModelessDialog = null;
                if (!keepBannerHidden)
                    restoreAdMobBanner();
            }
        });

        mModelessDialog = builder.create();
        mModelessDialog.setCancelable(true);
        mModelessDialog.setOwnerActivity(this);
        pauseBannerAd();
        keepBannerHidden = false;
        mModelessDialog.show();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Routes results of the contact chooser, the settings screens and the ringtone picker. The
        // settings screens return no grant status, so each branch checks permissions again.
        switch (requestCode) {
            case CONTACT_CHOOSER_ACTIVITY_CODE:
                if(resultCode == RESULT_OK){
                    try {
                        // newRingtoneUri comes from setRingtone or from the Bundle after
                        // recreation. Null gives error 8.
                        if (newRingtoneUri != null) {
                            Uri result = data.getData();
                            String id;
                            // get the contact id from the Uri
                            String[] projection = {ContactsContract.Contacts.LOOKUP_KEY};
                            // Reads only the contact's lookup key, which is column 0 of the
                            // one-column projection.
                            Cursor cursor = getContentResolver().query(result, projection, null, null, null);
                            cursor.moveToFirst();
                            if (cursor.getCount() > 0) {
                                // column index of the lookup key
                                int columnIndex = 0;
                                id = cursor.getString(columnIndex);
                                cursor.close();

                                // Resolves the lookup key to the contact's current URI. A null
                                // result gives error 6.
                                Uri contactLookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, id);
                                Uri contactUri = ContactsContract.Contacts.lookupContact(getContentResolver(), contactLookupUri);

                                if (contactUri != null) {
                                    // set the selected audio as the custom ringtone
                                    ContentValues values = new ContentValues(1);
                                    // Writes the media-store URI as the contact's custom ringtone.
                                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newRingtoneUri.toString());
                                    getContentResolver().update(contactUri, values, null, null);
                                    // The success toast shows only if neither the set interstitial
                                    // nor the rating dialog appeared; the interstitial shows the
                                    // same toast itself when it closes.
                                    if (!showSetInterstitial() && !MyRatingDialog.showRatingDialogIfNeeded(ImagesActivity.this, true))
                                        toastBottom(getSuccessMessage(), TOAST_TYPE_SUCCESS);
                                } else {
                                    toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 6", TOAST_TYPE_ERROR);
                                    CatchException.log("ImagesActivity::onActivityResult Error code: 6");
                                }
                            } else {
                                cursor.close();
                                toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 7", TOAST_TYPE_ERROR);
                                CatchException.log("ImagesActivity::onActivityResult Error code: 7");
                            }
                        } else {
                            toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 8", TOAST_TYPE_ERROR);
                            CatchException.log("ImagesActivity::onActivityResult Error code: 8");
                        }
                    } catch (Exception e) {
                        if (com.soldanor.myutilities.Utilities.isDebugable(mContext))
                            e.getMessage();

                        CatchException.logException(e);
                        toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 4", TOAST_TYPE_ERROR);
                    }
                }
            break;
            // Back from the write-settings screen while setting a sound.
            case WRITE_SETTINGS_PERMISSION_CODE:
                if (canWriteSettings()) {
                    setRingtone();
                } else {
                    toastBottom(R.string.permissionNotGranted, TOAST_TYPE_INFO);
                }
                break;
            // Back from app details after the contacts dialog; all three permissions are needed.
            case WRITE_CONTACT_STORAGE_PERMISSION_CODE:
                if (hasWritePermission() && hasContactsPermission() && hasWriteContactsPermission()) {
                    setRingtone();
                } else {
                    toastBottom(R.string.permissionNotGranted, TOAST_TYPE_INFO);
                }
                break;
            // Back from the write-settings screen while removing all sounds.
            case WRITE_SETTINGS_PERMISSION_FOR_REMOVING_ALL_RINGS_CODE:
                if (canWriteSettings()) {
                    // The non-short-circuit & makes clearDefaultRingtones run even when nothing
                    // was deleted. Success shows only when rows were deleted and no picker was
                    // opened; when the picker opens, its result shows success instead.
                    if (deleteAllRings() & !clearDefaultRingtones()) {
                        toastBottom(getString(R.string.success), TOAST_TYPE_NORMAL);
                    }
                } else {
                    toastBottom(R.string.permissionNotGrantedForOperation, TOAST_TYPE_INFO);
                }
                break;
            case WRITE_SETTINGS_PERMISSION_FOR_REMOVING_ONE_RING_CODE:
                if (canWriteSettings()) {
                    // Runs only if a removal position is still pending.
                    if (removePosition.basePosition != NONE) {
                        if (deleteRing(removePosition) & !clearDefaultRingtones()) {
                            toastBottom(getString(R.string.success), TOAST_TYPE_NORMAL);
                        }
                    }
                } else {
                    toastBottom(R.string.permissionNotGrantedForOperation, TOAST_TYPE_INFO);
                }
                break;
            // Back from app details after the storage dialog. It goes through
            // setRingtoneOrRequestPermission, since write-settings permission may still be
            // missing.
            case WRITE_STORAGE_PERMISSION_CODE:
                if (hasWritePermission()) {
                    setRingtoneOrRequestPermission();
                } else {
                    toastBottom(R.string.permissionNotGranted, TOAST_TYPE_INFO);
                }
                break;
            case REQUEST_PICKER_FOR_DEFAULT_SOUND_CODE:
                if (resultCode == RESULT_OK) {
                    // Applies the picked sound to every type still recorded in defaultTypes, that
                    // is, the types clearDefaultRingtones could not restore from preferences.
                    Uri pickerFinishUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (pickerFinishUri != null) {
                        try {
                            for (int type : defaultTypes.keySet()) {
                                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), type, pickerFinishUri);
                            }
                            toastBottom(getString(R.string.success), TOAST_TYPE_NORMAL);
                        } catch (Exception e) {
                            CatchException.logException(e);
                        }
                    }
                }
                // Cleared however the picker ends, so a later removal does not act on these types.
                defaultTypes.clear();
                break;
        }
    }

    String getSuccessMessage() {
        // Alarm (4) shows an info text instead of the plain success text.
        return getString(setAsType == 4 ? R.string.the_need_to_set_alarm_sound_info : R.string.success);
    }

    private boolean hasContactsPermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasWriteContactsPermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean canWriteSettings() {
        boolean hasWriteSettingsPermission = true;
        // Before M, writing system settings needs no runtime grant, so this returns true.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWriteSettingsPermission = Settings.System.canWrite(mContext);
        }
        return hasWriteSettingsPermission;
    }

    private boolean hasReadStoragePermission() {
        // From Q on, read access is treated as granted without a check.
        if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ||
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private boolean hasWritePermission() {
        if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ||
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private boolean clearDefaultRingtones() {
        // Works through the default types recorded during deletion. A type is restored from the
        // URI saved under "defaultType" plus the type, when that URI still resolves to an
        // acceptable file, and is then removed from the map. Types left over are handed to the
        // system ringtone picker. It returns true when types remain, meaning the picker was
        // started or attempted.
        Set<Integer> types = new HashSet<>(defaultTypes.keySet());
        Uri ringUri;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        for (int type : types) {
            // Types with no saved URI are left for the picker.
            String soundPath = prefs.getString(defaultTypePrefix + type, null);
            if (soundPath != null) {
                try {
                    // getRingtoneFileName returns "" when the saved URI no longer resolves, so an
                    // unreachable saved default is not restored.
                    ringUri = Uri.parse(soundPath);
                    String fileName = getRingtoneFileName(ringUri);
                    // restore only a stored sound that is available, not cached and not one of ours
                    if (!fileName.isEmpty() && !fileName.equals("ringtone_cache") && !fileName.matches(FetchQueryAsync.fileNamePattern)) {
                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), type, ringUri);
                        // A restored type is removed, so it is not offered in the picker below.
                        if (defaultTypes != null)
                            defaultTypes.remove(type);
                    }
                } catch (Exception e) {
                    CatchException.logException(e);
                }
            }
        }
    
        if (defaultTypes.size() > 0) {
            // One picker covers every remaining type, and its result is applied to all of them in
            // onActivityResult.
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
            // Titles joined with commas from the type names; with ringtone and alarm pending, this
            // gives the ringtone string, a comma, then the alarm string. Types other than these
            // three add nothing.
            String titles = "";
            for (int type : defaultTypes.keySet()) {
                if (!titles.isEmpty())
                    titles += ",";
                switch (type) {
                    case RingtoneManager.TYPE_RINGTONE:
                        titles += getString(R.string.typeRingtone);
                        break;
                    case RingtoneManager.TYPE_NOTIFICATION:
                        titles += getString(R.string.typeNotification);
                        break;
                    case RingtoneManager.TYPE_ALARM:
                        titles += getString(R.string.typeAlarm);
                        break;
                }
            }
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, titles);
            try {
                startActivityForResult(intent, REQUEST_PICKER_FOR_DEFAULT_SOUND_CODE);
            } catch (Exception e) {
                CatchException.logException(e);
                toastBottom(getString(R.string.otherIntentException), TOAST_TYPE_ERROR);
            }
        }
        
        // True means the defaults were not all restored, which the callers use to withhold their
        // success toast.
        return defaultTypes.size() > 0;
    }

    private ConcurrentHashMap<Integer, String> getDefaultRingtoneNames() {
        ConcurrentHashMap<Integer, String> names = new ConcurrentHashMap<>();

        // Current default file name, without ".ogg", for ringtone, notification and alarm. An
        // unset default or a failed lookup gives "" for that type.
        List<Integer> types = Arrays.asList(RingtoneManager.TYPE_RINGTONE,
                RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM);
        for (Integer type : types) {
            try {
                Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), type);
                if (ringtoneUri != null) {
                    String fileName = getRingtoneFileName(ringtoneUri);
                    // replace removes every ".ogg" in the name, not only the suffix.
                    fileName = fileName.replace(".ogg", "");
                    names.put(type, fileName);
                } else
                    names.put(type, "");
            } catch (Exception e) {
                CatchException.logException(e);
                names.put(type, "");
            }
        }

        return names;
    }

    private String getRingtoneFileName(Uri uri) {
        // Queries the given URI itself, matching _ID against its last path segment, and returns
        // the part of DATA after the last "/". For ".../media/42", with DATA
        // ".../Ringtones/a.ogg", this gives "a.ogg".
        String recordId = uri.getLastPathSegment();
        String matchedFileName = "";
        // With no last segment, the result is "".
        if (recordId != null && !recordId.isEmpty()) {
            Cursor ringtoneCursor = null;
            //The columns we want
            String[] projection = new String[]{MediaStore.Audio.AudioColumns.DATA,};

            ContentResolver cr = getContentResolver();
            try {
                String criteria = MediaStore.Audio.AudioColumns._ID + " LIKE ?";
                String[] paramArray = new String[]{recordId};

                ringtoneCursor = cr.query(uri, projection, criteria, paramArray, null);
                if (ringtoneCursor != null) {
                    // On an empty cursor, moveToFirst fails and the next read throws. The catch
                    // then leaves "" as the result.
                    ringtoneCursor.moveToFirst();
                    String data = ringtoneCursor.getString(ringtoneCursor.getColumnIndex(projection[0]));
                    matchedFileName = data.substring(data.lastIndexOf('/')).replaceAll("/", "");
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ringtoneCursor != null)
                    ringtoneCursor.close();
            }
        }

        return matchedFileName;
    }

    private void setRingtoneOrRequestPermission() {
        // Sets the sound at once when system settings can be written. Otherwise it shows a dialog
        // whose OK opens the write-settings screen, and the result returns under
        // WRITE_SETTINGS_PERMISSION_CODE.
        if (canWriteSettings()) {
            setRingtone();
        } else {
            // canWriteSettings is true before M, so this branch is reached only from M on, and the
            // check holds.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);

                builder.setTitle(R.string.permissionRequired);

                builder.setMessage(getSetAsPermissionInfo());

                builder.setPositiveButton(getResources().getString(R.string.buttonOK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        try {
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CODE);
                        } catch (Exception e) {
                            CatchException.logException(e);
                            toastBottom(getString(R.string.permissionIntentException), TOAST_TYPE_ERROR);
                        }
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.buttonNotNow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mModelessDialog = null;
                        // This dialog sets no keepBannerHidden, so the banner comes back on every
                        // dismissal.
                        restoreAdMobBanner();
                    }
                });

                mModelessDialog = builder.create();
                mModelessDialog.setCancelable(true);
                mModelessDialog.setOwnerActivity(this);
                pauseBannerAd();
                mModelessDialog.show();
            }
        }
    }

    private String getSetAsPermissionInfo() {
        // The explanation matches the target: 2 notification, 3 contact, 4 alarm, and ringtone for
        // any other value.
        switch (setAsType) {
            case 2:
                return getString(R.string.settingsPermissionNotificationInfo);
            case 3:
                return getString(R.string.settingsPermissionContactRingtoneInfo);
            case 4:
                return getString(R.string.settingsPermissionAlarmInfo);
        }

        return getString(R.string.settingsPermissionRingtoneInfo);
    }

    private String getSoundTitle(ComplexSndPosition sndPosi) {
        // The app name prefix plus the sound name, with "_N" appended for extPosition N above 0:
        // "App: Name" with extPosition 2 becomes "App: Name_2".
        String name = getAppTitlePrefix() + animalNames.get(sndPosi.basePosition);
        if (sndPosi.extPosition > 0)
            name = String.format("%s_%d", name, sndPosi.extPosition);

        return name;
    }

    protected void setRingtone() {
        Uri pathUri;
        // Stores ringtonePosition as a sound file in the media store, updating an existing copy,
        // and then applies it. Before Q it copies a file into a public folder and registers its
        // path. From Q on it inserts or updates a media-store row and writes the bytes through a
        // content stream. Finally it returns the URI to a picker, sets the system default, or
        // opens the contact chooser, and then refreshes the used list.
        String title = getSoundTitle(ringtonePosition);
        String dirPrefix;
        switch (setAsType) {
            case 1:
                // The current default is saved before it is replaced, so a later removal can
                // restore it. Contact (3) changes no system default, so nothing is saved.
                saveDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE);
                dirPrefix = Environment.DIRECTORY_RINGTONES;
                break;
            case 2:
                saveDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION);
                dirPrefix = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case 4:
                saveDefaultRingtoneUri(RingtoneManager.TYPE_ALARM);
                dirPrefix = Environment.DIRECTORY_ALARMS;
                break;
            default:
                dirPrefix = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // Starts at null, so any failure below leads to error 3, or to a null result in picker
        // mode.
        newRingtoneUri = null;
        String maskedFileName = getMaskedFileName(ringtonePosition);
        String unmaskedFileName = getUnmaskedFileName(ringtonePosition);
        // Base sounds come from the bundled raw resource with the masked name. Extended sounds
        // come from the cached downloaded file built from the same masked name.
        if (ringtonePosition.extPosition == 0) {
            pathUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + maskedFileName);
        } else {
            pathUri = Uri.fromFile(new File(FileLoaderFromCachedURL.constructFilePath(mContext, maskedFileName)));
        }
        final ContentResolver resolver = getContentResolver();
        AssetFileDescriptor afd;
        try {
            // A missing source gives error 5 and stops before anything is written.
            afd = resolver.openAssetFileDescriptor(pathUri, "r");

        } catch (FileNotFoundException e) {
            if (com.soldanor.myutilities.Utilities.isDebugable(mContext))
                e.getMessage();

            CatchException.logException(e);
            toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 5", TOAST_TYPE_ERROR);
            return;
        }

        ContentValues contentValues = new ContentValues();
        // Media-store flags for the target. Contact (3) is flagged as a ringtone, and any other
        // value sets all three flags.
        switch (setAsType) {
            case 1:
                contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                break;
            case 2:
                contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                break;
            case 3:
                contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                break;
            case 4:
                contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
                break;
            default:
                contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
        }

        // Before Q, a real file is written to a public folder and registered by path.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            // Looks for the first writable folder ending in the target directory name. None found
            // gives error 1.
            File ringDir = getBestAvailableFilesDir(mContext, dirPrefix);
            if (ringDir == null) {
                toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 1", TOAST_TYPE_ERROR);
                return;
            }

            // The copy is named with the unmasked name, for example "x_2.ogg". An existing file
            // with that name is reused without copying again.
            File ringFile = new File(ringDir, unmaskedFileName + ".ogg");
            if (!ringFile.exists() && afd != null) {
                try (FileInputStream fileInputStream = afd.createInputStream();
                     FileOutputStream fileOutputStream = new FileOutputStream(ringFile)) {
                    // Copied in 1 KB chunks through try-with-resources, so both streams close on
                    // success and on failure.
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = fileInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, length);
                    }
                } catch (IOException e) {
                    if (com.soldanor.myutilities.Utilities.isDebugable(mContext))
                        e.getMessage();

                    // A partial copy would otherwise be reused as is on the next set.
                    ringFile.delete();
                    CatchException.logException(e);
                    toastBottom(R.string.ringtoneSetInsufficientMemory, TOAST_TYPE_ERROR);
                    return;
                }
            }
            // Checked after the copy step, which is skipped when afd is null.
            if (afd == null) {
                toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 2", TOAST_TYPE_ERROR);
                return;
            }

            // Picks the media table that matches the file's path.
            Uri soundUri = MediaStore.Audio.Media.getContentUriForPath(ringFile.getAbsolutePath());
            // Before Q, an existing row is found by comparing the full file path.
            long mediaId = findMediaId(soundUri, ringFile.getAbsolutePath(), resolver, dirPrefix);
            // A new row gets the path, title, size, mime type and the package name as ARTIST, and
            // is marked as not music.
            if (mediaId == NONE) {
                try {
                    contentValues.put(MediaStore.MediaColumns.DATA, ringFile.getAbsolutePath());
                    contentValues.put(MediaStore.MediaColumns.TITLE, title);  //the title of the ringtone
                    contentValues.put(MediaStore.MediaColumns.SIZE, ringFile.length());
                    contentValues.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
                    contentValues.put(MediaStore.Audio.Media.ARTIST, getPackageNameForAudio());
                    contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);

                    newRingtoneUri = resolver.insert(soundUri, contentValues);
                } catch (Exception e) {
                    CatchException.logException(e);
                }
            } else {
                try {
                    // An existing row only gets the new title and the target flags.
                    contentValues.put(MediaStore.Audio.Media.TITLE, title);  //the title of the ringtone
                    newRingtoneUri = ContentUris.withAppendedId(soundUri, mediaId);
                    resolver.update(newRingtoneUri, contentValues, null, null);
                } catch (Exception e) {
                    CatchException.logException(e);
                }
            }
        } else {
            // From Q on, the primary external volume is used, and an existing copy is found by
            // name within the target directory.
            Uri mediaStoreUri = MediaStore.Audio.Media.getContentUri("external_primary");
            long mediaId = findMediaId(mediaStoreUri, unmaskedFileName, resolver, dirPrefix);
            if (mediaId == NONE) {
                if (afd == null) {
                    toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 2", TOAST_TYPE_ERROR);
                    return;
                }
                // The tagged temp file is preferred. If it fails, the raw descriptor and its
                // length are used instead.
                File file = writeTempSoundFile(afd, title);
                long fileSize = (file != null) ? file.length() : afd.getLength();
                try {
                    // DISPLAY_NAME and RELATIVE_PATH are what findMediaId matches on the next
                    // call: the row then lies in dirPrefix and its path ends with
                    // "/<unmasked>.ogg".
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, unmaskedFileName + ".ogg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, dirPrefix);
                    contentValues.put(MediaStore.MediaColumns.SIZE, fileSize);
                    contentValues.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
                    contentValues.put(MediaStore.Audio.Media.ARTIST, getPackageNameForAudio());
                    contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);

                    // The insert creates the row, and the sound bytes are then streamed into it.
                    newRingtoneUri = resolver.insert(mediaStoreUri, contentValues);

                    try (OutputStream outputStream = getContentResolver().openOutputStream(newRingtoneUri)) {
                        // The whole sound is held in one array of fileSize bytes.
                        byte[] bytes = new byte[(int) fileSize];
                        try {
                            BufferedInputStream buf;
                            if (file != null) {
                                buf = new BufferedInputStream(new FileInputStream(file.getPath()));
                            } else {
                                buf = new BufferedInputStream(afd.createInputStream());
                            }

                            buf.read(bytes, 0, bytes.length);
                            buf.close();

                            outputStream.write(bytes);
                            outputStream.close();
                            outputStream.flush();
                        } catch (IOException e) {
                            CatchException.logException(e);
                            toastBottom(R.string.ringtoneSetInsufficientMemory, TOAST_TYPE_ERROR);
                            // The temp file is deleted on each early return and again after a
                            // normal insert.
                            if (file != null)
                                file.delete();
                            return;
                        }
                    } catch (Exception e) {
                        CatchException.logException(e);
                        // A failure to open the output stream is reported as missing permission.
                        toastBottom(R.string.permissionNotGranted, TOAST_TYPE_ERROR);
                        if (file != null)
                            file.delete();
                        return;
                    }
                } catch (Exception e) {
                    CatchException.logException(e);
                }
                if (file != null)
                    file.delete();
            } else {
                // An existing row gets fresh content from the tagged temp file, marked IS_PENDING
                // 1 while it is being written.
                if (afd != null) { // update File data
                    File file = writeTempSoundFile(afd, title);
                    if (file != null) {
                        long fileSize = file.length();
                        try {
                            // The first update applies the target flags together with IS_PENDING
                            // 1.
                            contentValues.put(MediaStore.Audio.Media.IS_PENDING, 1);

                            newRingtoneUri = ContentUris.withAppendedId(mediaStoreUri, mediaId);
                            resolver.update(newRingtoneUri, contentValues, null, null);

                            try (OutputStream outputStream = getContentResolver().openOutputStream(newRingtoneUri)) {
                                byte[] bytes = new byte[(int) fileSize];
                                try {
                                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file.getPath()));
                                    buf.read(bytes, 0, bytes.length);
                                    buf.close();
                                    outputStream.write(bytes);
                                    outputStream.close();
                                    outputStream.flush();
                                } catch (IOException e) {
                                    CatchException.logException(e);
                                }
                            } catch (Exception e) {
                                CatchException.logException(e);
                            }

                            // Afterwards the values hold only IS_PENDING 0, which the update below
                            // applies. Without a temp file, that update applies the target flags
                            // instead.
                            contentValues.clear();
                            contentValues.put(MediaStore.Audio.Media.IS_PENDING, 0);
                        } catch (Exception e) {
                            CatchException.logException(e);
                        }
                        file.delete();
                    }
                }
                // update ringtone settings
                try {
                    // Final update of the existing row, and the URI that is used from here on.
                    newRingtoneUri = ContentUris.withAppendedId(mediaStoreUri, mediaId);
                    resolver.update(newRingtoneUri, contentValues, null, null);
                } catch (Exception e) {
                    CatchException.logException(e);
                }
            }
        }

        // In picker mode, the URI goes back to the caller (null after a failure) and the activity
        // finishes, without touching system defaults or showing messages.
        if (ringtonePickerType != NONE) {
            Intent newIntent = new Intent();
            newIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, newRingtoneUri);
            setResult(RESULT_OK, newIntent);
            this.finish();
            return;
        }

        // No URI means none of the storage paths produced a row.
        if (newRingtoneUri == null) {
            toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 3", TOAST_TYPE_ERROR);
            return;
        }

        try {
            // Ringtone, notification and alarm become the system default at once. Contact opens
            // the chooser, continued in onActivityResult. Any other value stops at storing the
            // row.
            switch (setAsType) {
                case 1:
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newRingtoneUri);
                    if (!showSetInterstitial() && !MyRatingDialog.showRatingDialogIfNeeded(ImagesActivity.this, true)) {
                        toastBottom(getSuccessMessage(), TOAST_TYPE_SUCCESS);
                    }
                    break;
                case 2:
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, newRingtoneUri);
                    if (!showSetInterstitial() && !MyRatingDialog.showRatingDialogIfNeeded(ImagesActivity.this, true)) {
                        toastBottom(getSuccessMessage(), TOAST_TYPE_SUCCESS);
                    }
                    break;
                case 3:
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(
                            ContactsContract.Contacts.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    // Picks a contact with a phone number.
                    startActivityForResult(intent, CONTACT_CHOOSER_ACTIVITY_CODE);
                    break;
                case 4:
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM, newRingtoneUri);
                    if (!showSetInterstitial() && !MyRatingDialog.showRatingDialogIfNeeded(ImagesActivity.this, true)) {
                        toastBottom(getSuccessMessage(), TOAST_TYPE_SUCCESS);
                    }
                    break;
            }
        } catch (Exception e) {
            // Exceptions from setting defaults or starting the chooser are shown as a
            // missing-permission message.
            CatchException.logException(e);
            toastBottom(R.string.permissionNotGranted, TOAST_TYPE_INFO);
        }

        // The used list now includes the copy just stored.
        fetchUsedSounds();
    }

    private boolean hasBirdSoundFiles() {
        // True as soon as one row matches the same query and regex as deleteAllRings. The menu
        // checks it so that nothing is asked for when no copies exist.
        Cursor cur = null;
        String[] projection = new String[]{MediaStore.Audio.AudioColumns.DATA};
        boolean result = false;

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        ContentResolver cr = getContentResolver();
        try {
            Pattern pattern = Pattern.compile(FetchQueryAsync.filePathPattern);
            String criteria = "mime_type='audio/ogg' AND " + MediaStore.Audio.AudioColumns.DATA + " like ? ";
            String[] paramArray = new String[] { "%/birds_%.ogg" };

            cur = cr.query(uri, projection, criteria, paramArray, null);

            if ((cur != null) && (cur.getCount() > 0)) {
                cur.moveToFirst();
                do {
                    String data = cur.getString(cur.getColumnIndex(projection[0]));
                    if (data != null) {
                        boolean isBirdSound = pattern.matcher(data).find();
                        if (isBirdSound) {
                            result = true;
                            break;
                        }
                    }
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null)
                cur.close();
        }

        return result;
    }

    /**
     * Returns the media id of an existing copy, or -1 (NONE). Before Q, path is the full file path
     * compared with LIKE. From Q on, path is the unmasked name, and the first row under dirPrefix
     * + "/" whose DATA ends in "/" + path + ".ogg" wins.
     */
    private long findMediaId(Uri uri, String path, ContentResolver cr, String dirPrefix) {
        // Stays NONE unless a matching row is found; a query failure also leaves NONE.
        long id = NONE;
        //create the where filter to select only this file
        Cursor cur = null;
        try {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                //The columns we want
                String[] projection = new String[]{MediaStore.Audio.AudioColumns._ID};

                // Before Q, the row whose DATA matches the full path with LIKE is taken, using the
                // first row.
                String criteria = MediaStore.Audio.AudioColumns.DATA + " LIKE ?";
                String[] paramArray = new String[]{path};

                cur = cr.query(uri, projection, criteria, paramArray, null);

                if ((cur != null) && (cur.getCount() > 0)) {
                    cur.moveToFirst();
                    id = cur.getLong(cur.getColumnIndex(projection[0]));
                }
            } else {
                //The columns we want
                String[] projection = new String[]{  MediaStore.Audio.AudioColumns._ID,
                        MediaStore.MediaColumns.DATA
                };

                // LIKE with no wildcard here, so only rows stored directly in the folder, such as
                // "Ringtones/", are scanned.
                String criteria = MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?";
                String[] paramArray = new String[]{dirPrefix + "/"};

                cur = cr.query(uri, projection, criteria, paramArray, null);

                if ((cur != null) && (cur.getCount() > 0)) {
                    cur.moveToFirst();
                    String foundFilePath;
                    do {
                        foundFilePath = cur.getString(cur.getColumnIndex(projection[1]));
                        // The "/" before the name keeps "x_2" from matching ".../ax_2.ogg". The
                        // first row that matches wins.
                        if (foundFilePath != null &&
                                foundFilePath.endsWith("/" + path + ".ogg")) {
                            id = cur.getLong(cur.getColumnIndex(projection[0]));
                            break;
                        }
                    } while (cur.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null)
                cur.close();
        }

        return id;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Prepares the locale, layout, window flags, name lists, restored or default state, the
        // intent's category or picker type and the audio player, then builds the UI. Everything
        // initUI reads is set before it is called.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The language and country are settled before setContentView inflates the layout.
        com.soldanor.myutilities.Utilities.LocaleHolder localeHolder = com.soldanor.myutilities.Utilities.checkAndPrepareLanguage(mContext, mLanguages, mLang, mCountry);
        mLang = localeHolder.lang;
        mCountry = localeHolder.country;

        setContentView(R.layout.activity_images);

        setStatusBarColor();

        // The screen stays on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Both name lists come from parallel string arrays, so the same index names a sound and
        // its file.
        animalNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.animals)));
        animalFileNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.animals_files)));

        // After recreation the Bundle restores category, target, pending URI, both positions,
        // query and sorting. A fresh start uses the first typeOrder entry and the sorting saved in
        // preferences.
        if (savedInstanceState != null) {
            animalsType = savedInstanceState.getInt("animalsType", typeOrder.get(0));
            setAsType = savedInstanceState.getInt("setAsType", 0);
            final String st = savedInstanceState.getString("newRingtonUri", null);
            if (st != null) {
                newRingtoneUri = Uri.parse(st);
            }
            ringtonePosition.basePosition = savedInstanceState.getInt("basePositionForRingtone", 0);
            ringtonePosition.extPosition = savedInstanceState.getInt("extPositionForRingtone", 0);
            // NONE here means no removal was pending.
            removePosition.basePosition = savedInstanceState.getInt("basePositionForRemoving", NONE);
            removePosition.extPosition = savedInstanceState.getInt("extPositionForRemoving", 0);
            filterText = savedInstanceState.getString("filteringPhrase", filterText);
            sortingType = savedInstanceState.getInt(SORTING_TYPE_PREFIX, SORTING_TYPE_DEFAULT);
        } else {
            animalsType = typeOrder.get(0);

            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            sortingType = preferences.getInt(SORTING_TYPE_PREFIX, SORTING_TYPE_DEFAULT);
        }

        // set animalsType by intent
        Intent intent = getIntent();
        // The intent is read after the Bundle, so a launcher action also overrides a restored
        // category on recreation.
        String action = intent.getAction();
        int loadedType = NONE;
        // Two steps: the action name becomes a code, and the code becomes a category or picker
        // mode. "FARM" gives code 1, which maps to type_farm.
        if (action != null) {
            // for launcher
            switch (action) {
                case ("SINGING"):
                    loadedType = 0;
                    break;
                case ("FARM"):
                    loadedType = 1;
                    break;
                case ("LOUD"):
                    loadedType = 2;
                    break;
                case ("WILD"):
                    loadedType = 3;
                    break;
                case (RingtoneManager.ACTION_RINGTONE_PICKER):
                    loadedType = 4;
                    break;
            }

            switch (loadedType) {
                case (0):
                    animalsType = type_singing;
                    break;
                case (1):
                    animalsType = type_farm;
                    break;
                case (2):
                    animalsType = type_loud;
                    break;
                case (3):
                    animalsType = type_wild;
                    break;
                case (4):
                    // Picker mode reads the requested type and leaves the category unchanged.
                    ringtonePickerType = intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, NONE);
                    // A type of 0 or less, or a missing extra, means no picker mode.
                    if (ringtonePickerType <= 0) {
                        ringtonePickerType = NONE;
                    }
                    break;
            }
        }

        // Created before initUI, so gallery callbacks can play at once.
        audioPlayer = new AudioPlayer(mContext);
        audioPlayer.setListener(new AudioPlayerListener() {
            @Override
            public void setOnEndListener() {
                // At the end of a sound, all playing markers clear and the rating dialog may
                // appear.
                stopAllPlaying();

                MyRatingDialog.showRatingDialogIfNeeded(ImagesActivity.this, true);
            }
        });

        // init UI
        initUI();

        // Stores the version code and increments a run counter.
        Utilities.storeAppVersionCodeAndRunCounter(mContext);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e)
    {
        // Home, call, end-call and camera keys stop playback and are passed on. Back is fully
        // handled here and returns true.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_CAMERA:
                stopSound();
                break;
                // Back closes the first open layer: the search box, then the wiki view. If nothing
                // is playing it shows the quit dialog, or finishes in picker mode; otherwise it
                // only stops the sound.
                case KeyEvent.KEYCODE_BACK:
                    hideToast();
                    if (isSearchBoxVisible()) {
                        hideSearchBox();
                    } else if (showWikiWebView) {
                        closeWikiWebView();
                        }
                      else {
                        if (playingIds != null && playingIds.isEmpty()) {
                            if (ringtonePickerType == NONE) {
                                showQuitDialog();
                            }
                            else {
                                finish();
                            }
                        }
                        else {
                            stopSound();
                        }
                    }
                    return true;
        }

        return super.onKeyDown(keyCode, e);
    }

    private void setStatusBarColor() {
        // Colors the status bar from Lollipop on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.top_bar));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the pending query, clears playing and liked state, destroys the gallery, and
        // releases the player last.
        if (fetchTask != null)
            fetchTask.cancel(true);

        if (playingIds != null) {
            playingIds.clear();
        }

        if (gallery != null) {
            gallery.destroy();
        }

        if (likedPositions != null) {
            likedPositions.clear();
        }

        releaseAudioPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the activity leaves the foreground.
        stopSound();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys must match those read in onCreate, including the "newRingtonUri" spelling.
        outState.putInt("animalsType", animalsType);
        outState.putInt("setAsType", setAsType);
        if(newRingtoneUri != null)
            outState.putString("newRingtonUri", newRingtoneUri.toString());
        outState.putInt("basePositionForRingtone", ringtonePosition.basePosition);
        outState.putInt("extPositionForRingtone", ringtonePosition.extPosition);
        outState.putInt("basePositionForRemoving", removePosition.basePosition);
        outState.putInt("extPositionForRemoving", removePosition.extPosition);
        outState.putString("filteringPhrase", filterText);
        outState.putInt(SORTING_TYPE_PREFIX, sortingType);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String permissions[],
            @NonNull int[] grantResults) {
        // Restores the banner that the requesting dialogs left paused through keepBannerHidden.
        restoreAdMobBanner();

        boolean allGranted = true;

        // allGranted stays true only when every requested permission was granted.
        for(int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        // An empty grantResults array leaves allGranted true.
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                if (allGranted) {
                    // The contact target needs no write-settings step and goes straight to
                    // setRingtone. Other targets first check write-settings permission.
                    if (setAsType == 3) {
                        setRingtone();
                    } else {
                        setRingtoneOrRequestPermission();
                    }
                } else {
                    toastBottom(R.string.permissionNotGranted, TOAST_TYPE_INFO);
                }
                break;
            case REQUEST_PERMISSION_FOR_REMOVING_ALL_RINGS_CODE:
                if (allGranted) {
                    removeAllRingsWithPermission();
                } else {
                    toastBottom(R.string.permissionNotGrantedForOperation, TOAST_TYPE_INFO);
                }
                break;
            case REQUEST_PERMISSION_FOR_REMOVING_ONE_RING_CODE:
                if (allGranted) {
                    removeOneRingWithPermission();
                } else {
                    toastBottom(R.string.permissionNotGrantedForOperation, TOAST_TYPE_INFO);
                }
                break;
        }

        // Newly granted read access lets the used-sound query run.
        fetchUsedSounds();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Volume keys adjust the music stream, the one playSound checks for mute.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void shareApp() {
        // Shares plain text made of the short description, ".\n\n", the store URI prefix and the
        // package name. The chooser opens only if some app can handle it.
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_short_description) + ".\n\n" + getString(R.string.playAppUri) + getPackageName());
        share.setType("text/plain");
        if (share.resolveActivity(getPackageManager()) != null)
            startActivity(Intent.createChooser(share, getString(R.string.shareUsing)));
        else
            toastBottom(R.string.otherIntentException, TOAST_TYPE_ERROR);
    }

    public void showOtherAppDialog() {
        // Tries the store URI first and the web URI second. If neither resolves, it shows an error
        // toast.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.otherAppStore)));
        try {
            if (intent.resolveActivity(getPackageManager()) == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.otherAppUri)));
                if (intent.resolveActivity(getPackageManager()) == null) {
                    toastBottom(getString(R.string.otherIntentException), TOAST_TYPE_ERROR);
                    return;
                }
            }

            startActivity(intent);
        } catch (Exception e) {
            CatchException.logException(e);
            toastBottom(getString(R.string.otherIntentException), TOAST_TYPE_ERROR);
        }
    }

    public void showLicenceInfo() {
        // Joins all licence strings without separators into one text. The dialog cannot be
        // cancelled, so it closes through OK, which restores the banner.
        AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);
        View dlgView = getLayoutInflater().inflate(R.layout.licence_info_dlg, null);
        builder.setView(dlgView);

        TextView tw = dlgView.findViewById(R.id.licence_txt1);
        try {
            String licences[] = getResources().getStringArray(R.array.licences);
            String licText = "";
            for(int i = 0; i<licences.length; ++i) {
                licText += licences[i];
            }
            tw.setText(String.format(Locale.ENGLISH,"%s", licText));
        } catch (Exception e) {
            CatchException.logException(e);
        }

        builder.setPositiveButton(getResources().getString(R.string.buttonOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        pauseBannerAd();

        mModelessDialog = builder.create();

        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mModelessDialog = null;
                restoreAdMobBanner();
            }
        });

        mModelessDialog.setCancelable(false);
        mModelessDialog.setOwnerActivity(this);
        mModelessDialog.show();
    }

    public void showMenuDialog() {
        // Builds the menu from ListMenu and dispatches by each item's icon id. Items that open
        // another screen set keepBannerHidden so that the menu's dismissal leaves the banner
        // paused.
        AlertDialog.Builder builder = Utilities.createThemedAlertDialog(this);

        final ListMenu menu = new ListMenu(this);

        // The sort item hides only when remote config disables it and the default sorting is
        // active, so a user with a sorting chosen can still switch back.
        if (!mShowSortOption && sortingType == SORTING_TYPE_DEFAULT)
            menu.removeItem(R.drawable.menu_buttons_sorting);

        MenuListAdapter adapter = new MenuListAdapter(this, R.layout.menu_list_item, menu);

        keepBannerHidden = false;
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                switch (menu.menuListArray.get(item).listItemImage) {
                    case R.drawable.menu_buttons_default: // remove all set sounds
                        // With storage access, removal starts only if copies exist. Without it,
                        // permission is requested and removal continues in
                        // onRequestPermissionsResult.
                        if (hasWritePermission()) {
                            if (hasBirdSoundFiles())
                                removeAllRingsWithPermission();
                        } else {
                            requestRemoveAllPermission();
                        }
                        break;
                    case R.drawable.menu_buttons_flag:
                        keepBannerHidden = true;
                        Utilities.showLanguageDialog(mContext, mLanguages);
                        break;
                    case R.drawable.menu_buttons_hand:
                        Utilities.storeRated(mContext);
                        startMarketPage(mActivity, getPackageName());
                        break;
                    case R.drawable.menu_buttons_message:
                        keepBannerHidden = true;
                        showRestartInfoDialog(true);
                        break;
                    case R.drawable.menu_buttons_more:
                        showOtherAppDialog();
                        break;
                    case R.drawable.menu_buttons_share:
                        shareApp();
                        break;
                    case R.drawable.menu_buttons_termofuse:
                        keepBannerHidden = true;
                        showTermsOfUseDialog();
                        break;
                    case R.drawable.menu_buttons_licenses:
                        keepBannerHidden = true;
                        showLicenceInfo();
                        break;
                    case R.drawable.menu_buttons_sorting:
                        keepBannerHidden = true;
                        showSortingTypeDialog();
                        break;
                }

                // The menu closes after every choice.
                dialogInterface.dismiss();
            }
        });

        mModelessDialog = builder.create();

        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mModelessDialog = null;
                if (!keepBannerHidden)
                    restoreAdMobBanner();
            }
        });

        pauseBannerAd();
        mModelessDialog.show();
    }

    private void requestRemoveAllPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            //this is called if user has denied the permission before, and never asked again was not checked
        }

        // The result continues in onRequestPermissionsResult as removeAllRingsWithPermission.
        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_PERMISSION_FOR_REMOVING_ALL_RINGS_CODE);
    }

    private void removeAllRingsWithPermission() {
        // Deletes all copies and restores defaults when settings can be written. Otherwise it
        // opens the write-settings screen, continued under
        // WRITE_SETTINGS_PERMISSION_FOR_REMOVING_ALL_RINGS_CODE.
        if (canWriteSettings()) {
            // The & makes both steps run, and success shows only when rows were deleted and no
            // picker was needed.
            if (deleteAllRings() & !clearDefaultRingtones())
                toastBottom(getString(R.string.success), TOAST_TYPE_NORMAL);
        } else {
            // canWriteSettings is true before M, so this return is not reached there.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return;
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            try {
                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_FOR_REMOVING_ALL_RINGS_CODE);
            } catch (Exception e) {
                CatchException.logException(e);
                toastBottom(getString(R.string.permissionIntentException), TOAST_TYPE_ERROR);
            }
        }
    }

    private void requestRemoveOnePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            //this is called if user has denied the permission before, and never asked again was not checked
        }

        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_PERMISSION_FOR_REMOVING_ONE_RING_CODE);
    }

    private void removeOneRingWithPermission() {
        // Write-settings permission is needed only when the sound is a current default, because
        // only then may defaults be rewritten. Other sounds are deleted directly.
        if (removePosition.basePosition == NONE)
            return;

        if (isSetAsDefault(removePosition)) {
            if (canWriteSettings()) {
                if (deleteRing(removePosition) & !clearDefaultRingtones())
                    toastBottom(getString(R.string.success), TOAST_TYPE_NORMAL);
            } else {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    return;
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                try {
                    startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_FOR_REMOVING_ONE_RING_CODE);
                } catch (Exception e) {
                    CatchException.logException(e);
                    toastBottom(getString(R.string.permissionIntentException), TOAST_TYPE_ERROR);
                }
            }
        } else {
            // Success shows only when a row was actually deleted.
            if (deleteRing(removePosition))
                toastBottom(getString(R.string.success), TOAST_TYPE_NORMAL);
        }
    }

    private boolean isSetAsDefault(ComplexSndPosition posi) {
        // True when any of the three current defaults has this position's unmasked name, including
        // the "_N" suffix, once ".ogg" is dropped.
        String fileName = getUnmaskedFileName(posi);
        List<Integer> types = Arrays.asList(RingtoneManager.TYPE_RINGTONE,
                RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM);
        for (int type : types) {
            try {
                Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, type);
                if (ringtoneUri != null) {
                    String ringFileName = getRingtoneFileName(ringtoneUri);
                    if (!ringFileName.isEmpty()) {
                        ringFileName = ringFileName.replace(".ogg", "");
                        if (ringFileName.contentEquals(fileName))
                            return true;
                    }
                }
            } catch (Exception e) {
                CatchException.logException(e);
            }
        }

        return false;
    }

    public void showSortingTypeDialog() {
        AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);

        builder.setTitle(R.string.sorting_option_name);

        // Option order matches the sorting constants, so the clicked index is the new sortingType.
        String[] sortingOptions = new String[] {getString(R.string.sort_default), getString(R.string.sort_ascending), getString(R.string.sort_descending)};

        // Single-choice list preselected with the current sorting.
        SortingListAdapter adapter = new SortingListAdapter(this, R.layout.sorting_list_item, sortingOptions, sortingType);

        builder.setSingleChoiceItems(adapter, sortingType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Ascending and descending reorder the current entries after stopping playback.
                // Default rebuilds the view in its original order through selectAnimalType.
                switch (i) {
                    case SORTING_TYPE_ASCENDING:
                        sortingType = SORTING_TYPE_ASCENDING;
                        stopSound();
                        sortGallery();
                        break;
                    case SORTING_TYPE_DESCENDING:
                        sortingType = SORTING_TYPE_DESCENDING;
                        stopSound();
                        sortGallery();
                        break;
                    default:
                        sortingType = SORTING_TYPE_DEFAULT;
                        selectAnimalType(animalsType);
                }

                adapter.setSelected(i);
                adapter.notifyDataSetChanged();

                // The choice is stored in preferences, so a fresh start keeps it.
                SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit();
                edit.putInt(SORTING_TYPE_PREFIX, sortingType);
                edit.apply();

                dialogInterface.dismiss();
            }
        });

        mModelessDialog = builder.create();

        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mModelessDialog = null;
                restoreAdMobBanner();
            }
        });

        mModelessDialog.setOwnerActivity(this);
        pauseBannerAd();
        mModelessDialog.show();
    }

    public void showQuitDialog() {
        // Custom quit dialog. Yes finishes the activity, No cancels, and the icon opens other
        // apps. It is stored as the shared modeless dialog so that its dismissal clears the
        // reference.
        final Dialog dialog = new Dialog(mContext, R.style.quitDialogTheme);
        mModelessDialog = dialog;

        LayoutInflater li = mActivity.getLayoutInflater();

        View view = li.inflate(R.layout.quit_dlg, null);

        mModelessDialog.setContentView(view);

        // Already-rated users and those under RATE_TRIGGER runs see no rating text or image.
        // Otherwise the image shows filled stars when the remote flag asks for them.
        Utilities.ReviewHolder reviewHolder = Utilities.getAppReviewData(mContext);
        if (reviewHolder.rated || reviewHolder.runCnt < RATE_TRIGGER) {
            mModelessDialog.findViewById(R.id.quit_dlg_text1).setVisibility(View.GONE);
            mModelessDialog.findViewById(R.id.quit_dlg_image).setVisibility(View.GONE);
            final TextView tw = mModelessDialog.findViewById(R.id.quit_dlg_text2);
            tw.setPadding(20, 20, 20, 20);
        }
        else if (mShowFilledStars) {
            ImageView  im = mModelessDialog.findViewById(R.id.quit_dlg_image);
            im.setBackground(getResources().getDrawable(R.drawable.stars_filled));
        }

        final Button buttonYes = mModelessDialog.findViewById(R.id.quitDlgButtonYes);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        final Button buttonNo = mModelessDialog.findViewById(R.id.quitDlgButtonNo);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        View.OnClickListener listener;
        Button buttonRate = mModelessDialog.findViewById(R.id.quitDlgButtonRate);
        View rateView = buttonRate;
        // For those same users, the rate button becomes an "other apps" button.
        if (reviewHolder.rated || reviewHolder.runCnt < RATE_TRIGGER) {
            buttonRate.setText(getString(R.string.otherAppsTitle));
            listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showOtherAppDialog();
                        }
                    };
        }
        else {
            // Otherwise the rate button opens the store page here, and the stars image gets the
            // same action through rateView below.
            rateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.storeRated(mContext);
                    startMarketPage(mActivity, getPackageName());
                }
            });
            rateView = mModelessDialog.findViewById(R.id.quit_dlg_image);
            listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.storeRated(mContext);
                        startMarketPage(mActivity, getPackageName());
                    }
                };
        }
        // Attaches the chosen listener to whichever view rateView now points to.
        rateView.setOnClickListener(listener);

        final ImageView imageViewIcon = mModelessDialog.findViewById(R.id.icon);
        imageViewIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showOtherAppDialog();
            }
        });

        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mModelessDialog = null;
                restoreAdMobBanner();
            }
        });

        // Touching outside does not close it.
        mModelessDialog.setCanceledOnTouchOutside(false);

        try {
            // Shown only if the activity is not finishing, and the banner is paused after the
            // dialog appears.
            if (!isFinishing()) {
                mModelessDialog.show();
                pauseBannerAd();
            }
        } catch (Exception e) {
            CatchException.logException(e);
        }
    }

    public void showHideUsedGroup() {
        // Shows the Used button when copies exist and redraws a current Used view. With no copies,
        // it hides the button and moves a Used view to all animals.
        if (usedPositions.size() > 0) {
            findViewById(R.id.buttonGroup97).setVisibility(View.VISIBLE);
            if (animalsType == type_used)
                selectAnimalType(animalsType);
            return;
        }

        findViewById(R.id.buttonGroup97).setVisibility(View.GONE);

        if (animalsType == type_used)
            selectAnimalType(type_all_animals);
    }

    private void sortGallery() {
        // Default sorting is not handled here; it is restored by rebuilding through
        // selectAnimalType.
        if (gallery != null) {
            if (sortingType == SORTING_TYPE_ASCENDING)
                gallery.sortAscending();
            else if (sortingType == SORTING_TYPE_DESCENDING)
                gallery.sortDescending();
        }
    }

    private void saveDefaultRingtoneUri(int type) {
        try {
            // Saves the current default for the type before the app replaces it. It skips defaults
            // that do not resolve or that match FetchQueryAsync.fileNamePattern, so an earlier
            // saved URI stays while the default is one of this app's sounds.
            Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), type);
            if (ringtoneUri != null) {
                String fileName = getRingtoneFileName(ringtoneUri);
                // not store if it not available or is one of ours
                if (!fileName.isEmpty() && !fileName.matches(FetchQueryAsync.fileNamePattern)) {
                    // The key is "defaultType" plus the type number.
                    SharedPreferences.Editor edit = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit();
                    edit.putString(defaultTypePrefix + type, ringtoneUri.toString());
                    edit.apply();
                }
            }
        } catch (Exception e) {
            CatchException.logException(e);
        }
    }

    private static boolean canUseDirectory(File dir) {
        // Creates only the last missing folder level, since it uses mkdir. It then requires that
        // the path is a directory and writable; all three results are combined.
        final File dirToTest = new File(dir.getAbsolutePath());
        boolean result = true;

        if (!dirToTest.exists())
            result &= dirToTest.mkdir();

        result &= dirToTest.isDirectory();
        result &= dirToTest.canWrite();

        return result;
    }

    /**
     * Returns the best writable directory available to this application
     * on external storage. Creates the folder if it does not exist.
     *
     * @param directoryName the returned directory ends with this name.
     * @return a dir that can be written to or null.
     */
    public static File getBestAvailableFilesDir(Context context, String directoryName) {
        // Candidates are tried in order and the first usable one wins: external storage root plus
        // the name, the public directory, the root of each app external files dir, each entry
        // under /storage/, volumes from the mount command, a fixed path list, and finally the
        // secondary storage variables.
        File externalStorage = Environment.getExternalStorageDirectory();
        String esPath = externalStorage.getPath();
        // Adds a trailing "/" so that the name joins cleanly.
        if (!esPath.endsWith("/"))
            esPath += "/";
        File f = new File(esPath + directoryName);
        if (canUseDirectory(f))
            return f;

        f = Environment.getExternalStoragePublicDirectory(directoryName);
        if (canUseDirectory(f))
            return f;

        File[] appDirs = ContextCompat.getExternalFilesDirs(context, null);
        if (appDirs != null) {
            for (File appDir : appDirs) {
                if (appDir == null)
                    continue;
                // Cuts an app files path at "/Android":
                // "/storage/emulated/0/Android/data/<pkg>/files" gives "/storage/emulated/0", so
                // the folder lands at that volume's root.
                String[] paths = appDir.getPath().split("/Android");
                f = new File(paths[0] + "/" + directoryName);
                if (canUseDirectory(f))
                    return f;
            }
        }

        // Tries each entry directly under /storage/. A null listing skips this step.
        File[] storageDirs = new File("/storage/").listFiles();
        if (storageDirs != null) {
            for (File storageDir : storageDirs) {
                if (storageDir == null)
                    continue;
                f = new File(storageDir.getAbsolutePath() + "/" + directoryName);
                if (canUseDirectory(f))
                    return f;
            }
        }

        // mounted volumes as listed by the mount command
        String mounts = "";
        try {
            // Runs mount and waits for it to exit before reading its output, so that the whole
            // text is available.
            Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            process.waitFor();
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int length;
            mounts = "";
            while ((length = is.read(buffer)) != -1)
                mounts += new String(buffer, 0, length);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!mounts.trim().isEmpty()) {
            String[] lines = mounts.split("\n");
            for (String line : lines) {
                // First pass: lines mentioning /dev/block/vold, whose absolute path parts do not
                // themselves contain "vold".
                if (line.toLowerCase().contains("/dev/block/vold")) {
                    for (String part : line.split(" ")) {
                        if (part.startsWith("/") && !part.toLowerCase(Locale.US).contains("vold")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // From M on, only mount points ending in a volume id of two
                                // 4-hex-digit groups, such as "/mnt/media_rw/1a2b-3c4d", are
                                // tried.
                                if (part.toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
                                    f = new File(part + "/" + directoryName);
                                    if (canUseDirectory(f))
                                        return f;
                                }
                            } else if (part.toLowerCase().contains("ext") || part.toLowerCase().contains("sdcard")) {
                                // Before M, only mount points containing "ext" or "sdcard" are
                                // tried.
                                f = new File(part + "/" + directoryName);
                                if (canUseDirectory(f))
                                    return f;
                            }
                        }
                    }
                }
            }

            // Second pass: writable vold lines with a common file system name, excluding "asec"
            // lines.
            for (String line : lines) {
                if (!line.toLowerCase(Locale.US).contains("asec")
                        && line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    for (String part : line.split(" ")) {
                        if (part.startsWith("/") && !part.toLowerCase(Locale.US).contains("vold")) {
                            f = new File(part + "/" + directoryName);
                            if (canUseDirectory(f))
                                return f;
                        }
                    }
                }
            }
        }

        // Fixed mount points, tried in order before the environment variables.
        String[] paths = new String[] {
                "/HWUserData",
                "/LocalDisk",
                "/FAT",
                "/mnt/emmc",
                "/mnt/ext_card",
                "/mnt/extern_sd",
                "/mnt/extsd",
                "/mnt/ext_sd",
                "/mnt/ext_sdcard",
                "/mnt/external",
                "/mnt/external1",
                "/mnt/external_sd",
                "/mnt/external_sdcard",
                "/mnt/externalSdCard",
                "/mnt/extsdcard",
                "/mnt/extSdCard",
                "/mnt/flash",
                "/mnt/media",
                "/mnt/media_rw/sdcard1",
                "/mnt/nand",
                "/mnt/sdcard",
                "/mnt/sdcard/_ExternalSD",
                "/mnt/sdcard/ext_sd",
                "/mnt/sdcard/extStorages/SdCard",
                "/mnt/sdcard/external_sd",
                "/mnt/sdcard/external_sdcard",
                "/mnt/sdcard/SD_CARD",
                "/mnt/sdcard/sdcard1",
                "/mnt/sdcard/sdcard2",
                "/mnt/sdcard/tflash",
                "/mnt/sdcard/removable_sdcard",
                "/mnt/sdcard-ext",
                "/mnt/sdcard2",
                "/removable/microsd",
                "/Removable/MicroSD",
                "/Removable/SD",
                "/sdcard/sd",
                "/storage/sdcard0",
                "/storage/sdcard0/external_sdcard",
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/extSdCard",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/storage/usbcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext3",
                "/media/external",
                "/media/external/audio/media"
        };


        // SECONDARY_STORAGE is used when set and non-empty, then EXTERNAL_SDCARD_STORAGE, then "".
        // With "", the last candidate is the name at the file system root.
        String secStorage = System.getenv("SECONDARY_STORAGE");
        if (secStorage == null || secStorage.length() == 0)
             secStorage = System.getenv("EXTERNAL_SDCARD_STORAGE");
        if (secStorage == null)
            secStorage = "";

        for (String path : paths) {
            f = new File(path + "/" + directoryName);
            if (canUseDirectory(f))
                return f;
        }

        f = new File(secStorage + "/" + directoryName);
        if (canUseDirectory(f))
            return f;

        // null means no candidate could be created and written; setRingtone reports this as error
        // 1.
        return null;
    }

    public static void sendErrorReport(BaseActivity activity, String error) {
        // Opens a mailto link whose subject is built from app name, version name and code,
        // country, release, manufacturer and model, with the error text as body. If no mail app is
        // installed, it shows a toast.
        String versionName = "";
        int versionCode = 0;
        try {
            // Unknown package info leaves an empty version name and code 0.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent share = new Intent(Intent.ACTION_VIEW);
        share.setData(Uri.parse("mailto:?subject=" + String.format(activity.getString(R.string.sendErrorTitle),
                activity.getString(R.string.app_name), versionName, versionCode, LocaleManager.getSystemCountry(activity), Build.VERSION.RELEASE,
                Build.MANUFACTURER, Build.MODEL) + "&body=" + error + "&to=" + activity.getString(R.string.sendErrorEmail)));

        try {
            activity.startActivity(share);
        } catch (ActivityNotFoundException ex) {
            activity.toastBottom(R.string.emailClientNotInstalledTxt, TOAST_TYPE_ERROR);
        }
    }

    private void sendTranslation(ComplexSndPosition sndPosi) {
        Intent share = new Intent(Intent.ACTION_VIEW);
        // Removes "#" from the sound name before it goes into the mail body.
        String animalName = animalNames.get(sndPosi.basePosition).replace("#", "");
        share.setData(Uri.parse("mailto:?subject=" +
                String.format(getString(R.string.sendTranslationTitle),
                getString(R.string.app_name),
                LocaleManager.getSystemCountry(mContext),
                Build.VERSION.RELEASE) + "&body=" +
                String.format(getString(R.string.sendTranslationBody), animalName) +
                "&to=" + getString(R.string.sendErrorEmail)));

        try {
            startActivity(share);
        } catch (ActivityNotFoundException ex) {
            toastBottom(R.string.emailClientNotInstalledTxt, TOAST_TYPE_ERROR);
        }
    }

    private void showRestartInfoDialog(boolean showErrorReport) {
        AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);

        View dlgView = getLayoutInflater().inflate(R.layout.restart_info_dlg, null);
        builder.setView(dlgView);

        TextView link1 = dlgView.findViewById(R.id.youtube_restore_default_link);
        // Each link text is an HTML anchor; LinkMovementMethod makes it open on tap.
        link1.setText(Html.fromHtml("<html><a href=\"" + getString(R.string.youtube_link_how_to_restore) + "\">" + getString(R.string.instruction_how_to_restore_default)+"</a></html>"));
        link1.setMovementMethod(LinkMovementMethod.getInstance());

        TextView link2 = dlgView.findViewById(R.id.youtube_set_alarm_link);
        link2.setText(Html.fromHtml("<html><a href=\"" + getString(R.string.youtube_link_how_to_set_alarm) + "\">" + getString(R.string.instruction_how_to_set_alarm)+"</a></html>"));
        link2.setMovementMethod(LinkMovementMethod.getInstance());

        // From the menu, the dialog offers an error report and cancel. From the fab, it offers
        // only OK.
        if (showErrorReport) {
            builder.setPositiveButton(getResources().getString(R.string.errorReport), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    sendErrorReport(mActivity, "");
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        else {
            builder.setPositiveButton(getResources().getString(R.string.buttonOK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        pauseBannerAd();

        mModelessDialog = builder.create();

        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mModelessDialog = null;
                restoreAdMobBanner();
            }
        });

        mModelessDialog.setCancelable(true);
        mModelessDialog.setOwnerActivity(this);
        mModelessDialog.show();
    }

    private void showTermsOfUseDialog() {
        AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);

        LayoutInflater inflater = getLayoutInflater();

        View dlgView;
        try {
            // An inflation failure shows a toast and restores the banner itself, because no dialog
            // exists to do it on dismiss.
            dlgView = inflater.inflate(R.layout.terms_of_use_dlg, null);
            builder.setView(dlgView);
        } catch (Exception e) {
        	toastBottom(R.string.otherIntentException, TOAST_TYPE_ERROR);
            restoreAdMobBanner();

       		return;
        }

        // The web view is kept so that dismissal can stop and destroy it.
        final WebView webView = Utilities.prepareWebViewPage(mContext, dlgView);

        builder.setPositiveButton(getResources().getString(R.string.buttonOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        SwitchCompat switchCompat = dlgView.findViewById(R.id.personalized_ads_switch);
        // The switch reflects the stored setting and saves each change at once. The ads pick it up
        // through switchAdsPersonalization when the dialog closes.
        switchCompat.setChecked(getNonPersonalizationAdsStatus(mContext));
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                storeNonPersonalizationAdsStatus(mContext, isChecked);
            }
        });

        // Underlined text that resets the analytics data when tapped.
        SpannableString content = new SpannableString(mContext.getString(R.string.requestRemoveData));
        content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView changeNonPersonalizationAdsStatus = dlgView.findViewById(R.id.clear_analytics_data);
        changeNonPersonalizationAdsStatus.setText(content);
        changeNonPersonalizationAdsStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
                firebaseAnalytics.resetAnalyticsData();
                toastBottom(R.string.dataRemoved, TOAST_TYPE_SUCCESS);
            }
        });

        mModelessDialog = builder.create();
        // Dismissal restores the banner, applies the personalization choice, then stops, clears
        // and destroys the web view.
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mModelessDialog = null;
                restoreAdMobBanner();

                switchAdsPersonalization();

                webView.stopLoading();
                webView.clearHistory();
                webView.clearCache(true);
                webView.destroy();
            }
        });

        mModelessDialog.setCancelable(false); //passing false disables closing the dialog by pressing "back key"
        mModelessDialog.setOwnerActivity(this);
        mModelessDialog.show();
    }

    public static void startMarketPage(BaseActivity activity, String packageName) {
        // Opens the store page for a package, falling back to the web URI, with a toast if neither
        // can be opened.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.playAppStore) + packageName));
        try {
            if (i.resolveActivity(activity.getPackageManager()) == null) {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.playAppUri) + packageName));
                if (i.resolveActivity(activity.getPackageManager()) == null) {
                    activity.toastBottom(activity.getString(R.string.otherIntentException), TOAST_TYPE_ERROR);
                    return;
                }
            }
            activity.startActivity(i);
        } catch (Exception e) {
            CatchException.logException(e);
            activity.toastBottom(activity.getString(R.string.otherIntentException), TOAST_TYPE_ERROR);
        }
    }

    private String getPackageNameForAudio() {
        // Used as ARTIST when a row is written and passed to the used-sound query, so both must
        // return the same value.
        return getPackageName();
    }

    public void updateTrashAfterChangeExtension(ComplexSndPosition sndPosi) {
        // Ignores the position and re-marks all trash positions.
        refreshTrashPositions();
    }

    public void setFromGalleryClickOnLike(ArrayList<Integer> result, boolean withRating) {
        // Takes the gallery's new like list, then may show the rating dialog.
        updateLikeList(result);

        if (withRating)
            MyRatingDialog.showRatingDialogIfNeeded(this, true);
    }

    public void setFromGalleryClickOnPause(ComplexSndPosition sndPosi) {
        // Stops playback, and offers the rating dialog only when no pause interstitial was shown.
        stopSound();

        if (!showPauseInterstitial())
            MyRatingDialog.showRatingDialogIfNeeded(this, true);
    }

    public void setFromGalleryClickOnPlay(int key, ComplexSndPosition sndPosi) {
        // Playback goes through the interstitial click counter.
        playSoundWithAd(key, sndPosi);
    }

    public void setFromGalleryClickOnSendTranslation(ComplexSndPosition sndPosi) {
        sendTranslation(sndPosi);
    }

    public void setFromGalleryClickOnWiki(ComplexSndPosition sndPosi) {
        // Opens the wiki view for the base position only if none is open; the back key closes it.
        if (!showWikiWebView) {
            showWikiWebView = true;

            openWikiWebView(sndPosi.basePosition);
        }
    }

    public void setFromGalleryClickOnTrash(ComplexSndPosition sndPosi) {
        // Copies the position, so it survives the permission request and, through the Bundle,
        // recreation.
        removePosition.copyFrom(sndPosi);

        if (hasWritePermission()) {
            removeOneRingWithPermission();
        } else {
            requestRemoveOnePermission();
        }
    }

    /**
     * Intentionally does nothing.
     */
    public void setFromGalleryClickOnRingtoneClose() {
    }

    public void setSoundAsRingtone(ComplexSndPosition sndPosi, int typeIndex) {
        // Starts setting a sound. typeIndex -1 takes the picker's type, any other index reads the
        // type from SetAsTypes. The contact target needs storage and both contact permissions;
        // other targets need storage, then write-settings access.
        ringtonePosition.copyFrom(sndPosi);
        if (ringtonePosition.basePosition == NONE) {
            CatchException.log("sndPositionForRingtone.basePosition == -1");
        }

        // Indexes the SetAsTypes array directly, so typeIndex must be -1 or a valid position in
        // it.
        setAsType = (typeIndex != -1) ? new SetAsTypes(mContext).setAsTypesArray[typeIndex].listItemType : ringtonePickerType;
        if (setAsType == 3) { // set to contact
            if (hasWritePermission() && hasContactsPermission() && hasWriteContactsPermission()) {
                setRingtone();
            } else {
                showContactsPermissionDialog();
            }
        } else if (hasWritePermission()) {
            setRingtoneOrRequestPermission();
        } else {
            showWriteStoragePermissionDialog();
        }
    }

    public void showConnectionErrorToast(String error) {
        int messageId;
        // Picks the message from the error text: a FileNotFoundException name gives "file not
        // found", any "java.net." class gives a connection error, and anything else is unknown.
        if (error.contains(java.io.FileNotFoundException.class.getName()))
            messageId = R.string.fileNotFoundMessage;
        else if (error.contains("java.net."))
            messageId = R.string.internet_connection_error;
        else
            messageId = R.string.unknownError;
        toastBottom(messageId, TOAST_TYPE_ERROR);
    }

    public int getSoundId(ComplexSndPosition snd) {
        // Raw sound resource by masked name. getIdentifier returns 0 when no such resource exists.
        return getResources().getIdentifier(getMaskedFileName(snd), "raw", getPackageName());
    }

    public int getPhotoId(ComplexSndPosition snd) {
        // Drawable by unmasked name, so a position with extPosition 2 looks up "<name>_2".
        return getResources().getIdentifier(getUnmaskedFileName(snd), "drawable", getPackageName());
    }

    public String getMaskedFileName(ComplexSndPosition sndPosi) {
        // Masked base name with "_N" added for extPosition N above 0, formatted in English so
        // digits stay ASCII.
        String fileName = fileNameMasker.getMaskedFileName(sndPosi.basePosition);
        if (sndPosi.extPosition > 0) {
            fileName = String.format(Locale.ENGLISH, "%s_%d", fileName, sndPosi.extPosition);
        }
        return fileName;
    }

    public String getUnmaskedFileName(ComplexSndPosition sndPosi) {
        // Unmasked file name, for example "x" with extPosition 3 gives "x_3".
        String fileName = animalFileNames.get(sndPosi.basePosition);
        if (sndPosi.extPosition > 0) {
            fileName = String.format(Locale.ENGLISH, "%s_%d", fileName, sndPosi.extPosition);
        }
        return fileName;
    }

    public void stopSound() {
        // Stops the player, and clears the gallery markers only if something is marked as playing.
        if (audioPlayer != null) {
            audioPlayer.stop();
        }

        if (playingIds != null && !playingIds.isEmpty()) {
            stopAllPlaying();
        }
    }

    private void stopAllPlaying() {
        // The key list is cleared even when the gallery is gone.
        if (gallery != null) {
            for (int i = 0; i < playingIds.size(); i++) {
                gallery.stopPlaying(playingIds.get(i));
            }
        }

        playingIds.clear();
    }

    public void playSound(int key, ComplexSndPosition sndPosi) {
        // Marks the key as playing and adds it to playingIds before playback starts.
        if (gallery != null) gallery.setIsPlaying(key);
        playingIds.add(key);
        try {
            if (audioPlayer != null) {
                // The previous sound is stopped first, so only one plays at a time.
                audioPlayer.stop();
                audioPlayer.playByNameAlternative(getMaskedFileName(sndPosi), null, true);
            }
        } catch (Exception e) {
            CatchException.logException(e);
        }

        // mute check
        if (isMuted()) {
            // At zero music volume, the volume panel opens without a change and a mute toast
            // explains the silence.
            AudioManager mngr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (mngr != null)
                mngr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            toastBottom(getString(R.string.mute_on), TOAST_TYPE_INFO);
        }
    }

    private boolean isMuted() {
        // Muted means the music stream volume is 0.
        return ((AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    public void playSound(int key, String filePath) {
        // Same as the name-based playSound, but plays a file path, such as a downloaded extended
        // sound.
        if (gallery != null)
            gallery.setIsPlaying(key);

        playingIds.add(key);
        try {
            if (audioPlayer != null) {
                audioPlayer.stop();
                // Stops any current sound before playing the file.
                audioPlayer.playByPathAlternative(filePath, true);
            }
        } catch (Exception e) {
            CatchException.logException(e);
        }

        // mute check
        if (isMuted()) {
            // Same mute handling as the name-based playSound.
            AudioManager mngr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (mngr != null)
                mngr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            toastBottom(getString(R.string.mute_on), TOAST_TYPE_INFO);
        }
    }
}
