/*
 * Collects static helpers that share the app preferences file reached through getPreferences. It
 * stores per-permission rationale flags, a start counter with the build's version code, and the
 * rated flag that getAppReviewData reads back. All dialogs are built through
 * createThemedAlertDialog. showTermsOfUseDialog inflates the shared terms layout and fills it
 * through prepareWebViewPage. showLanguageDialog stores a new locale through LocaleManager and
 * restarts the app. fitBannerAds sizes an AdView from the display width.
 */
package com.cydafen.birdsongsringtones.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.cydafen.birdsongsringtones.BaseActivity;
import com.cydafen.birdsongsringtones.BuildConfig;
import com.cydafen.birdsongsringtones.Languages;
import com.cydafen.birdsongsringtones.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.soldanor.catchexception.CatchException;
import com.soldanor.locale.LocaleManager;

/**
 * The app's own helpers: themed dialogs, the terms page, the banner size, the permission
 * rationale flags, the run counter and rating state, and the language choice. Everything stored
 * goes to the "BRpreferences" preferences.
 */
public class Utilities {
    /**
     * The permission name is appended to this prefix, so each permission keeps its own flag.
     */
    private static final String SHOULD_SHOW_PREFIX = "shouldShow_";
    private static final String RUN_COUNTER_KEY = "runCounter";
    private static final String APP_VERSION_CODE_KEY = "appVersionCode";
    private static final String RATED_KEY = "rated";
    private static final String TERMS_OF_USE_PAGE = "file:///android_asset/terms_of_use.html";
    /**
     * Height of the fitted banner in dp.
     */
    private static final int BANNER_HEIGHT_DP = 50;

    /**
     * Whether the app was rated, and how many times it has been started.
     */
    public static class ReviewHolder {
        /**
         * Both fields are snapshots taken by getAppReviewData; later preference writes do not
         * update an existing holder.
         */
        public boolean rated;
        public int runCnt;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(BaseActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A builder whose dialogs take the app's dialog theme on top of the context's theme.
     */
    public static AlertDialog.Builder createThemedAlertDialog(Context context) {
        // Wrapping the context layers AppDialogTheme over the context's own theme, so dialogs look
        // the same in every activity.
        return new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppDialogTheme));
    }

    /**
     * Shows the terms of use alone: the ads switch and the analytics link of the shared dialog
     * layout are hidden. The web view is destroyed when the dialog closes.
     */
    public static void showTermsOfUseDialog(Activity activity) {
        AlertDialog.Builder builder = createThemedAlertDialog(activity);

        View dlgView;
        try {
            // Inflated with the builder's themed context so the view matches the dialog; the null
            // root leaves the layout parameters to the dialog.
            dlgView = LayoutInflater.from(builder.getContext()).inflate(R.layout.terms_of_use_dlg, null);
        } catch (Exception e) {
            // Inflating fails when the device has no working WebView.
            CatchException.logException(e);
            Toast.makeText(activity, R.string.otherIntentException, Toast.LENGTH_LONG).show();
            return;
        }
        builder.setView(dlgView);
        builder.setTitle(R.string.terms_of_use_title);

        // Returns null when the layout has no terms_web_view; the dismiss listener checks for
        // that.
        final WebView webView = prepareWebViewPage(activity, dlgView);

        // Both ids must exist in terms_of_use_dlg; if either is missing, findViewById returns null
        // and this line throws.
        dlgView.findViewById(R.id.personalized_ads_switch).setVisibility(View.GONE);
        dlgView.findViewById(R.id.clear_analytics_data).setVisibility(View.GONE);

        builder.setPositiveButton(R.string.buttonOK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (webView != null) {
                    // Stopped and destroyed on dismiss so the page does not outlive the dialog;
                    // the view is unusable after destroy.
                    webView.stopLoading();
                    webView.destroy();
                }
            }
        });

        builder.show();
    }

    /**
     * Loads the bundled terms page into dlgView's terms_web_view and returns that web view (null
     * when dlgView has none).
     */
    public static WebView prepareWebViewPage(Context context, View dlgView) {
        WebView webView = dlgView.findViewById(R.id.terms_web_view);
        if (webView != null)
            webView.loadUrl(TERMS_OF_USE_PAGE);
        return webView;
    }

    /**
     * Gives the banner the full screen width in dp and a height of 50 dp. A 1080 px wide screen
     * at density 2.75 gives 392 dp.
     */
    public static void fitBannerAds(Activity activity, AdView adView) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // The cast truncates toward zero, so a fractional dp width is rounded down.
        int widthDp = (int) (outMetrics.widthPixels / outMetrics.density);
        adView.setAdSize(new AdSize(widthDp, BANNER_HEIGHT_DP));
    }

    /**
     * Records that the rationale for permission has been shown, i.e. the user has denied it once.
     */
    public static void setShouldShowStatus(Context context, String permission) {
        // Only ever written as true and never cleared here, so once set the flag stays with the
        // stored data.
        getPreferences(context).edit().putBoolean(SHOULD_SHOW_PREFIX + permission, true).apply();
    }

    /**
     * True when the user denied permission before (setShouldShowStatus was called) and the
     * system no longer offers a rationale, which means "never ask again" was chosen.
     */
    public static boolean neverAskAgainSelected(Activity activity, String permission) {
        boolean prevShouldShowStatus = getPreferences(activity).getBoolean(SHOULD_SHOW_PREFIX + permission, false);
        // The stored flag matters because the system offers no rationale before the first request
        // either; without it, a never-requested permission would look like "never ask again".
        return prevShouldShowStatus && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Counts one more start and records the version code of this build.
     */
    public static void storeAppVersionCodeAndRunCounter(Context context) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Read, add one, write: starting from no stored value, the first call stores 1 and the
        // fifth stores 5.
        editor.putInt(RUN_COUNTER_KEY, preferences.getInt(RUN_COUNTER_KEY, 0) + 1);
        // Overwritten on each start, so only the latest version code is kept.
        editor.putInt(APP_VERSION_CODE_KEY, BuildConfig.VERSION_CODE);
        editor.apply();
    }

    /**
     * Reads both values fresh on each call; with nothing stored, rated is false and runCnt is 0.
     */
    public static ReviewHolder getAppReviewData(Context context) {
        SharedPreferences preferences = getPreferences(context);
        ReviewHolder reviewHolder = new ReviewHolder();
        reviewHolder.rated = preferences.getBoolean(RATED_KEY, false);
        reviewHolder.runCnt = preferences.getInt(RUN_COUNTER_KEY, 0);
        return reviewHolder;
    }

    public static void storeRated(Context context) {
        // Nothing here sets the flag back to false, so after this call MyRatingDialog stops at its
        // rated check.
        getPreferences(context).edit().putBoolean(RATED_KEY, true).apply();
    }

    /**
     * Single-choice list of the offered languages with the current one checked. Choosing another
     * one stores it and restarts the app in it; choosing the current one only closes the dialog.
     */
    public static void showLanguageDialog(final Context context, final Languages languages) {
        final String currentLanguage = LocaleManager.getLanguage(context);
        // Stays -1 when the current language matches no offered code; then no entry is checked.
        int checked = -1;
        for (int i = 0; i < languages.codes.length; i++) {
            if (languages.codes[i].equals(currentLanguage))
                checked = i;
        }
        final int checkedItem = checked;

        AlertDialog.Builder builder = createThemedAlertDialog(context);
        builder.setTitle(R.string.language_dialog_title);
        builder.setSingleChoiceItems(languages.names, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                // Picking the checked entry only dismisses. When checkedItem is -1, every pick
                // stores the locale and restarts.
                if (which != checkedItem) {
                    LocaleManager.setNewLocale(context, languages.codes[which]);
                    restartApp(context);
                }
            }
        });
        // The menu leaves the banner paused when it hands over to this dialog; it comes back
        // when this one closes.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Only a BaseActivity has a banner to restore; for any other context the dialog
                // just closes.
                if (context instanceof BaseActivity)
                    ((BaseActivity) context).restoreAdMobBanner();
            }
        });
        builder.show();
    }

    /**
     * Starts the package's launcher activity in a new task, clearing the old one, and finishes
     * the calling activity.
     */
    private static void restartApp(Context context) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // restart is then skipped, but an activity context still finishes.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK with CLEAR_TASK removes every activity of the old task, so the app starts
            // over at its launcher screen in the new locale; NEW_TASK also allows starting from a
            // non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
        // A non-activity context has nothing to finish; the cleared task already removes the old
        // screens.
        if (context instanceof Activity)
            ((Activity) context).finish();
    }
}
