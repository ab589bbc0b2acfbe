// Stand-in for the Google consent SDK's ConsentInformation. A plain stand-in written for this
// project from its callers, not the vendor's code: there is no consent server, so the request's
// location stays unknown and the consent status stays UNKNOWN.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    /** No server tells the location, so it is unknown, which counts as in the EEA. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /** Reports on the main looper: UNKNOWN, or a failure when no publisher id is given. */
    public void requestConsentInfoUpdate(final String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (publisherIds == null || publisherIds.length == 0)
                    listener.onFailedToUpdateConsentInfo("No publisher ids given.");
                else
                    listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
            }
        });
    }
}
