// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback. A plain stand-in written for
// this project from its callers, not the vendor's code. Subclasses override what they need.
package com.google.android.gms.ads;

import android.util.Log;

public abstract class FullScreenContentCallback {
    private static final String TAG = "FullScreenContent";

    /**
     * These defaults log a line, where the SDK's default callbacks do nothing.
     */
    public void onAdDismissedFullScreenContent() {
        Log.d(TAG, "dismissed");
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
        Log.d(TAG, "failed to show: " + error);
    }

    public void onAdShowedFullScreenContent() {
        Log.d(TAG, "showed");
    }
}
