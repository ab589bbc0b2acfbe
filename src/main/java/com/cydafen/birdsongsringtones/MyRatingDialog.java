/*
 * Decides whether to ask for a store rating and builds that dialog. The checks run cheapest first:
 * a preceding user action, this activity not having asked yet and not finishing, then the stored
 * rated flag and run count. Only after all pass is the activity remembered, the banner paused and
 * the dialog shown. Choosing to rate stores the rated flag, then opens the store page; every way
 * of closing restores the banner.
 */
package com.cydafen.birdsongsringtones;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.cydafen.birdsongsringtones.util.Utilities;

import java.lang.ref.WeakReference;

/**
 * Asks for a store rating after an action (a set, a pause, a like, a sound's end), at most once
 * per run of the main screen, once the app has run RATE_TRIGGER times and is not rated yet.
 */
public class MyRatingDialog {

    /**
     * The activity that showed the dialog; it is not asked again until the next start, which
     * creates a new activity (and counts a run) even when the process lives on.
     */
    private static WeakReference<BaseActivity> shownIn = new WeakReference<>(null);

    /**
     * Shows the rating dialog when it is due.
     *
     * @param activity The activity that shows it and opens the store page.
     * @param afterAction Whether the call follows a user action; without one nothing is shown.
     * @return true when the dialog was shown, false otherwise.
     */
    public static boolean showRatingDialogIfNeeded(final BaseActivity activity, boolean afterAction) {
        // Comparing the weak reference's referent with this activity lets a new activity instance
        // ask again, while the one that already showed the dialog never does.
        if (!afterAction || shownIn.get() == activity || activity.isFinishing())
            return false;

        Utilities.ReviewHolder reviewHolder = Utilities.getAppReviewData(activity);
        // A rated app is never asked here, and below the run-count threshold the call returns
        // without touching shownIn.
        if (reviewHolder.rated || reviewHolder.runCnt < ImagesActivity.RATE_TRIGGER)
            return false;

        // Set before the dialog shows, so a second action while it is open returns false at the
        // first check.
        shownIn = new WeakReference<>(activity);

        AlertDialog.Builder builder = Utilities.createThemedAlertDialog(activity);
        builder.setTitle(R.string.rate_dialog_title);
        builder.setMessage(R.string.rate_dialog_message);
        builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Stored before the store page opens, so every later call stops at the rated
                // check.
                Utilities.storeRated(activity);
                ImagesActivity.startMarketPage(activity, activity.getPackageName());
            }
        });
        builder.setNegativeButton(R.string.rate_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Later stores nothing, so the next activity instance may ask again once an action
                // follows.
                dialogInterface.dismiss();
            }
        });
        // The banner is paused while the dialog is up, as with the activity's own dialogs.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                activity.restoreAdMobBanner();
            }
        });

        // Paused just before show; the dismiss listener undoes it whichever button, or Back,
        // closes the dialog.
        activity.pauseBannerAd();
        builder.show();
        return true;
    }
}
