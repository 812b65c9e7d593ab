/*
 * Stand-in for the AdMob SDK (com.google.android.gms.ads), written from this app's calls only:
 * no ad network is reached, no ad is ever filled, and a load never reports back.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {
    private NativeAdOptions() {
    }

    public static class Builder {
        public Builder setVideoOptions(VideoOptions videoOptions) {
            // Dropped here; AdMob keeps them.
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
