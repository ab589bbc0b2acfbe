/*
 * Drives ImagesActivity through the wiki page, banner sizes and fallbacks, network loss and
 * return, interstitial pacing and the paid extra. Ads are observed only through ShadowLog: the
 * last message under the AdView tag is the latest banner request, and each "showed" under
 * FullScreenContent counts one interstitial. Banner heights come from the layout params inside the
 * lower box. Network changes are made by swapping the ConnectivityManager's active NetworkInfo and
 * broadcasting CONNECTIVITY_ACTION, while time passes through settle.
 */
package com.cydafen.birdsongsringtones;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wiki page over the list, and the ads through the stand-ins (with the flags of
 * res/xml/remote_config_defaults.xml: counts 3, filtering time 60 s, adaptive banner). Screen
 * 360x400 dp, so the banner sizes differ: adaptive 60 dp, smart 32 dp, fitted 50 dp (xhdpi px x2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h400dp-xhdpi")
public class WikiAdsTest extends AppScreens {
    /**
     * The active NetworkInfo captured on the first network() call. It is null until then, and
     * fresh for each test, since JUnit makes a new instance per test.
     */
    private NetworkInfo network;

    @Test
    public void wikiButtonOpensBirdPageOverListAndBackCloses() {
        ImagesActivity a = startMain();
        assertEquals(View.GONE, row(a, 4).findViewById(R.id.button_wiki).getVisibility()); // Owl: "-"
        row(a, 0).findViewById(R.id.button_wiki).performClick(); // Robin
        settle(0);
        ViewGroup box = a.findViewById(R.id.wiki_web_view_box);
        // The page is the box's first child; the later Rooster check reads this same WebView
        // object, so reopening reuses it with a new url.
        WebView web = (WebView) box.getChildAt(0);
        // isShown also needs every ancestor to be visible, so the page is really on screen over
        // the list.
        assertTrue(box.isShown());
        assertEquals("https://en.m.wikipedia.org/wiki/European_robin", shadowOf(web).getLastLoadedUrl());

        back(a);
        assertEquals(View.GONE, box.getVisibility());
        assertNull(ShadowDialog.getLatestDialog()); // Back closed the page, no quit dialog
        row(a, 1).findViewById(R.id.button_wiki).performClick(); // Rooster: opens again
        settle(0);
        assertTrue(box.isShown());
        assertEquals("https://en.m.wikipedia.org/wiki/Chicken", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void adaptiveBannerAndAdButtonOnceAndNonPersonalizedSwitch() {
        ImagesActivity a = startMain();
        settle(600);
        assertEquals(120, bannerHeight(a));
        assertFalse(lastBannerRequest().endsWith("(non-personalized)"));
        assertTrue(visible(a, R.id.button_ad));
        // The ad button shows one interstitial and then hides.
        a.findViewById(R.id.button_ad).performClick();
        settle(0);
        assertEquals(1, adsShown());
        assertFalse(visible(a, R.id.button_ad));

        // Menu, terms of use: the switch asks for non-personalized ads; OK rebuilds the ads.
        a.findViewById(R.id.button_menu).performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int terms = 0;
        while (((ListMenu.Item) menu.getAdapter().getItem(terms)).listItemText != R.string.menu_terms_of_use) terms++;
        menu.performItemClick(menu.getAdapter().getView(terms, null, menu), terms, terms);
        settle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.personalized_ads_switch).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(600);
        assertTrue(lastBannerRequest().endsWith("(non-personalized)"));
        assertEquals(120, bannerHeight(a));
        assertFalse(visible(a, R.id.button_ad)); // the ad button was used: it stays away
    }

    @Test
    public void failedBannerLoadsFallBackAdaptiveSmartFittedAndRetryWithNetwork() {
        ImagesActivity a = startMain();
        network(false);       // the adaptive banner's answer finds no network: smart next, offline
        // Each settle(600) lets the pending banner answer arrive while offline, and each settle(0)
        // right after the network returns only starts the retry.
        settle(600);
        network(true);        // the smart banner is retried ...
        settle(0);
        network(false);       // ... and fails too: fitted next, offline
        settle(600);
        // Between fallbacks the lower box holds no banner view at all.
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.adViewLowerBox)).getChildCount());
        network(true);        // the fitted banner is retried and shown
        settle(600);
        assertEquals(100, bannerHeight(a));
    }

    @Test
    public void offlineStartRetriesAdsAndRunsListenersWhenNetworkReturns() {
        // Turned off before startMain, so the first banner and interstitial requests are made
        // offline.
        network(false);
        ImagesActivity a = startMain();
        // A one-element array, because the anonymous observer can only change a captured local
        // through an effectively final reference.
        int[] changes = {0};
        list(a).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        network(false); // a change without a network retries nothing
        settle(600);
        assertFalse(visible(a, R.id.adViewLowerBox));
        assertFalse(visible(a, R.id.button_ad));
        assertEquals(0, changes[0]);

        network(true);
        settle(600);
        assertEquals(120, bannerHeight(a));
        assertTrue(visible(a, R.id.button_ad)); // chained after the retried interstitial
        assertTrue(changes[0] > 0);
    }

    @Test
    public void playPauseAndSetInterstitialsFollowCountsAndFilteringTime() {
        // Granted before the start, for the global sets that set() does below.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        ImagesActivity a = startMain();
        // playPause is a play, 100 ms, then a pause. Once plays or pauses reach 3, an interstitial
        // shows only if 60 s have passed since the last one; settle(1000) gives a shown ad time to
        // appear.
        playPause(a);
        playPause(a);
        assertEquals(0, adsShown());  // 2 plays, 2 pauses: below the counts of 3
        tap(a, R.id.button_play);
        settle(1000);
        assertEquals(1, adsShown());  // 3rd play
        playPause(a);
        assertEquals(1, adsShown());  // 3rd pause, but the next ad loads only after 60 s
        settle(60000);
        playPause(a);
        assertEquals(2, adsShown());  // 4th pause (2nd play since the reset)
        set(a);
        assertEquals(2, adsShown());  // none within 60 s of the pause ad
        settle(60000);
        set(a);
        assertEquals(3, adsShown());  // a set shows one without counting
        tap(a, R.id.button_play);
        assertEquals(3, adsShown());  // 3rd play, but within 60 s of the set ad
    }

    @Test
    public void paidExtraRemovesAds() {
        startMain();
        // startMain first gets past the first run; then ImagesActivity is launched directly with
        // the boolean extra paid, and the activity that host.launch returns is used.
        Intent paid = new Intent().setClassName(RuntimeEnvironment.getApplication(), ImagesActivity.class.getName());
        ImagesActivity a = (ImagesActivity) host.launch(paid.putExtra("paid", true));
        settle(600);
        // Three plays reach the count of 3 that would show an interstitial without the extra.
        for (int i = 0; i < 3; i++) {
            tap(a, R.id.button_play);
            settle(1000);
        }
        assertFalse(visible(a, R.id.adViewLowerBox));
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.adViewLowerBox)).getChildCount());
        assertFalse(visible(a, R.id.button_ad));
        assertEquals(0, adsShown());
    }

    private void back(ImagesActivity a) {
        // Only ACTION_DOWN is sent, straight to the activity's onKeyDown; settle(0) lets whatever
        // it posts run.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(0);
    }

    private void tap(ImagesActivity a, int id) {
        // Always row 0, which is Robin in the All group; settle(0) runs posted work.
        row(a, 0).findViewById(id).performClick();
        settle(0);
    }

    private void set(ImagesActivity a) {
        // Both ids are looked up inside row 0.
        tap(a, R.id.button_ringtone);
        tap(a, R.id.ringtone_global);
    }

    private void playPause(ImagesActivity a) {
        tap(a, R.id.button_play);
        settle(100);
        tap(a, R.id.button_pause);
    }

    /** Every change of the network is broadcast, as Android does. */
    private void network(boolean on) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Captured once, before any change, so on=true restores that same NetworkInfo and on=false
        // leaves no active network.
        if (network == null) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
        // The broadcast carries no extras, so receivers must ask the ConnectivityManager for the
        // new state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Height in px of the banner shown in the lower box (the AdView's content). */
    private static int bannerHeight(ImagesActivity a) {
        ViewGroup box = a.findViewById(R.id.adViewLowerBox);
        assertTrue(box.isShown());
        assertEquals(1, box.getChildCount());
        // The AdView is the box's only child and the banner is its first child; a MATCH_PARENT or
        // WRAP_CONTENT height would read as -1 or -2.
        return ((ViewGroup) box.getChildAt(0)).getChildAt(0).getLayoutParams().height;
    }

    private static String lastBannerRequest() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AdView");
        // Throws when nothing has been logged under AdView yet.
        return logs.get(logs.size() - 1).msg;
    }

    private static int adsShown() {
        int n = 0;
        // Counts only exact "showed" messages; Robolectric clears ShadowLog between tests, so the
        // count covers the current test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FullScreenContent"))
            if (item.msg.equals("showed")) n++;
        return n;
    }
}
