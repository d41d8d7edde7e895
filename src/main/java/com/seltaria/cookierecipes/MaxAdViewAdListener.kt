package com.seltaria.cookierecipes

import android.util.Log

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError

/**
 * The listener of the fallback banner. The banner refreshes itself, so its events are only logged.
 */
class MaxAdViewAdListener : com.applovin.mediation.MaxAdViewAdListener {

    override fun onAdLoaded(ad: MaxAd) {
        Log.d("MaxAdViewAdListener", "loaded " + ad.adUnitId)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        Log.d("MaxAdViewAdListener", "failed " + adUnitId + ": " + error.message)
    }

    override fun onAdDisplayed(ad: MaxAd) {
    }
}
