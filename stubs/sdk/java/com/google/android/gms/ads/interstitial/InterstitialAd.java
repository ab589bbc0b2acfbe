// Stand-in for the Google Mobile Ads SDK's InterstitialAd. A plain stand-in written for this project
// from its callers, not the vendor's code: loading gives a local ad at once; showing it reports
// "shown" and then "dismissed" on the main looper without opening a screen.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    private InterstitialAd() {
    }

    /** Reports the result on the main looper; an empty ad unit id fails as an invalid request. */
    public static void load(Context context, final String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback loadCallback) {
        // The context and request are ignored here, and only the ad unit id decides the outcome,
        // while the SDK builds its ad request from them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty())
                    loadCallback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit ID."));
                else
                    loadCallback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** An ad shows once; a second show, or one without a live activity, fails to show. */
    public void show(Activity activity) {
        Handler main = new Handler(Looper.getMainLooper());
        if (shown || activity == null || activity.isFinishing()) {
            final AdError error = shown ? new AdError(1, "The ad has already been shown.")
                    : new AdError(3, "The app is not in the foreground.");
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onAdFailedToShowFullScreenContent(error);
                }
            });
            return;
        }
        shown = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onAdShowedFullScreenContent();
            }
        });
        main.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
