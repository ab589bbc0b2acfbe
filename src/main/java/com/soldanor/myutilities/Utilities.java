/*
 * Static helpers used by activities: status bar styling, network and debug-build checks, and a
 * language check that falls back to English through LocaleManager. The methods share no state, but
 * checkAndPrepareLanguage writes the preference and reconfigures resources as a side effect.
 */
package com.soldanor.myutilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cydafen.birdsongsringtones.Languages;
import com.soldanor.locale.LocaleManager;

/**
 * Small window, network, build and language helpers.
 */
public class Utilities {

    /** A language and country pair. */
    public static class LocaleHolder {
        public String lang;
        public String country;
    }

    /**
     * Lets the activity's content draw under a transparent status bar.
     */
    public static void setStatusbarTransparent(Activity activity) {
        final Window window = activity.getWindow();
        // setStatusBarColor only takes effect with the translucent status flag cleared and the
        // system bar backgrounds flag set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Layout fullscreen lets content extend behind the status bar, and stable keeps the insets
        // fixed when bars show or hide.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /** True when the active network is connected. */
    public static boolean checkNetworkConnection(Context context) {
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, so a missing service counts as offline.
        if (cm == null)
            return false;
        final NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True for a debuggable build of the app. */
    public static boolean isDebugable(Context context) {
        // Reads the debuggable flag from the installed application info.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Returns lang and country when lang is offered. Otherwise English is stored and applied
     * to the context (and its window, for an activity), and returned with the same country.
     */
    public static LocaleHolder checkAndPrepareLanguage(Context context, Languages languages, String lang, String country) {
        final LocaleHolder holder = new LocaleHolder();
        holder.country = country;
        // For a language that is not offered, such as "xx", the holder gets "en", the preference
        // is overwritten and the context switches at once, while the country stays as passed in.
        if (languages.isOffered(lang)) {
            holder.lang = lang;
        } else {
            holder.lang = "en";
            LocaleManager.setNewLocale(context, holder.lang);
            LocaleManager.updateConfig(context, holder.lang);
            if (context instanceof Activity)
                LocaleManager.setLayoutDirection((Activity) context, holder.lang);
        }
        return holder;
    }
}
