/*
 * Wraps one AdView that is built once with a fixed size and one of two ad unit ids. The caller
 * attaches it to a container and then fills it by passing an AdRequest.
 */
package com.teltavel.modpixelmon

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

internal class AdaptiveBannerAdPresenter(context: Context, adSize: AdSize, isAbout:Boolean) {

    private val adView: AdView = AdView(context).apply {
        // isAbout picks AD_ID_BANNER_ABOUT instead of AD_ID_BANNER, and the id cannot be changed
        // after construction.
        adUnitId =
            if (isAbout)
                AD_ID_BANNER_ABOUT
            else
                AD_ID_BANNER
        this.adSize = adSize
    }

    fun loadAdView(adRequest: AdRequest) {
        adView.loadAd(adRequest)
    }

    fun addViewToViewContainer(adViewContainer: ViewGroup) {
        adViewContainer.addView(adView)
        adViewContainer.visibility = View.VISIBLE
    }
}
