/*
 * Tracks terms-of-use acceptance in the shared app preferences. CheckTermsAccepted returns true
 * once the flag is stored; otherwise it launches the terms screen for a result and returns false,
 * so the caller has to wait for that result. storeTermsAccepted sets the flag, and nothing here
 * ever clears it.
 */
package com.cydafen.birdsongsringtones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Remembers whether the terms of use were accepted and opens the terms screen until they are.
 */
public class TermsAndPolicyAcceptance {
    /**
     * SplashScreenActivity's request code for the terms screen; its onActivityResult goes on to
     * ImagesActivity.
     */
    private static final int REQUEST_TERMS_ACCEPTANCE = 34576;
    private static final String TERMS_ACCEPTED_KEY = "termsAccepted";

    private static SharedPreferences getPreferences(Activity activity) {
        return activity.getApplicationContext()
                .getSharedPreferences(BaseActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns true when the terms were accepted before. Otherwise starts TermsAcceptanceActivity
     * for a result and returns false.
     */
    public static boolean CheckTermsAccepted(Activity activity) {
        // With no stored value the default false applies, so a first run always goes to the terms
        // screen.
        if (getPreferences(activity).getBoolean(TERMS_ACCEPTED_KEY, false))
            return true;

        Intent intent = new Intent(activity, TermsAcceptanceActivity.class);
        // Each call that reaches this line starts another terms screen.
        activity.startActivityForResult(intent, REQUEST_TERMS_ACCEPTANCE);
        return false;
    }

    /**
     * commit writes to disk before returning, so the caller's finish cannot lose the acceptance.
     */
    public static void storeTermsAccepted(Activity activity) {
        SharedPreferences.Editor editor = getPreferences(activity).edit();
        editor.putBoolean(TERMS_ACCEPTED_KEY, true);
        editor.commit();
    }
}
