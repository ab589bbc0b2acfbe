// Stand-in for the Google consent SDK's ConsentInfoUpdateListener. A plain stand-in written for this
// project from its callers, not the vendor's code.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
