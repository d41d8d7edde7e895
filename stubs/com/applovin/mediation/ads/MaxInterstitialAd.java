// Stand-in for AppLovin MAX's MaxInterstitialAd: no ad server can be reached here, so loads fail
// with no fill unless a test sets fill.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

/**
 * Loading only sets ready from the static fill flag, and showing only flips it back and calls the
 * listener.
 */
public class MaxInterstitialAd {
    public static boolean fill = false;
    private final String adUnitId;
    private MaxAdListener listener;
    private boolean ready;
    private final MaxAd ad = new MaxAd() {
        @Override
        public String getAdUnitId() { return adUnitId; }
    };

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.i("MaxInterstitialAd", "load " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = fill;
                if (listener == null) return;
                if (fill) {
                    listener.onAdLoaded(ad);
                } else {
                    listener.onAdLoadFailed(adUnitId, MaxAdView.NO_FILL);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) return;
        Log.i("MaxInterstitialAd", "show " + adUnitId);
        ready = false;
        // Nothing is put on screen here, unlike AppLovin MAX, which shows the ad full screen
        // before reporting it displayed.
        if (listener != null) listener.onAdDisplayed(ad);
    }
}
