// Stand-in for the Google Mobile Ads SDK's banner AdView. A plain stand-in written for this project
// from its callers, not the vendor's code: a loaded banner is a coloured box with the word "Ad",
// as high as its AdSize; nothing is fetched. As a real banner, its answer comes a moment after the
// request, and it fails with a network error when the device is offline by then.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private static final long LOAD_TIME_MS = 500;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean paused, destroyed, loadHeldWhilePaused;

    private final Runnable reportLoaded = new Runnable() {
        @Override
        public void run() {
            if (destroyed) return;
            // A paused banner reports its load when it is resumed.
            if (paused) {
                loadHeldWhilePaused = true;
                return;
            }
            if (!online()) {
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(2, "Network error."));
                return;
            }
            showAdBox();
            if (adListener != null) adListener.onAdLoaded();
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        // Setting the size again just replaces it here, while the SDK's AdView throws
        // IllegalStateException when the ad size is set a second time.
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        // A second ad unit id also just replaces the first here, where the SDK throws
        // IllegalStateException once one is set.
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports onAdLoaded (or onAdFailedToLoad when offline) LOAD_TIME_MS later on the main looper. */
    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null)
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        if (destroyed) return;
        Log.d("AdView", "loading banner " + adUnitId + (request.isNonPersonalized() ? " (non-personalized)" : ""));
        loadHeldWhilePaused = false;
        mainHandler.removeCallbacks(reportLoaded);
        mainHandler.postDelayed(reportLoaded, LOAD_TIME_MS);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (loadHeldWhilePaused) {
            loadHeldWhilePaused = false;
            mainHandler.post(reportLoaded);
        }
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacks(reportLoaded);
        adListener = null;
        removeAllViews();
    }

    private boolean online() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void showAdBox() {
        removeAllViews();
        TextView box = new TextView(getContext());
        box.setText("Ad");
        box.setGravity(Gravity.CENTER);
        box.setTextColor(Color.DKGRAY);
        box.setBackgroundColor(0xFFFFE9A8);
        addView(box, new LayoutParams(adSize.getWidthInPixels(getContext()),
                adSize.getHeightInPixels(getContext())));
    }
}
