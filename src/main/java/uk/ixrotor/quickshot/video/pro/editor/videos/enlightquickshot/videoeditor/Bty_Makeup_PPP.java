/*
 * Applies beauty and makeup filters to the photo bitmap held by the given view, passing the image
 * to and from native code through Helpers with the slot arguments 1, 2 and 3. selectMode sets the
 * active mode and its default strength. setStrength and applyEffect start applyEffectAsync, which
 * shows a loading dialog, filters on a background thread and then redraws the view. Mode 2 renders
 * a lookup-table texture filter through an offscreen pixel buffer, and mode 3 builds curve points
 * from a JSON resource for the native curve filter. Both modes then blend the result at an opacity
 * derived from strength.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.texfilter.LookupFilter;
import com.texfilter.PixelBuffer;
import com.texfilter.TexFilter;
import com.texfilter.TexRenderer;
import com.yubitu.android.YouFace.NativeFunc;

import org.json.JSONObject;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.ResMgr;

public class Bty_Makeup_PPP {
    /**
     * Static, so it is shared by every instance and by both getLookupFilter overloads, which
     * recycle the previous lookup image before they load a new one.
     */
    private static Bitmap lookupBitmap = null;
    private int counter = 0;
    private int lastMode = -1;
    private Dialog loadingDialog = null;
    private int mode = -1;
    private PointF point = new PointF();
    /**
     * doInBackground maps this to a 0-255 opacity, and selectMode overwrites it with 30 or 50.
     */
    private int strength = 200;
    private Mera_Makeup_Ka_View view;

    public Bty_Makeup_PPP(Mera_Makeup_Ka_View mv) {
        this.view = mv;
        reset();
    }

    public void reset() {
        this.counter = 0;
    }

    /**
     * Mode 1 also starts an immediate async pass with no item, and only the final copy back with
     * argument 2 applies to it. The returned point carries the strength in x, and y stays 0.
     */
    public Point selectMode(int mode) {
        Point pt = new Point();
        this.mode = mode;
        this.lastMode = -1;
        if (this.mode == 1) {
            this.strength = 30;
            applyEffectAsync(null);
        } else {
            this.strength = 50;
        }
        pt.x = this.strength;
        return pt;
    }

    /**
     * Clears the mode, so a later applyPhoto skips restoreOriginal.
     */
    public void release() {
        try {
            this.mode = -1;
            this.counter = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * restoreOriginal runs first and clears the mode, so the saving copy with argument 2 reads the
     * view bitmap as it stands after any edits.
     */
    public void applyPhoto(boolean save) {
        try {
            if (this.mode != -1) {
                restoreOriginal(save);
            }
            if (save) {
                Helpers.nativeSetPhoto(this.view.photoBitmap, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restoreOriginal(boolean saveModified) {
        // Without saving, the view bitmap is overwritten from native slot argument 1, which
        // discards the filtered pixels.
        if (!saveModified) {
            Helpers.nativeGetPhoto(this.view.photoBitmap, 1);
        }
        this.mode = -1;
        this.view.invalidate();
    }

    public void applyEffect(MeraM_Studio.StudioItem item) {
        applyEffectAsync(item);
    }

    /**
     * index is ignored. Passing a null item reruns only the opacity blend in modes 2 and 3 without
     * loading a new filter. The view is invalidated here before the background work ends, and
     * onPostExecute invalidates it again.
     */
    public void setStrength(int index, int value) {
        this.strength = value;
        if (this.mode == 1) {
            applyEffectAsync(null);
        } else if (this.mode == 2 || this.mode == 3) {
            applyEffectAsync(null);
        }
        this.view.invalidate();
    }

    /**
     * mode and strength are read on the background thread when the task runs, not when this is
     * called.
     */
    public void applyEffectAsync(final MeraM_Studio.StudioItem item) {
        new AsyncTask<Void, Void, Boolean>() {
            protected void onPreExecute() {
                super.onPreExecute();
                Bty_Makeup_PPP.this.showLoading("Loading");
            }

            protected Boolean doInBackground(Void... params) {
                try {
                    // For example, strength 30 gives 30 / 100 * 255 = 76.5, which the cast
                    // truncates to 76, and strength 50 gives 127.
                    int opacity = (int) (Bty_Makeup_PPP.this.strength / 100.0d * 255.0d);
                    if (Bty_Makeup_PPP.this.mode == 2) {
                        // A new item first reloads the photo from argument 1, so filters are not
                        // stacked, then renders the lookup filter into it and stores the result
                        // with argument 3.
                        if (item != null) {
                            TexFilter lookupFilter = Bty_Makeup_PPP.getLookupFilter(String.format("beauty_texfilter/%s.png", item.name));
                            if (lookupFilter != null) {
                                Helpers.nativeGetPhoto(Bty_Makeup_PPP.this.view.photoBitmap, 1);
                                Bty_Makeup_PPP.applyFilterOnImage(lookupFilter, Bty_Makeup_PPP.this.view.photoBitmap);
                                Helpers.nativeSetPhoto(Bty_Makeup_PPP.this.view.photoBitmap, 3);
                            }
                        }
                        NativeFunc.procImageFilter(1, 0, opacity);
                    } else if (Bty_Makeup_PPP.this.mode == 3) {
                        if (item != null) {
                            // The curves are applied at full alpha 255, and the strength takes
                            // effect only in the procImageFilter blend that follows.
                            Bty_Makeup_PPP.nativeCurveFilter("beauty_curves/" + item.name, 255);
                        }
                        NativeFunc.procImageFilter(1, 0, opacity);
                    }
                    // Every mode ends by copying the native result back into the view bitmap, and
                    // the task returns true even after an exception.
                    Helpers.nativeGetPhoto(Bty_Makeup_PPP.this.view.photoBitmap, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                Bty_Makeup_PPP.this.hideLoading();
                Bty_Makeup_PPP.this.view.invalidate();
            }
        }.execute(new Void[0]);
    }

    /**
     * Draws the filtered bitmap on an offscreen buffer the size of the bitmap and reads the pixels
     * back into that same bitmap.
     */
    public static boolean applyFilterOnImage(TexFilter tf, Bitmap b) {
        try {
            TexRenderer renderer = new TexRenderer();
            renderer.setImageBitmap(b, false);
            renderer.setFilter(tf);
            PixelBuffer pixelBuffer = new PixelBuffer(b.getWidth(), b.getHeight());
            pixelBuffer.setRenderer(renderer);
            // renders the filtered image back into the given bitmap
            pixelBuffer.readPixels(b);
            renderer.release();
            pixelBuffer.destroy();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each call recycles the bitmap behind any earlier returned filter, so a filter must be used
     * before this method or its overload is called again.
     */
    public static TexFilter getLookupFilter(String path) {
        try {
            if (lookupBitmap != null) {
                lookupBitmap.recycle();
            }
            lookupBitmap = ResMgr.getBitmapPath(path, 1);
            return new LookupFilter(lookupBitmap, 1.0f);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static TexFilter getLookupFilter(String path, float alpha) {
        try {
            if (lookupBitmap != null) {
                lookupBitmap.recycle();
            }
            lookupBitmap = ResMgr.getBitmapPath(path, 1);
            return new LookupFilter(lookupBitmap, alpha);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads space-separated numbers under value, red, green and blue, and keeps only the first two
     * tokens of each group of four as an x,y point. For example, ten tokens yield pairs at j = 0,
     * 4 and 8.
     */
    public static boolean nativeCurveFilter(String path, int alpha) {
        try {
            byte[] data = ResMgr.getDataPath(path);
            String config = new String(data);
            JSONObject jsonObject = new JSONObject(config);
            String value = jsonObject.optString("value");
            String red = jsonObject.optString("red");
            String green = jsonObject.optString("green");
            String blue = jsonObject.optString("blue");
            String[] vs = value.split(" ");
            String[] rs = red.split(" ");
            String[] gs = green.split(" ");
            String[] bs = blue.split(" ");
            // 4 curves when the value curve has positive entries, otherwise only red, green and blue
            int curveCount = 3;
            int i = 0;
            while (true) {
                if (i >= vs.length - 1) {
                    break;
                }
                float in = Float.parseFloat(vs[i]);
                if (in > 0.0f) {
                    curveCount = 4;
                } else if (in < 0.0f) {
                    curveCount = 3;
                    break;
                }
                i += 4;
            }
            // Each curve gets rs.length / 2 + 1 floats, sized from red, so ten red tokens give 6
            // floats per curve, which fits its 3 pairs.
            float[] xy = new float[(rs.length / 2 + 1) * curveCount];
            int index = 0;
            if (curveCount == 4) {
                int j = 0;
                while (j < vs.length - 1) {
                    xy[index] = Float.parseFloat(vs[j]);
                    xy[index + 1] = Float.parseFloat(vs[j + 1]);
                    index += 2;
                    j += 4;
                }
            }
            for (int j = 0; j < rs.length - 1; j += 4) {
                xy[index] = Float.parseFloat(rs[j]);
                xy[index + 1] = Float.parseFloat(rs[j + 1]);
                index += 2;
            }
            for (int j = 0; j < gs.length - 1; j += 4) {
                xy[index] = Float.parseFloat(gs[j]);
                xy[index + 1] = Float.parseFloat(gs[j + 1]);
                index += 2;
            }
            for (int j = 0; j < bs.length - 1; j += 4) {
                xy[index] = Float.parseFloat(bs[j]);
                xy[index + 1] = Float.parseFloat(bs[j + 1]);
                index += 2;
            }
            // index counts floats, so the third argument is floats per curve. For example, 3
            // points in each of 4 curves gives 24 / 4 = 6.
            NativeFunc.procCurveFilter(xy, curveCount, index / curveCount, alpha);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * One non-cancelable dialog is created lazily and reused, and hideLoading dismisses it only if
     * it exists.
     */
    public void showLoading(String msg) {
        if (this.loadingDialog == null) {
            this.loadingDialog = new Dialog(this.view.context, R.style.AppTheme);
            this.loadingDialog.setContentView(R.layout.progress_dialog_layout);
            this.loadingDialog.setCancelable(false);
        }
        this.loadingDialog.show();
    }

    public void hideLoading() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
    }
}
