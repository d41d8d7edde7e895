// Stand-in for AppLovin MAX's MaxAdListener: the callbacks the stand-in ads make.
package com.applovin.mediation;

public interface MaxAdListener {
    void onAdLoaded(MaxAd ad);
    void onAdLoadFailed(String adUnitId, MaxError error);
    void onAdDisplayed(MaxAd ad);
}
