/*
 * Holds one movable, resizable and rotatable overlay item, a bitmap or a stack of layered bitmaps,
 * inside an axis-aligned rectangle, and draws it with its selection frame and buttons onto a
 * Canvas. A gesture runs as pressAt, then any number of onTouchMove calls, then commit. pressAt
 * picks a touchMode from where the finger landed. onTouchMove records pending offsets (dx, dy,
 * rotationOffset) without touching bounds. getDisplayRect and draw show the rectangle with those
 * offsets applied, and commit folds them into bounds and rotation and returns to MODE_MOVE.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;

public class ItemView{
    private Paint borderPaint;
    private Paint handleStrokePaint;
    private Paint handleFillPaint;
    private Paint textPaint;
    public Paint bitmapPaint;

    /**
     * Committed rectangle; it changes during a gesture only through commit, setBounds, setBitmap,
     * setHeight or transform.
     */
    private RectF bounds = new RectF();
    /**
     * Drag and edge moves are rejected if they would push an edge past this box; initPaints sets
     * it to plus or minus 5000 on both axes.
     */
    private RectF limitRect = new RectF();

    public String tag = "";
    public Bitmap bitmap = null;
    public float rotation = 0;
    /**
     * Pending angle in degrees from the current rotate gesture, added to rotation only in commit.
     */
    public float rotationOffset = 0;
    /**
     * Default 125 of 255, so a new item draws about half transparent until setAlpha is called.
     */
    public int alpha = 125;

    public boolean showHandles = false;
    public boolean showDeleteButton = false;
    public boolean showRotateButton = false;
    public boolean allowResize = true;

    /**
     * Bit set of the MODE_ constants; edge flags are OR'd onto MODE_MOVE (1), so a left-edge grab
     * gives 1 | 8 = 9.
     */
    private int touchMode = MODE_MOVE;
    /**
     * Finger position at pressAt; every move delta and the rotate angle are measured from here,
     * not from the previous move.
     */
    private PointF downPoint = new PointF();
    private PointF movePoint = new PointF();
    /**
     * Pending offsets from downPoint, read by getDisplayRect and applied to bounds in commit; they
     * keep the last accepted value when a move is rejected.
     */
    private float dx = 0;
    private float dy = 0;

    private boolean enableScale = false;
    private boolean enableFlip = false;

    /**
     * Both values are static, so they are shared by every ItemView.
     */
    public static float touchTolerance = 15f;
    /**
     * Each constructor runs initPaints, which overwrites this shared radius with 6 dp converted to
     * pixels.
     */
    public static float handleRadius = 12f;

    public void initPaints() {
        handleRadius = AppUtil.dp2Px(6);
        borderPaint = new Paint();
        borderPaint.setStrokeWidth(2);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.WHITE);

        // Dashes of 10 px drawn and 5 px gaps for the selection frame.
        borderPaint.setPathEffect(new DashPathEffect(new float[] {
                10, 5 }, 0));
        handleFillPaint = new Paint();
        handleFillPaint.setStyle(Paint.Style.FILL);
        handleFillPaint.setAntiAlias(true);
        handleFillPaint.setColor(Color.WHITE);

        handleStrokePaint = new Paint();
        handleStrokePaint.setStrokeWidth(2);
        handleStrokePaint.setStyle(Paint.Style.STROKE);
        handleStrokePaint.setAntiAlias(true);
        handleStrokePaint.setColor(Color.WHITE);

        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setAlpha(alpha);
        // Replaces the field's empty initial rectangle, which would otherwise reject every drag in
        // onTouchMove.
        limitRect = new RectF(-5000, -5000, 5000, 5000);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
    }

    private Rect srcRect = new Rect();
    /**
     * Optional layers drawn over the single bitmap; bitmapAlphas holds one alpha per index of this
     * array.
     */
    public Bitmap[] bitmaps = null;
    public int[] bitmapAlphas = null;

    public ItemView() {
        initPaints();
        touchMode = MODE_MOVE;
    }

    public void draw(Canvas canvas) {
        // Nothing is drawn while hidden, or while the top-left corner is held with the delete
        // button shown.
        if (isHidden() || isTopLeftActive()){
            return;
        }
        try {
            // The frame is gray whenever resizing is allowed; otherwise it is blue during a handle
            // drag or a rotation, and white at rest.
            if (allowResize){
                borderPaint.setColor(Color.GRAY);
            }
            else if(isHandleActive() || isRotating()){
                borderPaint.setColor(Color.parseColor("#1FA9EE"));
            }
            else{
                borderPaint.setColor(Color.WHITE);
            }
            // getDisplayRect returns a shared object, so its values are copied out at once; the
            // centre is the pivot for the bitmap rotation.
            RectF displayRect = getDisplayRect();
            float w = displayRect.width();
            float h = displayRect.height();
            float imgCx = displayRect.left + w / 2;
            float imgCy = displayRect.top + h / 2;
            // The frame and handles stay axis-aligned and are hidden during a rotation; only the
            // bitmap is turned.
            if(!isRotating() && selected){
                Path p = new Path();
                p.addRect(displayRect, Path.Direction.CW);
                canvas.drawPath(p, borderPaint);

                // Resizable items get a 3 px dot inside a handleRadius ring at each edge midpoint,
                // which are the same points pressAt tests.
                if (allowResize && enableScale){
                    canvas.drawCircle(displayRect.left, displayRect.top + h / 2, 3, handleFillPaint);
                    canvas.drawCircle(displayRect.right, displayRect.top + h / 2, 3, handleFillPaint);
                    canvas.drawCircle(displayRect.left + w / 2, displayRect.top, 3, handleFillPaint);
                    canvas.drawCircle(displayRect.left + w / 2, displayRect.bottom, 3, handleFillPaint);


                    canvas.drawCircle(displayRect.left, displayRect.top + h / 2, handleRadius, handleStrokePaint);
                    canvas.drawCircle(displayRect.right, h / 2 + displayRect.top, handleRadius, handleStrokePaint);
                    canvas.drawCircle(displayRect.left + w / 2, displayRect.top, handleRadius, handleStrokePaint);
                    canvas.drawCircle(w / 2 + displayRect.left, displayRect.bottom, handleRadius, handleStrokePaint);
                }
                else{
                    if (showHandles) {
                        canvas.drawCircle(displayRect.left, displayRect.top + h / 2, 7, handleFillPaint);
                        canvas.drawCircle(displayRect.right, h / 2 + displayRect.top, 7, handleFillPaint);
                        canvas.drawCircle(displayRect.left + w / 2, displayRect.top, 7, handleFillPaint);
                        canvas.drawCircle(w / 2 + displayRect.left, displayRect.bottom, 7, handleFillPaint);
                    }
                }
                // The delete button sits on the top-left corner, which pressAt maps to the left
                // and top flags together.
                if (showDeleteButton) {
                    float x = displayRect.left;
                    float y = displayRect.top;
                    canvas.drawCircle(x, y, 16, handleFillPaint);
                    textPaint.setColor(Color.RED);
                    textPaint.setTextSize(20);
                    canvas.drawText("X", x - 7, y + 7, textPaint);
                }
            }
            // The rotate button sits on the bottom-right corner, which pressAt treats as the
            // rotate target.
            if(showRotateButton && selected) {
                float x = displayRect.right;
                float y = displayRect.bottom;
                canvas.drawCircle(x, y, 16, handleFillPaint);
                textPaint.setColor(Color.BLUE);
                textPaint.setTextSize(20);
                canvas.drawText("R", x - 7, y + 7, textPaint);
            }
            if (bitmap != null) {
                RectF drawRect = getBitmapRect();
                canvas.save();
                // Positive degrees turn clockwise on screen about the display-rect centre; save
                // and restore keep the turn from reaching later drawing.
                canvas.rotate(rotation + rotationOffset, imgCx, imgCy);
                srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                bitmapPaint.setAlpha(alpha);
                canvas.drawBitmap(bitmap, srcRect, drawRect, bitmapPaint);
                canvas.restore();
            }
            if (bitmaps != null) {
                RectF drawRect = getBitmapRect();
                canvas.save();
                canvas.rotate(rotation + rotationOffset, imgCx, imgCy);
                for (int b = 0; b < bitmaps.length; b++) {
                    if (bitmaps[b] != null) {
                        srcRect.set(0, 0, bitmaps[b].getWidth(), bitmaps[b].getHeight());
                        // bitmapAlphas is indexed in step with bitmaps; a shorter array throws,
                        // and the catch below ends the draw at that point.
                        bitmapPaint.setAlpha(bitmapAlphas[b]);
                        canvas.drawBitmap(bitmaps[b], srcRect, drawRect, bitmapPaint);
                    }
                }
                canvas.restore();
            }
            // Rotation guide: one line to the corner where the gesture began, one to the finger,
            // and a 25 px ring under the finger.
            if (showRotateButton && isRotating()) {
                canvas.drawLine(imgCx, imgCy, displayRect.right, displayRect.bottom, borderPaint);
                canvas.drawLine(imgCx, imgCy, movePoint.x, movePoint.y, borderPaint);
                canvas.drawCircle(movePoint.x, movePoint.y, 25, borderPaint);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void copyFrom(ItemView iv) {
        // The old bitmap is recycled unless it is the very object being taken over, since that one
        // stays in use.
        if (bitmap != null && bitmap != iv.bitmap) {
            bitmap.recycle();
        }
        // The bitmap and the layer arrays are shared with iv, not copied, so recycling through
        // either item affects both.
        bitmap = iv.bitmap;
        tag = iv.tag;
        rotation = iv.rotation;
        alpha = iv.alpha;
        bitmapPaint.setAlpha(alpha);
        bitmapPaint.setColorFilter(iv.bitmapPaint.getColorFilter());
        bitmaps = iv.bitmaps;
        bitmapAlphas = iv.bitmapAlphas;
        // setBounds also drops any gesture in progress on this item; rotationOffset is not copied.
        setBounds(iv.getLeft(), iv.getTop(), iv.getRight(), iv.getBottom());
    }

    public void copyWithBitmap(ItemView iv) {
        if (iv.bitmap != null) {
            // Takes a mutable copy of the source pixels, so this item's bitmap is independent of
            // iv's.
            bitmap = iv.bitmap.copy(iv.bitmap.getConfig(), true);
        }
        else{
            bitmap = null;
        }
        tag = iv.tag;
        rotation = iv.rotation;
        alpha = iv.alpha;
        bitmapPaint.setAlpha(alpha);
        bitmapPaint.setColorFilter(iv.bitmapPaint.getColorFilter());
        bitmaps = iv.bitmaps;
        bitmapAlphas = iv.bitmapAlphas;
        setBounds(iv.getLeft(), iv.getTop(), iv.getRight(), iv.getBottom());
    }

    /**
     * Renders only the bitmap content, with no frame or buttons, into another coordinate space,
     * for example a differently sized canvas.
     */
    public void drawWithMatrix(Canvas canvas, Matrix matrix) {
        if(bitmap == null && bitmaps == null) {
            return;
        }
        try {
            RectF drawRect = getBitmapRect();
            // mapRect changes the shared drawRect in place to the axis-aligned box of the mapped
            // rectangle; the rotation angle itself is not mapped.
            matrix.mapRect(drawRect);
            float imgCx = drawRect.left + drawRect.width() / 2;
            float imgCy = drawRect.top + drawRect.height() / 2;
            if (bitmap != null) {
                Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                canvas.save();
                canvas.rotate(rotation + rotationOffset, imgCx, imgCy);
                bitmapPaint.setAlpha(alpha);
                canvas.drawBitmap(bitmap, srcRect, drawRect, bitmapPaint);
                canvas.restore();
            }
            if (bitmaps != null) {
                canvas.save();
                canvas.rotate(rotation + rotationOffset, imgCx, imgCy);
                for (int b = 0; b < bitmaps.length; b++) {
                    if (bitmaps[b] != null) {
                        Rect rect = new Rect(0, 0, bitmaps[b].getWidth(), bitmaps[b].getHeight());
                        bitmapPaint.setAlpha(bitmapAlphas[b]);
                        canvas.drawBitmap(bitmaps[b], rect, drawRect, bitmapPaint);
                    }
                }
                canvas.restore();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBounds(float left, float top, float right, float bottom) {
        bounds.set(left, top, right, bottom);
        // Pending dx and dy are discarded rather than committed, and touchMode returns to
        // MODE_MOVE.
        touchMode = MODE_MOVE;
        dx = 0;
        dy = 0;
    }

    public void setButtons(boolean delete, boolean handles, boolean rotate) {
        showDeleteButton = delete;
        showHandles = handles;
        showRotateButton = rotate;
    }

    public void setScaleOptions(boolean enableScale, boolean enableFlip, boolean allowResize){
        this.enableScale = enableScale;
        this.enableFlip = enableFlip;
        this.allowResize = allowResize;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    // Touch mode flags; the edge flags may be combined
    public static final int MODE_MOVE = 1;
    /**
     * MODE_DRAG is only ever set on its own, by pressAt, when no edge or rotate target was hit.
     */
    public static final int MODE_DRAG = 2;
    public static final int MODE_DRAG_LEFT = 8;
    public static final int MODE_DRAG_RIGHT = 16;
    public static final int MODE_DRAG_TOP = 32;
    public static final int MODE_DRAG_BOTTOM = 64;
    /**
     * Rotate replaces the whole mode instead of being OR'd, so no edge flag is active while
     * rotating.
     */
    public static final int MODE_ROTATE = 4;
    /**
     * As -1 every bit is set, so the bit tests treat a hidden item as dragging on every edge;
     * draw, onTouchMove and commit check isHidden first.
     */
    public static final int MODE_HIDDEN = -1;

    /**
     * Reused by every getDisplayRect call; a caller holding the result sees it overwritten by the
     * next call.
     */
    private RectF resultRect = new RectF();

    private boolean selected = false;

    public void setSelected(boolean flag) {
        selected = flag;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        bitmapPaint.setAlpha(alpha);
    }

    public void setTint(int color, boolean multiply) {
        // LightingColorFilter multiplies each colour channel by the first argument and adds the
        // second, leaving alpha alone; multiply scales the image by color, the other mode zeroes
        // it and adds color, filling every pixel with that flat colour.
        if (multiply){
            bitmapPaint.setColorFilter(new LightingColorFilter(color, 0));
        }
        else{
            bitmapPaint.setColorFilter(new LightingColorFilter(0, color));
        }
    }

    public void setBitmaps(Bitmap bitmaps[], int bitmapAlphas[]) {

        this.bitmaps = bitmaps;
        this.bitmapAlphas = bitmapAlphas;
    }

    public void setBitmap(Bitmap bitmap, boolean resizeBounds) {
        try {
            // The current bitmap is recycled before being replaced, so a caller must not keep
            // using it afterwards.
            if (this.bitmap != null) {
                this.bitmap.recycle();
            }
            this.bitmap = bitmap;
            // Keeps the centre and width and takes the height from the bitmap's aspect: a 200 px
            // wide rect with a 400 x 300 bitmap becomes 150 px high.
            if (resizeBounds && this.bitmap != null) {
                float bw = this.bitmap.getWidth();
                float bh = this.bitmap.getHeight();
                RectF rect = getDisplayRect();
                float x = rect.left + rect.width() / 2;
                float y = rect.top + rect.height() / 2;
                float w = rect.width();
                float h = bh * w / bw;
                bounds.set(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
            }
            touchMode = MODE_MOVE;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearBitmap(){
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        reset();
    }

    public void reset(){
        try{
            touchMode = MODE_MOVE;
            dx = 0;
            dy = 0;
            // Unlike clearBitmap, this drops the reference without recycling; the layer arrays,
            // bounds and rotation are kept.
            bitmap = null;
            bitmapPaint.setColorFilter(null);
            selected = false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * bounds is mapped by the inverse of oldMatrix, then by newMatrix. If oldMatrix cannot be
     * inverted, inverse stays identity and only newMatrix applies. mapRect keeps the axis-aligned
     * box, so a rotating matrix enlarges bounds.
     */
    public void transform(Matrix oldMatrix, Matrix newMatrix) {
        // bounds is changed in place; pending dx, dy and touchMode are left as they are.
        try {
            Matrix inverse = new Matrix();
            oldMatrix.invert(inverse);
            inverse.mapRect(bounds);
            newMatrix.mapRect(bounds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private RectF drawRect = new RectF();
    /**
     * When true the bitmap fills the display rect; when false getBitmapRect fits it by aspect.
     */
    private boolean stretchBitmap = true;

    public float getLeft() {
        return bounds.left;
    }

    public float getTop() {
        return bounds.top;
    }

    public float getRight() {
        return bounds.right;
    }

    public float getBottom() {
        return bounds.bottom;
    }

    public float getDisplayWidth() {
        return getDisplayRect().width();
    }

    public float getDisplayHeight() {
        return getDisplayRect().height();
    }

    /**
     * Keeps the vertical centre: height 100 set to 60 gives d = 40, moving top down 20 and bottom
     * up 20.
     */
    public void setHeight(float h) {
        float d = bounds.height() - h;
        bounds.top += d / 2;
        bounds.bottom -= d / 2;
    }

    /**
     * Returns the shared drawRect field, which drawWithMatrix then maps in place.
     */
    private RectF getBitmapRect() {
        try {
            RectF displayRect = getDisplayRect();
            if (stretchBitmap) {
                drawRect.set(displayRect.left, displayRect.top,
                        displayRect.right, displayRect.bottom);
            } else {
                float cx = displayRect.left + displayRect.width() / 2;
                float cy = displayRect.top + displayRect.height() / 2;
                float bw = bitmap.getWidth();
                float bh = bitmap.getHeight();
                float w, h;
                // The shorter side is filled and the other follows the bitmap's aspect, so the
                // long side may overflow the display rect.
                if (displayRect.width() < displayRect.height()) {
                    w = displayRect.width();
                    h = bh * w / bw;
                } else {
                    h = displayRect.height();
                    w = bw * h / bh;
                }
                drawRect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawRect;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getAlpha() {
        return alpha;
    }

    /**
     * Computes the on-screen rectangle as bounds plus the pending gesture, without changing
     * bounds; commit must apply exactly the same rules so the item does not jump when the finger
     * lifts.
     */
    public RectF getDisplayRect() {
        float l = bounds.left, t = bounds.top, r = bounds.right, b = bounds.bottom;
        if ((touchMode & MODE_DRAG) != 0) {
            l += dx;
            r += dx;
            t += dy;
            b += dy;
        } else if (enableScale) {
            // Each edge offset is converted to the other axis by the aspect ratio; a zero width or
            // height makes these infinite or NaN in float arithmetic, with no exception.
            float dhy = dy * bounds.width() / bounds.height();
            float dwx = dx * bounds.height() / bounds.width();
            if ((touchMode & MODE_DRAG_LEFT) != 0) {
                l += dx;
            }
            if ((touchMode & MODE_DRAG_RIGHT) != 0) {
                r += dx;
            }
            if ((touchMode & MODE_DRAG_TOP) != 0) {
                t += dy;
            }
            if ((touchMode & MODE_DRAG_BOTTOM) != 0) {
                b += dy;
            }
            // The opposite edge moves by the opposite amount and the cross axis by the scaled
            // amount, so the box resizes about its centre with its aspect kept: bounds 0,0,200,100
            // with dx = 20 on the left edge gives 20,10,180,90.
            if (enableFlip) {

                if ((touchMode & MODE_DRAG_LEFT) != 0) {
                    t += dwx;
                    b -= dwx;
                    r -= dx;
                }
                if ((touchMode & MODE_DRAG_RIGHT) != 0) {
                    t -= dwx;
                    b += dwx;
                    l -= dx;
                }
                if ((touchMode & MODE_DRAG_TOP) != 0) {
                    l += dhy;
                    r -= dhy;
                    b -= dy;
                }
                if ((touchMode & MODE_DRAG_BOTTOM) != 0) {
                    l -= dhy;
                    r += dhy;
                    t -= dy;
                }
            }
        }
        resultRect.set(l, t, r, b);
        return resultRect;
    }

    /**
     * True for a body drag, any edge grab and rotate, because each of these differs from plain
     * MODE_MOVE.
     */
    public boolean isHandleActive() {
        return touchMode != MODE_MOVE && touchMode != MODE_HIDDEN;
    }

    public boolean isTopLeftActive() {
        return showDeleteButton
                && (touchMode & MODE_DRAG_LEFT) != 0
                && (touchMode & MODE_DRAG_TOP) != 0;
    }

    public boolean isRotating() {
        return showRotateButton && touchMode == MODE_ROTATE;
    }

    public boolean isHidden() {
        return touchMode == MODE_HIDDEN;
    }

    public boolean isEmpty() {
        return bitmap == null;
    }

    /**
     * Only the horizontal extent is tested; top and bottom are ignored.
     */
    public boolean isInView() {
        return bounds.left > 0 &&
                bounds.right > 0;
    }

    public void commit() {
        if (isHidden()) {
            return;
        }
        // Mirrors getDisplayRect step by step; dhy and dwx are taken from bounds before any edge
        // moves, as getDisplayRect does, so the committed box matches the last drawn one.
        if ((touchMode & MODE_DRAG) != 0) {
            bounds.left += dx;
            bounds.right += dx;
            bounds.top += dy;
            bounds.bottom += dy;
        } else if (enableScale) {
            float dhy = dy * bounds.width() / bounds.height();
            float dwx = dx * bounds.height() / bounds.width();
            if ((touchMode & MODE_DRAG_LEFT) != 0) {
                bounds.left += dx;
            }
            if ((touchMode & MODE_DRAG_RIGHT) != 0) {
                bounds.right += dx;
            }
            if ((touchMode & MODE_DRAG_TOP) != 0) {
                bounds.top += dy;
            }
            if ((touchMode & MODE_DRAG_BOTTOM) != 0) {
                bounds.bottom += dy;
            }
            if (enableFlip) {
                if ((touchMode & MODE_DRAG_LEFT) != 0) {
                    bounds.top += dwx;
                    bounds.bottom -= dwx;
                    bounds.right -= dx;
                }
                if ((touchMode & MODE_DRAG_RIGHT) != 0) {
                    bounds.top -= dwx;
                    bounds.bottom += dwx;
                    bounds.left -= dx;
                }
                if ((touchMode & MODE_DRAG_TOP) != 0) {
                    bounds.left += dhy;
                    bounds.right -= dhy;
                    bounds.bottom -= dy;
                }
                if ((touchMode & MODE_DRAG_BOTTOM) != 0) {
                    bounds.left -= dhy;
                    bounds.right += dhy;
                    bounds.top -= dy;
                }
            }
        }

        // In rotate mode no edge flag or drag bit is set, so only the angle changes here.
        rotation += rotationOffset;
        touchMode = MODE_MOVE;
        dx = 0;
        dy = 0;
        rotationOffset = 0;
    }

    /**
     * Starts a gesture: clears the pending offsets and chooses touchMode from where x, y falls, in
     * the same coordinates as bounds.
     */
    public void pressAt(float x, float y) {
        touchMode = MODE_MOVE;
        dy = 0;
        dx = 0;
        downPoint.x = x;
        downPoint.y = y;
        // Without enableScale no edge or rotate target exists, and a press can only start a body
        // drag.
        if (enableScale){
            if (allowResize){
                // A handle counts as hit within handleRadius plus touchTolerance of an edge
                // midpoint; both flags of adjacent handles can be set when the box is small
                // enough.
                if (AppUtil.spacing(x, y, bounds.left, (bounds.top + bounds.bottom) / 2) < handleRadius + touchTolerance){
                    touchMode |= MODE_DRAG_LEFT;
                }
                if (AppUtil.spacing(x, y, (bounds.left + bounds.right) / 2, bounds.top) < handleRadius + touchTolerance){
                    touchMode |= MODE_DRAG_TOP;
                }
                if (AppUtil.spacing(x, y, bounds.right, (bounds.top + bounds.bottom) / 2) < handleRadius + touchTolerance){
                    touchMode |= MODE_DRAG_RIGHT;
                }
                if (AppUtil.spacing(x, y, (bounds.left + bounds.right) / 2, bounds.bottom) < handleRadius + touchTolerance){
                    touchMode |= MODE_DRAG_BOTTOM;
                }
                // The bottom-right corner is tested last and overrides any edge flags with
                // MODE_ROTATE.
                if(showRotateButton){
                    if(AppUtil.spacing(x, y, bounds.right, bounds.bottom) < handleRadius + touchTolerance) {
                        touchMode = MODE_ROTATE;
                    }
                }
            }
            else{
                // Edge bands instead of handles: a press within touchTolerance of an edge line,
                // and inside the box widened by touchTolerance, grabs that edge, so corners grab
                // two edges.
                boolean inMinY = y >= bounds.top - touchTolerance;
                boolean inMaxY = y < bounds.bottom + touchTolerance;
                boolean inMinX = x >= bounds.left - touchTolerance;
                boolean inMaxX = x < bounds.right + touchTolerance;
                if (Math.abs(bounds.left - x) < touchTolerance && inMinY && inMaxY) {
                    touchMode |= MODE_DRAG_LEFT;
                }
                if (Math.abs(bounds.right - x) < touchTolerance && inMinY && inMaxY) {
                    touchMode |= MODE_DRAG_RIGHT;
                }
                if (Math.abs(bounds.top - y) < touchTolerance && inMinX && inMaxX) {
                    touchMode |= MODE_DRAG_TOP;
                }
                if (Math.abs(bounds.bottom - y) < touchTolerance && inMinX && inMaxX) {
                    touchMode |= MODE_DRAG_BOTTOM;
                }
                // In this mode a press on the bottom-right corner, which sets both the right and
                // bottom flags, becomes a rotation.
                if(showRotateButton){
                    if((touchMode & MODE_DRAG_RIGHT) != 0 && (touchMode & MODE_DRAG_BOTTOM) != 0) {
                        touchMode = MODE_ROTATE;
                    }
                }
            }
        }
        // Only a press that hit no edge, handle or rotate target and lies inside bounds moves the
        // whole item.
        if (touchMode == MODE_MOVE && bounds.contains(x, y)) {
            touchMode = MODE_DRAG;
        }
        // A press that hit nothing deselects the item.
        selected = (touchMode != MODE_MOVE);
    }

    /**
     * Sets rotationOffset to the angle the finger has swept around the centre since pressAt, with
     * no wrap to a fixed range.
     */
    public void updateRotation() {
        try {
            RectF displayRect = getDisplayRect();
            float w = displayRect.width();
            float h = displayRect.height();
            float x = displayRect.left + w / 2;
            float y = displayRect.top + h / 2;
            PointF center = new PointF(x, y);
            float dAngle1 = angleBetween(center, downPoint);
            float dAngle2 = angleBetween(center, movePoint);
            // With centre 100,100, down 200,100 gives 180 and move 100,200 gives -90, so the
            // offset is -270, which the canvas draws the same as 90 clockwise.
            rotationOffset = dAngle2 - dAngle1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private float angleBetween(PointF center, PointF current) {
        float x1 = center.x;
        float x2 = current.x;
        float y1 = center.y;
        float y2 = current.y;
        double angle;
        // Gives the direction from current to center in degrees; only differences are used, so the
        // reversed vector cancels out.
        angle = Math.atan2(y1 - y2, x1 - x2);
        return (float) Math.toDegrees(angle);
    }


    /**
     * Records the latest finger position and recomputes the pending offsets from downPoint; bounds
     * is not changed until commit.
     */
    public void onTouchMove(float x, float y) {
        if(isHidden() || isTopLeftActive()) {
            return;
        }
        movePoint.x = x;
        movePoint.y = y;
        if(isRotating()){
            updateRotation();
        }
        else {
            // Offsets are measured from the press point, so each call replaces dx and dy rather
            // than adding to them.
            float mdx = x - downPoint.x;
            float mdy = y - downPoint.y;
            if (touchMode == MODE_DRAG) {
                // Each axis is accepted separately, so at the limit the item keeps sliding along
                // the other axis.
                if (bounds.left + mdx >= limitRect.left && bounds.right + mdx < limitRect.right) {
                    dx = mdx;
                }
                if (bounds.top + mdy >= limitRect.top && bounds.bottom + mdy < limitRect.bottom) {
                    dy = mdy;
                }
            }

            // Horizontal edge moves keep the width above 50 px: width 200 dragged left by 170
            // would leave 30, so dx keeps its previous value.
            if ((touchMode & MODE_DRAG_LEFT) != 0) {
                if (bounds.right - bounds.left - mdx > 50 && bounds.left + mdx >= limitRect.left) {
                    dx = mdx;
                }
            }
            if ((touchMode & MODE_DRAG_RIGHT) != 0) {
                if (bounds.right - bounds.left + mdx > 50 && bounds.right + mdx <= limitRect.right) {
                    dx = mdx;
                }
            }
            // Vertical edge moves keep the height above 30 px and stay inside limitRect.
            if ((touchMode & MODE_DRAG_TOP) != 0) {
                if (bounds.bottom - bounds.top - mdy > 30 && bounds.top + mdy >= limitRect.top) {
                    dy = mdy;
                }
            }
            if ((touchMode & MODE_DRAG_BOTTOM) != 0) {
                if (bounds.bottom - bounds.top + mdy > 30 && bounds.bottom + mdy <= limitRect.bottom) {
                    dy = mdy;
                }
            }
        }
    }
}
