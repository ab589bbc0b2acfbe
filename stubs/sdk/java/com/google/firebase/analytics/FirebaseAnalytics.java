// Stand-in for Google's Firebase Analytics service. A plain stand-in written for this project, not
// the vendor's code: nothing is collected or sent, so resetting has nothing remote to clear.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * This only logs, while the SDK's reset also renews the app instance ID.
     */
    public void resetAnalyticsData() {
        Log.i("FirebaseAnalytics", "Analytics stand-in: no data was collected, nothing to reset.");
    }
}
