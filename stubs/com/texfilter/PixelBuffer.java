/*
 * Stand-in for the com.texfilter GL filter renderer, which can't be had: the filters run on the CPU.
 * PixelBuffer is the off-screen target, of the renderer's image size (as the app makes it): readPixels
 * draws the image through its filter and writes the result into the given (mutable) bitmap.
 */
package com.texfilter;

import android.graphics.Bitmap;

public class PixelBuffer {
    private final int width;
    private final int height;
    private TexRenderer renderer;

    public PixelBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRenderer(TexRenderer renderer) {
        this.renderer = renderer;
    }

    public void readPixels(Bitmap out) {
        if (renderer == null || renderer.pixels == null) return;
        int[] pixels = renderer.pixels.clone();
        if (renderer.filter != null) renderer.filter.apply(pixels, width, height);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void destroy() {
        renderer = null;
    }
}
