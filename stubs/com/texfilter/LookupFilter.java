/*
 * Stand-in for the com.texfilter GL filter renderer, which can't be had: the filters run on the CPU.
 * LookupFilter maps each colour through a lookup image, the usual 8x8 grid of 64x64 tiles (512x512):
 * blue picks the tile (the two nearest tiles mixed), red and green the place in it; the result is
 * mixed with the original colour by the intensity (0..1).
 */
package com.texfilter;

import android.graphics.Bitmap;

public class LookupFilter extends TexFilter {
    private final int[] table;
    private final int size;
    private final float intensity;

    public LookupFilter(Bitmap lookup, float intensity) {
        this.intensity = intensity;
        if (lookup == null) {
            size = 0;
            table = null;
            return;
        }
        size = Math.min(lookup.getWidth(), lookup.getHeight());
        table = new int[size * size];
        lookup.getPixels(table, 0, size, 0, 0, size, size);
    }

    @Override
    protected void apply(int[] pixels, int width, int height) {
        if (table == null || size < 8 || intensity <= 0.0f) return;
        float k = Math.min(1.0f, intensity);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            float blue = (p & 0xff) * 63 / 255.0f;
            int tile1 = (int) Math.floor(blue), tile2 = (int) Math.ceil(blue);
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff;
            int c = mix(lookup(tile1, r, g), lookup(tile2, r, g), blue - tile1);
            pixels[i] = mix(p, (p & 0xff000000) | (c & 0xffffff), k);
        }
    }

    private int lookup(int tile, int r, int g) {
        int cell = size / 8;
        int x = (tile % 8) * cell + Math.round(r * (cell - 1) / 255.0f);
        int y = (tile / 8) * cell + Math.round(g * (cell - 1) / 255.0f);
        return table[y * size + x];
    }

    static int mix(int a, int b, float t) {
        if (t <= 0.0f) return a;
        if (t >= 1.0f) return b;
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xff, cb = (b >>> shift) & 0xff;
            out |= (Math.round(ca + (cb - ca) * t) & 0xff) << shift;
        }
        return out;
    }
}
