/*
 * Stand-in for the com.texfilter GL filter renderer, which can't be had: the filters run on the CPU.
 * BeautyFilter smooths skin by its level (0 leaves the image, 5 and above is the strongest): flat
 * areas take a blur of themselves, edges keep their detail.
 */
package com.texfilter;

public class BeautyFilter extends TexFilter {
    private final int level;

    public BeautyFilter(int level) {
        this.level = level;
    }

    @Override
    protected void apply(int[] pixels, int width, int height) {
        float k = Math.max(0, Math.min(level, 5)) / 5.0f;
        if (k <= 0.0f || width <= 0 || height <= 0) return;
        int r = Math.max(1, Math.min(width, height) / 150);
        int[] tmp = new int[pixels.length], blur = new int[pixels.length];
        blurPass(pixels, tmp, width, height, r, true);
        blurPass(tmp, blur, width, height, r, false);
        for (int i = 0; i < pixels.length; i++) {
            float d = Math.abs(luma(pixels[i]) - luma(blur[i]));
            pixels[i] = LookupFilter.mix(pixels[i], blur[i], k * Math.max(0.0f, 1.0f - d / 40.0f));
        }
    }

    private static float luma(int p) {
        return 0.299f * ((p >> 16) & 0xff) + 0.587f * ((p >> 8) & 0xff) + 0.114f * (p & 0xff);
    }

    /** One running-sum box blur pass along rows or columns, clamped at the edges. */
    private static void blurPass(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w, len = horizontal ? w : h, step = horizontal ? 1 : w, n = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            int base = horizontal ? l * w : l;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[base + Math.max(0, Math.min(len - 1, i)) * step];
                sa += p >>> 24; sr += (p >> 16) & 0xff; sg += (p >> 8) & 0xff; sb += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = ((sa / n) << 24) | ((sr / n) << 16) | ((sg / n) << 8) | (sb / n);
                int po = in[base + Math.max(0, i - r) * step], pi = in[base + Math.min(len - 1, i + r + 1) * step];
                sa += (pi >>> 24) - (po >>> 24);
                sr += ((pi >> 16) & 0xff) - ((po >> 16) & 0xff);
                sg += ((pi >> 8) & 0xff) - ((po >> 8) & 0xff);
                sb += (pi & 0xff) - (po & 0xff);
            }
        }
    }
}
