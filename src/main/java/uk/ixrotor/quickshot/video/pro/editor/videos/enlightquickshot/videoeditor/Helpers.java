/*
 * Static drawing and pixel helpers shared by the editor. They provide cached bitmaps for a mask
 * and a round magnifier, a YCbCr skin-tone test, a parser for per-channel curve files, row-by-row
 * copying of bitmap pixels to and from NativeFunc, and fixed color palettes. init should run
 * first: it turns viewSize into pixels and drops the cached mask. The cached bitmaps live in
 * static fields and every caller gets the same object, so whatever one caller drew is still there
 * for the next. nativeInitPhoto calls NativeFunc.init with the bitmap size and loads type 0; the
 * set and get helpers then move rows for any type.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.yubitu.android.YouFace.NativeFunc;

import org.json.JSONObject;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.Log;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.ResMgr;

public class Helpers {
    /**
     * Created lazily by Instance(); every field and method here is static, so the instance itself
     * carries no state.
     */
    public static Helpers instance = null;
    public static Context context = null;

    //-------------------------------------

    public static Helpers Instance() {
        if (instance == null) {
            instance = new Helpers();
        }
        return instance;
    }

    /**
     * Stores the context, sets viewSize to 100 dp in pixels, and recycles the cached mask so the
     * next getBitmapMask allocates a fresh one; the viewer bitmap is kept.
     */
    public static void init(Context mycontext) {
        context = mycontext;
        viewSize = AppUtil.dp2Px(100);
        if (maskBitmap != null) maskBitmap.recycle();
        maskBitmap = null;
    }

    private static Bitmap maskBitmap = null;

    /**
     * Returns one shared 8-bit alpha bitmap, allocated on first use or when the requested size
     * differs. On a size change the old bitmap is recycled, so a caller still holding it must not
     * draw with it. Contents are not cleared here.
     */
    public static Bitmap getBitmapMask(int width, int height) {
        if (maskBitmap == null) {
            maskBitmap = Bitmap.createBitmap(width, height, Config.ALPHA_8);
        }
        else if (maskBitmap.getWidth() != width || maskBitmap.getHeight() != height) {
            maskBitmap.recycle();
            maskBitmap = Bitmap.createBitmap(width, height, Config.ALPHA_8);
        }
        return maskBitmap;
    }

    private static Bitmap viewerBitmap = null;

    /**
     * Same caching rule as getBitmapMask, but for a full-color bitmap; drawViewer erases it itself
     * before each use.
     */
    public static Bitmap getBitmapViewer(int width, int height) {
        if (viewerBitmap == null) {
            viewerBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        }
        else if (viewerBitmap.getWidth() != width || viewerBitmap.getHeight() != height) {
            viewerBitmap.recycle();
            viewerBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        }
        return viewerBitmap;
    }

    /**
     * Magnifier diameter in pixels; 100 until init replaces it with 100 dp converted to pixels.
     */
    public static int viewSize = 100;

    /**
     * Draws a round magnifier of view's photo around screen point (x, y). The point is mapped into
     * photo-bitmap pixels, and a disk of the photo is copied into the cached viewer bitmap. A
     * white ring and a center dot are drawn over it, and the result is placed on canvas. Any
     * exception is printed and drawing stops.
     */
    public static void drawViewer(Mera_Makeup_Ka_View view, Canvas canvas, float x, float y) {
        try {
            Matrix imageMatrix = new Matrix();
            Matrix matrix = view.getPhotoMatrix();
            // The inverse maps screen coordinates back into the photo bitmap's own pixels, which
            // is what the source rectangle below needs.
            matrix.invert(imageMatrix);

            float[] pt = {x, y};
            imageMatrix.mapPoints(pt);

            Bitmap bitmap = getBitmapViewer(viewSize, viewSize);

            Canvas clipCanvas = new Canvas(bitmap);
            // The viewer bitmap is reused between calls, so the previous frame must be cleared to
            // transparent.
            bitmap.eraseColor(0);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

			// This filled oval is the only opaque area, so the SRC_IN draw below keeps photo
			// pixels inside the circle and drops the corners.
			clipCanvas.drawOval(rect, paint);

            Rect from = null;
            // Radius in bitmap pixels that covers half the magnifier on screen, so the magnifier
            // shows the photo at its current display scale. Example: viewSize 100 and the photo
            // shown at 2x give radius 25, so a 50 by 50 region fills the 100 by 100 bitmap.
            int radius = (int) imageMatrix.mapRadius(viewSize / 2);
            from = new Rect((int) pt[0] - radius, (int) pt[1] - radius, (int) pt[0] + radius, (int) pt[1] + radius);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            clipCanvas.drawBitmap(view.photoBitmap, from, rect, paint);
            paint.setXfermode(null);

            paint.setColor(Color.WHITE);
            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(4);
            // Insetting by half the 4-pixel stroke keeps the whole ring inside the bitmap rather
            // than clipped at its edges.
            rect.inset(2, 2);
            clipCanvas.drawOval(rect, paint);

            // Still in stroke style, so this draws a small white ring marking the exact touch
            // point.
            clipCanvas.drawCircle(viewSize / 2.0f, viewSize / 2.0f, 2.0f, paint);

            // Offsetting by a full viewSize puts the magnifier's bottom-right corner at the
            // finger, so the finger does not cover it.
            canvas.drawBitmap(bitmap, x - viewSize, y - viewSize, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-------------------------------------

    public static int getCursorSize() {
        return AppUtil.dp2Px(40);
    }

    private static Bitmap penCursor = null;

    public static Bitmap getPenCursor() {
        if (penCursor == null) {
        }
        return penCursor;
    }

    private static Bitmap mouseCursor = null;

    public static Bitmap getMouseCursor() {
        if (mouseCursor == null) {
        }
        return mouseCursor;
    }

    private static Bitmap brushCursor = null;

    public static Bitmap getBrushCursor() {
        if (brushCursor == null) {
        }
        return brushCursor;
    }

    //-------------------------------------

    public static boolean isSkinColor(int color) {
        // Converts RGB to YCbCr with the ITU-R BT.601 coefficients. The color passes when Cb is
        // strictly between 77 and 127 and Cr strictly between 133 and 173; luma y plays no part in
        // the result. Example: white gives Cb 128 and fails, while (229, 184, 143) gives Cb about
        // 103 and Cr about 151 and passes.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        double y = 0.257 * r + 0.504 * g + 0.098 * b + 16.0;
        double cb = -0.148 * r - 0.291 * g + b * 0.439 + 128.0;
        double cr = r * 0.439 - g * 0.368 - b * 0.071 + 128.0;

        return (cb > 77 && cb < 127 && cr > 133 && cr < 173);
    }

    //-------------------------------------

    public static boolean nativeProcCurve(String path, String filename)
    {
        // Loads a JSON file through ResMgr and splits its "value", "red", "green" and "blue"
        // strings on spaces. From each group of four tokens, only the first two are read, as an x,
        // y pair. Returns true when every read token parses and fits in the array. Any exception,
        // such as a missing file, bad JSON or a non-numeric token, is printed and gives false.
        Log.d("Helpers", "# nativeProcCurve  fileName = " + filename);

        try {
            byte[] data = ResMgr.getDataPath(path, filename);
            String jsonText = new String(data);
            JSONObject o = new JSONObject(jsonText);

            String value = o.optString("value");

            String red = o.optString("red");
            String green = o.optString("green");
            String blue = o.optString("blue");

            String[] pccValue = value.split(" ");

            String[] pccRed = red.split(" ");
            String[] pccGreen = green.split(" ");
            String[] pccBlue = blue.split(" ");

            // check value type
            int nodeSize = 3;
            // nodeSize becomes 4 when a "value" x is positive and no negative x is met first; a
            // negative x forces 3 and ends the scan. Only with 4 are the "value" pairs stored
            // ahead of the color channels.
            for (int i = 0; i < (pccValue.length - 1); i += 4) {
                float x = Float.parseFloat(pccValue[i]);
                if (x > 0) {
                    nodeSize = 4;
                }
                else if (x < 0) {
                    nodeSize = 3;
                    break;
                }
            }

            // all channels are written one after another into a single array sized by the red channel
            float[] points = new float[nodeSize * (pccRed.length / 2 + 1)];
            // f is one write index shared by all four loops, so each channel's pairs land right
            // after the previous channel's. Example: red with 8 tokens sizes the array at nodeSize
            // times 5, that is 15 or 20 floats, and each 8-token channel writes 4 of them.
            int f = 0;
            if (nodeSize == 4) {
                for (int i = 0; i < (pccValue.length - 1); i += 4) {
                    points[f++] = Float.parseFloat(pccValue[i]);
                    points[f++] = Float.parseFloat(pccValue[i + 1]);
                }
            }
            for (int i = 0; i < (pccRed.length - 1); i += 4) {
                points[f++] = Float.parseFloat(pccRed[i]);
                points[f++] = Float.parseFloat(pccRed[i + 1]);
            }
            for (int i = 0; i < (pccGreen.length - 1); i += 4) {
                points[f++] = Float.parseFloat(pccGreen[i]);
                points[f++] = Float.parseFloat(pccGreen[i + 1]);
            }
            for (int i = 0; i < (pccBlue.length - 1); i += 4) {
                points[f++] = Float.parseFloat(pccBlue[i]);
                points[f++] = Float.parseFloat(pccBlue[i + 1]);
            }

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Calls NativeFunc.init with the bitmap's size, then loads its pixels into type 0 one row at a
     * time. Only a width-long int array is held on the Java side. Exceptions are printed and not
     * rethrown.
     */
    public static void nativeInitPhoto(Bitmap bitmap) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            NativeFunc.init(width, height);

            int[] pixels = new int[width];
            for (int row = 0; row < height; row++) {
                bitmap.getPixels(pixels, 0, width, 0, row, width, 1);
                NativeFunc.setRowPixels(0, row, pixels);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same row-by-row copy as nativeInitPhoto but without init, writing the bitmap into the given
     * native type.
     */
    public static void nativeSetPhoto(Bitmap bitmap, int type) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            int[] pixels = new int[width];
            for (int row = 0; row < height; row++) {
                bitmap.getPixels(pixels, 0, width, 0, row, width, 1);
                NativeFunc.setRowPixels(type, row, pixels);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse of nativeSetPhoto: fills each row from the native type and writes it into the
     * bitmap. The bitmap must be mutable, since Android's setPixels throws otherwise; that
     * exception is printed and swallowed.
     */
    public static void nativeGetPhoto(Bitmap bitmap, int type) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            int[] pixels = new int[width];
            for (int row = 0; row < height; row++) {
                NativeFunc.getRowPixels(type, row, pixels);
                bitmap.setPixels(pixels, 0, width, 0, row, width, 1);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed swatch list of 24 red tones. Callers get the shared array itself, so writing into it
     * changes it for every user; the same holds for the palettes below.
     */
    public static final int[] redPalette = {
        Color.rgb(252, 25, 25),
        Color.rgb(230, 0, 43),
        Color.rgb(225, 27, 88),
        Color.rgb(227, 28, 120),
        Color.rgb(212, 66, 89),
        Color.rgb(239, 165, 178),
        Color.rgb(172, 82, 118),
        Color.rgb(191, 50, 100),
        Color.rgb(221, 54, 97),
        Color.rgb(255, 81, 81),
        Color.rgb(255, 53, 154),
        Color.rgb(121, 21, 85),
        Color.rgb(142, 18, 86),
        Color.rgb(176, 10, 116),
        Color.rgb(103, 35, 34),
        Color.rgb(175, 0, 12),
        Color.rgb(148, 0, 2),
        Color.rgb(171, 69, 83),
        Color.rgb(227, 33, 83),
        Color.rgb(227, 93, 106),
        Color.rgb(201, 130, 118),
        Color.rgb(210, 153, 133),
        Color.rgb(219, 172, 152),
        Color.rgb(238, 193, 173)
    };

    /**
     * Seven dark tones, starting with pure black.
     */
    public static final int[] darkPalette = {
        Color.rgb(0, 0, 0),
        Color.rgb(28, 13, 2),
        Color.rgb(66, 37, 19),
        Color.rgb(99, 47, 23),
        Color.rgb(79, 15, 22),
        Color.rgb(166, 28, 60),
        Color.rgb(72, 33, 74)
    };

    /**
     * Twenty grey and brown tones.
     */
    public static final int[] brownPalette = {
        Color.rgb(50, 50, 50),
        Color.rgb(44, 34, 43),
        Color.rgb(113, 99, 90),
        Color.rgb(183, 166, 158),
        Color.rgb(220, 208, 186),
        Color.rgb(229, 200, 168),
        Color.rgb(184, 151, 120),
        Color.rgb(165, 107, 70),
        Color.rgb(181, 82, 57),
        Color.rgb(141, 74, 67),
        Color.rgb(145, 85, 61),
        Color.rgb(83, 61, 50),
        Color.rgb(59, 48, 36),
        Color.rgb(85, 72, 56),
        Color.rgb(78, 67, 63),
        Color.rgb(80, 68, 68),
        Color.rgb(106, 78, 66),
        Color.rgb(167, 133, 106),
        Color.rgb(151, 121, 97),
        Color.rgb(147, 100, 69)
    };

    /**
     * Twenty skin tones.
     */
    public static final int[] skinPalette = {
        Color.rgb(255, 223, 196),
        Color.rgb(240, 213, 190),
        Color.rgb(238, 206, 179),
        Color.rgb(225, 184, 153),
        Color.rgb(229, 194, 152),
        Color.rgb(255, 220, 178),
        Color.rgb(229, 184, 143),
        Color.rgb(229, 160, 115),
        Color.rgb(231, 158, 109),
        Color.rgb(219, 144, 101),
        Color.rgb(206, 150, 124),
        Color.rgb(198, 120, 86),
        Color.rgb(186, 108, 73),
        Color.rgb(165, 114, 87),
        Color.rgb(240, 200, 201),
        Color.rgb(221, 168, 160),
        Color.rgb(203, 132, 66),
        Color.rgb(189, 114, 60),
        Color.rgb(112, 65, 57),
        Color.rgb(163, 134, 106)
    };
}
