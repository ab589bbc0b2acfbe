// Stand-in for the Google Mobile Ads SDK's LoadAdError. A plain stand-in written for this project
// from its callers, not the vendor's code.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
