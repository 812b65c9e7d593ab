/*
 * Stand-in for the AdMob SDK (com.google.android.gms.ads), written from this app's calls only:
 * no ad network is reached, no ad is ever filled, and a load never reports back.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Never loaded, so show() is never reached through isLoaded(). */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * There is no check that the ad unit id is set first; the SDK throws IllegalStateException.
     */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
