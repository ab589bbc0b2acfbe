/*
 * Decides at startup whether ads may be requested, and under which age band. If the declared age
 * is CHILD, it goes straight to a consent request; otherwise it starts an asynchronous age-signals
 * lookup whose success and failure are both handed to AgeSignalsCallback. requestConsent tags the
 * request as under age of consent when needed, refreshes consentInformation and may finish at
 * once. finishStartup reads consentInformation, resolves the final age mode and calls the
 * listener, guarded so that it acts only on its first call.
 */
package com.soldanor.compliance;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.internal.consent_sdk.zza;
import com.google.android.gms.internal.consent_sdk.zzj;
import com.google.android.gms.internal.playcore_age_signals.zzo;
import com.google.android.gms.internal.playcore_age_signals.zzr;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import unnamed.ConsentRequestBuilder;
import unnamed.ConsentRequest;
import unnamed.RetryCounter;
import unnamed.AgeSignalsClient;
import unnamed.ConsentCallback;
import unnamed.AgeSignalsCallback;
import unnamed.AgeSignalsError;
import unnamed.AgeSignalsRequestTask;
import unnamed.PrivacyOptionsStatus;

public class UserAgeAndConsentManager {
    private static final String TAG = "UserAgeAndConsentManager";

    public enum AgeMode {
        CHILD,
        TEEN_RESTRICTED,
        TEEN_NON_RESTRICTED,
        ADULT,
        UNKNOWN
    }

    public interface Listener {
        void onAdsAllowed(AgeMode ageMode, boolean privacyOptionsRequired);

        void onAdsBlocked(AgeMode ageMode, boolean privacyOptionsRequired, String reason);
    }

    public final Activity activity;
    public final AgeMode declaredAgeMode;
    public final Listener listener;
    public zzj consentInformation;
    /**
     * Set by the first finishStartup call; later calls return early, so the listener is notified
     * at most once per instance.
     */
    public boolean startupFinalized;

    public UserAgeAndConsentManager(Activity activity, AgeMode declaredAgeMode, Listener listener) {
        this.startupFinalized = false;
        this.activity = activity;
        this.declaredAgeMode = declaredAgeMode;
        this.listener = listener;

        Log.d(TAG, "Startup started");
        // A declared CHILD skips the age-signals lookup entirely and requests consent with CHILD
        // as the detected mode.
        if (declaredAgeMode.equals(AgeMode.CHILD)) {
            this.requestConsent(AgeMode.CHILD);
            return;
        }
        Log.d(TAG, "Fetching age signals...");
        Context applicationContext = activity.getApplicationContext();
        AgeSignalsClient client = new AgeSignalsClient(applicationContext);
        RetryCounter counter = new RetryCounter(14);
        zzo service = client.service;
        Task task;
        if (service != null) {
            // Versión instalada demasiado antigua: se falla con el código -6.
            if (zzr.zza(applicationContext) < 82380000) {
                AgeSignalsClient.logger.zza("onError(%d)", -6);
                task = Tasks.forException(new AgeSignalsError(-6));
            } else {
                // The returned task completes only when something sets a result or an exception on
                // source.
                TaskCompletionSource source = new TaskCompletionSource<>();
                service.zzt(new AgeSignalsRequestTask(client, source, source, counter), source);
                task = source.getTask();
            }
        } else {
            // Servicio no disponible: se falla con el código -2.
            AgeSignalsClient.logger.zza("onError(%d)", -2);
            task = Tasks.forException(new AgeSignalsError(-2));
        }
        // Both outcomes go to a callback bound to this manager, including the locally built -2 and
        // -6 failures.
        task.addOnSuccessListener(new AgeSignalsCallback(this))
                .addOnFailureListener(new AgeSignalsCallback(this));
    }

    /**
     * Lower bounds are inclusive: 18 gives ADULT, 17 and 16 give TEEN_NON_RESTRICTED, 15 to 13
     * give TEEN_RESTRICTED, and 12 or any negative value gives CHILD.
     */
    public static AgeMode getAgeMode(long userAge) {
        if (userAge >= 18L) {
            return AgeMode.ADULT;
        }
        if (userAge >= 16L) {
            return AgeMode.TEEN_NON_RESTRICTED;
        }
        if (userAge >= 13L) {
            return AgeMode.TEEN_RESTRICTED;
        }
        return AgeMode.CHILD;
    }

    /**
     * UNKNOWN gets the same MA rating as ADULT, CHILD is the only mode that reaches PG, and both
     * teen modes give T.
     */
    public static String getAppContentRating(AgeMode ageMode) {
        if (ageMode == AgeMode.ADULT || ageMode == AgeMode.UNKNOWN) {
            return "MA";
        }
        if (ageMode == AgeMode.TEEN_RESTRICTED || ageMode == AgeMode.TEEN_NON_RESTRICTED) {
            return "T";
        }
        return "PG";
    }

    /**
     * The flag is set before the listener runs, so a second call made during that notification is
     * also ignored.
     */
    public final void finishStartup(AgeMode ageMode, String source) {
        if (startupFinalized) {
            return;
        }
        startupFinalized = true;

        // With a null consentInformation both flags are false, so the listener gets onAdsBlocked.
        boolean privacyOptionsRequired =
                consentInformation != null
                        && consentInformation.getPrivacyOptionsRequirementStatus()
                        == PrivacyOptionsStatus.REQUIRED;

        boolean adsAllowed =
                consentInformation != null
                        && consentInformation.canRequestAds();

        Log.d(
                TAG,
                "Finalize startup from: "
                        + source
                        + ", canRequestAds="
                        + adsAllowed
                        + ", ageMode="
                        + ageMode
                        + ", declaredAgeMode="
                        + this.declaredAgeMode
        );

        // Si el modo es UNKNOWN, usamos el modo declarado por el usuario.
        AgeMode finalAgeMode =
                ageMode == AgeMode.UNKNOWN
                        ? this.declaredAgeMode
                        : ageMode;

        if (adsAllowed) {
            listener.onAdsAllowed(finalAgeMode, privacyOptionsRequired);
        } else {
            listener.onAdsBlocked(
                    finalAgeMode,
                    privacyOptionsRequired,
                    "UMP does not allow requesting ads"
            );
        }
    }

    public final void requestConsent(AgeMode ageMode) {
        // The stricter side wins. If signals give ADULT but the declared mode is TEEN_RESTRICTED,
        // the flag is still true, and it is false only when neither mode is CHILD or
        // TEEN_RESTRICTED.
        boolean tagForUnderAge =
                (ageMode == AgeMode.CHILD)
                        || (ageMode == AgeMode.TEEN_RESTRICTED)
                        || (this.declaredAgeMode == AgeMode.CHILD)
                        || (this.declaredAgeMode == AgeMode.TEEN_RESTRICTED);

        ConsentRequestBuilder builder = new ConsentRequestBuilder();
        builder.tagForUnderAgeOfConsent = tagForUnderAge;
        ConsentRequest request = new ConsentRequest(builder);

        Log.d(TAG, "Requesting UMP. TFUA=" + tagForUnderAge);

        // Replaced on every call, and finishStartup reads whichever instance was set last.
        consentInformation = zza.zza(activity).zzb();
        consentInformation.requestConsentInfoUpdate(
                activity,
                request,
                new ConsentCallback(this, ageMode),
                new ConsentCallback(this, ageMode)
        );

        // If ads can already be requested right after the update is issued, startup finishes here
        // without waiting for the callbacks. Otherwise this method leaves startup unfinished.
        if (consentInformation.canRequestAds()) {
            finishStartup(ageMode, "UMP completed");
        }
    }
}
