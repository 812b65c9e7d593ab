/*
 * Stand-in for the AdMob SDK (com.google.android.gms.ads), written from this app's calls only:
 * no ad network is reached, no ad is ever filled, and a load never reports back.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

/** Base of the native ad kinds; none is ever made, since no ad is filled. */
public abstract class NativeAd {

    public static abstract class Image {
        public abstract Drawable getDrawable();
    }
}
