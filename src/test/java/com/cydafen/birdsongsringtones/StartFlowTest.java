/*
 * Drives launches through the host and settle that AppScreens provides, then checks what ends up
 * in front. The tests cover the splash-to-terms timing, the terms link, what accepting or backing
 * out leaves stored, the group each launcher action opens, and ringtone picker mode. Picker
 * results are read from the result intent of the activity that received the picker intent, and the
 * content row behind the picked uri is then queried for its is_ flags.
 */
package com.cydafen.birdsongsringtones;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** The start, the ringtone picker mode and the launcher actions. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest extends AppScreens {
    private static final String CUCKOO = "en: \"Cuckoo\""; // "#Cuckoo", shown as untranslated
    /**
     * Order matters: rowNames is compared with assertEquals, so this is the All group's rows from
     * top to bottom.
     */
    private static final List<String> ALL =
            Arrays.asList("Robin", "Rooster", "Blackbird", "Duck", "Owl", CUCKOO, "Grey heron");

    @Test
    public void firstRunWaitsThenShowsTermsWithTheirLink() {
        long start = SystemClock.uptimeMillis();
        host.launch(new Intent(Intent.ACTION_MAIN));
        // start is read before the launch, so this settles to 599 ms after it and the splash must
        // still be in front; one more millisecond brings up the terms, which pins the delay at 600
        // ms.
        assertTrue(settle(start + 599 - SystemClock.uptimeMillis()) instanceof SplashScreenActivity);
        Activity terms = settle(1);
        assertTrue(terms instanceof TermsAcceptanceActivity);
        assertEquals("Welcome to Bird Ringtones!", ((TextView) terms.findViewById(R.id.text_welcome)).getText().toString());
        TextView link = terms.findViewById(R.id.license_info);
        // The cast only holds when the text carries spans; the single underline must cover exactly
        // the link phrase, not the whole sentence.
        Spanned text = (Spanned) link.getText();
        assertEquals("By tapping Accept you agree to the Terms of Use.", text.toString());
        UnderlineSpan[] spans = text.getSpans(0, text.length(), UnderlineSpan.class);
        assertEquals(1, spans.length);
        assertEquals("Terms of Use", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());

        // A click anywhere on the TextView opens the dialog, whose WebView loads the bundled asset
        // page.
        link.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = dialog.findViewById(R.id.terms_web_view);
        assertEquals("file:///android_asset/terms_of_use.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void acceptOpensAllGroupAndLaterStartsSkipTerms() {
        ImagesActivity main = startMain();
        assertTrue(checked(main, R.id.buttonGroup98));
        assertEquals(ALL, rowNames(main));
        // The first activity of the start (launched) is finishing, and the second launch below
        // lands on ImagesActivity with no terms screen, so the acceptance was stored.
        assertTrue(launched.isFinishing());

        host.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(settle(700) instanceof ImagesActivity);
    }

    @Test
    public void backOnTermsClosesTheTaskAndStoresNothing() {
        host.launch(new Intent(Intent.ACTION_MAIN));
        settle(700).onBackPressed();
        // settle returns null here: no activity is left in front.
        assertNull(settle(0));

        host.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(settle(700) instanceof TermsAcceptanceActivity);
    }

    @Test
    public void launcherActionsOpenTheirGroup() {
        // The first start goes through the terms screen, the later ones straight on.
        Object[][] cases = {
                {"SINGING", R.id.buttonGroup0, Arrays.asList("Robin", "Blackbird", CUCKOO)},
                {"FARM", R.id.buttonGroup3, Arrays.asList("Rooster", "Duck")},
                {"LOUD", R.id.buttonGroup2, Arrays.asList("Rooster", "Blackbird", "Owl")},
                {"WILD", R.id.buttonGroup4, Arrays.asList("Robin", "Owl", "Grey heron")}};
        for (Object[] c : cases) {
            // Each case is an action-only intent, and the assert message names the action. Every
            // expected list keeps ALL's order; FARM, for example, gives Rooster then Duck.
            ImagesActivity main = startMain(new Intent((String) c[0]));
            assertTrue((String) c[0], checked(main, (Integer) c[1]));
            assertEquals(c[2], rowNames(main));
        }
    }

    /** Starts the picker with the type, taps the set button of row 0 and returns the picked uri. */
    private Uri pick(Intent intent) {
        ImagesActivity main = startMain(intent);
        View row = row(main, 0);
        // In picker mode a row swaps button_ringtone for button_ringtone_set. The settle(0) after
        // the tap lets both activities finish, and the result lands on launched, the activity that
        // got the picker intent.
        assertEquals(View.GONE, row.findViewById(R.id.button_ringtone).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_ringtone_set).getVisibility());
        row.findViewById(R.id.button_ringtone_set).performClick();
        settle(0);
        assertTrue(main.isFinishing() && launched.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(launched).getResultCode());
        return shadowOf(launched).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
    }

    private int flag(Uri uri, String column) {
        // Reads one int column of the row behind uri; the try closes the cursor, and an empty
        // result fails the assert.
        try (Cursor c = getApplication().getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void pickerOnFirstRunReturnsTheSetSoundWithoutChangingDefaults() {
        Uri uri = pick(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        // The sound is flagged for the requested type only, and Settings.System.RINGTONE stays
        // unset, so picking changes no system default.
        assertEquals(1, flag(uri, "is_ringtone"));
        assertEquals(0, flag(uri, "is_alarm"));
        assertNull(Settings.System.getString(getApplication().getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void pickerTypeDecidesModeAndUse() {
        // startMain runs once before the picker launch, so this pick is not the first run.
        startMain();
        Uri uri = pick(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(1, flag(uri, "is_notification"));
        assertEquals(0, flag(uri, "is_ringtone"));

        ImagesActivity plain = startMain(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0)); // no usable type: normal mode
        assertEquals(View.GONE, row(plain, 0).findViewById(R.id.button_ringtone_set).getVisibility());
        assertEquals(View.VISIBLE, row(plain, 0).findViewById(R.id.button_ringtone).getVisibility());
    }
}
