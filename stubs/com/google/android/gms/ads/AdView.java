// Stand-in for Google Mobile Ads' AdView: no ad server can be reached here, so loads fail with
// no fill unless a test sets fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

/**
 * Loads end in the listener's loaded or no-fill callback, chosen only by the static fill flag.
 */
public class AdView extends View {
    public static boolean fill = false;
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() { return adUnitId; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public AdSize getAdSize() { return adSize; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    /**
     * The request is ignored here, while Google Mobile Ads sends it with the load.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdView", "load " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) return;
                if (fill) adListener.onAdLoaded();
                else adListener.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
            }
        });
    }

    /**
     * These do nothing here, while Google Mobile Ads uses them to restart, halt and release the
     * banner.
     */
    public void resume() {}
    public void pause() {}
    public void destroy() {}

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (adSize == null) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (adSize.getWidth() * density), widthSpec),
                resolveSize((int) (adSize.getHeight() * density), heightSpec));
    }
}
