/*
 * Base activity that reads ad and feature switches from the launching intent, applies the stored
 * locale, and runs three kinds of ads: a banner in the lower box, a general interstitial, and a
 * separate interstitial behind an ad button. Ads are built only after createAdsIfInitialized has
 * seen both a setup request and a refresh request. refreshAds then picks the banner type and which
 * interstitial to load. Failed or skipped loads set flags that connectivityReceiver reads while
 * the activity is resumed, so it can retry once the network returns and then notify the registered
 * listeners. A Handler runs delayed interstitial loads, which onStop cancels and records on
 * Android 10 and later. The class also shows styled toasts near the bottom of the screen.
 */
package com.cydafen.birdsongsringtones;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.soldanor.catchexception.CatchException;
import com.soldanor.locale.LocaleManager;
import com.soldanor.myutilities.Utilities;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity implements NetworkReturnListener {
    /**
     * Colour painted behind the lower box when showBannerView adds a banner.
     */
    private static final int adBackgroundColor= Color.BLACK;
    /**
     * A delay of 0 makes loadInterstitial start a load at once; any other delay is counted in
     * seconds and posted to the handler.
     */
    public static final int IMMEDIATELY = 0;
    /**
     * Key for the user's non-personalized ads choice, used both in the preferences file and in the
     * saved instance state.
     */
    private static String nonPersonalizedAdsKey = "nonPersonalizedAds";
    /**
     * Style codes for toastBottom; any value outside these cases gets the normal style.
     */
    public static final byte TOAST_TYPE_NORMAL=0,TOAST_TYPE_ERROR=1,TOAST_TYPE_SUCCESS=2,TOAST_TYPE_INFO=3;
    public static final String PREFERENCES_NAME = "BRpreferences";
    
    /**
     * Set from the intent's "paid" extra; when true, refreshAds hides the lower box and starts no
     * ad loads.
     */
    protected boolean mRemoveAds = false;
    protected boolean mShowBannerAds;
    public boolean mShowSortOption;
    protected boolean mShowAfterPlayInterstitial,mShowADButton;
    /**
     * Pick which ad unit ids are used; the long is cast to int and values outside the switch cases
     * get the default id.
     */
    protected long mBannerIdChoice,mInterstitialIdChoice;
    protected long mPlayClicksToInterstitial,mPauseClicksToInterstitial; 
    protected boolean mShowAdaptiveBanner;
    protected boolean mShowSoundExtensions;
    protected boolean mShowAfterSetInterstitial,mShowAfterPauseInterstitial;
    protected String mLang = "",mCountry="";
    protected boolean mShowNonPersonalizedAds;
    protected boolean mShowFilledStars;
    /**
     * Delay in seconds. After onStop has cancelled a pending load, connectivityReceiver
     * reschedules it with half this value, so 120 gives loadInterstitial(60), which posts after
     * 60000 ms.
     */
    public int mInterstitialFilteringTime;
    
    protected DisplayMetrics metrics=null;
    protected Context mContext=null;
    protected BaseActivity mActivity=null;
    /**
     * mInterstitial is the ready general interstitial, and loadInterstitial only loads while it is
     * null. mInterstitialForADButton is the ad behind the ad button; it is cleared once that ad is
     * shown or fails to show.
     */
    protected InterstitialAd mInterstitial = null, mInterstitialForADButton=null; 
    /**
     * interstitAdLoadFailed asks connectivityReceiver to retry a load at once.
     * loadInterstitialAfterStop records a scheduled load that onStop cancelled, so it can be
     * rescheduled later.
     */
    protected boolean interstitAdLoadFailed=false, loadInterstitialAfterStop=false;
    //set once the ad button interstitial has been shown or failed to show
    private boolean adButtonClicked = false;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the activity, and the posted runnable runs there.
     */
    private final Handler handler = new Handler();
    /**
     * One shared instance, so removeCallbacks can cancel any scheduled or retry load before
     * another one is posted.
     */
    private final Runnable loadInterstitialRunnable = new Runnable() {
        @Override
        public void run() {
            loadInterstitial( IMMEDIATELY );
        }
    };
    private AdView adView = null;
    private final int lowerBoxId =R.id.adViewLowerBox;

    /**
     * Set when a banner load fails or cannot start. connectivityReceiver reloads the existing
     * adView while this is true, and the adaptive and smart banner listeners check it so that they
     * fall back only on the first failure in a row.
     */
    private boolean adLoadFailed = false;
    //Prevents adding a banner to the lower box more than once.
    private boolean bannerShown = false;

    /**
     * The user's stored choice, taken from saved state or preferences in onCreate; either this or
     * mShowNonPersonalizedAds makes buildAdRequest add the non-personalized extra.
     */
    private boolean nonPersonalizedAds;
    /**
     * Read by showBannerView, which adds no banner while this is true, and by
     * createAdsIfInitialized, which pauses a banner created while the activity is paused.
     */
    public boolean isActivityPaused=false;

    protected Toast mToast=null;
    FirebaseRemoteConfig remoteConfig=null;
    protected Dialog mModelessDialog = null;
    /**
     * Latched request flags for createAdsIfInitialized; once set, they are never cleared by this
     * class.
     */
    private boolean adSetupRequested=false,adRefreshRequested=false;
    /**
     * Notified in insertion order each time connectivity returns; a listener added twice is called
     * twice.
     */
    private List<NetworkReturnListener> networkReturnListeners= new ArrayList<>();
    /**
     * Registered in onResume and unregistered in onPause, so retries only happen while the
     * activity is in the foreground.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if ( action.equals("android.net.conn.CONNECTIVITY_CHANGE") ) {
                // Nothing is retried unless a connection is actually available after the change.
                if ( Utilities.checkNetworkConnection(context) ) {
                    // Reloads the existing view, so its size, unit id and listener stay the same;
                    // a failed reload only keeps the flag set for the next change.
                    if ( adView!=null && adLoadFailed) {
                        try {
                            adView.loadAd( buildAdRequest() );
                        } catch (Exception e) {
                            adLoadFailed = true;
                        }
                    }
                    // A failed interstitial load is retried at once; otherwise a load that onStop
                    // cancelled is rescheduled after half the filtering time.
                    if ( interstitAdLoadFailed) {
                        loadInterstitial(IMMEDIATELY);
                    } else if ( loadInterstitialAfterStop ) {
                        loadInterstitial(mInterstitialFilteringTime/2);
                    }
                    for (NetworkReturnListener listener : networkReturnListeners) {
                        listener.onNetworkReturn();
                    }
                }
            }
            if ( action.equals(android.media.AudioManager.ACTION_HEADSET_PLUG) ) {
            }
        }
    };

    /**
     * Returns false when the choice was never stored.
     */
    public static boolean getNonPersonalizationAdsStatus(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(nonPersonalizedAdsKey, false);
    }
    
    /**
     * commit writes synchronously, so getNonPersonalizationAdsStatus and switchAdsPersonalization
     * see the new value right away.
     */
    public static void storeNonPersonalizationAdsStatus(Context context, 
        boolean nonPersonalizedAds) {
        SharedPreferences.Editor editor = context.getApplicationContext()
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean( nonPersonalizedAdsKey, nonPersonalizedAds);
        editor.commit();
    }

    @Override
    protected void attachBaseContext(Context base) {
	// Language and country are read before super, so the base context is wrapped in the chosen
	// locale; mLang is used again in onCreate and onActivityResult.
	mLang = LocaleManager.getLanguage(base);
	mCountry = LocaleManager.getCountry(base);
	super.attachBaseContext(LocaleManager.updateConfig(base, mLang));	
    }

    /**
     * Sets up the ads once both a setup and a refresh have been requested.
     * @param setupRequested whether ad setup is requested; stays set once true.
     * @param refreshRequested whether an ad refresh is requested; stays set once true.
     */
    public void createAdsIfInitialized(boolean setupRequested, boolean refreshRequested) { 
        // Each argument can only turn its flag on, so the two requests can arrive in separate
        // calls and in either order. For example, (true, false) stores only the setup request; a
        // later (false, true) completes both and runs refreshAds. After that, every call
        // refreshes, even (false, false).
        if (!adSetupRequested){
            adSetupRequested=setupRequested;
        }
        if (!adRefreshRequested){
            adRefreshRequested=refreshRequested;
        }
        if (adRefreshRequested && adSetupRequested) {
            refreshAds();
            // A banner created while the activity is paused is paused too; restoreAdMobBanner
            // resumes it in onResume.
            if (isActivityPaused && adView!=null) adView.pause();
        }
    }

    private void showToastSafely(Toast theToast) {
        // mContext is cast to Activity. Nothing is shown once the activity is finishing, and any
        // Exception or Error from show is printed rather than passed on.
        if (!((Activity) mContext).isFinishing()) {
             try {
                 theToast.show();
             } catch (Exception | Error e) {
                 e.printStackTrace(); // Log the exception instead of crashing
             }
        }
    }

    protected void hideToast() {
        if (mToast!=null) mToast.cancel();
    }

    private void refreshAds(){
        // Drops any ready general interstitial, clears its failure flag and cancels a scheduled
        // load, so the next load uses the current request settings.
        final RelativeLayout adViewLowerBox =findViewById(lowerBoxId);
        mInterstitial = null;
        interstitAdLoadFailed = false;
        handler.removeCallbacks(loadInterstitialRunnable);
       
        if (mRemoveAds) {
            if (adViewLowerBox!=null) adViewLowerBox.setVisibility(View.GONE);
        } else {
            if ( mShowBannerAds && adViewLowerBox!=null ) {
                // Both the adaptive and the smart path fall back to other banner sizes on failure;
                // see their listeners.
                if ( mShowAdaptiveBanner ) {
                    loadAdaptiveBanner(adViewLowerBox);
                } else {
                    loadSmartBanner(adViewLowerBox);
                }
            } else if (adViewLowerBox!=null ) {
                adViewLowerBox.setVisibility(View.GONE);
            }          
            // If no after-play, after-set or after-pause interstitial is enabled, only the ad
            // button interstitial is loaded. Otherwise the general interstitial loads first, and
            // its callbacks then load the ad button one.
            if ( !mShowAfterPlayInterstitial&&!mShowAfterSetInterstitial&&
            !mShowAfterPauseInterstitial ) {
                loadAdButtonInterstitial();
            } else {
                loadInterstitial( IMMEDIATELY );
            }            
        }       
    }
    
    /**
     * The old view is paused and destroyed before adView is nulled, and adView is nulled even if
     * that throws. bannerShown is reset only when the box exists, so that the next loaded banner
     * can be added to it.
     */
    private void destroyBannerAd(RelativeLayout adViewLowerBox) {
        try {
            if ( adView!=null ) {
                adView.removeAllViews();
                adView.pause();
                adView.destroy();
                adView=null;
            }
        } catch (Exception e) {
            adView=null;
        }
        if (adViewLowerBox!=null) {
            adViewLowerBox.removeAllViews();            
            bannerShown=false;
        }
    }

    /**
     * Uses metrics from onCreate or onConfigurationChanged, converting pixels to dp. For example,
     * 1080 px at density 2.625 gives 411 dp.
     */
    private AdSize getAdaptiveAdSize() {
        // Determine the screen width to use for the ad width.
        int adWidth = (int) (metrics.widthPixels / metrics.density);
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize( this, adWidth);
    }

    /**
     * Choices 1 to 3 pick the numbered banner units; 0 and any other value pick the default unit.
     */
    private String getLowerBannerAdUnitId() {
        String adUnitId;
        switch ( (int)mBannerIdChoice ) {
            case 1:
                adUnitId =getString( R.string.AD_UNIT_PUBLISHER_ID_LOWER_BANNER1 );
                break;
            case 2:
                adUnitId =getString( R.string.AD_UNIT_PUBLISHER_ID_LOWER_BANNER2 );
                break;
            case 3 :
                adUnitId =getString( R.string.AD_UNIT_PUBLISHER_ID_LOWER_BANNER3 );
                break;
            default:
                adUnitId =getString( R.string.AD_UNIT_PUBLISHER_ID_LOWER_BANNER );
        }
        return adUnitId;
    }

    private String getFullScreenAdUnitId() {
        String adUnitId;
        switch ( (int)mInterstitialIdChoice ) {
            case 1:
                adUnitId =getString( R.string.AD_UNIT_PUBLISHER_ID_FULL_SCREEN_BANNER1 );
                break;
            default:
                adUnitId =getString( R.string.AD_UNIT_PUBLISHER_ID_FULL_SCREEN_BANNER );
        }
        return adUnitId;
    }
        
    /**
     * Replaces any current banner with an adaptive one sized to the screen width.
     */
    private void loadAdaptiveBanner(final RelativeLayout adViewLowerBox) {
        
        if ( adViewLowerBox==null ) return;
       
        destroyBannerAd(adViewLowerBox);
        
        adView = new AdView(this);
        adView.setAdSize(getAdaptiveAdSize());
        adView.setAdUnitId( getLowerBannerAdUnitId() );
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // Falls back to a smart banner only when the previous load had not failed. When
                // mShowAdaptiveBanner is set, the smart banner's listener then goes on to the
                // fitted banner, giving the chain adaptive, smart, fitted.
                if ( !adLoadFailed ) loadSmartBanner(adViewLowerBox);
                adLoadFailed = true;
            }
            
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adLoadFailed = false;
                showBannerView(adViewLowerBox, adView);
            }

        }); 
	try {
	   //Without a connection the load is marked as failed so that
	   //connectivityReceiver retries it once the network returns.
	   if (Utilities.checkNetworkConnection(mContext)) {
                adView.loadAd(buildAdRequest());
            } else {
                adLoadFailed = true;
            }
        } catch (Exception e) {
            adLoadFailed = true;
        }
    }
    
    private void loadFittedBanner(final RelativeLayout adViewLowerBox){
        
        if ( adViewLowerBox==null ) return;
        
        destroyBannerAd(adViewLowerBox);
        
        // A fitted banner is built in portrait, or in landscape only when the screen is taller
        // than 500 px. For example, a 480 px high landscape screen gets no banner, and the box is
        // left empty by destroyBannerAd.
        if ( getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE
           || metrics.heightPixels>500 ) {
            adView=new AdView(this);
            com.cydafen.birdsongsringtones.util.Utilities.fitBannerAds(this, adView);        
            adView.setAdUnitId( getLowerBannerAdUnitId() );
            // This is the last step of the fallback chain: a failure here only sets the flag.
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    adLoadFailed = true;
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adLoadFailed = false;
                    showBannerView(adViewLowerBox, adView);
                }
            });
            try {
                if ( Utilities.checkNetworkConnection(mContext)) {
                    adView.loadAd(buildAdRequest());
                } else {
                    adLoadFailed = true;
                }
            } catch (Exception e) {
                adLoadFailed = true;
            }
        }
    }

    /**
     * Loads a banner with the smart banner size; on failure falls back to a fitted banner.
     * @param adViewLowerBox the place where the ad to be loaded
     */
    private void loadSmartBanner(final RelativeLayout adViewLowerBox) {
        
        if ( adViewLowerBox==null ) return;
        
        destroyBannerAd(adViewLowerBox);
        
        adView= new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId( getLowerBannerAdUnitId() );
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // In adaptive mode the smart banner is already a fallback, so it always moves on
                // to the fitted banner. Otherwise it does so only on the first failure in a row.
                if (mShowAdaptiveBanner) loadFittedBanner(adViewLowerBox);
                else if ( !adLoadFailed ) loadFittedBanner(adViewLowerBox);
                adLoadFailed = true;
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adLoadFailed = false;
                showBannerView(adViewLowerBox, adView);
            }
        });
        try {
            if ( Utilities.checkNetworkConnection(mContext)) {
                adView.loadAd(buildAdRequest());
            } else {
                adLoadFailed = true;
            }
        } catch (Exception e) {
            adLoadFailed = true;
        }
    }
    
    /**
     * Loads only when the ad button is enabled, has not been used, has no ad loaded and a network
     * is present. Once adButtonClicked is set, no further ad button ads load in this activity, and
     * the saved state keeps that across recreation.
     */
    private void loadAdButtonInterstitial() {
      if ( mShowADButton && !adButtonClicked ) {
        if ( mInterstitialForADButton==null
          && Utilities.checkNetworkConnection(mContext)) {
            InterstitialAd.load( this,
                    getString( R.string.AD_UNIT_PUBLISHER_ID_FULL_SCREEN_BANNER_FOR_AD_BUTTON), 
                buildAdRequest(),
                new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd ) {
                        super.onAdLoaded(interstitialAd);
                        mInterstitialForADButton = interstitialAd;

                        mInterstitialForADButton.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError p1) {
                                super.onAdFailedToShowFullScreenContent(p1);
                                mInterstitialForADButton = null;
                                // The button is hidden and marked used whether or not showing
                                // succeeded, so it never reappears for the same activity state.
                                setAdButtonVisible(false);
                                adButtonClicked = true;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();
                                mInterstitialForADButton = null;
                                setAdButtonVisible(false);
                                adButtonClicked = true;
                            }

                        });
                        // The button becomes visible only here, after an ad has been stored for
                        // it.
                        setAdButtonVisible( true );
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        mInterstitialForADButton = null;
                    }

            });
        }
      }
    }
    
    /**
     * Each call builds a new request; the non-personalized extra is added when either the intent
     * switch or the user's stored choice asks for it.
     */
    private AdRequest buildAdRequest() {
        AdRequest.Builder builder= new AdRequest.Builder();
        if (mShowNonPersonalizedAds || nonPersonalizedAds ) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1"); //non personalized ads
            //Build an AdRequest.
            builder.addNetworkExtrasBundle
                (AdMobAdapter.class, extras);
        }
        return builder.build();
    }
    
    private void showBannerView( final RelativeLayout adViewLowerBox,
    View adView ) {
        // Adds a banner at most once until destroyBannerAd resets bannerShown. A banner that loads
        // while the activity is paused is not added.
        if ( !isActivityPaused && !bannerShown
        && adViewLowerBox!=null && adView!=null ) {
            bannerShown=true;
            adViewLowerBox.setBackgroundColor( adBackgroundColor );
            adViewLowerBox.addView(adView); 
            adViewLowerBox.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Looks the button up in the current layout; a layout without it is ignored.
     */
    private void setAdButtonVisible( boolean setVisible ) {
        RelativeLayout buttonAd = findViewById( R.id.button_ad);
        if ( buttonAd!=null ) {
            buttonAd.setVisibility( setVisible?View.VISIBLE:View.GONE );
        }
    }

    /**
     * Does nothing while a general interstitial is ready. A delay of 0 loads now if a network is
     * present; a positive delay posts the runnable, which later calls this with 0. For example, 30
     * posts after 30000 ms. The after-stop flag is always cleared first.
     */
    protected void loadInterstitial(int delay) {
        loadInterstitialAfterStop=false;
        if ( mInterstitial==null ) {
            try {
                if ( delay==IMMEDIATELY ) {
                    if ( Utilities.checkNetworkConnection(mContext) ) {
                        // Cancels any scheduled run so that it does not start a second load while
                        // this one is pending.
                        handler.removeCallbacks( loadInterstitialRunnable );
                        InterstitialAd.load( 
                            this, getFullScreenAdUnitId(), buildAdRequest(),
                            new InterstitialAdLoadCallback() {
                
                                @Override
                                public void onAdLoaded(InterstitialAd 
                                    interstitialAd ) {
                                        super.onAdLoaded(interstitialAd);
                                        mInterstitial = interstitialAd;
                                        interstitAdLoadFailed = false;
                                        handler.removeCallbacks
                                        ( loadInterstitialRunnable );
                                        // The ad button interstitial is tried after either
                                        // outcome, so its load always follows the general one.
                                        loadAdButtonInterstitial();
                                }
                
                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    super.onAdFailedToLoad(adError);
                                    mInterstitial = null;
                                    interstitAdLoadFailed = true;
                                    //retry after one minute
                                       handler.postDelayed( loadInterstitialRunnable, 60000 );
                                    
                                    loadAdButtonInterstitial();
                                }
                            });
                    } else {
                        // No network: the load is marked failed so that connectivityReceiver
                        // starts it when a connection returns.
                        interstitAdLoadFailed = true;
                    }                    
                } else {
                    //schedule a delayed load (delay in seconds)
                    interstitAdLoadFailed=false;
                    // Keeps at most one scheduled load by replacing any pending one.
                    handler.removeCallbacks( loadInterstitialRunnable);
                    handler.postDelayed( loadInterstitialRunnable,
                    delay*1000 );
                }
            } catch (Exception e) {
                interstitAdLoadFailed = true;
            }
        }
    }    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            // Re-applies the chosen language to the context after returning from another activity.
            LocaleManager.updateConfig(mContext,mLang);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refills the same metrics object after a change such as rotation, so the adaptive banner
        // width and the toast offset use the new size.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        LocaleManager.updateConfig(mContext,newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields refer to this activity and must be set before any ad or toast code runs,
        // since those use mContext.
        mContext=this;
        mActivity=this;
        LocaleManager.setLayoutDirection( this, mLang);
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // Each switch defaults to false or 0 when the launching intent does not carry it.
        mRemoveAds= getIntent().getBooleanExtra("paid",false);
        mShowAfterPlayInterstitial= getIntent()
            .getBooleanExtra("showTransInterstitial",false);
        mShowAfterSetInterstitial= getIntent()
            .getBooleanExtra("showAfterSetInterstitial",false);
        mShowAfterPauseInterstitial= getIntent()
            .getBooleanExtra("showAfterPauseInterstitial",false);
        mShowBannerAds= getIntent().getBooleanExtra("showBannerAds",false);
        mShowFilledStars = getIntent().getBooleanExtra("showFilledStars",false);
        mShowADButton = getIntent().getBooleanExtra("showADButton",false);
        mShowAdaptiveBanner = getIntent().getBooleanExtra("showAdaptiveBanner",false);
        mBannerIdChoice = getIntent().getLongExtra("bannerIdChoice",0);
        //at the moment "mInterstitialIdChoice" is with only case 0 and 1
        mInterstitialIdChoice = getIntent().getLongExtra("interstitialIdChoice",0);
        mShowNonPersonalizedAds = getIntent()
            .getBooleanExtra("showNonPersonalizedAds",false);
        mShowSoundExtensions = getIntent()
            .getBooleanExtra("showSoundExtensions",false);     
        mPlayClicksToInterstitial = getIntent().getLongExtra
            ("playClicksToInterstitial", 0 );    
        mPauseClicksToInterstitial = getIntent().getLongExtra
            ("pauseClicksToInterstitial", 0 );
        mInterstitialFilteringTime = (int)getIntent().getLongExtra
            ("interstitialFilteringTime", 0 );      
        mShowSortOption = getIntent().getBooleanExtra
            ("showSortOption", false );
        // On recreation, saved values take priority over the intent for these fields. On a fresh
        // start, the non-personalized choice comes from preferences.
        if ( savedInstanceState!=null ) {
            adButtonClicked = savedInstanceState.getBoolean( "adButtonClicked", 
                false );
            mShowSoundExtensions = savedInstanceState
                .getBoolean("showSoundExtensions", false);
            // Falls back to the intent value when the saved state lacks the key.
            mInterstitialFilteringTime = savedInstanceState
                .getInt("interstitialFilteringTime", mInterstitialFilteringTime);
            nonPersonalizedAds = savedInstanceState
                .getBoolean(nonPersonalizedAdsKey, false);
        } else {
            SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            nonPersonalizedAds=prefs.getBoolean(nonPersonalizedAdsKey, false);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        RelativeLayout adViewLowerBox =findViewById(lowerBoxId);
        // Only the banner is torn down here; interstitial fields are left as they are.
        destroyBannerAd(adViewLowerBox);
    }

    /**
     * Does nothing by default; subclasses can override it. The activity is notified only if it
     * registers itself with setOnNetworkReturnListener.
     */
    @Override
    public void onNetworkReturn() {}
    
    @Override
    protected void onPause() {
        super.onPause();
        isActivityPaused=true;
        // unregisterReceiver throws if the receiver is not registered; the exception is logged and
        // pausing continues.
        try {
            if ( connectivityReceiver!=null )
                unregisterReceiver( connectivityReceiver );
        } catch (Exception e) {
            CatchException.logException(e);
        }
        pauseBannerAd();
    }
    
    /**
     * Pauses and hides the banner without removing it; restoreAdMobBanner undoes both.
     */
    void pauseBannerAd() {
        try {
            if ( adView!=null ) {
                adView.pause();
                adView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            CatchException.logException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityPaused=false;
        IntentFilter filter= new IntentFilter();
        filter.addAction( "android.net.conn.CONNECTIVITY_CHANGE" );
        filter.addAction(android.media.AudioManager.ACTION_HEADSET_PLUG);
        // Registered again on every resume to match the unregister in onPause. The banner is then
        // resumed unless a modeless dialog is open.
        registerReceiver(connectivityReceiver, filter);
        restoreAdMobBanner();
    }
    
    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // These keys are read back in onCreate when the activity is recreated.
        outState.putBoolean( "adButtonClicked", adButtonClicked );
        outState.putBoolean( "showSoundExtensions", mShowSoundExtensions );
        outState.putInt( "interstitialFilteringTime", mInterstitialFilteringTime );
        outState.putBoolean( nonPersonalizedAdsKey, nonPersonalizedAds );
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // Handler.hasCallbacks exists only from Android 10. On older versions a pending load is
        // cancelled without being recorded.
        if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q ) {
            if ( handler.hasCallbacks( loadInterstitialRunnable ) )
                loadInterstitialAfterStop = true;
        }
        // No interstitial loads are started by the handler while the activity is stopped.
        handler.removeCallbacks( loadInterstitialRunnable);
        if (mToast!=null) mToast.cancel();
    }
    
    /**
     * Resumes and shows the banner only when one exists and mModelessDialog is null.
     */
    public void restoreAdMobBanner() {
        try {
            //the banner is not resumed while a modeless dialog is shown
            if ( adView!=null && mModelessDialog==null ) { 
                adView.resume();
                adView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            CatchException.logException(e);
        }
    }
    
    public void setOnNetworkReturnListener(NetworkReturnListener listener)
    {
        // Listeners are kept for the activity's lifetime; this class never removes them.
        networkReturnListeners.add(listener);
    }
    
    public void switchAdsPersonalization() {
        // Acts only when the stored choice differs from the one in use. It drops the ad button ad,
        // hides the button and reruns refreshAds through createAdsIfInitialized, which does
        // nothing until both requests have been latched.
        boolean locallySaved = getNonPersonalizationAdsStatus(mContext);
        if ( locallySaved!=nonPersonalizedAds ) {
            nonPersonalizedAds = locallySaved;
            mInterstitialForADButton = null ;
            setAdButtonVisible( false );
            createAdsIfInitialized(false, false);
        }
    }    
    
    //0=normal message.
    protected void toastBottom(int resId, byte toastType)
    {
        // Cancels the previous toast first, so a new message replaces it. Error and info use a
        // long duration; success and normal use Toasty's defaults.
        hideToast();
        switch (toastType) {
            case TOAST_TYPE_ERROR:
                mToast= Toasty.error(getApplicationContext(), getString(resId),
                    Toast.LENGTH_LONG );
                break;
            case TOAST_TYPE_INFO:
                mToast= Toasty.info(getApplicationContext(), getString(resId),
                    Toast.LENGTH_LONG);
                break;
            case TOAST_TYPE_SUCCESS:
                mToast= Toasty.success(getApplicationContext(), getString(resId));
                break;
            default:
                mToast= Toasty.normal(getApplicationContext(), getString(resId));
                break;
        }
        // Lifts the toast from the bottom by one eighth of the screen height; for example, 1920 px
        // gives 240 px.
        mToast.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, metrics.heightPixels/8);
        showToastSafely(mToast);
    }
    
    protected void toastBottom(String msg, byte toastType)
    {
        hideToast();
        // A null or empty message still cancels the previous toast but shows nothing.
        if (msg!=null&&!msg.equals("")) {    
            switch (toastType) {
                case TOAST_TYPE_ERROR:
                    mToast= Toasty.error(getApplicationContext(), msg,
                        Toast.LENGTH_LONG );
                    break;
                case TOAST_TYPE_INFO:
                    mToast= Toasty.info(getApplicationContext(), msg,
                        Toast.LENGTH_LONG);
                    break;
                case TOAST_TYPE_SUCCESS:
                    mToast= Toasty.success(getApplicationContext(), msg);
                    break;
                default:
                    mToast= Toasty.normal(getApplicationContext(), msg);
                    break;
            }
            mToast.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, metrics.heightPixels/8);
            showToastSafely(mToast);
        }
        
    }    
}
