// Stand-in for the part of Android's activity manager that finishAffinity reaches: Robolectric's
// own shadow only finishes the one activity, so this one also notes the call, and the Host then
// closes the activities below it in the task (src/test/resources/robolectric.properties names it).
package com.cydafen.birdsongsringtones.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class TaskActivityShadow extends ShadowActivity {
    boolean affinityFinished;

    @Implementation
    @Override
    protected void finishAffinity() {
        affinityFinished = true;
        super.finishAffinity();
    }
}
