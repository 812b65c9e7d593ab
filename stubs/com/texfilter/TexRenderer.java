/*
 * Stand-in for the com.texfilter GL filter renderer, which can't be had: the filters run on the CPU.
 * TexRenderer holds the image (a copy of its pixels, as a texture upload would) and the filter;
 * a PixelBuffer draws it.
 */
package com.texfilter;

import android.graphics.Bitmap;

public class TexRenderer {
    int[] pixels;
    int width;
    int height;
    TexFilter filter;

    /** recycle: the bitmap is recycled once its pixels are taken. */
    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        if (recycle) bitmap.recycle();
    }

    public void setFilter(TexFilter filter) {
        this.filter = filter;
    }

    public void release() {
        pixels = null;
        filter = null;
    }
}
