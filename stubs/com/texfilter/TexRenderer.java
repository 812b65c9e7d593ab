/*
 * Stand-in for the com.texfilter GL filter renderer, which can't be had: the filters run on the CPU.
 * TexRenderer holds the image (a copy of its pixels, as a texture upload would) and the filter;
 * a PixelBuffer draws it.
 */
package com.texfilter;

import android.graphics.Bitmap;

public class TexRenderer {
    int[] pixels;
    TexFilter filter;

    /** The app keeps its bitmap (recycle is always false). */
    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void setFilter(TexFilter filter) {
        this.filter = filter;
    }

    public void release() {
        pixels = null;
        filter = null;
    }
}
