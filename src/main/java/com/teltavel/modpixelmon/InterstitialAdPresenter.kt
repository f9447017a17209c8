/*
 * Keeps at most one interstitial ad at a time. loadInter starts an asynchronous load, and on
 * success the load callback attaches the full-screen callback and stores the ad. showInter shows
 * the stored ad if there is one, and the reference is cleared as soon as it shows, so each loaded
 * ad is shown at most once and another loadInter call is needed before the next show. isLoaded
 * reports whether an ad is currently held.
 */
package com.teltavel.modpixelmon

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Loads and shows interstitial ads.
 */
internal class InterstitialAdPresenter {

    private var interAd: InterstitialAd? = null

    private val interstitialAdLoadCallback = object : InterstitialAdLoadCallback() {
        override fun onAdFailedToLoad(adError: LoadAdError) {
            Log.d(TAG_INTER, "Ad failed to load: ${adError.message}")
            // Clearing the reference on failure makes isLoaded false, so no stale ad is shown
            // after a failed load.
            interAd = null
        }

        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            Log.d(TAG_INTER, "Ad was loaded.")
            interstitialAd.fullScreenContentCallback = fullScreenContentCallback
            interAd = interstitialAd
        }
    }

    private val fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            Log.d(TAG_INTER, "Ad was dismissed.")
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            Log.d(TAG_INTER, "Ad failed to show.")
        }

        override fun onAdShowedFullScreenContent() {
            Log.d(TAG_INTER, "Ad showed fullscreen content.")
            // The reference is cleared when the ad starts showing rather than on dismiss, so a
            // repeated showInter call only logs and cannot show the same ad again.
            interAd = null
        }
    }

    val isLoaded: Boolean
        get() = interAd != null

    fun loadInter(context: Context, adRequest: AdRequest, isSplash: Boolean) {
        // The isSplash flag only chooses which of the two ad unit IDs is requested.
        val adUnitId = if (isSplash) "ca-app-pub-0000000000000000/1111111111" else "ca-app-pub-0000000000000000/2222222222"
        InterstitialAd.load(context, adUnitId, adRequest, interstitialAdLoadCallback)
        // The load is asynchronous, so this line touches only an ad left from an earlier load; a
        // newly loaded ad gets its callback in onAdLoaded.
        interAd?.fullScreenContentCallback = fullScreenContentCallback
    }

    fun showInter(activityContext: Activity) {
        // When no ad is held, this only logs and does not start a new load.
        if (interAd != null) {
            interAd?.show(activityContext)
        } else {
            Log.d(TAG_INTER, "The interstitial ad wasn't ready yet.")
        }
    }
}
