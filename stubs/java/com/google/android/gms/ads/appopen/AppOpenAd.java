// Stand-in for the Google Mobile Ads SDK (not rebuilt here): only what the app calls.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;

/**
 * Unlike the SDK, ignores ad unit, request and orientation, and show displays no ad.
 */
public class AppOpenAd extends FullScreenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    public static void load(Context context, String adUnitId, AdRequest adRequest, int orientation,
                            AppOpenAdLoadCallback callback) {
        load(context, AppOpenAd::new, callback::onAdLoaded, callback::onAdFailedToLoad);
    }

    public void show(Activity activity) {
        show(() -> { });
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd appOpenAd) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
