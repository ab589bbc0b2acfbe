/*
 * Stores the app language in a private SharedPreferences file and builds Configuration objects so
 * that resources load in that language. setNewLocale only writes the preference, so one of the
 * updateConfig overloads must run afterwards for the change to show. Both overloads also set the
 * JVM default Locale and the layout direction, and setLayoutDirection flips a window that is
 * already built. Reads fall back to the system locale taken from Resources.getSystem.
 */
package com.soldanor.locale;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

/**
 * Keeps the app's chosen language in the preferences and applies it to contexts and windows.
 * Without a stored choice the system locale is used.
 */
public class LocaleManager {
    private static final String PREFERENCES_NAME = "BRpreferences";
    private static final String LANGUAGE_KEY = "language";
    private static final String COUNTRY_KEY = "country";

    /** The stored language, or the system locale's. */
    public static String getLanguage(Context context) {
        // The default is computed on every call, so without a stored choice the language follows
        // later changes to the system locale.
        return preferences(context).getString(LANGUAGE_KEY, systemLocale().getLanguage());
    }

    /** The stored country, or the system locale's. */
    public static String getCountry(Context context) {
        return preferences(context).getString(COUNTRY_KEY, systemLocale().getCountry());
    }

    /** Stores lang as the app's language; it is applied on the next attachBaseContext. */
    public static void setNewLocale(Context context, String lang) {
        preferences(context).edit().putString(LANGUAGE_KEY, lang).apply();
    }

    /**
     * Applies lang to the context's resources and returns a context configured with it.
     */
    public static Context updateConfig(Context context, String lang) {
        // new Locale(lang) takes only a language code, so any region in the current configuration
        // is replaced by a language-only locale; for "ar" the layout direction becomes right to
        // left.
        final Locale locale = new Locale(lang);
        // Setting the JVM default makes locale-dependent formatting outside resources follow the
        // app language too.
        Locale.setDefault(locale);
        final Resources res = context.getResources();
        final Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        // Callers that ignore the returned context (after an ad, for example) still get the
        // language back on their own resources.
        res.updateConfiguration(config, res.getDisplayMetrics());
        // The returned context carries the new configuration on its own, apart from the resources
        // updated above.
        return context.createConfigurationContext(config);
    }

    /**
     * Applies the stored language to a changed configuration and the context's resources.
     */
    public static void updateConfig(Context context, Configuration newConfig) {
        // The stored language wins over whatever locale the system put into newConfig, so the app
        // stays in its own language after a configuration change.
        final Locale locale = new Locale(getLanguage(context));
        Locale.setDefault(locale);
        // Copied so the caller's Configuration object is not modified.
        final Configuration config = new Configuration(newConfig);
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        final Resources res = context.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** Lays the activity's window out right to left for RTL languages, else left to right. */
    public static void setLayoutDirection(Activity activity, String lang) {
        activity.getWindow().getDecorView().setLayoutDirection(
                isRTL(lang) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    /** True for Arabic, Persian, Hebrew (new and old code) and Urdu. */
    public static boolean isRTL(String lang) {
        if (lang == null)
            return false;
        switch (lang) {
            case "ar":
            case "fa":
            case "he":
            case "iw":
            case "ur":
                return true;
            default:
                return false;
        }
    }

    /** The locale the context's resources currently use. */
    public static Locale getLocale(Context context) {
        // Reads the first locale of the context's configuration, which updateConfig sets to the
        // app language.
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    /** The country of the device's system locale, whatever the app's language. */
    public static String getSystemCountry(Context context) {
        return systemLocale().getCountry();
    }

    private static Locale systemLocale() {
        // Resources.getSystem reflects the device settings, not any configuration the app has
        // overridden.
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
