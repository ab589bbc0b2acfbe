/*
 * Shows a splash screen, then after 600 ms initializes Mobile Ads. If the terms are already
 * accepted, it opens ImagesActivity with the action of the launching intent. When that action is
 * the ringtone picker, ImagesActivity is started for a result, and this activity stays alive to
 * pass the picked ringtone URI back to its own caller. A result for REQUEST_TERMS_ACCEPTANCE opens
 * ImagesActivity the same way.
 */
package com.cydafen.birdsongsringtones;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.soldanor.myutilities.Utilities;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * The two request codes only need to differ from each other, so onActivityResult can tell the
     * results apart.
     */
    private static final int REQUEST_TERMS_ACCEPTANCE = 34576;
    private static final int ACTIVITY_RINGTONE_PICKER = 11092003;

    /**
     * The action of the launching intent, saved in onCreate and reused by both launch paths.
     */
    private String pendingAction = null;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SplashScreenActivity() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_TERMS_ACCEPTANCE) {
            Intent imagesAct = new Intent(SplashScreenActivity.this, ImagesActivity.class);
            if(pendingAction != null) {
                imagesAct.setAction(pendingAction);
                if(pendingAction.equals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER)) {
                    // The ringtone type is forwarded from the launching intent, or -1 when it
                    // carries none.
                    imagesAct.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TYPE, getIntent().getIntExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
                    startActivityForResult(imagesAct, ACTIVITY_RINGTONE_PICKER);
                    // Returns without calling finish, so this activity stays to receive the
                    // picker's result.
                    return;
                }
            }
            startActivity(imagesAct);
            finish();
            return;
        }
        if(requestCode == ACTIVITY_RINGTONE_PICKER) {
            // Only the picked URI is copied into the reply. Without RESULT_OK or that extra, no
            // result is set and the caller gets the default RESULT_CANCELED.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
                    Intent result = new Intent();
                    result.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, data.<Parcelable>getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
                    setResult(Activity.RESULT_OK, result);
                }
            }
        }
        // Reached after a picker result and after any other request code.
        finish();
    }
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Utilities.setStatusbarTransparent(this);
        Intent intent = getIntent();
        pendingAction = intent.getAction();

        if (pendingAction != null && pendingAction.equals(RingtoneManager.ACTION_RINGTONE_PICKER)) {
            PackageManager pm = getPackageManager();
            try {
                // Clears any default-app choices the system has stored for this package; a failure
                // is printed and ignored.
                pm.clearPackagePreferredActivities(getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The runnable runs on the main thread after 600 ms.
        handler.postDelayed(new Runnable()
          {
              @Override
              public void run()
              {
                  MobileAds.initialize(getApplicationContext());
                  // When the terms have not been accepted, this runnable opens nothing.
                  if (TermsAndPolicyAcceptance.CheckTermsAccepted(SplashScreenActivity.this)) {
                      Intent imagesAct = new Intent(SplashScreenActivity.this, ImagesActivity.class);
                      if (pendingAction != null) {
                          imagesAct.setAction(pendingAction);
                          if (pendingAction.equals(RingtoneManager.ACTION_RINGTONE_PICKER)) {
                              imagesAct.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TYPE, getIntent().getIntExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
                              startActivityForResult(imagesAct, ACTIVITY_RINGTONE_PICKER);
                              return;
                          }
                      }
                      startActivity(imagesAct);
                      finish();
                  }
              }
          }
          , 600);
    }

    @Override
    protected void onDestroy() {
        // A splash screen left within the delay starts nothing.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
