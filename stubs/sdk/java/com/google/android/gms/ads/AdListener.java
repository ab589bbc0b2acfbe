// Stand-in for the Google Mobile Ads SDK's AdListener. A plain stand-in written for this project
// from its callers, not the vendor's code. Subclasses override what they need.
package com.google.android.gms.ads;

import android.util.Log;

public abstract class AdListener {
    public void onAdLoaded() {
        // The SDK's own AdListener does nothing here; this stub logs.
        Log.d("AdListener", "banner loaded");
    }

    public void onAdFailedToLoad(LoadAdError error) {
        Log.d("AdListener", "banner failed: " + error);
    }
}
