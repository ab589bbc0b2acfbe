// Stand-in for the Google consent SDK's ConsentStatus. A plain stand-in written for this project,
// not the vendor's code.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
