/*
 * Stand-in for the AdMob SDK (com.google.android.gms.ads), written from this app's calls only:
 * no ad network is reached, no ad is ever filled, and a load never reports back.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
