// Stand-in for AppLovin MAX's MaxAdView: no ad server can be reached here, so loads fail with
// no fill unless a test sets fill.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

/**
 * Loads here end in a no-fill error or a bare loaded ad, chosen only by the static fill flag.
 */
public class MaxAdView extends View {
    public static boolean fill = false;
    static final MaxError NO_FILL = new MaxError() {
        @Override
        public int getCode() { return 204; }
        @Override
        public String getMessage() { return "No fill"; }
    };
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.i("MaxAdView", "load " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (fill) {
                    listener.onAdLoaded(new MaxAd() {
                        @Override
                        public String getAdUnitId() { return adUnitId; }
                    });
                } else {
                    listener.onAdLoadFailed(adUnitId, NO_FILL);
                }
            }
        });
    }

    // Nothing is shown, so there is nothing to refresh.
    public void startAutoRefresh() {}
    /**
     * Does nothing here, unlike AppLovin MAX, where it halts the banner's automatic reloading.
     */
    public void stopAutoRefresh() {}
    public void destroy() { listener = null; }
}
