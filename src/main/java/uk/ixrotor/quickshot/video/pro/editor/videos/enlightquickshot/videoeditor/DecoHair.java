/*
 * Overlays a hair image on a photo, fits it to face landmarks, and lets the user tint, brighten,
 * drag and locally warp it. setFacePoints builds a ten-float landmark array and a rotation, then
 * backupTransform records the photo matrix and converts those points to view space. renderHair
 * maps them back into photo space, scales the hair asset so its reference points line up, and
 * draws it into hairBitmap, whose on-screen rectangle is bounds. Tint and brightness are applied
 * only at draw time, through a color-matrix filter on bitmapPaint. applyMatrix keeps bounds and
 * points in step with later photo matrices and needs baseMatrix set by backupTransform first.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import com.yubitu.android.YouFace.NativeFunc;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.ResMgr;

public class DecoHair {
    private Mera_Makeup_Ka_View view;
    private Paint bitmapPaint;
    private Bitmap hairBitmap;
    /**
     * Five x,y pairs in view coordinates: pairs 0, 1, 2 and 3 come from landmark indices in
     * setFacePoints, and pair 4 (indices 8 and 9) is a derived point that also serves as the drag
     * handle.
     */
    private float[] points;
    private Paint borderPaint;
    private Paint hairPaint;
    /**
     * Degrees by which the hair asset is rotated about its center when drawn into hairBitmap.
     */
    private boolean lastSmall;
    private float rotation;

    /**
     * View-space rectangle where hairBitmap is drawn; photo-space copies of it set the pixel size
     * of hairBitmap and the origin for slim points.
     */
    private RectF bounds;
    private int styleId;    //头发样式ID
    private int tintIndex = -1;  //头发染色编号
    private int tintColor;  //头发染色颜色
    private int brightness; //亮度
    private int tintX;      //头发染色的textview col位置

    private int initialLevel = 1;

    private Bitmap handleBitmap;
    private boolean iconShown, showControls;

    private float handleRadius = 5.0f;
    /**
     * -1 when nothing is being dragged, 0 while the handle at points[8..9] is held.
     */
    private int dragTarget;
    private PointF touchDown;
    private float dragOffsetX, dragOffsetY;
    /**
     * 0 idle, 1 single finger down, 2 after a second pointer went down, which suppresses move and
     * swipe handling until release.
     */
    private int touchState;
    private Rect tmpRect;
    private RectF tmpRectF;
    /**
     * Photo matrix that points and bounds were last mapped with; applyMatrix undoes it before
     * applying a new one.
     */
    private Matrix baseMatrix;
    private boolean active = true;
    private Paint circlePaint;
    /**
     * 1 selects style and brightness editing, 2 selects tint editing, -1 outside an edit session;
     * applySelection, applyValue and selectMode branch on it.
     */
    private int mode = -1;

    public DecoHair(Mera_Makeup_Ka_View view) {
        this.view = view;

        styleId = 0;

        rotation = 0.f;
        lastSmall = true;
        hairBitmap = null;
        points = null;
        bounds = new RectF();

        iconShown = false;
        showControls = false;
        handleBitmap = null;

        dragTarget = -1;
        dragOffsetX = dragOffsetY = 0;
        touchDown = new PointF();
        touchState = 0;
        tmpRect = new Rect();
        tmpRectF = new RectF();
        baseMatrix = null;

        initPaints();
    }

    public void initPaints() {
        touchState = 0;
        // The hit radius scales with density; the dashed ring in drawHandles is 1.5 times this, so
        // 18dp.
        handleRadius = AppUtil.dp2Px(12);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStrokeWidth(2);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);

        //绘制多边形虚线
        circlePaint = new Paint();
        circlePaint.setStrokeWidth(1.5f);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.parseColor("#a7a7a7"));
        PathEffect effects = new DashPathEffect(new float[]{10, 5}, 0);
        circlePaint.setPathEffect(effects);

        hairPaint = new Paint();
        hairPaint.setAntiAlias(true);
        hairPaint.setDither(true);
        hairPaint.setFilterBitmap(true);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);
    }

    public void setHandleBitmap(Bitmap bitmap) {
        handleBitmap = bitmap;
    }

    /**
     * Resets style, tint and brightness and releases the rendered bitmap; the points and bounds
     * are kept, so a later renderHair can place hair again.
     */
    public void clearHair() {
        try {
            styleId = 0;
            tintIndex = -1;     //头发染色编号
            tintColor = 0;      //头发染色颜色
            brightness = 0;     //亮度

            if (hairBitmap != null)
                hairBitmap.recycle();
            hairBitmap = null;

            bitmapPaint.setColorFilter(null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 绘制头发
     *
     * @param canvas Canvas
     */
    public void drawHair(Canvas canvas) {
        // Nothing is drawn until renderHair has produced a bitmap.
        if (hairBitmap == null) return;

        try {
            //得到矩阵
            tmpRectF.set(bounds);
            // While the handle is dragged the uncommitted offset is applied here only, so the hair
            // follows the finger; onTouchUp writes it into bounds.
            if (dragTarget >= 0)
                tmpRectF.offset(dragOffsetX, dragOffsetY);

            tmpRect.set(0, 0, hairBitmap.getWidth(), hairBitmap.getHeight());
            //绘制头发
            canvas.drawBitmap(hairBitmap, tmpRect, tmpRectF, bitmapPaint);
            if (MeraM_Studio.showLandmarks) {
                canvas.drawRect(tmpRectF, borderPaint);
            }

            if (showControls)
                drawHandles(canvas);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Bitmap getHairBitmap() {
        return hairBitmap;
    }


    /**
     * 设置头发样式
     *
     * @param id   头发id
     * @param name 头发名
     */
    public void setHairStyle(int id, String name, int level) {
        try {
            // The level maps linearly onto the hue circle. For example, level 50 gives hue 180,
            // which is full cyan (0,255,255), and halving gives (0,127,127) as the stored tint.
            float h = level / 100.0f * 360.0f;
            float[] hsv = new float[]{0f, 1.0f, 1.0f};
            hsv[0] = h;
            int result = Color.HSVToColor(hsv);

            int r = (int) (Color.red(result) / 2.0f);
            int g = (int) (Color.green(result) / 2.0f);
            int b = (int) (Color.blue(result) / 2.0f);
            result = Color.rgb(r, g, b);
            tintColor = result;

            styleId = id;
            // The tint must be set before rendering, because renderHair reapplies a non-zero
            // tintColor to the color filter.
            renderHair(name, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 渲染头发
     *
     * @param name        头发名称
     * @param showHandles 显示句柄
     */
    public void renderHair(String name, boolean showHandles) {
        try {
            // The asset is loaded on each call and released after it is drawn, so only hairBitmap
            // stays in memory.
            Bitmap hair = ResMgr.getBitmapPath("face_hairs/" + name + ".png", 1);
            int hairWidth = hair.getWidth();
            int hairHeight = hair.getHeight();
            // Assets shorter than 650 px use the small reference set; the other set and a
            // different vertical anchor apply to taller ones.
            boolean small = (hairHeight < 650);

            //如果头发为空或是small与lastSmall不一样
            if (hairBitmap == null || small != lastSmall) {
                float[] refPoints =
                        {
                                //参考头发点
                                167, 355,//0
                                295, 361,//1
                                429, 360,//2
                                292, 486,//3
                        };

                float[] largeRefPoints =
                        {
                                //大头发的参考点
                                200, 250,//0
                                292, 254,//1
                                387, 254,//2
                                289, 344,//3
                        };

                if (!small) {
                    //大头发使用另一组参考点
                    refPoints = largeRefPoints;
                }
                //创建矩阵
                Matrix m = new Matrix();
                //求矩阵的逆
                view.getPhotoMatrix().invert(m);
                //map points的点
                m.mapPoints(this.points);
                float x1, x2, y2, y3;

                {
                    //求两点之间的距离
                    //参考点的距离
                    float d1 = AppUtil.spacing(refPoints[0], refPoints[1], refPoints[4], refPoints[5]);
                    //安放点的距离
                    float d2 = AppUtil.spacing(this.points[0], this.points[1], this.points[4], this.points[5]);
                    //放大的比例
                    float sw = d2 / d1;
                    x1 = this.points[0] - refPoints[0] * sw;
                    // The small set anchors the top and bottom edges on the y of reference pair 1
                    // against points[3]; the large set below uses the y of pair 3 against
                    // points[7].
                    y2 = this.points[3] - refPoints[3] * sw;
                    x2 = this.points[4] + (hairWidth - refPoints[4]) * sw;
                    y3 = this.points[3] + (hairHeight - refPoints[3]) * sw;

                    if (!small) {
                        x1 = this.points[0] - refPoints[0] * sw;
                        y2 = this.points[7] - refPoints[7] * sw;
                        x2 = this.points[4] + (hairWidth - refPoints[4]) * sw;
                        y3 = this.points[7] + (hairHeight - refPoints[7]) * sw;
                    }
                }
                //安放点的矩形
                bounds.set(x1, y2, x2, y3);

                //头发的宽高
                int w = (int) bounds.width();
                int h = (int) bounds.height();

                if (hairBitmap != null) {
                    hairBitmap.recycle();
                }
                hairBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                //是否小
                lastSmall = small;
                //矩阵映射
                view.getPhotoMatrix().mapRect(bounds);
                view.getPhotoMatrix().mapPoints(this.points);

            }

            //头发画布
            Canvas c = new Canvas(hairBitmap);
            // The bitmap may be reused, so it is cleared first so that no earlier style shows
            // through transparent areas.
            c.drawColor(0, PorterDuff.Mode.CLEAR);

            Rect r1 = new Rect(0, 0, hairWidth, hairHeight);
            tmpRect.set(0, 0, hairBitmap.getWidth(), hairBitmap.getHeight());

            //矩阵绘制
            {
                float centerX = (tmpRect.width() / 2);
                float centerY = (tmpRect.height() / 2);

                // For large assets the rotation pivot moves up by a sixth of the height.
                if (!small)
                    centerY -= tmpRect.height() / 6;

                c.save();
                c.rotate(rotation, centerX, centerY);
                //绘制头发
                c.drawBitmap(hair, r1, tmpRect, hairPaint);
                c.restore();
            }

            hair.recycle();

            if (tintColor != 0) {
                //设置头发的颜色
                setTintColor(tintColor);
            }

//          是否显示的装饰
            if (showHandles && (!iconShown)) {
                float x = bounds.left;
                float y = bounds.top + bounds.height() / 3.0f;
                // The hint appears at most once per edit session; startEditing resets iconShown.
                view.showHint(x, y, R.drawable.hair_ic);
                iconShown = true;
            }
        } catch (Exception ex) {
            Toast.makeText(view.context, "Error occurred!", Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    public void updateColorFilter() {
        try {
            int r = 0, g = 0, b = 0;

            // For example, brightness 40 gives br 40.0 and a channel gain of 1.4 on the diagonal
            // below.
            float br = (float) brightness / 100 * 100;

            r = (tintColor & 0xff0000) / 65535;
            g = (tintColor & 0xff00) / 255;
            // Blue is taken from the low byte as is; red and green come from the shifted masks
            // through the integer divisions above.
            b = tintColor & 0x0000ff;

            if (tintColor == 0) {
                r = g = b = 0;
            }

            // Each color row scales its own channel and adds half the tint component as an offset;
            // alpha passes through. A tint of (0,127,127) adds offsets 0, 63 and 63.
            float[] color =
                    {
                            (1.0f+br / 100.0f) , 0, 0, 0, r/2,
                            0, (1.0f+br / 100.0f), 0, 0, g/2,
                            0, 0, (1.0f+br / 100.0f), 0, b/2,
                            0f, 0f, 0f, 1f, 0,
                    };
            bitmapPaint.setColorFilter(new ColorMatrixColorFilter(color));
            view.invalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设置头发颜色
     *
     * @param color 颜色
     */
    public void setTintColor(int color) {
        // Tinting with no hair yet first renders the default style with handles, so a tint
        // selection alone makes hair appear.
        if (hairBitmap == null) {
            renderHair("Hair_01", true);
        }

        tintColor = color;
        updateColorFilter();
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
        updateColorFilter();
    }

    /**
     * Returns the saved slider state for the chosen mode so the caller can restore its controls:
     * brightness and styleId in mode 1, tintX and tintIndex in mode 2, and (0,0) for any other
     * mode.
     */
    public Point selectMode(int mode) {
        Point pt = new Point();
        this.mode = mode;

        if (mode == 1) {
            pt.x = brightness;    //亮度
            pt.y = styleId;       //头发的styleId
        } else if (mode == 2) {
            pt.x = tintX;
            pt.y = tintIndex;
        }

        return pt;
    }

    public void backupTransform() {
        try {
            // The copy holds the photo matrix at this moment; applyMatrix compares later matrices
            // against it.
            baseMatrix = new Matrix(view.getPhotoMatrix());
            touchState = 0;
            clearHair();

            // Landmark points arrive in photo coordinates and are converted to view space here,
            // which is the space renderHair later inverts from.
            baseMatrix.mapPoints(points);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void startEditing() {
        try {
            // Enters style mode with handles and hint reset; endEditing is the matching exit call.
            active = false;
            iconShown = false;
            showControls = false;
            touchState = 0;
            mode = 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 最终确定的头发
     *
     * @param isOk 是否保留头发
     */
    public void endEditing(boolean isOk) {
        try {
            active = true;
            showControls = false;
            mode = -1;

            // Cancelling discards the bitmap, tint and brightness but keeps styleId, points and
            // bounds.
            if (!isOk) {
                //回收图片
                if (hairBitmap != null) hairBitmap.recycle();
                //设hairBitmap为空
                hairBitmap = null;
                tintColor = 0;
                brightness = 0;
                bitmapPaint.setColorFilter(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void setPreviewMode(boolean preview) {
    }

    /**
     * 应用到选中
     *
     * @param si 工作室项目
     */
    public void applySelection(MeraM_Studio.StudioItem si) {
        // Mode 1 picks a style and mode 2 a tint. In both, id 0 means none. For tints, si.index
        // indexes brownPalette directly.
        if (mode == 1) {
            if (si.index == 0) {
                if (hairBitmap != null) hairBitmap.recycle();
                hairBitmap = null;

                styleId = 0;
                tintIndex = -1;  //头发染色编号
                tintColor = 0;      //头发染色颜色
                brightness = 0;     //亮度

                bitmapPaint.setColorFilter(null);
            } else {
                styleId = si.index;
                renderHair(si.name, true);
            }
        } else if (mode == 2) {
            if (si.index == 0) {
                // Tint index 0 gives a zero tint, so the filter keeps only the brightness gain.
                tintIndex = 0;
                setTintColor(0);
            } else {
                tintIndex = si.index;
                setTintColor(Helpers.brownPalette[si.index]);
            }
        }
        view.invalidate();
    }

    public void setShowControls(boolean show) {
        showControls = show;

        // The instruction toast appears only once hair has been rendered.
        if (hairBitmap != null) {
            String sz = AppUtil.getStringRS(R.string.app_make_hair_text);
            Toast.makeText(view.context, sz, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The value argument is not used; the level drives both branches in applyValue.
     */
    public void onValueChanged(int value, int level) {
        applyValue(value, level);
    }

    /**
     * 应用这些值
     *
     * @param value 值
     * @param level slider level: brightness in mode 1, hue level in mode 2
     */
    public void applyValue(int value, int level) {
        if (mode == 1) {
            setBrightness(level);
        } else if (mode == 2) {
            // Same hue mapping as setHairStyle: level 25 gives hue 90, pure (127,255,0), halved to
            // (63,127,0).
            float h = level / 100.0f * 360.0f;
            float[] hsv = new float[]{0f, 1.0f, 1.0f};
            hsv[0] = h;
            int result = Color.HSVToColor(hsv);

            int r = (int) (Color.red(result) / 2.0f);
            int g = (int) (Color.green(result) / 2.0f);
            int b = (int) (Color.blue(result) / 2.0f);
            result = Color.rgb(r, g, b);
            setTintColor(result);
        }
    }

    /**
     * 应用矩阵
     *
     * @param m 矩阵
     */
    public void applyMatrix(Matrix m) {
        try {
            Matrix m1 = new Matrix();
            // Mapping through the inverse of the old matrix returns bounds and points to photo
            // space, and mapping through m then places them in the new view. For example, a 2x
            // zoom followed by a 3x zoom leaves them scaled 3x from photo space, not 6x.
            baseMatrix.invert(m1);
            m1.mapRect(bounds);
            m1.mapPoints(points);

            m.mapRect(bounds);
            m.mapPoints(points);

            baseMatrix = new Matrix(m);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设置面点
     *
     * @param fp 脸点
     */
    public void setFacePoints(float[] fp) {
        try {
            //主要是根据面部的一些点计算六边形的点
            float x1, y1, x2, y2;//两个底角的点
            // The two landmark pairs taken here become pairs 1 and 3 of points; their distance
            // also sets how far above them the fifth point is placed.
            x1 = fp[54];
            y1 = fp[55];

            x2 = fp[124];
            y2 = fp[125];

            points = new float[10];
            //左眉尾
            points[0] = fp[0];
            points[1] = fp[1];

            //右眉头
            points[4] = fp[32];
            points[5] = fp[33];

            //左下巴尖
            points[2] = x1;
            points[3] = y1;
            //右下巴尖
            points[6] = x2;
            points[7] = y2;

            // The fifth point lies one landmark-spacing above points[3]; AppUtil.getXPos derives
            // its x from that y and the two pairs.
            float d = AppUtil.spacing(x1, y1, x2, y2);
            //最高点
            float topY = points[3] - d;
            float topX = AppUtil.getXPos(topY, points[2], points[3], points[6], points[7]);

            points[8] = topX;
            points[9] = topY;

            //旋转角度
            rotation = AppUtil.rotate(points[0], points[1], points[4], points[5]);

            // Must run after points is filled: it converts them to view space and clears any
            // previous hair.
            backupTransform();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void drawHandles(Canvas canvas) {
        try {
            // The handle follows the uncommitted drag offset, just as drawHair does for the image.
            float x = points[8] + dragOffsetX;
            float y = points[9] + dragOffsetY;

            if (handleBitmap != null) {
                // The handle bitmap fills a square with a side of twice handleRadius, centered on
                // the handle point.
                tmpRectF.set(x - handleRadius, y - handleRadius, x + handleRadius, y + handleRadius);
                tmpRect.set(0, 0, handleBitmap.getWidth(), handleBitmap.getHeight());
                canvas.drawBitmap(handleBitmap, tmpRect, tmpRectF, bitmapPaint);
            }

            canvas.drawCircle(x, y, 2, borderPaint);
            canvas.drawCircle(x, y, handleRadius * 3 / 2, circlePaint);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void drawHairPreview(Canvas canvas) {
        try {
            if (hairBitmap != null) {
                Matrix m = new Matrix();
                // bounds is moved into photo space only for this draw and mapped back afterwards,
                // so the canvas is expected to be in unscaled photo coordinates.
                view.getPhotoMatrix().invert(m);
                m.mapRect(bounds);

                tmpRect.set(0, 0, hairBitmap.getWidth(), hairBitmap.getHeight());
                canvas.drawBitmap(hairBitmap, tmpRect, bounds, bitmapPaint);
                view.getPhotoMatrix().mapRect(bounds);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void slimRegion(float x1, float y1, float x2, float y2) {
        // Both ends of the swipe must fall inside the hair rectangle, or the warp is skipped.
        if (!bounds.contains(x1, y1) || !bounds.contains(x2, y2))
            return;
        //滑动的处理方式
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(view.context);
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    Matrix m = new Matrix();
                    //得到矩阵
                    view.getPhotoMatrix().invert(m);
                    // The touch points and the top-left of bounds are taken to photo space
                    // together, so subtracting them gives hair-bitmap pixels. For example, bounds
                    // at (100,50) and a touch at (180,120) give slim point (80,70).
                    float[] p = {x1, y1, x2, y2, bounds.left, bounds.top};
                    //映射矩阵
                    m.mapPoints(p);
                    //滑动4个点
                    int[] slimPoints = new int[4];

                    for (int i = 0; i < slimPoints.length; i++) {
                        if (i % 2 == 0)
                            slimPoints[i] = (int) (p[i] - p[4]);
                        else
                            slimPoints[i] = (int) (p[i] - p[5]);
                    }

                    // The filter edits hairBitmap in place off the UI thread; the redraw happens
                    // in onPostExecute.
                    slimBitmap(hairBitmap, slimPoints);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The result is always true, even after a caught failure, so the loading indicator
                // is always dismissed.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean b) {
                super.onPostExecute(b);
                AppUtil.hideLoading();
                view.invalidate();
            }

        }.execute();
    }

    public void onTouchDown(float x, float y) {
        try {
            if (!showControls)
                return;

            dragTarget = -1;
            dragOffsetX = dragOffsetY = 0;

            //求两点的距离
            float dist = AppUtil.spacing(x, y, points[8], points[9]);
            // The hit area is 10 px wider than the handle radius, so slightly off-target taps
            // still grab it.
            if (dist < (handleRadius + 10)) {
                dragTarget = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onTouchMove(float x, float y) {
        try {
            // The offset is measured from the ACTION_DOWN position stored by onTouchEvent, not
            // from the previous move.
            float dx = x - touchDown.x;
            float dy = y - touchDown.y;

            if (dragTarget >= 0) {
                dragOffsetX = dx;
                dragOffsetY = dy;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onTouchUp() {
        try {
            if (dragTarget >= 0) {
                // Committing moves the image rectangle and all five point pairs together, so the
                // handle and a later render stay aligned.
                bounds.offset(dragOffsetX, dragOffsetY);

                //一次跳2个点
                for (int i = 0; i < (points.length / 2); i++) {
                    points[i * 2] += dragOffsetX;
                    points[i * 2 + 1] += dragOffsetY;
                }
            }
            dragTarget = -1;
            dragOffsetX = dragOffsetY = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onTouchEvent(MotionEvent ev) {
        try {
            // Masking the action lets pointer-down events from a second finger be recognized
            // regardless of pointer index.
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchDown.set(ev.getX(), ev.getY());
                    onTouchDown(ev.getX(), ev.getY());
                    touchState = 1;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchState = 2;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchState == 1)
                        onTouchMove(ev.getX(), ev.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    // A release that did not drag the handle counts as a swipe once it has moved
                    // at least 5dp on either axis; shorter moves are treated as taps and ignored.
                    if (touchState == 1 && dragTarget < 0) {
                        float THRESHOLD = AppUtil.dp2Px(5);
                        float dx = Math.abs(ev.getX() - touchDown.x);
                        float dy = Math.abs(ev.getY() - touchDown.y);
                        if (dx >= THRESHOLD || dy >= THRESHOLD)
                            slimRegion(touchDown.x, touchDown.y, ev.getX(), ev.getY());
                    }
                    // Runs on every release so any handle drag is committed and the drag state is
                    // cleared.
                    onTouchUp();
                    touchState = 0;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean slimBitmap(Bitmap destBmp, int[] slimPoints) {
        try {
            int width = destBmp.getWidth();
            int height = destBmp.getHeight();
            int[] pixels = new int[width * height];
            // Pixels are copied into a packed ARGB int array, edited by the native filter in
            // place, and written back over the same bitmap.
            destBmp.getPixels(pixels, 0, width, 0, 0, width, height);
            NativeFunc.imageSlimFilter(pixels, width, height, slimPoints);
            destBmp.setPixels(pixels, 0, width, 0, 0, width, height);
            return true;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // False means the bitmap was left unchanged, either because the pixel buffer could not be
        // allocated or because the copy or filter failed.
        return false;
    }
}
