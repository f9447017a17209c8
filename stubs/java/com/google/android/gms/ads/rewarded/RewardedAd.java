// Stand-in for the Google Mobile Ads SDK (not rebuilt here): only what the app calls.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            RewardedAdLoadCallback callback) {
        load(context, RewardedAd::new, callback::onAdLoaded, callback::onAdFailedToLoad);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        show(() -> listener.onUserEarnedReward(new RewardItem() { }));
    }
}
