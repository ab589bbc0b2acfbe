// Stand-in for the Google Mobile Ads SDK's MobileAds entry point. A plain stand-in written for this
// project from its callers, not the vendor's code: there is no ad service, ads are drawn locally.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private static volatile boolean initialized;

    public static void initialize(Context context) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        if (!initialized) {
            initialized = true;
            Log.i("MobileAds", "Ads stand-in initialized: ads are plain local boxes, nothing is fetched.");
        }
    }
}
