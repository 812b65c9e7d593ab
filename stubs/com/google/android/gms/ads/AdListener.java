/*
 * Stand-in for the AdMob SDK (com.google.android.gms.ads), written from this app's calls only:
 * no ad network is reached, no ad is ever filled, and a load never reports back.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
