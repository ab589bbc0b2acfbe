// Stand-in for the Google Mobile Ads SDK's AdMobAdapter. A plain stand-in written for this project,
// not the vendor's code: only its class is used, as the key of an AdRequest's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
