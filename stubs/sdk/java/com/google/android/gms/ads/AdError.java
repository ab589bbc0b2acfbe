// Stand-in for the Google Mobile Ads SDK's AdError. A plain stand-in written for this project from
// its callers, not the vendor's code.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError " + code + ": " + message;
    }
}
