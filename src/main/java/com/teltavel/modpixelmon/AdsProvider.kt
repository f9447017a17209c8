/*
 * Holds one banner, one interstitial and one rewarded presenter as process-wide singletons, and
 * sends every load through a single shared AdRequest. Each kind follows the same order: an init
 * call builds a new presenter and starts its first load, and after that the load, show and status
 * members delegate to that presenter. The presenters are lateinit, so reading a status or calling
 * load or show before the matching init throws UninitializedPropertyAccessException. Calling init
 * again replaces the previous presenter.
 */
package com.teltavel.modpixelmon

import android.app.Activity
import android.content.Context
import android.view.ViewGroup

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.OnUserEarnedRewardListener

//this helper class, for only contruct the ads
object AdsProvider {

    //Banner Ads
    private val adRequest: AdRequest = AdRequest.Builder().build()
    private lateinit var mAdView: AdaptiveBannerAdPresenter

    //INTERSTITIAL
    private lateinit var mInterstitialAd: InterstitialAdPresenter

    val isInterstitialLoaded: Boolean
        get() = mInterstitialAd.isLoaded

    fun initInterstitial(context: Context, isSplash: Boolean) {
        mInterstitialAd = InterstitialAdPresenter()
        loadInterstitial(context, isSplash)
    }

    fun loadInterstitial(context: Context, isSplash: Boolean) {
        mInterstitialAd.loadInter(context, adRequest, isSplash)
    }


    fun showInterstitial(activityContext: Activity) {
        mInterstitialAd.showInter(activityContext)
    }

    //Banner
    fun initAdView(context: Context, adSize: AdSize, adViewContainer: ViewGroup, isAbout: Boolean) {
        // The view is attached to the container and made visible before the ad request goes out.
        mAdView = AdaptiveBannerAdPresenter(context, adSize, isAbout)
        mAdView.addViewToViewContainer(adViewContainer)
        loadAdView()
    }

    fun loadAdView() {
        mAdView.loadAdView(adRequest)
    }

    //REWARDED
    private lateinit var mRewardedAd: RewardedAdPresenter

    val isRewardedNetworkError: Boolean
        get() = mRewardedAd.isNetworkError

    val isRewardedLoaded: Boolean
        get() = mRewardedAd.isLoaded

    fun initRewarded(context: Context) {
        mRewardedAd = RewardedAdPresenter()
        loadRewarded(context)
    }

    fun loadRewarded(context: Context) {
        mRewardedAd.loadRewarded(context, adRequest)
    }

    fun showRewarded(activityContext: Activity, onUserEarnedRewardListener: OnUserEarnedRewardListener) {
        mRewardedAd.showRewarded(activityContext, onUserEarnedRewardListener)
    }


}
