// Stand-in for the Google Mobile Ads SDK (not rebuilt here): only what the app calls.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** The stand-in has no ad network to answer, so there is no response info. */
    public String getResponseInfo() {
        return null;
    }
}
