// Stand-in for the Android system around the app under Robolectric: it registers the media and
// contacts providers and the CDN server, gives MediaPlayer the media info of the sounds, and
// starts, follows and finishes the app's activities as Android's activity manager would, handing
// results back to the activity that asked for them. It clicks nothing: that is the person's part.
package com.cydafen.birdsongsringtones.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    /** A running activity of the app, and who started it for which request code. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Entry caller;
        Intent intent;
        int requestCode;
        boolean paused;
    }

    private final List<Entry> stack = new ArrayList<>();
    /** Intents the app sent to other apps (store, mail, contact picker...), in order. */
    public final List<Intent> outside = new ArrayList<>();

    public Host() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        CdnServer.start();
        CdnServer.installTrust();
        // Every sound the app plays lasts 800 ms here.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(800, 0));
        // A task handed to an idle pool thread is for a moment neither queued nor active; with no
        // idle threads kept, every task has a thread of its own until it is done.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        pool.setCorePoolSize(0);
        pool.setKeepAliveTime(1, TimeUnit.NANOSECONDS);
    }

    /** Starts the launcher activity with the given intent, as the launcher or another app does. */
    public Activity launch(Intent intent) {
        if (intent.getComponent() == null)
            intent.setClassName("com.cydafen.birdsongsringtones", "com.cydafen.birdsongsringtones.SplashScreenActivity");
        Entry top = topAlive();
        if (top != null && !top.paused) {
            // The activity in front goes to the background, as when the launcher comes up.
            top.controller.pause();
            top.paused = true;
        }
        Entry entry = new Entry();
        entry.intent = intent;
        // Android would apply the intent's flags and the activity's launch mode; this always
        // builds a new instance on top of the single stack.
        entry.controller = Robolectric.buildActivity(activityClass(intent.getComponent()), intent).setup();
        stack.add(entry);
        return settle(Duration.ZERO);
    }

    /** Lets time pass, then follows what the app started or finished until it rests. */
    public Activity settle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        boolean changed = true;
        while (changed) {
            changed = false;
            waitForBackgroundWork();
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry entry = stack.get(i);
                Activity activity = entry.controller.get();
                ShadowActivity.IntentForResult started;
                while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                    changed = true;
                    ComponentName component = started.intent.resolveActivity(activity.getPackageManager());
                    // The system's own sound picker answers a ringtone picker request too: the
                    // app's own request goes there, not back into the app's filter for it.
                    if (component == null || !component.getPackageName().equals(activity.getPackageName())
                            || (started.intent.getComponent() == null
                            && RingtoneManager.ACTION_RINGTONE_PICKER.equals(started.intent.getAction()))) {
                        // No other app runs here, so these intents are only recorded: the sending
                        // activity is not paused and never gets a result, unlike on a device.
                        outside.add(started.intent);
                        continue;
                    }
                    Entry next = new Entry();
                    next.caller = started.requestCode >= 0 ? entry : null;
                    next.intent = started.intent;
                    next.requestCode = started.requestCode;
                    if (!entry.paused) entry.controller.pause();
                    entry.paused = true;
                    next.controller = Robolectric.buildActivity(activityClass(component), started.intent).setup();
                    stack.add(next);
                }
            }
            if (changed) continue;
            // One finished activity at a time: its result may start or finish others.
            for (int i = stack.size() - 1; i >= 0 && !changed; i--) {
                Entry entry = stack.get(i);
                Activity activity = entry.controller.get();
                if (!activity.isFinishing()) continue;
                changed = true;
                stack.remove(i);
                // finishAffinity closes the whole task below it too; they get no results.
                if (Shadow.extract(activity) instanceof TaskActivityShadow
                        && ((TaskActivityShadow) Shadow.extract(activity)).affinityFinished)
                    for (Entry below : stack.subList(0, i)) below.controller.get().finish();
                if (!entry.paused) entry.controller.pause();
                entry.controller.stop().destroy();
                if (entry.caller != null && stack.contains(entry.caller) && !entry.caller.controller.get().isFinishing()) {
                    ShadowActivity finished = shadowOf(activity);
                    shadowOf(entry.caller.controller.get()).receiveResult(entry.intent, finished.getResultCode(), finished.getResultIntent());
                }
                Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                if (top != null && top.paused) {
                    top.paused = false;
                    top.controller.resume();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return front();
    }

    /** The activity in front, or null once the app has closed. */
    public Activity front() {
        Entry top = topAlive();
        return top == null ? null : top.controller.get();
    }

    private Entry topAlive() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** AsyncTasks run on real threads: waits until they are done and their results posted. */
    private static void waitForBackgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (pool.getPoolSize() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(ComponentName component) {
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
