/*
 * Base for Robolectric tests that drive the app through Host, with a fresh Host per test from the
 * @Before method. startMain launches the app, waits with settle, taps Accept when the terms screen
 * is in front, and casts the front activity to ImagesActivity. The static helpers read the main
 * screen's list, rows, radio buttons and latest toast, so tests assert on what a user would see.
 */
package com.cydafen.birdsongsringtones;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cydafen.birdsongsringtones.host.Host;

import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of the app's tests: each test starts the app through the host as a person does,
 * first run included (the terms screen is accepted by tapping Accept).
 */
public abstract class AppScreens {
    protected Host host;
    /** The activity the last startMain launched (the splash screen), kept for its result. */
    protected Activity launched;

    @Before
    public void startHost() {
        host = new Host();
    }

    /** Launches with the intent, accepts the terms on a first run, and returns the main screen. */
    protected ImagesActivity startMain(Intent intent) {
        launched = host.launch(intent);
        // Waiting 700 ms lets the launched screen give way to the next one; the activity then in
        // front is what gets checked.
        Activity front = settle(700);
        if (front instanceof TermsAcceptanceActivity) {
            front.findViewById(R.id.acceptBtn).performClick();
            front = settle(0);
        }
        // The cast fails the test if anything other than the main screen ends up in front.
        return (ImagesActivity) front;
    }

    protected ImagesActivity startMain() {
        return startMain(new Intent(Intent.ACTION_MAIN));
    }

    protected Activity settle(long millis) {
        return host.settle(Duration.ofMillis(millis));
    }

    protected static ListView list(Activity activity) {
        return activity.findViewById(R.id.gallery_list);
    }

    /** A freshly bound view of row i, as the list shows it now. */
    protected static View row(Activity activity, int i) {
        ListView list = list(activity);
        // Passing null as convertView makes the adapter inflate and bind a new view, so the row
        // reflects the current data rather than a recycled view.
        return list.getAdapter().getView(i, null, list);
    }

    protected static List<String> rowNames(Activity activity) {
        List<String> names = new ArrayList<>();
        // Binds every row through row, so rows scrolled off screen are covered too.
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++)
            names.add(((TextView) row(activity, i).findViewById(R.id.gallery_text)).getText().toString());
        return names;
    }

    protected static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static boolean checked(Activity activity, int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
