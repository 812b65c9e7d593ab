/*
 * Stand-in for NativeFunc of the app's native image library libYouFace, which can't be had: plain Java
 * with only the members the app calls, each doing a simple real pixel operation worked out from its
 * callers. (libYouFace.so itself is the tiny stand-in built from stubs/youface.c, loaded by the home screen.)
 *
 * Photo buffers per slot, ARGB ints of the size given to init:
 *   0 original    the photo as opened; writing it (after init) starts every slot from it
 *   1 committed   the photo with every finished edit
 *   2 working     what the current tool shows (callers read it back after an operation)
 *   3 layer       the base the current tool works from: a filter layer handed in by the app
 *                 (writing it makes it the working photo too) or the photo as the tool started
 * Editor sessions: onStartEditor seeds 2 and 3 from 1; onEndEditor(1) commits 2 into 1, else 2 and 3
 * go back to 1. onEndSubMode(1) keeps the working photo as the new base (3 = 2), else 2 = 3.
 * facialDetect does no detection: it fits a standard frontal 68-point layout (iBUG order: jaw 0-16,
 * brows 17-26, nose 27-35, eyes 36-47, mouth 48-67) plus the face box (pairs 68/69, top-left and
 * bottom-right) to the photo's size and reports one face.
 */
package com.yubitu.android.YouFace;

public class NativeFunc {
    private static final int[][] slots = new int[4][];
    private static int width = 0;
    private static int height = 0;

    //--------------------------------- photo buffers

    public static synchronized void init(int w, int h) {
        width = w;
        height = h;
        for (int i = 0; i < slots.length; i++)
            slots[i] = new int[w * h];
    }

    public static synchronized void setRowPixels(int slot, int row, int[] pixels) {
        if (!ready() || slot < 0 || slot > 3 || row < 0 || row >= height)
            return;
        int n = Math.min(width, pixels.length);
        if (slot == 0) {
            for (int[] s : slots)
                System.arraycopy(pixels, 0, s, row * width, n);
            return;
        }
        System.arraycopy(pixels, 0, slots[slot], row * width, n);
        if (slot == 3)
            System.arraycopy(pixels, 0, slots[2], row * width, n);
    }

    public static synchronized void getRowPixels(int slot, int row, int[] pixels) {
        if (!ready() || slot < 0 || slot > 3 || row < 0 || row >= height)
            return;
        System.arraycopy(slots[slot], row * width, pixels, 0, Math.min(width, pixels.length));
    }

    /** The face model's folder: facialDetect's fixed layout reads no model. */
    public static void setCacheFolder(String folder) {
    }

    public static synchronized void exit() {
        for (int i = 0; i < slots.length; i++)
            slots[i] = null;
        width = height = 0;
    }

    //--------------------------------- editor sessions

    public static synchronized void onStartEditor(int mode) {
        if (!ready()) return;
        copy(1, 2);
        copy(1, 3);
    }

    public static synchronized void onEndEditor(int commit) {
        if (!ready()) return;
        if (commit == 1) {
            copy(2, 1);
            copy(2, 3);
        } else {
            copy(1, 2);
            copy(1, 3);
        }
    }

    public static synchronized void onEndSubMode(int apply) {
        if (!ready()) return;
        if (apply == 1)
            copy(2, 3);
        else
            copy(3, 2);
    }

    //--------------------------------- face

    /** Fills out with 70 x,y pairs (as far as length allows) and returns the number of faces. */
    public static synchronized int facialDetect(float[] out, int length) {
        if (!ready()) return 0;
        // Brow top to chin is half the photo's shorter side, the nose top a little above the middle,
        // so the face crops the studio takes around the landmarks stay inside the photo.
        float fh = 0.5f * Math.min(width, height);
        float fw = fh / 1.25f;
        float left = (width - fw) / 2.0f;
        float top = 0.45f * height - 0.22f * fh;
        float[] shape = frontalLayout();
        float[] pts = new float[140];
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 68; i++) {
            float x = left + shape[i * 2] * fw;
            float y = top + shape[i * 2 + 1] * fh;
            pts[i * 2] = x;
            pts[i * 2 + 1] = y;
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
        }
        pts[136] = minX; pts[137] = minY;
        pts[138] = maxX; pts[139] = maxY;
        System.arraycopy(pts, 0, out, 0, Math.min(Math.min(length, out.length), pts.length));
        return 1;
    }

    /** The 68 points in a unit face box (x across, y from brow top to chin). */
    private static float[] frontalLayout() {
        float[] p = new float[136];
        for (int i = 0; i <= 16; i++) { // jaw, from the left ear round the chin to the right ear
            double t = Math.PI * i / 16.0;
            set(p, i, (float) (0.5 - 0.5 * Math.cos(t)), (float) (0.3 + 0.7 * Math.sin(t)));
        }
        for (int k = 0; k < 5; k++) { // brows, arched
            float x = 0.12f + k * 0.0825f;
            float y = 0.10f - 0.08f * (float) Math.sin(Math.PI * k / 4.0);
            set(p, 17 + k, x, y);
            set(p, 26 - k, 1.0f - x, y);
        }
        for (int k = 0; k < 4; k++) // nose bridge
            set(p, 27 + k, 0.5f, 0.22f + 0.1f * k);
        float[] noseX = {0.40f, 0.45f, 0.5f, 0.55f, 0.60f};
        float[] noseY = {0.58f, 0.60f, 0.61f, 0.60f, 0.58f};
        for (int k = 0; k < 5; k++)
            set(p, 31 + k, noseX[k], noseY[k]);
        eye(p, 36, 0.30f, 0.26f);
        eye(p, 42, 0.70f, 0.26f);
        float[] outer = {0.34f, 0.78f, 0.40f, 0.74f, 0.45f, 0.72f, 0.5f, 0.73f, 0.55f, 0.72f, 0.60f, 0.74f,
                0.66f, 0.78f, 0.60f, 0.84f, 0.55f, 0.86f, 0.5f, 0.865f, 0.45f, 0.86f, 0.40f, 0.84f};
        float[] inner = {0.37f, 0.78f, 0.45f, 0.765f, 0.5f, 0.77f, 0.55f, 0.765f,
                0.63f, 0.78f, 0.55f, 0.80f, 0.5f, 0.805f, 0.45f, 0.80f};
        System.arraycopy(outer, 0, p, 96, outer.length);
        System.arraycopy(inner, 0, p, 120, inner.length);
        return p;
    }

    /** Six points clockwise from the eye's left corner. */
    private static void eye(float[] p, int first, float cx, float cy) {
        float hw = 0.09f, hh = 0.035f;
        set(p, first, cx - hw, cy);
        set(p, first + 1, cx - hw / 3, cy - hh);
        set(p, first + 2, cx + hw / 3, cy - hh);
        set(p, first + 3, cx + hw, cy);
        set(p, first + 4, cx + hw / 3, cy + hh);
        set(p, first + 5, cx - hw / 3, cy + hh);
    }

    private static void set(float[] p, int i, float x, float y) {
        p[i * 2] = x;
        p[i * 2 + 1] = y;
    }

    //--------------------------------- tools on the whole photo

    /**
     * Working = base retouched: mode 0 smooths, 1 whitens, 2 tints the skin towards the preset colour
     * (0xRRGGBB); value 0..100 is the strength.
     */
    public static synchronized void procSkinRetouch(int mode, int value, int color) {
        if (!ready()) return;
        int[] src = slots[3], dst = slots[2];
        float k = clamp(value, 0, 100) / 100.0f;
        int[] blur = mode == 0 ? boxBlur(src, width, height, Math.max(1, Math.min(width, height) / 150)) : null;
        for (int i = 0; i < src.length; i++) {
            int c = src[i];
            if (mode == 0) { // edge-preserving: flat areas take the blur, edges keep their detail
                float d = Math.abs(luma(c) - luma(blur[i]));
                dst[i] = mix(c, blur[i], k * Math.max(0.0f, 1.0f - d / 40.0f));
            } else if (mode == 1) {
                dst[i] = mix(c, (c & 0xff000000) | 0xffffff, k * 0.5f);
            } else if (mode == 2) {
                dst[i] = mix(c, (c & 0xff000000) | (color & 0xffffff), k * 0.35f);
            } else {
                dst[i] = c;
            }
        }
    }

    /**
     * Pushes the photo from (x0,y0) towards (x1,y1) within a round area. Mode 1 starts from the base
     * (first side of the face slim), modes 2 (second side) and 0 (a drag) go on from the working photo.
     */
    public static synchronized void procImageSlim(int x0, int y0, int x1, int y1, int mode) {
        if (!ready()) return;
        if (mode == 1)
            copy(3, 2);
        int[] src = slots[2].clone();
        float dist = (float) Math.hypot(x1 - x0, y1 - y0);
        warp(src, slots[2], width, height, x0, y0, x1, y1, Math.max(2.0f * dist, Math.min(width, height) / 10.0f));
    }

    /**
     * Blemish removal on the working photo: the size×size square at (x1,y1) (where the drag ended) is
     * laid over the one at (x0,y0) (where it began) through the mask (ALPHA_8 bytes, row by row),
     * its tone shifted to the target's surroundings (the mask's clear corners).
     */
    public static synchronized void procImageHeal(int x0, int y0, int x1, int y1, int size, int flag, byte[] mask) {
        if (!ready() || size <= 0 || mask == null || mask.length < size * size) return;
        int stride = mask.length / size;
        int[] dst = slots[2];
        int[] patch = new int[size * size];
        long[] sumT = new long[4], sumS = new long[4]; // r, g, b, count
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                int sx = clamp(x1 + i, 0, width - 1), sy = clamp(y1 + j, 0, height - 1);
                patch[j * size + i] = dst[sy * width + sx];
                if ((mask[j * stride + i] & 0xff) == 0) {
                    add(sumS, patch[j * size + i]);
                    add(sumT, dst[clamp(y0 + j, 0, height - 1) * width + clamp(x0 + i, 0, width - 1)]);
                }
            }
        }
        int dr = 0, dg = 0, db = 0;
        if (sumS[3] > 0) {
            dr = (int) ((sumT[0] - sumS[0]) / sumS[3]);
            dg = (int) ((sumT[1] - sumS[1]) / sumS[3]);
            db = (int) ((sumT[2] - sumS[2]) / sumS[3]);
        }
        for (int j = 0; j < size; j++) {
            int ty = y0 + j;
            if (ty < 0 || ty >= height) continue;
            for (int i = 0; i < size; i++) {
                int tx = x0 + i;
                int a = mask[j * stride + i] & 0xff;
                if (tx < 0 || tx >= width || a == 0) continue;
                int p = patch[j * size + i];
                int healed = (p & 0xff000000) | (clamp(((p >> 16) & 0xff) + dr, 0, 255) << 16)
                        | (clamp(((p >> 8) & 0xff) + dg, 0, 255) << 8) | clamp((p & 0xff) + db, 0, 255);
                dst[ty * width + tx] = mix(dst[ty * width + tx], healed, a / 255.0f);
            }
        }
    }

    /**
     * type 1: working = committed mixed with the layer by value (0..255).
     * type 5: working = the layer through effect index (1 posterize, 2 oil painting, 3 displace) at
     * strength value (0..100).
     */
    public static synchronized void procImageFilter(int type, int index, int value) {
        if (!ready()) return;
        if (type == 1) {
            float a = clamp(value, 0, 255) / 255.0f;
            int[] c = slots[1], l = slots[3], w = slots[2];
            for (int i = 0; i < w.length; i++)
                w[i] = mix(c[i], l[i], a);
        } else if (type == 5) {
            int s = clamp(value, 0, 100);
            if (index == 1) posterize(slots[3], slots[2], s);
            else if (index == 2) oilPaint(slots[3], slots[2], s);
            else if (index == 3) displace(slots[3], slots[2], s);
            else copy(3, 2);
        }
    }

    /**
     * Layer = committed through tone curves mixed by alpha (0..255). xy holds curves × perCurve floats,
     * x,y pairs per curve: red, green, blue, preceded by a curve for all channels when curves is 4
     * (applied after the channel curves). Points in 0..1 are taken as fractions of 255.
     */
    public static synchronized void procCurveFilter(float[] xy, int curves, int perCurve, int alpha) {
        if (!ready() || xy == null || curves < 3) return;
        float scale = 1.0f;
        float max = 0.0f;
        for (int i = 0; i < Math.min(xy.length, curves * perCurve); i++) max = Math.max(max, xy[i]);
        if (max <= 1.0f) scale = 255.0f;
        int[][] lut = new int[curves][];
        for (int c = 0; c < curves; c++)
            lut[c] = curveTable(xy, c * perCurve, Math.min(perCurve, xy.length - c * perCurve), scale);
        int off = curves == 4 ? 1 : 0;
        float a = clamp(alpha, 0, 255) / 255.0f;
        int[] src = slots[1], dst = slots[3];
        for (int i = 0; i < src.length; i++) {
            int p = src[i];
            int r = lut[off][(p >> 16) & 0xff], g = lut[off + 1][(p >> 8) & 0xff], b = lut[off + 2][p & 0xff];
            if (off == 1) {
                r = lut[0][r]; g = lut[0][g]; b = lut[0][b];
            }
            dst[i] = mix(p, (p & 0xff000000) | (r << 16) | (g << 8) | b, a);
        }
    }

    //--------------------------------- tools on the app's own pixels

    /**
     * Brow cleaning: paints the mask's pixels (w×h, laid over the photo rectangle left,top,rw,rh) with
     * the skin around that rectangle, running from the row above it to the row below it; the mask's
     * alpha is kept.
     */
    public static synchronized void procHealColor(int[] pixels, int w, int h, int left, int top, int rw, int rh) {
        if (!ready() || w <= 0 || h <= 0) return;
        int[] base = slots[3];
        int above = clamp(top - 1, 0, height - 1) * width;
        int below = clamp(top + rh, 0, height - 1) * width;
        for (int y = 0; y < h; y++) {
            float t = (y + 0.5f) / h;
            for (int x = 0; x < w; x++) {
                int px = clamp(left + x * rw / w, 0, width - 1);
                int skin = mix(base[above + px], base[below + px], t);
                int i = y * w + x;
                pixels[i] = (pixels[i] & 0xff000000) | (skin & 0xffffff);
            }
        }
    }

    /** Pushes the w×h pixels in place from (pts[0],pts[1]) towards (pts[2],pts[3]) within a round area. */
    public static synchronized void imageSlimFilter(int[] pixels, int w, int h, int[] pts) {
        if (pixels == null || pts == null || pts.length < 4 || w <= 0 || h <= 0) return;
        float dist = (float) Math.hypot(pts[2] - pts[0], pts[3] - pts[1]);
        warp(pixels.clone(), pixels, w, h, pts[0], pts[1], pts[2], pts[3], Math.max(1.5f * dist, Math.min(w, h) / 6.0f));
    }

    /**
     * Working = base with the teeth inside rect {left, top, right, bottom} whitened (less yellow,
     * lighter) by strength 0..100, weighted by the mask (ALPHA_8 bytes of the rect, row by row).
     */
    public static synchronized void procTeethWhiten(int[] rect, byte[] mask, int strength) {
        if (!ready() || rect == null || rect.length < 4 || mask == null) return;
        copy(3, 2);
        int rw = rect[2] - rect[0], rh = rect[3] - rect[1];
        if (rw <= 0 || rh <= 0 || mask.length < rw * rh) return;
        int stride = mask.length / rh;
        float s = clamp(strength, 0, 100) / 100.0f;
        int[] dst = slots[2];
        for (int y = 0; y < rh; y++) {
            int py = rect[1] + y;
            if (py < 0 || py >= height) continue;
            for (int x = 0; x < rw; x++) {
                int px = rect[0] + x;
                int a = mask[y * stride + x] & 0xff;
                if (px < 0 || px >= width || a == 0) continue;
                float k = s * a / 255.0f;
                int c = dst[py * width + px];
                int l = Math.round(luma(c));
                int grey = (c & 0xff000000) | (l << 16) | (l << 8) | l;
                int toned = mix(c, grey, k * 0.7f);
                dst[py * width + px] = mix(toned, (c & 0xff000000) | 0xffffff, k * 0.35f);
            }
        }
    }

    //--------------------------------- effects

    private static void posterize(int[] src, int[] dst, int s) {
        int levels = Math.max(2, Math.round(16 - 14 * s / 100.0f));
        int[] q = new int[256];
        for (int v = 0; v < 256; v++)
            q[v] = Math.round(Math.round(v * (levels - 1) / 255.0f) * 255.0f / (levels - 1));
        for (int i = 0; i < src.length; i++) {
            int p = src[i];
            dst[i] = (p & 0xff000000) | (q[(p >> 16) & 0xff] << 16) | (q[(p >> 8) & 0xff] << 8) | q[p & 0xff];
        }
    }

    /** Each pixel takes the mean colour of the most common brightness band around it (a window sliding along the row). */
    private static void oilPaint(int[] src, int[] dst, int s) {
        int r = 1 + s / 25, bands = 20;
        int[] count = new int[bands], sr = new int[bands], sg = new int[bands], sb = new int[bands];
        int[] band = new int[src.length];
        for (int i = 0; i < src.length; i++)
            band[i] = Math.min(bands - 1, (int) (luma(src[i]) * bands / 256.0f));
        for (int y = 0; y < height; y++) {
            java.util.Arrays.fill(count, 0);
            java.util.Arrays.fill(sr, 0);
            java.util.Arrays.fill(sg, 0);
            java.util.Arrays.fill(sb, 0);
            int y0 = Math.max(0, y - r), y1 = Math.min(height - 1, y + r);
            for (int x = 0; x < Math.min(width, r); x++)
                column(src, band, x, y0, y1, count, sr, sg, sb, 1);
            for (int x = 0; x < width; x++) {
                if (x + r < width) column(src, band, x + r, y0, y1, count, sr, sg, sb, 1);
                if (x - r - 1 >= 0) column(src, band, x - r - 1, y0, y1, count, sr, sg, sb, -1);
                int best = 0;
                for (int b = 1; b < bands; b++)
                    if (count[b] > count[best]) best = b;
                int n = Math.max(1, count[best]);
                dst[y * width + x] = (src[y * width + x] & 0xff000000) | ((sr[best] / n) << 16) | ((sg[best] / n) << 8) | (sb[best] / n);
            }
        }
    }

    /** Adds (sign 1) or removes (sign -1) one column of the window from the band histogram. */
    private static void column(int[] src, int[] band, int x, int y0, int y1, int[] count, int[] sr, int[] sg, int[] sb, int sign) {
        for (int yy = y0; yy <= y1; yy++) {
            int i = yy * width + x, b = band[i], p = src[i];
            count[b] += sign;
            sr[b] += sign * ((p >> 16) & 0xff);
            sg[b] += sign * ((p >> 8) & 0xff);
            sb[b] += sign * (p & 0xff);
        }
    }

    /** Ripples the photo: each pixel is taken from a place shifted along sine waves. */
    private static void displace(int[] src, int[] dst, int s) {
        float amp = s / 100.0f * Math.min(width, height) / 25.0f;
        float wave = (float) (2 * Math.PI / Math.max(8.0f, Math.min(width, height) / 8.0f));
        for (int y = 0; y < height; y++) {
            float dx = amp * (float) Math.sin(y * wave);
            for (int x = 0; x < width; x++) {
                float dy = amp * (float) Math.sin(x * wave);
                dst[y * width + x] = sample(src, width, height, x + dx, y + dy);
            }
        }
    }

    //--------------------------------- helpers

    private static boolean ready() {
        return slots[0] != null && width > 0 && height > 0;
    }

    private static void copy(int from, int to) {
        System.arraycopy(slots[from], 0, slots[to], 0, slots[from].length);
    }

    /** Local translation warp: content at (cx,cy) moves to (ex,ey), fading out at radius. dst holds src outside. */
    private static void warp(int[] src, int[] dst, int w, int h, float cx, float cy, float ex, float ey, float radius) {
        float dx = ex - cx, dy = ey - cy, d2 = dx * dx + dy * dy, r2 = radius * radius;
        if (d2 < 1.0f) return;
        int x0 = Math.max(0, (int) (cx - radius)), x1 = Math.min(w - 1, (int) (cx + radius) + 1);
        int y0 = Math.max(0, (int) (cy - radius)), y1 = Math.min(h - 1, (int) (cy + radius) + 1);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                float px = x - cx, py = y - cy, q = px * px + py * py;
                if (q >= r2) continue;
                float f = (r2 - q) / (r2 - q + d2);
                f *= f;
                dst[y * w + x] = sample(src, w, h, x - f * dx, y - f * dy);
            }
        }
    }

    /** Bilinear sample, clamped at the edges. */
    private static int sample(int[] src, int w, int h, float x, float y) {
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        int ix = Math.min((int) x, w - 2 < 0 ? 0 : w - 2), iy = Math.min((int) y, h - 2 < 0 ? 0 : h - 2);
        int jx = Math.min(ix + 1, w - 1), jy = Math.min(iy + 1, h - 1);
        float fx = x - ix, fy = y - iy;
        int top = mix(src[iy * w + ix], src[iy * w + jx], fx);
        int bottom = mix(src[jy * w + ix], src[jy * w + jx], fx);
        return mix(top, bottom, fy);
    }

    /** Two passes of a running-sum box blur of the given radius. */
    private static int[] boxBlur(int[] src, int w, int h, int r) {
        int[] tmp = new int[src.length], out = new int[src.length];
        blurPass(src, tmp, w, h, r, true);
        blurPass(tmp, out, w, h, r, false);
        return out;
    }

    private static void blurPass(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w, len = horizontal ? w : h, step = horizontal ? 1 : w, n = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            int base = horizontal ? l * w : l;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[base + clamp(i, 0, len - 1) * step];
                sa += p >>> 24; sr += (p >> 16) & 0xff; sg += (p >> 8) & 0xff; sb += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = ((sa / n) << 24) | ((sr / n) << 16) | ((sg / n) << 8) | (sb / n);
                int po = in[base + clamp(i - r, 0, len - 1) * step], pi = in[base + clamp(i + r + 1, 0, len - 1) * step];
                sa += (pi >>> 24) - (po >>> 24);
                sr += ((pi >> 16) & 0xff) - ((po >> 16) & 0xff);
                sg += ((pi >> 8) & 0xff) - ((po >> 8) & 0xff);
                sb += (pi & 0xff) - (po & 0xff);
            }
        }
    }

    /** Piecewise-linear table through the curve's x,y pairs (sorted by x); no points is the identity. */
    private static int[] curveTable(float[] xy, int start, int count, float scale) {
        int[] t = new int[256];
        int n = Math.max(0, count / 2);
        for (int v = 0; v < 256; v++) {
            if (n == 0) { t[v] = v; continue; }
            float y = xy[start + 1] * scale;
            for (int k = 0; k < n; k++) {
                float xk = xy[start + k * 2] * scale, yk = xy[start + k * 2 + 1] * scale;
                if (v >= xk) {
                    y = yk;
                    if (k + 1 < n) {
                        float xn = xy[start + k * 2 + 2] * scale, yn = xy[start + k * 2 + 3] * scale;
                        if (v < xn && xn > xk) y = yk + (yn - yk) * (v - xk) / (xn - xk);
                    }
                }
            }
            t[v] = clamp(Math.round(y), 0, 255);
        }
        return t;
    }

    private static void add(long[] sum, int p) {
        sum[0] += (p >> 16) & 0xff;
        sum[1] += (p >> 8) & 0xff;
        sum[2] += p & 0xff;
        sum[3]++;
    }

    private static float luma(int p) {
        return 0.299f * ((p >> 16) & 0xff) + 0.587f * ((p >> 8) & 0xff) + 0.114f * (p & 0xff);
    }

    /** a + (b - a) * t per channel, alpha included. */
    private static int mix(int a, int b, float t) {
        if (t <= 0.0f) return a;
        if (t >= 1.0f) return b;
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xff, cb = (b >>> shift) & 0xff;
            out |= (Math.round(ca + (cb - ca) * t) & 0xff) << shift;
        }
        return out;
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
