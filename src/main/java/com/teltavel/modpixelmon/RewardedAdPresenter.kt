/*
 * Wraps one rewarded ad from the Google Mobile Ads SDK. loadRewarded starts a load, and on success
 * the load callback stores the ad and attaches the full-screen callback to it. showRewarded shows
 * the stored ad if one is held. Once it appears, the full-screen callback drops the reference, so
 * each loaded ad is shown at most once and isLoaded stays false until another load succeeds. A
 * network-error load failure sets isNetworkError, and a successful load clears it.
 */
package com.teltavel.modpixelmon

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

internal class RewardedAdPresenter {

    /**
     * True only between onAdLoaded and either the ad appearing on screen or a later load failing.
     */
    val isLoaded
        get() = rewAd != null
    var isNetworkError = false
        private set
    private var rewAd: RewardedAd? = null

    private val rewardedAdLoadCallback = object : RewardedAdLoadCallback() {

        override fun onAdFailedToLoad(adError: LoadAdError) {
            Log.d(TAG_REWARDED, adError.message)
            rewAd = null
            // Other failure codes leave isNetworkError as it was, so a flag set by an earlier
            // network failure stays true until a load succeeds.
            if (adError.code == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                Log.d(TAG_REWARDED, "onAdFailedToLoad: Network error")
                isNetworkError = true
            }
            if (adError.code == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                Log.d(TAG_REWARDED, "onAdFailedToLoad: Internal error")
            }
            Log.d(
                TAG_REWARDED,
                "onAdFailedToLoad: code = ${adError.code}" + ": ${adError.responseInfo}"
            )
        }

        override fun onAdLoaded(rewardedAd: RewardedAd) {
            Log.d(TAG_REWARDED, "Ad was loaded.")
            // Attaching the callback here lets onAdShowedFullScreenContent drop this ad once it is
            // shown.
            rewardedAd.fullScreenContentCallback = fullScreenContentCallback
            rewAd = rewardedAd
            isNetworkError = false
        }
    }

    private val fullScreenContentCallback = object : FullScreenContentCallback() {

        override fun onAdDismissedFullScreenContent() {
            Log.d(TAG_REWARDED, "Ad was dismissed.")
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            Log.d(TAG_REWARDED, "Ad failed to show.")
        }

        override fun onAdShowedFullScreenContent() {
            Log.d(TAG_REWARDED, "Ad showed fullscreen content.")
            // Clearing on show rather than on dismissal makes isLoaded false as soon as the ad is
            // on screen. A second showRewarded call then only logs instead of showing the same ad
            // again.
            rewAd = null
        }
    }

    fun loadRewarded(
        context: Context,
        adRequest: AdRequest
    ) {
        RewardedAd.load(
            context,
            "ca-app-pub-0000000000000000/0000000000",
            adRequest,
            rewardedAdLoadCallback
        )
        rewAd?.fullScreenContentCallback = fullScreenContentCallback
    }

    fun showRewarded(
        activityContext: Activity,
        onUserEarnedRewardListener: OnUserEarnedRewardListener
    ) {
        if (rewAd != null) {
            rewAd?.show(activityContext, onUserEarnedRewardListener)
        } else {
            Log.d(TAG_REWARDED, "The rewarded ad wasn't ready yet.")
        }
    }
}
