/*
 * Shows a photo with a draggable crop frame on top, and lets the user pick an aspect-ratio preset,
 * zoom, pan with two fingers and adjust contrast, brightness, saturation and hue. The photo's
 * screen placement is read through getPhotoMatrix(). Each change to userMatrix is followed by
 * setImageMatrix and applyPhotoMatrix, which hands the old and new matrix to the CropOverlay so
 * the frame follows the photo. initCropArea reads photoBitmap through getPhotoRect and seeds
 * lastPhotoMatrix, so it needs a photo to be set first. The four tone values are combined into one
 * ColorMatrix filter, and getCropRect maps the frame back to bitmap pixels.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;

public class MCropView extends CropBaseView {

    // ==========================================================
    // Fields
    // ==========================================================
 
    public static MCropView instance = null;
    public Context context = null;
    // 0: original, 1: free, 2: 1:1, 3: 3:4, 4: 4:6
    private int cropMode = 1;
    
    /**
     * Frame drawn over the photo and moved by touch; initCropArea gives it bounds equal to the
     * photo rect in view coordinates.
     */
    private CropOverlay cropOverlay = new CropOverlay();
    /**
     * Reused by getPhotoRect, which returns this very object, so a caller that keeps the result
     * sees it overwritten by the next call.
     */
    private RectF photoRectCache = new RectF();
    /**
     * getToneColor turns this into a scale of contrast/100 + 1, so 0 leaves colours unchanged and
     * -100 collapses every channel to 127.5.
     */
    public float contrast = 0;
    /**
     * Added directly to R, G and B on the 0–255 scale by getToneColor; 0 means no change.
     */
    public float brightness = 0;
    /**
     * Passed to ColorMatrix.setSaturation: 1 keeps colours and 0 gives grayscale.
     */
    public float saturation = 1.0f;
    /**
     * Hue shift in degrees, which hueRotationMatrix clamps to ±180.
     */
    public float hueColor = 0;
    private float[] tmpValues = new float[4];
    /**
     * Photo matrix as of the last initCropArea or applyPhotoMatrix, used as the "before" matrix
     * for the overlay; null until initCropArea runs.
     */
    private Matrix lastPhotoMatrix = null;
    public int etMode = 0;
    // ==========================================================
    // Constructors
    // ==========================================================
    public MCropView(Context context) {
      super(context);
      etMode = 0;
      this.context = context;
      // The most recently constructed view becomes the static instance, and constructing another
      // one replaces it.
      instance = this;
      try {
        cropOverlay.setup(0, false, true);
        cropOverlay.setOptions(true, true);
        // The corner and side shadow images are decoded once here and handed to the overlay.
        cropOverlay.setShadowBitmaps(
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_shadow_corner),
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_shadow_side)
                        );
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setFilterBitmap(true);
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(5.0f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(26);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void initCropArea() {
      super.initCropArea();

      try {
        // Copied so that this baseline stays fixed while the view's own matrix changes.
        this.lastPhotoMatrix = new Matrix(this.getPhotoMatrix());
        final RectF photoRect = getPhotoRect();

        cropOverlay.reset();
        // The crop frame is limited to the photo as it currently appears on screen.
        cropOverlay.setBounds(photoRect.left, photoRect.top, photoRect.right, photoRect.bottom);
        cropOverlay.setBoundsEnabled(true);
        cropOverlay.setGridVisible(true);

        // Each side is inset by a sixth: a 600x900 photo rect at the origin gives a frame of
        // (100,150)-(500,750), two thirds of each dimension.
        final float left = photoRect.left + photoRect.width() / 6.0f;
        final float right = photoRect.right - photoRect.width() / 6.0f;
        final float top = photoRect.top + photoRect.height() / 6.0f;
        final float bottom = photoRect.bottom - photoRect.height() / 6.0f;
        cropOverlay.setCropRect(left, top, right, bottom);
        cropOverlay.setFixedRatio(true, false);
        // Reapplies the stored preset, so a fixed ratio survives re-initialisation.
        this.setCropMode(this.cropMode);
        invalidate();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void setImage(final Bitmap bm) {
      setPhoto(bm, true);
    }

    /**
     * Modes 2–4 resize the current frame from its top-left corner, mode 0 rebuilds it from the
     * photo rect, and mode 1 only unlocks the ratio. Any other value is stored and just causes a
     * redraw.
     */
    public void setCropMode(final int cropMode) {

      try {
        this.cropMode = cropMode;

        if (cropMode == 0) {
          final RectF pr = getPhotoRect();
          float f = pr.width() / 6;
          // fh = f * h / w works out to height/6, so the frame keeps the photo's own aspect:
          // 600x900 gives f = 100 and fh = 150.
          float fh = f * pr.height() / pr.width();
          cropOverlay.setCropRect(pr.left + f, pr.top + fh, pr.right - f, pr.bottom - fh);
          cropOverlay.setFixedRatio(true, true);
          cropOverlay.setLabel("Original");
        } else if (cropMode == 2) {
          final RectF pr = cropOverlay.getCropRect();
          // The shorter side wins: a 400x600 frame becomes 400x400 with the same top-left.
          float f = Math.min(pr.width(), pr.height());
          cropOverlay.setCropRect(pr.left, pr.top, pr.left + f, pr.top + f);
          cropOverlay.setFixedRatio(true, true);
          cropOverlay.setLabel("1:1");
        } else if (cropMode == 3) {
          float f;
          getPhotoRect();
          final RectF cr = cropOverlay.getCropRect();
          float h = cr.height();
          // Width is 3/4 of the height unless that exceeds the current width; in that case the
          // width is kept and the height becomes 4/3 of it. For 400x600, 450 > 400, so the result
          // is 400x533.3.
          f = h * 3.0f / 4.0f;
          if (f > cr.width()) {
            f = cr.width();
            h = f * 4.0f / 3.0f;
          }
          cropOverlay.setCropRect(cr.left, cr.top, cr.left + f, cr.top + h);
          cropOverlay.setFixedRatio(true, true);
          cropOverlay.setLabel("3:4");
        } else if (cropMode == 4) {
          float h;
          getPhotoRect();
          final RectF cr = cropOverlay.getCropRect();
          h = cr.height();
          // Width is 2/3 of the height (4:6): a 400x600 frame already fits and stays as it is,
          // while 500x600 becomes 400x600.
          float f = h * 2.0f / 3.0f;
          if (f > cr.width()) {
            f = cr.width();
            h = f * 3.0f / 2.0f;
          }
          cropOverlay.setCropRect(cr.left, cr.top, cr.left + f, cr.top + h);
          cropOverlay.setFixedRatio(true, true);
          cropOverlay.setLabel("4:6");
        } else if (cropMode == 1) {
          // Free mode unlocks the ratio but leaves the current frame where it is.
          cropOverlay.setFixedRatio(true, false);
          cropOverlay.setLabel("Free X:Y");
        }
        invalidate();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void setListener(final EditListener editListener) {
      listener = editListener;
    }

    public void setEtMode(final int mode) {
      this.etMode = mode;
    }

    public int getEtMode() {
      return this.etMode;
    }

    // ==========================================================
    // Methods
    // ==========================================================

    public int getZoomVal() {
      // Zoom as a percentage of bitmap pixels: a base scale of 0.5 times a user scale of 2 gives
      // 100.
      return Math.round(getMatrixScale(baseMatrix) * getMatrixScale(userMatrix) * 100);
    }

    public void setZoomVal(final int zoom) {
      try {
        // The relative factor that reaches the requested percentage: asking for 150 while at 100
        // gives 1.5, which is posted on userMatrix about the view centre.
        final float scale = (float) zoom / (getMatrixScale(baseMatrix) * getMatrixScale(userMatrix) * 100);
        this.center(true, true);
        final float px = getWidth() / 2.0f;
        final float py = getHeight() / 2.0f;
        userMatrix.postScale(scale, scale, px, py);
        setImageMatrix(getPhotoMatrix());
        applyPhotoMatrix();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Maps the on-screen frame back into bitmap pixels through the inverted photo matrix; the int
     * casts truncate the edges, so 99.8 becomes 99.
     */
    public Rect getCropRect() {
      final RectF cropRect = cropOverlay.getCropRect();
      final Matrix m = new Matrix();
      getPhotoMatrix().invert(m);
      m.mapRect(cropRect);
      return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
    }

    /**
     * The bitmap bounds (0,0,w,h) mapped into view coordinates.
     */
    public RectF getPhotoRect() {
      int w = photoBitmap.getWidth();
      int h = photoBitmap.getHeight();
      final Matrix m = getPhotoMatrix();
      photoRectCache.set(0, 0, w, h);
      m.mapRect(photoRectCache);
      return photoRectCache;
    }

    /**
     * Same mapping as getPhotoRect, but returned as a fresh Rect with truncated int edges, so
     * later calls don't change it.
     */
    public Rect getBoundsRect() {
      final Matrix m = getPhotoMatrix();
      final RectF rr = new RectF(new Rect(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight()));
      m.mapRect(rr);
      return new Rect((int) rr.left, (int) rr.top, (int) rr.right, (int) rr.bottom);
    }

    /**
     * Call after any change to the photo matrix: the overlay gets the old and new matrix so the
     * frame moves with the photo, then a copy of the new matrix becomes the next baseline and the
     * listener is notified.
     */
    public void applyPhotoMatrix() {
      final Matrix m = this.getPhotoMatrix();
      cropOverlay.onPhotoMatrixChanged(lastPhotoMatrix, m);
      lastPhotoMatrix = new Matrix(m);
      if (listener != null) {
        listener.onPhotoChanged();
      }
      invalidate();
    }

    /**
     * Each tone setter stores its value and rebuilds the filter from all four values, so the order
     * of these calls doesn't matter.
     */
    public void setContrast(float contrast) {
      this.contrast = contrast;
      applyColorFilter();
    }

    public void setBrightness(float brightness) {
      this.brightness = brightness;
      applyColorFilter();
    }

    public void setSaturation(float saturation) {
      this.saturation = saturation;
      applyColorFilter();
    }

    public void setHueColor(float hueColor) {
      this.hueColor = hueColor;
      applyColorFilter();
    }

    public android.graphics.ColorMatrix hueRotationMatrix(float degree) {
      android.graphics.ColorMatrix matrix = new android.graphics.ColorMatrix();
      
      float range = 180.0f;

      // Clamped to ±180 and then converted to radians: 90 becomes π/2.
      degree = clamp(degree, range);
      degree = degree / range * (float) Math.PI;

      // A zero shift returns the identity matrix.
      if (degree != 0) {
        float cosVal = (float) Math.cos(degree);
        float sinVal = (float) Math.sin(degree);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        // Hue rotation weighted by lumR, lumG and lumB; at angle 0 (cos 1, sin 0) each row reduces
        // to the identity.
        float[] mat = new float[] {
                        (lumR + (cosVal * (1 - lumR))) + (sinVal * (-lumR)), (lumG + (cosVal * (-lumG))) + (sinVal * (-lumG)), (lumB + (cosVal * (-lumB))) + (sinVal * (1 - lumB)), 0, 0,
                        (lumR + (cosVal * (-lumR))) + (sinVal * (0.143f)), (lumG + (cosVal * (1 - lumG))) + (sinVal * (0.140f)), (lumB + (cosVal * (-lumB))) + (sinVal * (-0.283f)), 0, 0,
                        (lumR + (cosVal * (-lumR))) + (sinVal * (-(1 - lumR))), (lumG + (cosVal * (-lumG))) + (sinVal * (lumG)), (lumB + (cosVal * (1 - lumB))) + (sinVal * (lumB)), 0, 0,
                        0, 0, 0, 1, 0,
                        0, 0, 0, 0, 1
                        };

        android.graphics.ColorMatrix hueMatrix = new android.graphics.ColorMatrix(mat);
        matrix.postConcat(hueMatrix);
      }

      return matrix;
    }

    /**
     * Limits degree to [-range, range]: 270 with a range of 180 gives 180.
     */
    private float clamp(float degree, float range) {
      return Math.min(range, Math.max(-range, degree));
    }

    public android.graphics.ColorMatrix getToneColor() {
      android.graphics.ColorMatrix toneMatrix = new android.graphics.ColorMatrix();
      // Contrast pivots on mid-grey: contrast 50 gives scale 1.5 and translate -63.75, so 127.5
      // maps to 127.5 and 0 maps to -63.75, which is clipped.
      float scale = contrast / 100 + 1.f;
      float translate = (-.5f * scale + .5f) * 255.f;
      toneMatrix.set(new float[] { scale, 0, 0, 0, translate, 0, scale, 0, 0, translate, 0, 0, scale, 0, translate, 0, 0, 0, 1, 0 });
      android.graphics.ColorMatrix brightnessMatrix = new android.graphics.ColorMatrix();
      brightnessMatrix.set(new float[] { 1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0 });
      // postConcat applies each later matrix after the earlier one, so the order is contrast,
      // brightness, saturation, then hue.
      toneMatrix.postConcat(brightnessMatrix);

      android.graphics.ColorMatrix saturationMatrix = new android.graphics.ColorMatrix();
      saturationMatrix.setSaturation(saturation);
      toneMatrix.postConcat(saturationMatrix);

      toneMatrix.postConcat(this.hueRotationMatrix(hueColor));  
      return toneMatrix;
    }

    public void applyColorFilter() {
      clearColorFilter();
      android.graphics.ColorMatrix matrix = getToneColor();
      ColorMatrixColorFilter cmColorFilter = new ColorMatrixColorFilter(matrix);
      setColorFilter(cmColorFilter);
    }

	  // ==========================================================
	  // On Draw
	  // ==========================================================
    
    @Override
    protected void onDraw(final Canvas canvas) {
    	super.onDraw(canvas);
        // Draw crop overlay
      try {
        // Drawn after super.onDraw so the frame sits on top of the photo.
        cropOverlay.draw(canvas);        
      } catch (Exception e) {
        e.printStackTrace();
      } 
    }
  
  // ==========================================================
  // Touch Handling
  // ==========================================================
  private int touchMode = 0;
  /**
   * Position of pointer 0 when a pinch started; the pan offset is measured from here.
   */
  private PointF startPoint = new PointF();
  private PointF midPoint = new PointF();
  /**
   * Finger spacing at the start of a pinch, used as the divisor for the scale.
   */
  private float startSpacing = 1;
  private Matrix startMatrix = new Matrix();
  private float startRotation = 0;

  /**
   * touchMode 0 means idle, 1 means one finger steering the crop frame through the overlay, and 2
   * means a two-finger pan and zoom of the photo.
   */
  public void handleTouch(MotionEvent event) {
    try {
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        startMatrix.set(userMatrix);
        startPoint.set(event.getX(), event.getY());
        cropOverlay.onTouchDown(event.getX(), event.getY());
        touchMode = 1;
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        // On lifting any finger, if getScale() is at most 1 the photo is re-centred and the
        // overlay updated. touchMode then returns to 0, so after a pinch the remaining finger
        // moves nothing until a new down event.
        if (getScale() <= 1.0f) {
          this.center(true, true);
          applyPhotoMatrix();
        }
        cropOverlay.onTouchUp();
        touchMode = 0;
        break;

      case MotionEvent.ACTION_POINTER_DOWN:
        startSpacing = AppUtil.spacing(event);
        // A pinch starts only when the fingers are more than 10 px apart, which also keeps
        // startSpacing away from tiny divisors.
        if (startSpacing > 10f) {
          startMatrix.set(userMatrix);
          startPoint.set(event.getX(0), event.getY(0));
          computeMidPoint(midPoint, event);
          touchMode = 2;
        }
        startRotation = AppUtil.rotation(event);
        break;

      case MotionEvent.ACTION_MOVE:
        if (touchMode == 1) {
          cropOverlay.onTouchMove(event.getX(), event.getY());
        } else if (touchMode == 2) {
          final float space = AppUtil.spacing(event);
          if (space > 10f) {
            // Rebuilt from the start matrix on every move so pan and scale don't compound. Pan
            // follows the first pointer from where it was at pinch start, and scale pivots on the
            // midpoint taken then.
            float scale = space / startSpacing;
            userMatrix.set(startMatrix);
            float tx = event.getX(0) - startPoint.x;
            float ty = event.getY(0) - startPoint.y;
            userMatrix.postTranslate(tx, ty);
            // For example, a spacing that grows from 100 to 150 px gives a scale of 1.5.
            userMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
            setImageMatrix(getPhotoMatrix());
            applyPhotoMatrix();
          }
        }
        break;
      }
      invalidate();
      if (getParent() != null)
        ((ViewGroup) getParent()).invalidate();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private Paint fillPaint;
  private Paint strokePaint;
  private Paint textPaint;

  /**
   * Averages pointers 0 and 1; ACTION_POINTER_DOWN guarantees that at least two pointers are
   * present.
   */
  private void computeMidPoint(PointF point, MotionEvent event) {
    float x = event.getX(0) + event.getX(1);
    float y = event.getY(0) + event.getY(1);
    point.set(x / 2, y / 2);
  }
}
