/*
 * Robolectric tests of the main screen's list, each starting from startMain. They switch groups
 * with the radio buttons or with synthetic horizontal flings, and filter rows with the search box.
 * They like rows with the heart button and relaunch to check that likes persist. They also check
 * that the name shown with an "en:" prefix offers translation mails sent outside the app. ALL is
 * the full list in display order.
 */
package com.cydafen.birdsongsringtones;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Groups, fling, search, likes and "#" names on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppScreens {
    /**
     * Expected text of the row shown as English; it sits in ALL at index 5.
     */
    static final String CUCKOO = "en: \"Cuckoo\"";
    static final List<String> ALL = Arrays.asList("Robin", "Rooster", "Blackbird", "Duck", "Owl", CUCKOO, "Grey heron");

    /** A horizontal fling over the list, as a finger makes it: dx < 0 to the left. */
    static void fling(Activity a, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // A left fling starts at x 600 and a right fling at x 50, so the finger travels across the
        // list either way.
        float x = dx < 0 ? 600 : 50, y = 300;
        list(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++)
            list(a).dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        list(a).dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void back(Activity a) {
        // Sends the back key to the activity directly instead of through the window.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static void like(Activity a, int row) {
        row(a, row).findViewById(R.id.button_like).performClick();
    }

    @Test
    public void groupButtonsAndFlingChangeTheRows() {
        ImagesActivity a = startMain();
        // Group 98 is checked at start and shows every bird; groups 97 and 99 stay hidden.
        assertTrue(checked(a, R.id.buttonGroup98));
        assertEquals(ALL, rowNames(a));
        assertFalse(visible(a, R.id.buttonGroup97) || visible(a, R.id.buttonGroup99));
        tap(a, R.id.buttonGroup0);
        assertTrue(checked(a, R.id.buttonGroup0));
        assertEquals(Arrays.asList("Robin", "Blackbird", CUCKOO), rowNames(a));
        // A left fling moves from group 0 to 1; the two right flings then go back through 0 to 98.
        fling(a, -400, 10);
        assertTrue(checked(a, R.id.buttonGroup1));
        assertEquals(Arrays.asList("Rooster", "Duck", CUCKOO), rowNames(a));
        fling(a, 400, 10);
        fling(a, 400, 10);
        assertTrue(checked(a, R.id.buttonGroup98));
        assertEquals(ALL, rowNames(a));
    }

    @Test
    public void eachGroupButtonShowsItsFlaggedBirds() {
        ImagesActivity a = startMain();
        int[] ids = {R.id.buttonGroup1, R.id.buttonGroup2, R.id.buttonGroup3, R.id.buttonGroup4, R.id.buttonGroup5};
        String[][] rows = {{"Rooster", "Duck", CUCKOO}, {"Rooster", "Blackbird", "Owl"}, {"Rooster", "Duck"},
                {"Robin", "Owl", "Grey heron"}, {"Duck", "Grey heron"}};
        for (int i = 0; i < ids.length; i++) {
            tap(a, ids[i]);
            assertTrue(checked(a, ids[i]));
            assertEquals(Arrays.asList(rows[i]), rowNames(a));
        }
    }

    @Test
    public void flingStopsAtTheEndsAndVisitsFavouritesOnlyWhenFilled() {
        ImagesActivity a = startMain();
        // A right fling from 98 changes nothing, so 98 is the first group.
        fling(a, 400, 10);
        assertTrue(checked(a, R.id.buttonGroup98));
        // Neither the 150 px swipe nor the 300 px swipe with 400 px of vertical movement may count
        // as a fling, so 98 stays checked.
        fling(a, -150, 0);
        fling(a, -300, 400);
        assertTrue(checked(a, R.id.buttonGroup98));
        tap(a, R.id.buttonGroup5);
        // Group 5 is last while no row is liked, so a left fling keeps it.
        fling(a, -400, 10);
        assertTrue(checked(a, R.id.buttonGroup5));
        tap(a, R.id.buttonGroup98);
        // Row 3 of the full list is Duck, which becomes the only like.
        like(a, 3);
        fling(a, -400, 10);
        // With a liked row, group 99 sits between 98 and 0: a left fling from 98 and a right fling
        // from 0 both land on it.
        assertTrue(checked(a, R.id.buttonGroup99));
        assertEquals(Arrays.asList("Duck"), rowNames(a));
        tap(a, R.id.buttonGroup0);
        fling(a, 400, 10);
        assertTrue(checked(a, R.id.buttonGroup99));
    }

    @Test
    public void rowPictureFitsTheRowWidthFromTheFirstLayoutAndAfterAResize() {
        ImagesActivity a = startMain();
        View row = row(a, 0);
        settle(0);
        ImageView picture = row.findViewById(R.id.gallery_image);
        float[] m = new float[9];
        for (int width : new int[]{540, 1080}) {
            // Measures the row at an exact width, first 540 and then 1080, with free height, and
            // lays it out at that size.
            row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            row.layout(0, 0, width, row.getMeasuredHeight());
            picture.getImageMatrix().getValues(m);
            // The image matrix's horizontal scale must equal view width over drawable width, so
            // the picture fills the row at both widths.
            assertEquals(picture.getWidth() / (float) picture.getDrawable().getIntrinsicWidth(), m[Matrix.MSCALE_X], 1e-4f);
        }
    }

    @Test
    public void searchBoxFiltersByNameAndBackClosesIt() {
        ImagesActivity a = startMain();
        tap(a, R.id.button_search);
        assertTrue(visible(a, R.id.filteringBox));
        ((SearchView) a.findViewById(R.id.filteringBox)).setQuery("RO", false);
        assertEquals(Arrays.asList("Robin", "Rooster", "Grey heron"), rowNames(a));
        // Back hides the box and clears the filter, bringing back all seven rows.
        back(a);
        assertFalse(visible(a, R.id.filteringBox));
        assertEquals(ALL, rowNames(a));
    }

    @Test
    public void filterKeepsToTheGroupAcrossSwitchesAndIgnoresOuterSpaces() {
        ImagesActivity a = startMain();
        tap(a, R.id.buttonGroup0);
        tap(a, R.id.button_search);
        SearchView box = a.findViewById(R.id.filteringBox);
        box.setQuery("o", false);
        // "o" within group 0 keeps Robin and the quoted Cuckoo name but not Blackbird.
        assertEquals(Arrays.asList("Robin", CUCKOO), rowNames(a));
        tap(a, R.id.buttonGroup4);
        // Switching to group 4 keeps the "o" filter: Robin, Owl and Grey heron all contain it.
        assertEquals(Arrays.asList("Robin", "Owl", "Grey heron"), rowNames(a));
        // Leading and trailing spaces are trimmed, so " owl  " matches only Owl.
        box.setQuery(" owl  ", false);
        assertEquals(Arrays.asList("Owl"), rowNames(a));
        // Tapping the logo also closes the box, and group 4's rows come back unfiltered.
        a.findViewById(R.id.logo).performClick();
        assertFalse(visible(a, R.id.filteringBox));
        assertEquals(Arrays.asList("Robin", "Owl", "Grey heron"), rowNames(a));
    }

    @Test
    public void heartLikesAndUnlikesAndLikesSurviveARestart() {
        ImagesActivity a = startMain();
        like(a, 0);
        // row binds a new view on each call, so the selected heart shows the stored like, not the
        // state of the clicked view.
        assertTrue(row(a, 0).findViewById(R.id.button_like).isSelected());
        tap(a, R.id.buttonGroup99);
        assertEquals(Arrays.asList("Robin"), rowNames(a));
        // The relaunch's result is cast straight to ImagesActivity, so no terms screen is expected
        // the second time.
        host.launch(new Intent(Intent.ACTION_MAIN));
        ImagesActivity b = (ImagesActivity) settle(700);
        assertTrue(visible(b, R.id.buttonGroup99));
        assertTrue(row(b, 0).findViewById(R.id.button_like).isSelected());
        tap(b, R.id.buttonGroup99);
        like(b, 0);
        // Unliking the last favourite hides group 99 and moves the selection back to 98.
        assertFalse(visible(b, R.id.buttonGroup99));
        assertTrue(checked(b, R.id.buttonGroup98));
        assertFalse(row(b, 0).findViewById(R.id.button_like).isSelected());
    }

    @Test
    public void favouritesKeepTheDisplayOrderAndOnlyTheRemainingLikesAreKept() {
        ImagesActivity a = startMain();
        // Liked in the order Cuckoo, Blackbird, Robin, yet group 99 lists them in the full list's
        // order.
        like(a, 5);
        like(a, 2);
        like(a, 0);
        tap(a, R.id.buttonGroup99);
        assertEquals(Arrays.asList("Robin", "Blackbird", CUCKOO), rowNames(a));
        // Unliking Blackbird inside group 99 removes its row but keeps the group selected, because
        // likes remain.
        like(a, 1);
        assertTrue(checked(a, R.id.buttonGroup99));
        assertEquals(Arrays.asList("Robin", CUCKOO), rowNames(a));
        // After a relaunch only Robin and Cuckoo are liked, so the removed like was not kept.
        host.launch(new Intent(Intent.ACTION_MAIN));
        ImagesActivity b = (ImagesActivity) settle(700);
        tap(b, R.id.buttonGroup99);
        assertEquals(Arrays.asList("Robin", CUCKOO), rowNames(b));
    }

    @Test
    public void hashNameShowsAsEnglishAndTappingItSendsATranslationMail() {
        ImagesActivity a = startMain();
        assertEquals(CUCKOO, rowNames(a).get(5));
        // Row 0, a plain name, has no translation button.
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.button_send_translation).getVisibility());
        // Both the name text and the send button start a mail, hence the two outside intents
        // checked below.
        row(a, 5).findViewById(R.id.gallery_text).performClick();
        row(a, 5).findViewById(R.id.button_send_translation).performClick();
        settle(0);
        assertEquals(2, host.outside.size());
        for (Intent mail : host.outside) {
            assertEquals(Intent.ACTION_VIEW, mail.getAction());
            String uri = mail.getData().toString();
            // A '#' in a URI would begin a fragment, so the marker must not reach the mailto link.
            assertTrue(uri, uri.startsWith("mailto:") && uri.contains("Cuckoo") && !uri.contains("#"));
        }
    }
}
