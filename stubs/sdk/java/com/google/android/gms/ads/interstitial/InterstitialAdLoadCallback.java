// Stand-in for the Google Mobile Ads SDK's InterstitialAdLoadCallback. A plain stand-in written for
// this project from its callers, not the vendor's code. Subclasses override what they need.
package com.google.android.gms.ads.interstitial;

import android.util.Log;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    /**
     * These defaults log a line, where the SDK's default callbacks do nothing.
     */
    public void onAdLoaded(InterstitialAd interstitialAd) {
        Log.d("InterstitialAd", "loaded");
    }

    public void onAdFailedToLoad(LoadAdError error) {
        Log.d("InterstitialAd", "failed to load: " + error);
    }
}
