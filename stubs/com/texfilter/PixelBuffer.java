/*
 * Stand-in for the com.texfilter GL filter renderer, which can't be had: the filters run on the CPU.
 * PixelBuffer is the off-screen target of width x height: readPixels draws the renderer's image
 * through its filter and writes the result into the given (mutable) bitmap.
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
        int w = renderer.width, h = renderer.height;
        if (w != width || h != height) { // the image is drawn stretched over the buffer
            Bitmap src = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
            w = width;
            h = height;
            pixels = new int[w * h];
            scaled.getPixels(pixels, 0, w, 0, 0, w, h);
        }
        if (renderer.filter != null) renderer.filter.apply(pixels, w, h);
        out.setPixels(pixels, 0, w, 0, 0, Math.min(w, out.getWidth()), Math.min(h, out.getHeight()));
    }

    public void destroy() {
        renderer = null;
    }
}
