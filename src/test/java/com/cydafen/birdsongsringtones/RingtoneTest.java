/*
 * Tests setting a bird's sound as ringtone, notification, alarm or contact ringtone, along with
 * the permission dialogs these need and the later removal of the sounds. set() taps a choice in a
 * row's ringtone panel. The media() and byDefault() helpers then check the resulting row in media
 * storage and the system default that points at it. Permission flows are replayed in order: the
 * app's own explanation dialog is accepted with ok(), then the system step is answered with
 * answerPermissions() or answerWriteSettings(). Each test assigns main through startMain() before
 * any helper that reads it.
 */
package com.cydafen.birdsongsringtones;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static android.app.Activity.RESULT_OK;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Setting a sound from the ringtone panel, and the used sounds. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest extends AppScreens {
    /**
     * The activity under test; every helper except stored() reads it, so each test sets it first.
     */
    private ImagesActivity main;

    /** Opens row i's ringtone panel and taps the given choice. */
    private void set(int i, int choice) {
        row(main, i).findViewById(R.id.button_ringtone).performClick();
        row(main, i).findViewById(choice).performClick();
        // settle(100) gives the app time to copy the sound file and update media storage before
        // the test checks them.
        settle(100);
    }

    /** Column col of the media item stored as folder/name (never two), or null. */
    private String media(String path, String col) {
        // The "%/" prefix anchors the match at a folder boundary. For example,
        // "Ringtones/birds_robin.ogg" matches a _data path ending in "/Ringtones/birds_robin.ogg",
        // but not one in a folder whose name merely ends in "Ringtones".
        try (Cursor c = main.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{col},
                "_data LIKE ?", new String[]{"%/" + path}, null)) {
            // Two matches would mean the app wrote a duplicate copy of the same sound.
            assertTrue(c.getCount() < 2);
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The media id of folder/name, or null. */
    private String media(String path) {
        return media(path, "_id");
    }

    private String title(String path) throws Exception {
        // Reads the title tag written into the copied file through its _data path. The file must
        // exist, because media() returns null otherwise.
        return AudioFileIO.read(new File(media(path, "_data"))).getTag().getFirst(FieldKey.TITLE);
    }

    /** Asserts that folder/name is in media storage and the default of the type points at it. */
    private void isDefault(int type, String path) {
        assertNotNull(path, media(path));
        // Comparing ids proves the default points at this exact row, not just at some file with
        // the same name.
        assertEquals(media(path), byDefault(type));
    }

    /** The media id the default of the type points at, or null. */
    private String byDefault(int type) {
        Uri uri = getActualDefaultRingtoneUri(main, type);
        // The last segment of a media URI is the row id, which is what media() returns for
        // comparison.
        return uri == null ? null : uri.getLastPathSegment();
    }

    /** The latest intent the app sent to another app. */
    private Intent last() {
        return host.outside.get(host.outside.size() - 1);
    }

    private String text(int id) {
        return main.getString(id);
    }

    @Test
    public void setsRingtone() throws Exception {
        main = startMain();
        set(0, R.id.ringtone_global);
        // The copy is tagged with a title built from the bird's name, and setting a global
        // ringtone ends with the success toast.
        assertEquals("Bird Ringtones: Robin", title("Ringtones/birds_robin.ogg"));
        isDefault(TYPE_RINGTONE, "Ringtones/birds_robin.ogg");
        assertEquals(text(R.string.success), lastToast());
    }

    @Test
    public void panelChoicesMapToFolderAndDefault() throws Exception {
        main = startMain();
        set(1, R.id.ringtone_sms);
        // The SMS choice stores into Notifications and sets the notification default. The alarm
        // choice uses Alarms and toasts a hint instead of the success message. Neither touches the
        // ringtone default.
        isDefault(TYPE_NOTIFICATION, "Notifications/birds_rooster.ogg");
        assertEquals(text(R.string.success), lastToast());
        set(2, R.id.ringtone_alarm);
        isDefault(TYPE_ALARM, "Alarms/birds_blackbird.ogg");
        assertEquals(text(R.string.the_need_to_set_alarm_sound_info), lastToast());
        assertNull(byDefault(TYPE_RINGTONE));
    }

    @Test
    public void setsContactRingtone() throws Exception {
        // Granting the contact permissions before start keeps the permission dialogs out of this
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        main = startMain();
        ContentValues ann = new ContentValues();
        ann.put(Contacts.DISPLAY_NAME, "Ann");
        Uri contact = main.getContentResolver().insert(Contacts.CONTENT_URI, ann);
        set(0, R.id.ringtone_contact);
        Intent pick = last();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivering the chosen contact as the picker's result lets the app write CUSTOM_RINGTONE
        // on that contact, which must point at the robin copy in Ringtones.
        shadowOf(main).receiveResult(pick, RESULT_OK, new Intent().setData(contact));
        settle(0);
        try (Cursor c = main.getContentResolver().query(contact, new String[]{Contacts.CUSTOM_RINGTONE}, null, null, null)) {
            c.moveToFirst();
            assertEquals(media("Ringtones/birds_robin.ogg"), Uri.parse(c.getString(0)).getLastPathSegment());
        }
        assertEquals(text(R.string.success), lastToast());
        // A contact ringtone leaves the global default unset.
        assertNull(byDefault(TYPE_RINGTONE));
    }

    /** Taps OK in the permission dialog now on screen. */
    private void ok(int messageId) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks that the dialog explains the right permission before accepting it, so a wrong
        // dialog fails here rather than later.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(text(messageId)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(0);
    }

    /** Plays the system's permission dialog: the person grants or refuses. */
    private void answerPermissions(boolean grant) {
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The app's request must include READ_CONTACTS; every permission in the request gets the
        // same answer.
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow application as well makes later permission checks agree with the
        // answer passed to the callback.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Robolectric shows no system permission dialog, so the result is fed straight into the
        // activity's callback.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle(0);
    }

    @Test
    public void contactPermissionsAskedThenRefusedOrGranted() {
        main = startMain();
        set(0, R.id.ringtone_contact);
        ok(R.string.contactPermissionInfo);
        answerPermissions(false);
        assertEquals(text(R.string.permissionNotGranted), lastToast());
        // After a refusal the app shows the permission toast and does not open the contact picker.
        assertNotEquals(Intent.ACTION_PICK, last().getAction());
        set(0, R.id.ringtone_contact);
        ok(R.string.contactPermissionInfo);
        answerPermissions(true);
        assertEquals(Intent.ACTION_PICK, last().getAction());
    }

    @Test
    public void contactPermissionsFromAppSettingsAfterNeverAskAgain() {
        main = startMain();
        set(0, R.id.ringtone_contact);
        ok(R.string.contactPermissionInfo);
        answerPermissions(false);
        // Refused once: the system offers a rationale; refused again with "don't ask again": not.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        set(0, R.id.ringtone_contact);
        ok(R.string.contactPermissionInfo);
        assertNotEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, last().getAction());
        // Refusing while no rationale is offered is treated as "don't ask again", so the next
        // attempt sends the person to the app's details settings instead.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false);
        answerPermissions(false);
        set(0, R.id.ringtone_contact);
        ok(R.string.contactPermissionInfo);
        Intent details = last();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The permissions are granted in the settings screen. Returning from it with a result
        // makes the app check again and go on to the contact picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        shadowOf(main).receiveResult(details, RESULT_OK, null);
        settle(0);
        assertEquals(Intent.ACTION_PICK, last().getAction());
    }

    /** Plays the system's write-settings screen: the person allows or leaves it off. */
    private void answerWriteSettings(boolean allow) {
        Intent screen = last();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.getAction());
        // The AppOps mode must be set before the result is delivered, because the app checks the
        // write-settings permission when it gets the result back.
        writeSettings(allow);
        shadowOf(main).receiveResult(screen, RESULT_OK, null);
        settle(0);
    }

    private void writeSettings(boolean allow) {
        AppOpsManager ops = (AppOpsManager) main.getSystemService(AppOpsManager.class);
        // MODE_ALLOWED grants the write-settings permission to this uid and package, and
        // MODE_ERRORED withholds it.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), main.getPackageName(),
                allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void writeSettingsAskedThenRefusedOrGranted() {
        main = startMain();
        // Write-settings is switched off first, so setting the global ringtone has to go through
        // the explanation dialog and the system screen.
        writeSettings(false);
        set(0, R.id.ringtone_global);
        ok(R.string.settingsPermissionRingtoneInfo);
        answerWriteSettings(false);
        assertEquals(text(R.string.permissionNotGranted), lastToast());
        // Leaving it off shows the permission toast and sets no default; allowing it on a second
        // try sets the robin copy.
        assertNull(byDefault(TYPE_RINGTONE));
        set(0, R.id.ringtone_global);
        ok(R.string.settingsPermissionRingtoneInfo);
        answerWriteSettings(true);
        isDefault(TYPE_RINGTONE, "Ringtones/birds_robin.ogg");
    }

    @Test
    public void setsExtensionAfterDownload() throws Exception {
        main = startMain();
        // Moving to the first extension, then setting it, stores birds_robin_1.ogg with "_1" in
        // both the file name and the title.
        row(main, 0).findViewById(R.id.button_next).performClick();
        set(0, R.id.ringtone_global);
        assertEquals("Bird Ringtones: Robin_1", title("Ringtones/birds_robin_1.ogg"));
        isDefault(TYPE_RINGTONE, "Ringtones/birds_robin_1.ogg");
        // The bird's own sound then gets a file of its own beside its extension's.
        row(main, 0).findViewById(R.id.button_previous).performClick();
        set(0, R.id.ringtone_global);
        // Setting the bird's own sound afterwards makes its file the default, while the
        // extension's file and tag stay as they were.
        isDefault(TYPE_RINGTONE, "Ringtones/birds_robin.ogg");
        assertEquals("Bird Ringtones: Robin_1", title("Ringtones/birds_robin_1.ogg"));
    }

    /** Adds a sound of another app or an earlier run to media storage, as the host holds it. */
    private static String stored(String folder, String name) {
        ContentValues v = new ContentValues();
        v.put("relative_path", folder);
        v.put("_display_name", name);
        v.put("mime_type", "audio/ogg");
        // Uses the application's resolver, so it works before startMain. It returns the new row's
        // id, which a test can make the default.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v).getLastPathSegment();
    }

    private boolean trash(int i) {
        return row(main, i).findViewById(R.id.button_trash).getVisibility() == View.VISIBLE;
    }

    private void removeAll() {
        main.findViewById(R.id.button_menu).performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entry 0 of the menu is "Remove all set sounds".
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        settle(0);
    }

    @Test
    public void trashRemovesOneAndPickerReplacesItsDefault() {
        main = startMain();
        set(0, R.id.ringtone_global);
        set(1, R.id.ringtone_sms);
        // Group 97 is offered once the app has set sounds. Only rows with a set sound get a trash
        // button.
        assertTrue(visible(main, R.id.buttonGroup97));
        assertTrue(trash(0) && trash(1) && !trash(2));
        // With write-settings off, removing a sound that is a default has to pass through the
        // system screen before the file is deleted.
        writeSettings(false);
        row(main, 0).findViewById(R.id.button_trash).performClick();
        settle(0);
        answerWriteSettings(true);
        assertNull(media("Ringtones/birds_robin.ogg"));
        // Trash removes only that row's file: the notification copy from row 1 stays, and row 1
        // keeps its trash button.
        assertNotNull(media("Notifications/birds_rooster.ogg"));
        assertTrue(!trash(0) && trash(1));
        Intent picker = last();
        assertEquals(ACTION_RINGTONE_PICKER, picker.getAction());
        // Because the removed file was the default, the app opens the system ringtone picker. The
        // picked URI's last segment, 7, becomes the new default.
        shadowOf(main).receiveResult(picker, RESULT_OK, new Intent().putExtra(EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
        settle(0);
        assertEquals("7", byDefault(TYPE_RINGTONE));
    }

    @Test
    public void removeAllPutsBackEarlierDefault() throws Exception {
        // An earlier default, stored as another app's sound, is set before the app starts so the
        // app can put it back later.
        String classic = stored("Ringtones", "classic.ogg");
        setActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), TYPE_RINGTONE, Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, classic));
        main = startMain();
        set(0, R.id.ringtone_global);
        set(0, R.id.ringtone_global);
        set(1, R.id.ringtone_global);
        // Setting row 0 twice and then row 1 must end with row 1's file as default, keep a single
        // robin copy with its plain title, and leave the earlier default restorable.
        isDefault(TYPE_RINGTONE, "Ringtones/birds_rooster.ogg");
        assertEquals("Bird Ringtones: Robin", title("Ringtones/birds_robin.ogg"));
        writeSettings(false);
        removeAll();
        answerWriteSettings(true);
        assertNull(media("Ringtones/birds_robin.ogg"));
        assertNull(media("Ringtones/birds_rooster.ogg"));
        // Remove all deletes both copies, restores the classic sound as the ringtone default and
        // hides the set-sounds group.
        assertEquals(classic, byDefault(TYPE_RINGTONE));
        assertFalse(visible(main, R.id.buttonGroup97));
    }

    @Test
    public void usedGroupHoldsOwnSoundsInSoundFoldersOnly() {
        // Only the duck and robin files count as the app's own sounds. The owl sits in Music,
        // which is not a sound folder, and eagle is not one of the app's birds, so both are
        // ignored.
        stored("Notifications", "birds_duck.ogg");
        stored("Ringtones", "birds_robin_2.ogg");
        stored("Music", "birds_owl.ogg");
        stored("Ringtones", "birds_eagle.ogg");
        main = startMain();
        main.findViewById(R.id.buttonGroup97).performClick();
        // The set-sounds group lists the birds found in storage: robin from its extension file,
        // duck from Notifications.
        assertEquals(Arrays.asList("Robin", "Duck"), rowNames(main));
        removeAll();
        assertNull(media("Notifications/birds_duck.ogg"));
        assertNull(media("Ringtones/birds_robin_2.ogg"));
        assertNotNull(media("Music/birds_owl.ogg"));
        assertNotNull(media("Ringtones/birds_eagle.ogg"));
        // Remove all deletes only the files the group listed, then switches back to group 98, the
        // one labelled Alle in German.
        assertTrue(checked(main, R.id.buttonGroup98));
    }
}
