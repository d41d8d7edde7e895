// Stand-in for AppLovin MAX's MaxAdViewAdListener: a banner's listener.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
}
