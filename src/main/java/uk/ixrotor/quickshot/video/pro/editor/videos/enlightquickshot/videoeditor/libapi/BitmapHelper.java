/*
 * Loads photos at a reduced size, turns them upright from their EXIF data, mirrors or rotates
 * them, writes PNGs and checks the media store for a file. The three decoders that take a width
 * and height share one two-pass pattern. A bounds-only decode fills outWidth and outHeight,
 * getSampleSize picks a power-of-two reduction, and a second decode reads mutable pixels. init
 * must run before decodeBitmapFromURI, which reads the static context. Decode and transform
 * failures, OutOfMemoryError included, are caught and give null, or the unchanged input in
 * modifyOrientation, while saveBitmapPNG throws IOException instead.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap decoding, flipping, rotating and saving. Decoded bitmaps are mutable, so flipH and flipV
 * can change them in place; getFlipBitmap and getRotate return new bitmaps.
 */
public class BitmapHelper {

    /**
     * Every method in the class is static, so this instance carries no state of its own.
     */
    public static BitmapHelper instance = null;
    /**
     * Null until init runs; decodeBitmapFromURI dereferences it, and before init that ends in a
     * caught exception and a null result.
     */
    private static Context context = null;

    public static BitmapHelper getInstance() {
        if (instance == null)
            instance = new BitmapHelper();

        return instance;
    }

    /**
     * The context opens content Uris in decodeBitmapFromURI.
     */
    public static void init(Context context) {
        BitmapHelper.context = context;
    }

    //// Decode ////
    public static Bitmap decodeBitmapFromFile(String path, int sample) {
        // inSampleSize goes straight to the decoder, which treats values below 1 as 1 and rounds
        // others down to a power of two, so a sample of 3 decodes at half width and height.
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            // A mutable result lets flipH and flipV call setPixels on it without making a copy
            // first.
            opt.inMutable = true;
            return BitmapFactory.decodeFile(path, opt);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decoded at the largest power-of-two reduction that keeps both sides at least width x height.
     */
    public static Bitmap decodeBitmapFromFile(String path, int width, int height) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, no pixels are returned but opt.outWidth and
            // opt.outHeight are filled, which getSampleSize needs.
            BitmapFactory.decodeFile(path, opt);

            opt.inSampleSize = getSampleSize(opt, width, height);
            // Must be cleared, or the second decode would again return only bounds and the method
            // would yield null.
            opt.inJustDecodeBounds = false;
            opt.inMutable = true;
            return BitmapFactory.decodeFile(path, opt);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap decodeBitmapFromURI(Uri uri, int width, int height) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // The static context from init resolves the Uri.
            InputStream ins = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(ins, null, opt);
            ins.close();

            opt.inSampleSize = getSampleSize(opt, width, height);
            opt.inJustDecodeBounds = false;
            opt.inMutable = true;
            // The first stream was consumed by the bounds pass and cannot be rewound, so a fresh
            // one is opened for the pixel decode.
            ins = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(ins, null, opt);
            ins.close();
            return bitmap;
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap decodeBitmapFromData(byte[] data, int width, int height) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // A byte array can be read twice, so unlike the Uri path no reopening is needed
            // between the passes.
            BitmapFactory.decodeByteArray(data, 0, data.length, opt);

            opt.inSampleSize = getSampleSize(opt, width, height);
            opt.inJustDecodeBounds = false;
            opt.inMutable = true;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Doubles sample while one more halving would still leave both sides at or above the target.
     * If the bounds pass failed, outWidth is -1, the loop does not run and sample stays 1.
     */
    private static int getSampleSize(BitmapFactory.Options opt, int width, int height) {
        int sample = 1;
        // Example: a 4000x3000 photo with target 1000x700 passes at /2 (2000x1500) and /4
        // (1000x750), fails at /8 (500 < 1000), and gives 4.
        while (opt.outWidth / (sample * 2) >= width && opt.outHeight / (sample * 2) >= height)
            sample *= 2;
        return sample;
    }

    /**
     * Turns the bitmap upright as the photo's EXIF orientation says. The source is recycled when
     * a new bitmap replaces it.
     */
    public static Bitmap modifyOrientation(Bitmap bitmap, String path) {
        if (bitmap == null)
            return null;

        try {
            // The EXIF data is read from the file at path, so path must be the file this bitmap
            // was decoded from.
            ExifInterface exif = new ExifInterface(path);
            // A missing tag counts as normal, which reaches the default branch and returns the
            // input untouched.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postScale(1, -1);
                    break;
                // Normal, undefined, transpose and transverse values all land here; no new bitmap
                // is made.
                default:
                    return bitmap;
            }

            // A 90 or 270 degree turn swaps the sides, e.g. 40x30 becomes 30x40; filter true
            // smooths the resampled pixels.
            Bitmap res = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Recycling only a distinct source keeps the returned bitmap usable; callers must drop
            // their old reference.
            if (res != bitmap)
                bitmap.recycle();
            return res;
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
        // Reached after a caught failure, such as an unreadable path; the input comes back neither
        // changed nor recycled.
        return bitmap;
    }

    //// Flip / rotate ////
    public static void flipH(Bitmap bitmap) {
        // Works one row at a time with a single w-length buffer instead of a second bitmap; the
        // bitmap must be mutable, as the decoders here make it.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            // Indices meet in the middle, so for odd w the centre pixel stays put: w=5 swaps 0
            // with 4 and 1 with 3.
            for (int i = 0, j = w - 1; i < j; i++, j--) {
                int t = row[i];
                row[i] = row[j];
                row[j] = t;
            }
            bitmap.setPixels(row, 0, w, 0, y, w, 1);
        }
    }

    public static void flipV(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] top = new int[w];
        int[] bottom = new int[w];
        // Swaps row i with row h-1-i until they meet; for h=3 only rows 0 and 2 trade places.
        for (int i = 0, j = h - 1; i < j; i++, j--) {
            // Both rows are read before either is written, so neither is lost.
            bitmap.getPixels(top, 0, w, 0, i, w, 1);
            bitmap.getPixels(bottom, 0, w, 0, j, w, 1);
            bitmap.setPixels(bottom, 0, w, 0, i, w, 1);
            bitmap.setPixels(top, 0, w, 0, j, w, 1);
        }
    }

    /**
     * A mirrored copy: type 1 mirrors left to right, any other type top to bottom.
     */
    public static Bitmap getFlipBitmap(Bitmap bitmap, int type) {
        try {
            Matrix matrix = new Matrix();
            if (type == 1)
                matrix.postScale(-1, 1);
            else
                matrix.postScale(1, -1);
            // A new bitmap is returned; the input is neither changed nor recycled, so the caller
            // owns both.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap getRotate(Bitmap bitmap, float degrees) {
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Angles off multiples of 90 enlarge the result to the rotated bounding box, e.g. 45
            // degrees turns 100x100 into about 141x141.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //// Save ////
    public static void saveBitmapPNG(Bitmap bitmap, String path) throws IOException {
        // Opening the stream truncates any existing file at path.
        FileOutputStream out = new FileOutputStream(path);
        try {
            // Quality is ignored for lossless PNG; a false return becomes an IOException, and
            // finally still closes the stream.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                throw new IOException("PNG not written: " + path);
        } finally {
            out.close();
        }
    }

    /**
     * True when the media store already holds an image with this file's path.
     */
    public static boolean isExistContentUri(Context context, File file) {
        Cursor cursor = null;
        try {
            // Matches the DATA column exactly against the absolute path, so only that exact
            // spelling of the path is found.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=?",
                    new String[]{file.getAbsolutePath()}, null);
            // Returning inside try still runs finally, which closes the cursor.
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Only reached when the query throws, so an error counts as not present.
        return false;
    }
}
