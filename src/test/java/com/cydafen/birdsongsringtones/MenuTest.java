/*
 * Tests the main screen's menu, the quit dialog and the rating dialog by driving the running app
 * through Robolectric and checking what it shows, stores and hands to other apps. The static
 * helpers read the newest dialog, list its rows and tap one, and menu() chains them to reach a
 * single entry. restart() relaunches the main screen so a test can act as a later run, since
 * several checks only change from the second run on. Intents the app sends outward are read from
 * host.outside, whose last element is always the newest.
 */
package com.cydafen.birdsongsringtones;

import android.app.*;
import android.content.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The menu, and the quit and rating dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppScreens {
    /**
     * Rows expected after choosing sorting option 1, which puts the bird rows in this fixed order;
     * its reverse is what option 2 gives.
     */
    static final List<String> SORTED = Arrays.asList(BrowseTest.CUCKOO, "Blackbird", "Duck", "Grey heron", "Owl", "Robin", "Rooster");

    static Dialog latest() {
        // Robolectric keeps the most recently created dialog, so every helper below works on
        // whatever dialog opened last, even if it is already closed.
        return ShadowDialog.getLatestDialog();
    }

    static AlertDialog dialog() {
        // The cast assumes the newest dialog is an androidx AlertDialog; the custom quit dialog is
        // read through latest() instead.
        return (AlertDialog) latest();
    }

    /**
     * Returns the visible text of every row in the newest dialog's list, in adapter order, so its
     * indices match pick().
     */
    static List<String> entries() {
        ListView l = dialog().getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // Builds each row view fresh from the adapter instead of reading the ListView's
            // children, so rows outside the layout are counted too.
            View v = l.getAdapter().getView(i, null, l);
            TextView t = v.findViewById(R.id.menu_item_text);
            // Menu rows carry R.id.menu_item_text, while plain single-choice rows such as the
            // language list only have android.R.id.text1, so the helper falls back to it.
            texts.add((t != null ? t : (TextView) v.findViewById(android.R.id.text1)).getText().toString());
        }
        return texts;
    }

    static void pick(int i) {
        ListView l = dialog().getListView();
        // Position and id are both i, so the app's item listener receives the same index it would
        // get from a real tap.
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
    }

    /** Opens the menu and taps the entry with this text. */
    void menu(Activity a, int text) {
        a.findViewById(R.id.button_menu).performClick();
        // The entry must be present: indexOf returns -1 otherwise. settle(0) then lets the chosen
        // action run before the test checks it.
        pick(entries().indexOf(a.getString(text)));
        settle(0);
    }

    /** The device has a store app (market: links) and a messenger (text shares). */
    @Before
    public void installStoreAndMessenger() throws Exception {
        // Without matching activities, implicit market: view intents and text shares would find no
        // app to handle them.
        IntentFilter store = new IntentFilter(Intent.ACTION_VIEW), messenger = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        store.addDataScheme("market");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (IntentFilter f : new IntentFilter[]{store, messenger}) {
            f.addCategory(Intent.CATEGORY_DEFAULT);
            // A fake component in package com.other, named after the filter's action, gives each
            // filter a distinct activity to attach to.
            ComponentName c = new ComponentName("com.other", f.getAction(0));
            pm.addActivityIfNotPresent(c);
            pm.addIntentFilterForActivity(c, f);
        }
    }

    ImagesActivity restart() {
        // Launching MAIN again starts a new run; settle(700) waits long enough for the new
        // ImagesActivity to be on screen and returns it.
        host.launch(new Intent(Intent.ACTION_MAIN));
        return (ImagesActivity) settle(700);
    }

    String lastOutside() {
        // Data string of the newest outgoing intent, such as a market: or mailto: link.
        return host.outside.get(host.outside.size() - 1).getDataString();
    }

    @Test
    public void menuListsItsEntriesAndSortingOnlyWhileOfferedOrActive() {
        // Sorting stays listed while the switch is off but a non-default order is in use, and
        // disappears once option 0, the default order, is chosen.
        ImagesActivity a = startMain();
        a.findViewById(R.id.button_menu).performClick();
        List<String> all = Arrays.asList("Remove all set sounds", "Language", "Rate the app", "Report an error",
                "Other apps", "Share the app", "Terms of use", "Licences", "Sorting");
        assertEquals(all, entries());
        a.mShowSortOption = false; // the config server turns sorting off
        // Entry 8 is Sorting; option 1 sets a non-default order, so the entry must still be
        // offered.
        pick(8);
        pick(1);
        a.findViewById(R.id.button_menu).performClick();
        assertEquals(all, entries());
        pick(8);
        pick(0);
        a.findViewById(R.id.button_menu).performClick();
        // After the default order is restored with the switch off, only the first eight entries
        // remain.
        assertEquals(all.subList(0, 8), entries());
    }

    @Test
    public void languageChoiceIsStoredAndTheAppComesBackInIt() {
        ImagesActivity a = startMain();
        menu(a, R.string.menu_language);
        assertEquals(Arrays.asList("English", "Deutsch"), entries());
        // English is checked because it is the current language.
        assertEquals(0, dialog().getListView().getCheckedItemPosition());
        pick(1);
        settle(0);
        // settle(0) runs the choice, and settle(700) waits for the restarted activity. The old one
        // must be finishing, and the new one shows the all-birds group label in German.
        Activity b = settle(700);
        assertTrue(a.isFinishing());
        assertTrue(b instanceof ImagesActivity);
        assertEquals("Alle", ((TextView) b.findViewById(R.id.buttonGroup98)).getText().toString());
    }

    @Test
    public void rateOtherAppsShareAndErrorReportHandOverToOtherApps() {
        ImagesActivity a = startMain();
        menu(a, R.string.menu_rate);
        // Rating opens the store page for this package and records "rated" in BRpreferences; the
        // quit and rating dialog tests depend on that flag.
        assertEquals("market://details?id=" + a.getPackageName(), lastOutside());
        assertTrue(a.getSharedPreferences("BRpreferences", 0).getBoolean("rated", false));
        menu(a, R.string.menu_other_apps);
        assertEquals(a.getString(R.string.otherAppStore), lastOutside());
        menu(a, R.string.menu_share);
        // Sharing goes out as a chooser, so the share intent itself sits in EXTRA_INTENT.
        Intent share = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(a.getPackageName()));
        menu(a, R.string.menu_report_error);
        // The error report dialog is recognised by its link view; its positive button then opens a
        // mailto: address containing the sendErrorEmail string.
        assertNotNull(dialog().findViewById(R.id.youtube_restore_default_link));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
        assertTrue(lastOutside().startsWith("mailto:") && lastOutside().contains(a.getString(R.string.sendErrorEmail)));
    }

    @Test
    public void termsSwitchIsStoredAndAppliedAndDataRemovalResetsAnalytics() {
        ImagesActivity a = startMain();
        menu(a, R.string.menu_licences);
        assertTrue(((TextView) dialog().findViewById(R.id.licence_txt1)).getText().toString().contains("Apache License 2.0"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        menu(a, R.string.menu_terms_of_use);
        dialog().findViewById(R.id.personalized_ads_switch).performClick();
        // Flipping the switch stores the non-personalised ads choice immediately, before the
        // dialog is closed.
        assertTrue(BaseActivity.getNonPersonalizationAdsStatus(a));
        dialog().findViewById(R.id.clear_analytics_data).performClick();
        assertEquals(a.getString(R.string.dataRemoved), lastToast());
        assertFalse(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
        // Clearing the log means the AdView check below only sees lines written after the dialog
        // closes, so it proves the ad was loaded again with the new choice.
        ShadowLog.clear();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
        assertTrue(ShadowLog.getLogsForTag("AdView").stream().anyMatch(l -> l.msg.endsWith("(non-personalized)")));
    }

    @Test
    public void sortingOrdersTheRowsAndIsKeptForTheNextStart() {
        ImagesActivity a = startMain();
        menu(a, R.string.menu_sorting);
        pick(1);
        // Option 1 applies right away and keeps working under a group filter: group 0 shows its
        // three rows in the same relative order.
        assertEquals(SORTED, rowNames(a));
        a.findViewById(R.id.buttonGroup0).performClick();
        assertEquals(Arrays.asList(BrowseTest.CUCKOO, "Blackbird", "Robin"), rowNames(a));
        menu(a, R.string.menu_sorting);
        pick(2);
        assertEquals(Arrays.asList("Robin", "Blackbird", BrowseTest.CUCKOO), rowNames(a));
        // The reversed order from option 2 survives a restart, and so does the default order
        // restored by option 0.
        ImagesActivity b = restart();
        List<String> reversed = new ArrayList<>(SORTED);
        Collections.reverse(reversed);
        assertEquals(reversed, rowNames(b));
        menu(b, R.string.menu_sorting);
        pick(0);
        assertEquals(BrowseTest.ALL, rowNames(b));
        assertEquals(BrowseTest.ALL, rowNames(restart()));
    }

    @Test
    public void backShowsTheQuitDialogAndYesClosesTheApp() {
        ImagesActivity a = startMain();
        BrowseTest.back(a);
        Dialog q = latest();
        assertTrue(q.isShowing());
        // On the first run the quit dialog hides the rating prompt, and its rate button instead
        // opens the other-apps store link.
        assertEquals(View.GONE, q.findViewById(R.id.quit_dlg_text1).getVisibility());
        TextView rate = q.findViewById(R.id.quitDlgButtonRate);
        assertEquals(a.getString(R.string.otherAppsTitle), rate.getText().toString());
        rate.performClick();
        settle(0);
        assertEquals(a.getString(R.string.otherAppStore), lastOutside());
        q.findViewById(R.id.quitDlgButtonYes).performClick();
        // settle returns null once Yes has closed the app and no activity is left.
        assertNull(settle(0));
    }

    @Test
    public void quitDialogPromptsRatingFromTheSecondRunUntilRated() {
        startMain();
        ImagesActivity b = restart();
        BrowseTest.back(b);
        Dialog q = latest();
        // From the second run, the quit dialog shows the rating prompt and its rate button opens
        // the store page. After rating, the prompt is hidden again on the next back press.
        assertEquals(View.VISIBLE, q.findViewById(R.id.quit_dlg_text1).getVisibility());
        q.findViewById(R.id.quitDlgButtonRate).performClick();
        settle(0);
        assertEquals("market://details?id=" + b.getPackageName(), lastOutside());
        q.findViewById(R.id.quitDlgButtonNo).performClick();
        BrowseTest.back(b);
        assertEquals(View.GONE, latest().findViewById(R.id.quit_dlg_text1).getVisibility());
    }

    /**
     * True only when the newest dialog is still showing and its message is the rating text, so a
     * closed or unrelated dialog does not count.
     */
    boolean ratingShown() {
        Dialog d = latest();
        if (d == null || !d.isShowing()) return false;
        TextView m = d.findViewById(android.R.id.message);
        return m != null && m.getText().toString().equals(RuntimeEnvironment.getApplication().getString(R.string.rate_dialog_message));
    }

    @Test
    public void ratingDialogFollowsLikeOrPauseWhenDueAndNotOnceRated() {
        ImagesActivity a = startMain();
        // A like on the first run never brings the rating dialog.
        BrowseTest.like(a, 0);
        assertFalse(ratingShown());
        ImagesActivity b = restart();
        // On the second run, pausing a sound triggers the rating dialog. A negative answer does
        // not stop it from coming back on a like in the next run.
        row(b, 1).findViewById(R.id.button_play).performClick();
        row(b, 1).findViewById(R.id.button_pause).performClick();
        assertTrue(ratingShown());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ImagesActivity c = restart();
        BrowseTest.like(c, 2);
        assertTrue(ratingShown());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
        assertEquals("market://details?id=" + c.getPackageName(), lastOutside());
        // Once the positive answer has rated the app, a like on a later run no longer opens the
        // dialog.
        BrowseTest.like(restart(), 3);
        assertFalse(ratingShown());
    }
}
