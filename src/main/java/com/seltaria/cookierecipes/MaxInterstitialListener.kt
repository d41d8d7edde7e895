package com.seltaria.cookierecipes

import android.app.Activity

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd

import kotlin.jvm.internal.Ref

/**
 * The listener of the fallback interstitial. A failed load is retried once; retryAttempt records
 * that the retry was used, and a successful load clears it.
 */
class MaxInterstitialListener(
    private val retryAttempt: Ref.BooleanRef,
    private val activity: Activity
) : MaxAdListener {

    override fun onAdLoaded(ad: MaxAd) {
        retryAttempt.element = false
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        if (!retryAttempt.element && !activity.isFinishing) {
            retryAttempt.element = true
            val interstitial = MaxInterstitialAd(adUnitId, activity)
            interstitial.setListener(this)
            interstitial.loadAd()
        }
    }

    override fun onAdDisplayed(ad: MaxAd) {
    }
}
