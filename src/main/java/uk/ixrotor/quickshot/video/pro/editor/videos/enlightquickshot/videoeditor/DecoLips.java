/*
 * Edits the lips on a face photo from landmark points. setLandmarks copies two contour point
 * arrays out of the landmark list, and rescale then maps them into view space through the view's
 * photo matrix. Mode 1 fills the contours with a blurred tint, mode 2 sends a blurred lip mask to
 * NativeFunc.procTeethWhiten, and mode 3 lays two preset ItemView images over the lips. selectMode
 * snapshots the state of the chosen mode, and endEdit either pushes the photo to
 * Helpers.nativeSetPhoto or restores that snapshot. setLandmarks must run before drawing or touch
 * handling, because the point arrays start null.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.yubitu.android.YouFace.NativeFunc;

import java.nio.ByteBuffer;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.BitmapHelper;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.ResMgr;

public class DecoLips {

    private Mera_Makeup_Ka_View view;
    /**
     * Static, so every instance shares it. init overwrites it with 3 dp, and rescale and
     * onMatrixChanged map it through the matrix and clamp it between minRadius and maxRadius to
     * get pointRadius.
     */
    public static float baseRadius = 10f;
    private Paint fillPaint, strokePaint, pointPaint, bitmapPaint, blurPaint;
    /**
     * -1 means no edit is open, 1 is the tint, 2 drives whitenTeeth and 3 is the preset image
     * overlay. The mode picks the branch in draw, the touch handlers, onSliderChanged and endEdit.
     */
    private int mode = -1;
    private float minRadius, maxRadius;
    /**
     * opacity is kept on a 0–85 alpha scale (see setOpacity). A color of 0 means no tint: draw
     * then skips the contours and getColor returns white.
     */
    private int opacity = 0, color = 0;
    /**
     * strength is the mode 2 slider value. intensity is the 0–255 alpha given to both preset
     * items.
     */
    private int strength = 0, intensity = 150;
    /**
     * selectedId 0 means the preset was cleared in onItemSelected. colorIndex indexes
     * Helpers.redPalette, and -1 means nothing has been picked.
     */
    private int selectedId = -1, colorIndex = -1;
    private int lipWidth, lipHeight;
    /**
     * Interleaved x,y pairs holding 12 outer and 10 inner points. They are in view space except
     * for short spans inside redraw and whitenTeeth, which map them to photo space and back.
     */
    private float[] outerPoints = null, innerPoints = null;
    /**
     * Positions of the key points, set in setLandmarks. Each outer key point is the same landmark
     * as its inner partner: outer 0 and inner 0 are both landmark 48, outer 6 and inner 5 are 54,
     * outer 11 and inner 9 are 60, and outer 7 and inner 6 are 64.
     */
    private int outerLeftIndex, outerRightIndex, outerTopIndex, outerBottomIndex;
    private int innerLeftIndex, innerRightIndex, innerTopIndex, innerBottomIndex;
    /**
     * maskRadius is a blur radius in photo pixels. pointRadius is the handle ring radius in view
     * pixels. lipSize only ever grows, because setLandmarks takes the max with its old value.
     */
    private float maskRadius = 4.5f, pointRadius = 5f, lipSize;
    private ItemView upperItem = new ItemView();
    private ItemView lowerItem = new ItemView();
    private Bitmap maskBitmap = null;
    private int highlightColor = Color.BLUE;
    private Path path = new Path();
    private float tiltAngle;
    private int upperLipHeight, lowerLipHeight;
    /**
     * Copy of the view's photo matrix as it was at the last rescale or onMatrixChanged.
     * onMatrixChanged inverts it to undo the previous mapping.
     */
    private Matrix photoMatrix = null;
    /**
     * Offset of the dragged point from touchDownPoint. drawHandles shows the point at this offset,
     * and onTouchUp adds the offset to the point.
     */
    private float dragOffsetY, dragOffsetX;
    private ItemView savedUpperItem = new ItemView();
    private ItemView savedLowerItem = new ItemView();
    /**
     * The layout depends on the mode: mode 1 stores [colorIndex, color, opacity], mode 2 stores
     * [strength], and mode 3 stores [selectedId, intensity].
     */
    private int[] savedState = new int[4];
    private boolean active = false;
    private boolean idle = true;
    /**
     * hitGroup is 0 for outer, 1 for inner and -1 for none; hitIndex is the point's position
     * inside that group.
     */
    private int hitGroup = -1;
    private int hitIndex = -1;
    private PointF touchDownPoint = new PointF();
    /**
     * 0 means no touch, 1 means one finger is down and 2 means a second pointer went down. Moves
     * are only processed in state 1.
     */
    private int touchState = 0;

    public DecoLips(Mera_Makeup_Ka_View view) {
        this.view = view;
        init();
    }

    /**
     * Sets defaults and builds the paints. fillPaint gets its blur mask later, in rescale or
     * startColorMode, because the radius depends on the photo matrix.
     */
    public void init() {
        this.touchState = 0;
        this.opacity = 50;
        // Ring color for the four key outer points in drawHandles.
        this.highlightColor = Color.parseColor("#fccc87");
        this.minRadius = AppUtil.dp2Px(3.0F);
        this.maxRadius = AppUtil.dp2Px(10.0F);
        this.baseRadius = AppUtil.dp2Px(3.0F);
        upperItem.setButtons(false, true, true);
        upperItem.setScaleOptions(true, true, true);
        upperItem.setAlpha(intensity);
        lowerItem.setButtons(false, true, true);
        lowerItem.setScaleOptions(true, true, true);
        lowerItem.setAlpha(intensity);

        fillPaint = new Paint();
        fillPaint.setDither(true);
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(opacity);

        blurPaint = new Paint();
        blurPaint.setAntiAlias(true);
        blurPaint.setColor(Color.WHITE);
        // White, soft-edged paint; draw passes it to drawLipPath when landmarks are shown.
        blurPaint.setMaskFilter(new BlurMaskFilter(3.5f, BlurMaskFilter.Blur.NORMAL));

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(2.5f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);

        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setColor(Color.WHITE);
        pointPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Restores the default values and empties both preset items. fillPaint keeps its old color,
     * but the color field of 0 makes draw skip the tint anyway.
     */
    public void reset() {
        opacity = 50;
        color = 0;
        strength = 0;
        colorIndex = -1;
        intensity = 150;
        upperItem.clearBitmap();
        upperItem.setAlpha(intensity);
        lowerItem.clearBitmap();
        lowerItem.setAlpha(intensity);
    }

    /**
     * Draws in layers: tint contours first, then the preset images on top, then handles unless
     * mode 3 is open. The upper item's emptiness gates both items, because loadPresetImage and the
     * clearing paths always fill or empty them together.
     */
    public void draw(Canvas canvas) {
        try {
            if (color != 0) {
                drawContour(canvas, outerPoints, true, 0, 0);
                drawContour(canvas, innerPoints, false, 0, 0);
            }
            if (!upperItem.isEmpty()) {
                upperItem.draw(canvas);
                lowerItem.draw(canvas);
            }
            if (mode != 3) {
                if (active) {
                    drawHandles(canvas);
                    if (MeraM_Studio.showLandmarks) {
                        // The points are already in view space, so the offsets are 0.
                        drawLipPath(canvas, blurPaint, 0, 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paint.setColor also replaces the alpha with the color's own alpha, so the stored opacity is
     * applied again right after.
     */
    public void setColor(int color) {
        this.color = color;
        this.fillPaint.setColor(this.color);
        this.fillPaint.setAlpha(this.opacity);
    }

    public void setOpacity(int opacity) {
        // Maps a 0–100 slider to an alpha of 0–85. For example, 100 gives 85 and 50 gives 42 (42.5
        // truncated).
        this.opacity = (int) (opacity / 100f * 85);
        this.fillPaint.setColor(this.color);
        this.fillPaint.setAlpha(this.opacity);
    }

    /**
     * The asset bitmap goes to the lower item as is, and BitmapHelper.getFlipBitmap's result goes
     * to the upper item. An opacity of 0 or less keeps the current intensity; otherwise 60 gives
     * 153.
     */
    public void loadPresetImage(int id, String assetsFile, int opacity) {
        try {
            Bitmap bitmap = ResMgr.getBitmapPath(assetsFile, 1);
            this.lowerItem.setBitmap(bitmap, false);

            bitmap = BitmapHelper.getFlipBitmap(bitmap, 1);
            this.upperItem.setBitmap(bitmap, false);
            this.selectedId = id;

            if (opacity > 0) {
                this.intensity = (int) (opacity / 100f * 255);
                this.upperItem.setAlpha(this.intensity);
                this.lowerItem.setAlpha(this.intensity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns slider and selection values for the UI in x and y, and snapshots the state of the
     * new mode for endEdit(false). Leaving mode 3 first deselects both items.
     */
    public Point selectMode(int mode) {
        Point progress = new Point();
        if (this.mode == 3) {
            upperItem.setSelected(false);
            lowerItem.setSelected(false);
        }
        this.mode = mode;
        if (this.mode == 1) {
            // Reverses setOpacity's scale. Opacity 42 gives 42/85*100 = 49.4, truncated to 49, so
            // a round trip can lose one step.
            progress.x = (int) (this.opacity / 85f * 100.0);
            progress.y = this.colorIndex;
            this.savedState[0] = this.colorIndex;
            this.savedState[1] = this.color;
            this.savedState[2] = this.opacity;
        } else if (this.mode == 2) {
            progress.x = this.strength;
            this.savedState[0] = this.strength;
        } else if (this.mode == 3) {
            // For example, intensity 153 gives 60.
            progress.x = (int) (this.intensity / 255.0 * 100);
            progress.y = this.selectedId;
            this.savedUpperItem.copyWithBitmap(this.upperItem);
            this.savedLowerItem.copyWithBitmap(this.lowerItem);
            this.savedState[0] = this.selectedId;
            this.savedState[1] = this.intensity;
        }
        return progress;
    }

    /**
     * Called at the end of setLandmarks. It maps the contour arrays in place from photo to view
     * space, so it expects them in photo space, as setLandmarks leaves them.
     */
    public void rescale() {
        try {
            active = false;
            touchState = 0;
            photoMatrix = new Matrix(view.getPhotoMatrix());
            float scaledRadius = photoMatrix.mapRadius(maskRadius);
            fillPaint.setMaskFilter(new BlurMaskFilter(scaledRadius, BlurMaskFilter.Blur.NORMAL));
            // Clamped so handles stay between 3 dp and 10 dp at any zoom. For example, a matrix
            // scale of 0.5 halves the mapped radius before the clamp.
            pointRadius = AppUtil.clamp(photoMatrix.mapRadius(baseRadius), minRadius, maxRadius);
            upperItem.clearBitmap();
            lowerItem.clearBitmap();
            photoMatrix.mapPoints(outerPoints);
            photoMatrix.mapPoints(innerPoints);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters mode 1 directly, without selectMode's snapshot, and resets strength to 0.
     */
    public void startColorMode() {
        try {
            idle = false;
            active = false;
            float scaledRadius = view.getPhotoMatrix().mapRadius(maskRadius);
            fillPaint.setMaskFilter(new BlurMaskFilter(scaledRadius, BlurMaskFilter.Blur.NORMAL));
            mode = 1;
            strength = 0;
            touchState = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setActive(boolean active) {

    }

    /**
     * On apply, sends view.photoBitmap to the native side and drops the mode 3 snapshots. On
     * cancel, restores from savedState by mode. Any mode other than 1 or 3, including -1, restores
     * strength. Every path ends with no mode and no handles.
     */
    public void endEdit(boolean applied) {
        try {
            if (applied) {
                Helpers.nativeSetPhoto(view.photoBitmap, 2);
                savedUpperItem.clearBitmap();
                savedLowerItem.clearBitmap();
            } else {
                if (mode == 3) {
                    upperItem.copyFrom(savedUpperItem);
                    lowerItem.copyFrom(savedLowerItem);
                    selectedId = savedState[0];
                    intensity = savedState[1];
                } else if (mode == 1) {
                    colorIndex = savedState[0];
                    color = savedState[1];
                    opacity = savedState[2];
                    // Puts the restored color and alpha back into fillPaint.
                    setColor(color);
                } else {
                    strength = savedState[0];
                }
            }
            upperItem.setSelected(false);
            lowerItem.setSelected(false);
            idle = true;
            active = false;
            mode = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bounding box of both point arrays, in whatever space they currently hold, padded by extend
     * on every side. The first point seeds all four edges. The int casts truncate: x from 10.7 to
     * 50.2 with extend 2 gives left 8 and right 52. Null arrays end in the catch, which returns
     * null.
     */
    public Rect computeBounds(int extend) {
        Rect bounds = null;
        try {
            float left, top, right, bottom;
            int outerSize = outerPoints.length / 2;
            int totalSize = outerSize + innerPoints.length / 2;
            top = bottom = left = right = 0;

            for(int i = 0; i < totalSize; i++) {
                float x, y;
                if (i < outerSize) {
                    x = outerPoints[i * 2 + 0];
                    y = outerPoints[i * 2 + 1];
                } else {
                    x = innerPoints[(i - outerSize) * 2 + 0];
                    y = innerPoints[(i - outerSize) * 2 + 1];
                }
                if (i == 0) {
                    left = x;
                    top = y;
                    right = x;
                    bottom = y;
                } else {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
            bounds = new Rect((int)left - extend, (int)top - extend,
                (int)right + extend, (int)bottom + extend);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bounds;
    }

    /**
     * Builds a closed shape through outer points 11, 10, 9, 8 and 7 (landmarks 60, 61, 62, 63,
     * 64), then inner points 7 and 8 (landmarks 65, 67), and back to the start. The positions come
     * from outerTopIndex and outerBottomIndex, so changing those moves the shape. dx and dy shift
     * it so whitenTeeth can draw into a bitmap whose origin is the bounds corner.
     */
    public void drawLipPath(Canvas canvas, Paint paint, int dx, int dy) {
        try {
            // The fill uses this locally built white paint with a 3.5 blur.
            Paint blurP = new Paint();
            blurP.setAntiAlias(true);
            blurP.setColor(Color.WHITE);
            blurP.setMaskFilter(new BlurMaskFilter(3.5f, BlurMaskFilter.Blur.NORMAL));
            PointF left   = new PointF(outerPoints[(0 + outerTopIndex) * 2 + 0] - dx, outerPoints[(0 + outerTopIndex) * 2 + 1] - dy);
            PointF bl     = new PointF(outerPoints[(3 + outerBottomIndex) * 2 + 0] - dx, outerPoints[(3 + outerBottomIndex) * 2 + 1] - dy);
            PointF bottom = new PointF(outerPoints[(2 + outerBottomIndex) * 2 + 0] - dx, outerPoints[(2 + outerBottomIndex) * 2 + 1] - dy);
            PointF br     = new PointF(outerPoints[(1 + outerBottomIndex) * 2 + 0] - dx, outerPoints[(1 + outerBottomIndex) * 2 + 1] - dy);
            PointF right  = new PointF(outerPoints[(0 + outerBottomIndex) * 2 + 0] - dx, outerPoints[(0 + outerBottomIndex) * 2 + 1] - dy);
            PointF rt     = new PointF(innerPoints[(1 + innerBottomIndex) * 2 + 0] - dx, innerPoints[(1 + innerBottomIndex) * 2 + 1] - dy);
            PointF top    = new PointF(innerPoints[(2 + innerBottomIndex) * 2 + 0] - dx, innerPoints[(2 + innerBottomIndex) * 2 + 1] - dy);
            path.reset();
            path.moveTo(left.x, left.y);
            path.cubicTo(left.x, left.y, (left.x + bl.x) / 2, Math.min(left.y, bl.y), bl.x, bl.y);
            path.quadTo(bl.x, bl.y, (bl.x + bottom.x) / 2, (bl.y + bottom.y) / 2);
            path.quadTo(bottom.x, bottom.y, (bottom.x + br.x) / 2, (bottom.y + br.y) / 2);
            path.cubicTo(br.x, br.y, (br.x + right.x) / 2, Math.min(br.y, right.y), right.x, right.y);
            path.lineTo(right.x, right.y);
            path.cubicTo(right.x, right.y, (right.x + rt.x) / 2, Math.max(right.y, rt.y), rt.x, rt.y);
            path.quadTo(rt.x, rt.y, (rt.x + top.x) / 2, (rt.y + top.y) / 2);
            path.cubicTo(top.x, top.y, (left.x + top.x) / 2, Math.max(left.y, top.y), left.x, left.y);
            path.lineTo(left.x, left.y);
            canvas.drawPath(path, blurP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bitmap getUpperBitmap() {
        return this.upperItem.getBitmap();
    }

    public int getColor() {
        // No tint reports white, not 0.
        return color == 0 ? Color.WHITE : color;
    }

    /**
     * colorIndex is stored before the palette lookup, so an out-of-range index leaves the new
     * index set while the exception is caught.
     */
    public void applyColor(int colorIndex, int opacity) {
        try {
            this.colorIndex = colorIndex;
            setColor(Helpers.redPalette[this.colorIndex]);
            setOpacity(opacity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode 1 changes the color and keeps the current opacity. In mode 3, index 0 clears both
     * images, and other indices load the preset with -1 so intensity is kept. Mode 2 ignores the
     * item but still invalidates.
     */
    public void onItemSelected(MeraM_Studio.StudioItem item) {
        if (mode == 1) {
            colorIndex = item.index;
            setColor(Helpers.redPalette[colorIndex]);
        } else if (mode == 3) {
            if (item.index == 0) {
                selectedId = 0;
                upperItem.clearBitmap();
                lowerItem.clearBitmap();
            } else {
                loadPresetImage(item.index, item.path, -1);
            }
        }
        view.invalidate();
    }

    /**
     * Turns handle drawing and point hit-testing on or off. In mode 3 it also selects or deselects
     * both items.
     */
    public void setEditing(boolean active) {
        this.active = active;
        if (mode == 3) {
            upperItem.setSelected(active);
            lowerItem.setSelected(active);
        }
        view.invalidate();
    }

    /**
     * In mode 2, every slider change runs the full whitenTeeth pass with the value floored at 0.
     * In mode 3, 40 gives an alpha of 102.
     */
    public void onSliderChanged(int id, int progress) {
        if (mode == 1) {
            setOpacity(progress);
        } else if (mode == 2) {
            strength = Math.max(progress, 0);
            whitenTeeth(strength);
        } else if (mode == 3) {
            intensity = (int)(progress / 100.0 * 255);
            upperItem.setAlpha(intensity);
            lowerItem.setAlpha(intensity);
        }
        view.invalidate();
    }

    /**
     * Moves the items, the saved items and the points from the old matrix to the new one. The
     * points go back to photo space through the inverse of the old photoMatrix and then forward
     * through matrix. photoMatrix must stay the old one until this is done, and it is replaced
     * last with a copy so later changes to the caller's matrix don't affect it.
     */
    public void onMatrixChanged(Matrix matrix) {
        try {
            upperItem.transform(photoMatrix, matrix);
            lowerItem.transform(photoMatrix, matrix);
            savedUpperItem.transform(photoMatrix, matrix);
            savedLowerItem.transform(photoMatrix, matrix);

            float scaledRadius = matrix.mapRadius(maskRadius);
            fillPaint.setMaskFilter(new BlurMaskFilter(scaledRadius, BlurMaskFilter.Blur.NORMAL));
            pointRadius = AppUtil.clamp(matrix.mapRadius(baseRadius), minRadius, maxRadius);

            Matrix inverse = new Matrix();
            photoMatrix.invert(inverse);
            inverse.mapPoints(outerPoints);
            inverse.mapPoints(innerPoints);

            matrix.mapPoints(outerPoints);
            matrix.mapPoints(innerPoints);
            photoMatrix = new Matrix(matrix);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the tint and preset images in photo space. It maps the points back through the
     * inverse matrix, blurs by the unscaled maskRadius and draws the items with the same inverse.
     * It then restores the scaled blur and the view-space points so later draws and touches line
     * up.
     */
    public void redraw(Canvas canvas) {
        try {
            Matrix matrix = new Matrix();
            view.getPhotoMatrix().invert(matrix);
            matrix.mapPoints(outerPoints);
            matrix.mapPoints(innerPoints);
            fillPaint.setMaskFilter(new BlurMaskFilter(maskRadius, BlurMaskFilter.Blur.NORMAL));

            if (color != 0) {
                drawContour(canvas, outerPoints, true, 0, 0);
                drawContour(canvas, innerPoints, false, 0, 0);
            }
            if (!upperItem.isEmpty()) {
                upperItem.drawWithMatrix(canvas, matrix);
                lowerItem.drawWithMatrix(canvas, matrix);
            }

            float scaledRadius = view.getPhotoMatrix().mapRadius(maskRadius);
            fillPaint.setMaskFilter(new BlurMaskFilter(scaledRadius, BlurMaskFilter.Blur.NORMAL));
            view.getPhotoMatrix().mapPoints(outerPoints);
            view.getPhotoMatrix().mapPoints(innerPoints);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The landmarks are interleaved photo-space x,y pairs, so landmark n sits at [2n] and [2n+1].
     * For example, [101] is the y of landmark 50 and [123] is the y of landmark 61.
     */
    public void setLandmarks(float[] landmarks) {
        try {
            // Landmark indices of the outer lip contour
            int[] outerIndices = new int[] {48, 49, 50, 51, 52, 53, 54, 64, 63, 62, 61, 60};
            outerPoints = new float[outerIndices.length * 2];
            for (int i = 0; i < outerIndices.length; i++) {
                outerPoints[i * 2 + 0] = landmarks[outerIndices[i] * 2 + 0];
                outerPoints[i * 2 + 1] = landmarks[outerIndices[i] * 2 + 1];
            }
            outerLeftIndex = 0; outerRightIndex = 6;
            outerTopIndex = 11; outerBottomIndex = 7;
            lipSize = Math.max(lipSize, Math.abs(landmarks[101] - landmarks[123]));

            // Landmark indices of the lower lip contour
            int[] innerIndices = new int[] {48, 59, 58, 56, 55, 54, 64, 65, 67, 60};
            innerPoints = new float[innerIndices.length * 2];
            for (int i = 0; i < innerIndices.length; i++) {
                innerPoints[i * 2 + 0] = landmarks[innerIndices[i] * 2 + 0];
                innerPoints[i * 2 + 1] = landmarks[innerIndices[i] * 2 + 1];
            }
            innerLeftIndex = 0; innerRightIndex = 5;
            innerTopIndex = 9; innerBottomIndex = 6;
            // [115] and [133] are the y values of landmarks 57 and 66.
            lipSize = Math.max(lipSize, Math.abs(landmarks[115] - landmarks[133]));
            // lipSize 45 gives a radius of 5, while 18 gives 2, which is raised to 3.5.
            maskRadius = AppUtil.clamp(lipSize / 9.0f, 3.5f, 7.5f);

            // Uses landmarks 48 and 54, which are outer points 0 and 6. lipHeight uses the y
            // values of landmarks 62 and 66.
            tiltAngle = AppUtil.rotation(landmarks[96], landmarks[97], landmarks[108], landmarks[109]);
            lipWidth = (int)Math.abs(landmarks[108] - landmarks[96]);
            lipHeight = (int)Math.abs(landmarks[133] - landmarks[125]);

            // Midpoint of landmarks 60 and 64.
            float cx = (landmarks[120] + landmarks[128]) / 2.0f;
            float cy = (landmarks[121] + landmarks[129]) / 2.0f;
            upperLipHeight = (int)(Math.max(Math.abs(landmarks[101] - landmarks[103]),
                    Math.abs(landmarks[101] - landmarks[105])) * 1.5f) + (int)AppUtil.spacing(cx, cy, landmarks[102], landmarks[103]);
            lowerLipHeight = (int)AppUtil.spacing(cx, cy, landmarks[114], landmarks[115]);

            // The four values are taken as two x,y corner pairs, mapped into view space and passed
            // to setBounds.
            float[] bounds = new float[] {landmarks[4], landmarks[81], landmarks[64], landmarks[9]};
            view.getPhotoMatrix().mapPoints(bounds);
            upperItem.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);

            bounds = new float[] {landmarks[68], landmarks[95], landmarks[28], landmarks[25]};
            view.getPhotoMatrix().mapPoints(bounds);
            lowerItem.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);

            // Converts the freshly copied photo-space points to view space and sets the blur and
            // handle radii.
            rescale();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each point gets a 3-pixel dot and a pointRadius ring. The dragged point is drawn at its drag
     * offset and also handed to Helpers.drawViewer.
     */
    public void drawHandles(Canvas canvas) {
        try {
            float px, py;
            int outerSize = outerPoints.length / 2;
            for (int i = 0; i < outerSize; i++) {
                px = outerPoints[i * 2 + 0];
                py = outerPoints[i * 2 + 1];
                if (hitGroup == 0 && hitIndex == i) {
                    px += dragOffsetX;
                    py += dragOffsetY;
                    Helpers.drawViewer(view, canvas, px, py);
                }
                // Key outer points get the highlight ring color.
                if (i == outerLeftIndex || i == outerRightIndex ||
                        i == outerTopIndex || i == outerBottomIndex) {
                    strokePaint.setColor(highlightColor);
                } else {
                    strokePaint.setColor(Color.WHITE);
                }
                canvas.drawCircle(px, py, 3, pointPaint);
                canvas.drawCircle(px, py, pointRadius, strokePaint);
            }
            // strokePaint is shared with drawContour, so its color goes back to white.
            strokePaint.setColor(Color.WHITE);

            int innerSize = innerPoints.length / 2;
            for (int i = 0; i < innerSize; i++) {
                if (hitGroup == 1 && hitIndex == i) {
                    px = innerPoints[i * 2 + 0] + dragOffsetX;
                    py = innerPoints[i * 2 + 1] + dragOffsetY;
                    canvas.drawCircle(px, py, 3, pointPaint);
                    canvas.drawCircle(px, py, pointRadius, strokePaint);

                    Helpers.drawViewer(view, canvas, px, py);
                } else if (i != innerLeftIndex && i != innerRightIndex &&
                        i != innerTopIndex && i != innerBottomIndex) {
                    px = innerPoints[i * 2 + 0];
                    py = innerPoints[i * 2 + 1];
                    canvas.drawCircle(px, py, 3, pointPaint);
                    canvas.drawCircle(px, py, pointRadius, strokePaint);
                }
            }
            strokePaint.setColor(Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the points to photo space and draws the blurred lip shape into a mask the size of their
     * bounds, offset so the bounds corner becomes the mask origin. It then returns the points to
     * view space before the native call. The mask pixels and the bounds rectangle go to
     * procTeethWhiten, and the result is read back into view.photoBitmap.
     */
    public void whitenTeeth(int strength) {
        try {
            Rect bounds;
            Matrix matrix = new Matrix();
            view.getPhotoMatrix().invert(matrix);
            matrix.mapPoints(outerPoints);
            matrix.mapPoints(innerPoints);

            bounds = computeBounds(0);
            maskBitmap = Helpers.getBitmapMask(bounds.width(), bounds.height());
            Canvas maskCanvas = new Canvas(maskBitmap);
            maskBitmap.eraseColor(Color.TRANSPARENT);

            drawLipPath(maskCanvas, blurPaint, bounds.left, bounds.top);
            view.getPhotoMatrix().mapPoints(outerPoints);
            view.getPhotoMatrix().mapPoints(innerPoints);

            // allocate gives a heap buffer with a backing array, which array() then returns
            // without copying.
            ByteBuffer buffer = ByteBuffer.allocate(maskBitmap.getByteCount());
            buffer.rewind();
            maskBitmap.copyPixelsToBuffer(buffer);
            byte[] maskData = buffer.array();

            int[] inParams = new int[]{bounds.left, bounds.top, bounds.right, bounds.bottom};
            NativeFunc.procTeethWhiten(inParams, maskData, strength);
            buffer.clear();
            System.gc();

            Helpers.nativeGetPhoto(view.photoBitmap, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes a smoothed shape over every edge. When i reaches N, the last point connects back to
     * the first. Rightward edges use a quad ending at the edge midpoint, and on reaching the right
     * key point they snap to it with lineTo. Leftward edges use a cubic when they leave the bottom
     * key point or enter the top key point, otherwise a quad.
     */
    public void drawContour(Canvas canvas, float[] points, boolean isOuter, int dx, int dy) {
        try {
            path.reset();
            PointF first = new PointF(points[0] - dx, points[1] - dy);
            path.moveTo(first.x, first.y);

            int N = points.length / 2;
            for (int i = 1; i <= N; i++) {
                PointF prev = new PointF(points[(i - 1) * 2] - dx, points[(i - 1) * 2 + 1] - dy);
                PointF curr;
                if (i == N) {
                    curr = first;
                } else {
                    curr = new PointF(points[i * 2] - dx, points[i * 2 + 1] - dy);
                }

                if (isOuter) {
                    if (curr.x > prev.x) {
                        path.quadTo(prev.x, prev.y, (curr.x + prev.x) / 2, (curr.y + prev.y) / 2);
                        if (i == outerRightIndex) {
                            path.lineTo(curr.x, curr.y);
                        }
                    } else {
                        if (i - 1 == outerBottomIndex || i == outerTopIndex) {
                            // The outer contour bends its cubic toward the smaller y and the inner
                            // contour toward the larger y.
                            path.cubicTo(prev.x, prev.y, (curr.x + prev.x) / 2, Math.min(curr.y, prev.y), curr.x, curr.y);
                        } else {
                            path.quadTo(prev.x, prev.y, (curr.x + prev.x) / 2, (curr.y + prev.y) / 2);
                        }
                    }
                } else {
                    if (curr.x > prev.x) {
                        path.quadTo(prev.x, prev.y, (curr.x + prev.x) / 2, (curr.y + prev.y) / 2);
                        if (i == innerRightIndex) {
                            path.lineTo(curr.x, curr.y);
                        }
                    } else {
                        if (i - 1 == innerBottomIndex || i == innerTopIndex) {
                            path.cubicTo(prev.x, prev.y, (curr.x + prev.x) / 2, Math.max(curr.y, prev.y), curr.x, curr.y);
                        } else {
                            path.quadTo(prev.x, prev.y, (curr.x + prev.x) / 2, (curr.y + prev.y) / 2);
                        }
                    }
                }
            }
            path.lineTo(first.x, first.y);
            // Filled with the tint paint; the outline is stroked as well when landmarks are shown.
            canvas.drawPath(path, fillPaint);
            if (MeraM_Studio.showLandmarks) {
                canvas.drawPath(path, strokePaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The hit state is cleared before the active check, so a press while inactive leaves nothing
     * to drag. Outer points are tested first, so where an outer and inner key point coincide, the
     * outer one wins and onTouchUp moves its partner.
     */
    public void onTouchDown(float x, float y) {
        try {
            float threshold;
            hitIndex = -1;
            hitGroup = -1;
            dragOffsetY = 0;
            dragOffsetX = 0;

            if (!active) return;
            if (mode != 3) {
                // A hit needs a distance below the ring radius plus 10 view pixels.
                threshold = pointRadius + 10.0F;
                int outerSize = outerPoints.length / 2;
                for(int i = 0; i < outerSize; i++) {
                    float px = outerPoints[i * 2 + 0];
                    float py = outerPoints[i * 2 + 1];
                    if (AppUtil.spacing(x, y, px, py) < threshold) {
                        hitIndex = i;
                        hitGroup = 0;
                        return;
                    }
                }
                int innerSize = innerPoints.length / 2;
                for(int i = 0; i < innerSize; i++) {
                    float px = innerPoints[i * 2 + 0];
                    float py = innerPoints[i * 2 + 1];
                    if (AppUtil.spacing(x, y, px, py) < threshold) {
                        hitIndex = i;
                        hitGroup = 1;
                        return;
                    }
                }
            } else {
                upperItem.pressAt(x, y);
                // If the upper item took a handle or reports hidden, the lower item does not
                // receive the press.
                if (upperItem.isHandleActive() || upperItem.isHidden()) {
                    return;
                }
                lowerItem.pressAt(x, y);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The drag offset is measured from touchDownPoint, which onTouchEvent sets before calling
     * onTouchDown.
     */
    public void onTouchMove(float x, float y) {
        try {
            if (mode == 3) {
                if (touchState == 1) {
                    upperItem.onTouchMove(x, y);
                    lowerItem.onTouchMove(x, y);
                }
            } else {
                float dx = x - touchDownPoint.x;
                float dy = y - touchDownPoint.y;
                if (hitGroup >= 0) {
                    dragOffsetX = dx;
                    dragOffsetY = dy;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode 3 commits both items. Otherwise the drag offset is added to the hit point, and a key
     * outer point also moves its inner partner, because both hold the same landmark. The drag
     * state is then cleared.
     */
    public void onTouchUp() {
        try {
            if (mode == 3) {
                upperItem.commit();
                lowerItem.commit();
            } else {
                int outerSize = outerPoints.length / 2;
                int innerSize = innerPoints.length / 2;
                if (hitGroup == 0) {
                    for(int i = 0; i < outerSize; i++) {
                        if (hitIndex == i) {
                            outerPoints[i * 2 + 0] += dragOffsetX;
                            outerPoints[i * 2 + 1] += dragOffsetY;
                            if (i == outerLeftIndex) {
                                innerPoints[innerLeftIndex * 2 + 0] += dragOffsetX;
                                innerPoints[innerLeftIndex * 2 + 1] += dragOffsetY;
                            } else if (i == outerRightIndex) {
                                innerPoints[innerRightIndex * 2 + 0] += dragOffsetX;
                                innerPoints[innerRightIndex * 2 + 1] += dragOffsetY;
                            } else if (i == outerTopIndex) {
                                innerPoints[innerTopIndex * 2 + 0] += dragOffsetX;
                                innerPoints[innerTopIndex * 2 + 1] += dragOffsetY;
                            } else if (i == outerBottomIndex) {
                                innerPoints[innerBottomIndex * 2 + 0] += dragOffsetX;
                                innerPoints[innerBottomIndex * 2 + 1] += dragOffsetY;
                            }
                            break;
                        }
                    }
                } else if (hitGroup == 1) {
                    for(int i = 0; i < innerSize; i++) {
                        if (hitIndex == i) {
                            innerPoints[i * 2 + 0] += dragOffsetX;
                            innerPoints[i * 2 + 1] += dragOffsetY;
                            break;
                        }
                    }
                }
                hitIndex = -1;
                hitGroup = -1;
                dragOffsetY = 0;
                dragOffsetX = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once a second pointer goes down, touchState becomes 2 and further moves are ignored, but
     * ACTION_UP still commits the offset gathered before that. Other actions, such as
     * ACTION_CANCEL, change no state, and the next ACTION_DOWN clears any pending drag.
     */
    public void onTouchEvent(MotionEvent event) {
        try {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchDownPoint.set(event.getX(), event.getY());
                    onTouchDown(event.getX(), event.getY());
                    touchState = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchState == 1) {
                        onTouchMove(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchState = 2;
                    break;
                case MotionEvent.ACTION_UP:
                    onTouchUp();
                    touchState = 0;
                    break;
            }
            view.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
