/*
 * Initializes Mobile Ads on a background thread for an ImagesActivity, then calls
 * createAdsIfInitialized(true, false) on it from the main thread. The activity is held weakly, so
 * if it has been garbage-collected both steps are skipped.
 */
package com.cydafen.birdsongsringtones;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.MobileAds;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class WebViewAsyncInit extends AsyncTask<Void, Void, Void> {

    private WeakReference<ImagesActivity> activityReference;

    @Override
    protected Void doInBackground(Void... voids) {
        ImagesActivity context = activityReference.get();
        if(context != null) {
            try {
                MobileAds.initialize(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        ImagesActivity context = activityReference.get();
        if(context != null)
            context.createAdsIfInitialized(true, false);
    }

    public WebViewAsyncInit(ImagesActivity context) {
        activityReference = new WeakReference<ImagesActivity>(context);
        // The constructor starts the task itself, so, like any AsyncTask execute call, it must be
        // created on the main thread.
        execute();
    }
}
