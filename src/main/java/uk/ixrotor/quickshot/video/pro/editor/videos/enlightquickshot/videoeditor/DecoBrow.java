/*
 * Places a pair of eyebrow overlays on a photo from face landmark points, with the right brow
 * drawn from a mirrored copy of the left image, then tints and fades them and can build blurred,
 * healed masks that sit under the brows. setFacePoints must run first: it copies ten landmark
 * points, derives a padded rectangle per brow, and captureMatrix maps the points into screen space
 * with the owner's photo matrix. startEditing snapshots the brows and indices so that
 * finishEdit(false) can restore them, and transform keeps every view and point set in step when
 * the photo matrix changes. Touch events pass from handleTouch through pressAt, onTouchMove and
 * release to the brow views.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import com.yubitu.android.YouFace.NativeFunc;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.BitmapHelper;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.ResMgr;

public class DecoBrow
{
    // -1: none, 1: item, 2: color, 3: mask
    private int mode = -1;

    /**
     * Twenty floats holding ten (x, y) landmark pairs: indices 0-9 cover the left brow and 10-19
     * the right. After captureMatrix they are in screen coordinates for lastMatrix.
     */
    public float[] points = null;
    private ItemView leftBrow = new ItemView(), rightBrow = new ItemView();
    private ItemView leftMask = new ItemView(), rightMask = new ItemView();

    /**
     * Static, so all instances share it; initBrows overwrites it with 7 dp converted to pixels.
     */
    public static float handleRadius = 10;
    public Rect leftRect, rightRect;
    private float minRadius, maxRadius;
    private Paint strokePaint;

    /**
     * Sliders work in 0-100: setBrowValue and applyBrowStyle scale into these ranges, and
     * selectMode scales back out.
     */
    private int browAlpha = 125, maskAlpha = 0; // 0-255 and 0-200
    private int itemIndex = -1, colorIndex = -1;
    private ItemView leftSaved = new ItemView(), rightSaved = new ItemView();
    /**
     * Holds itemIndex, colorIndex, browAlpha and maskAlpha in that order; startEditing writes it
     * and finishEdit(false) reads it back.
     */
    private int[] savedState = new int[4];

    private boolean showing = false;
    private boolean idle = true;

    /**
     * Copy of points that goes through the same matrix mappings; buildBrowMasks places the masks
     * from it.
     */
    public float[] basePoints = null;

    /**
     * Handle radius under the current matrix, clamped to the range minRadius to maxRadius.
     */
    private float radius = 5;
    private int activeIndex = -1;
    /**
     * The photo matrix that points and views are currently expressed in; it stays null until
     * captureMatrix runs.
     */
    private Matrix lastMatrix = null;
    private PointF downPoint = new PointF();
    /**
     * 0 means no touch, 1 a one-finger drag, and 2 means a second pointer went down, which makes
     * moves ignored until ACTION_UP.
     */
    private int touchMode = 0;

    private Mera_Makeup_Ka_View owner;
    public DecoBrow(Mera_Makeup_Ka_View ow)
    {
        owner = ow;
        initBrows();
    }

    public void initBrows()
    {
        touchMode = 0;
        // Pixel bounds used by startEditing and transform to clamp the scaled handle radius.
        this.minRadius = AppUtil.dp2Px(3);
        this.maxRadius = AppUtil.dp2Px(10);
        this.handleRadius = AppUtil.dp2Px(7);

        leftBrow.setButtons(false, true, true);
        leftBrow.setScaleOptions(true, false, true);
        leftBrow.setAlpha(browAlpha);
        rightBrow.setButtons(false, true, true);
        rightBrow.setScaleOptions(true, false, true);
        rightBrow.setAlpha(browAlpha);

        // Masks get no buttons and start fully transparent because maskAlpha is 0.
        leftMask.setButtons(false, false, false);
        leftMask.setAlpha(maskAlpha);
        rightMask.setButtons(false, false, false);
        rightMask.setAlpha(maskAlpha);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(2.0f);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Restores the default brow alpha of 125 and clears both brow bitmaps. The mask bitmaps are
     * kept and only their alpha drops to 0.
     */
    public void reset()
    {
        browAlpha = 125;
        itemIndex = -1; colorIndex = -1;
        leftBrow.clearBitmap();
        leftBrow.setAlpha(browAlpha);
        rightBrow.clearBitmap();
        rightBrow.setAlpha(browAlpha);
        maskAlpha = 0;
        leftMask.setAlpha(maskAlpha);
        rightMask.setAlpha(maskAlpha);
    }

    public void draw(Canvas canvas)
    {
        try
        {
            // Masks are drawn before the brows so the brows paint over them. Only the left view is
            // tested for emptiness, because both sides are always loaded or cleared together.
            if(!leftMask.isEmpty())
            {
                leftMask.draw(canvas);
                rightMask.draw(canvas);
            }

            if(!leftBrow.isEmpty())
            {
                leftBrow.draw(canvas);
                rightBrow.draw(canvas);
            }

            if(showing)
            {
                drawOverlay(canvas);
            }
        }
        catch (Exception e)
        {e.printStackTrace();}
    }

    /**
     * Sizes and rotates two views so that two fixed anchor pixels in the brow image land on two
     * brow landmarks. point is mapped into photo coordinates in place and is mapped back by the
     * photo matrix at the end.
     */
    private void placeBrows(Bitmap bmpBrow, float[] point, ItemView leftView, ItemView rightView) {
        try {
            int imgW = bmpBrow.getWidth();
            int imgH = bmpBrow.getHeight();

            Matrix inverter = new Matrix();
            owner.getPhotoMatrix().invert(inverter);
            inverter.mapPoints(point);

            if (leftView != null) {
                // Left-brow anchors in image pixels, matched to landmark pairs point[2..3] and
                // point[8..9].
                float[] corners = new float[4];
                corners[0] = 66;
                corners[1] = 43;
                corners[2] = 222;
                corners[3] = 75;

                float H0 = AppUtil.spacing(corners[0], corners[1], corners[2], corners[3]);
                float H1 = AppUtil.spacing(point[2], point[3], point[8], point[9]);
                // Ratio of landmark spacing to anchor spacing. For example, if the landmarks are
                // twice as far apart as the anchors, scale is 2, x0 = point[2] - 132 and x1 =
                // point[8] + (imgW - 222) * 2, so the whole image extends past the anchors.
                float scale = H1 / H0;

                float x0 = point[2] - corners[0] * scale;
                float x1 = point[8] + (imgW - corners[2]) * scale;
                float y0 = point[3] - corners[1] * scale;
                float y1 = point[9] + (imgH - corners[3]) * scale;
                float angle0 = AppUtil.rotation(corners[0], corners[1], corners[2], corners[3]);
                float angle1 = AppUtil.rotation(point[2], point[3], point[8], point[9]);

                float[] bounds = new float[4];
                bounds[0] = x0; bounds[1] = y0;
                bounds[2] = x1; bounds[3] = y1;
                owner.getPhotoMatrix().mapPoints(bounds);
                leftView.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                // The view turns by the angle of the landmark line minus the angle of the anchor
                // line, which aligns the two lines.
                leftView.setRotation(angle1 - angle0);
            }

            if (rightView != null) {
                // Right-brow anchors differ from the left ones because the right view shows a
                // mirrored image; they are matched to point[10..11] and point[16..17].
                float[] corners = new float[4];
                corners[0] = 33;
                corners[1] = 67;
                corners[2] = 186;
                corners[3] = 44;
                float H0 = AppUtil.spacing(corners[0], corners[1], corners[2], corners[3]);
                float H1 = AppUtil.spacing(point[10], point[11], point[16], point[17]);
                float scale = H1 / H0;

                float x0 = point[10] - corners[0] * scale;
                float x1 = point[16] + (imgW - corners[2]) * scale;
                float y0 = point[11] - corners[1] * scale;
                float y1 = point[17] + (imgH - corners[3]) * scale;

                float angle0 = AppUtil.rotation(corners[0], corners[1], corners[2], corners[3]);
                float angle1 = AppUtil.rotation(point[10], point[11], point[16], point[17]);

                float[] bounds = new float[4];
                bounds[0] = x0; bounds[1] = y0;
                bounds[2] = x1; bounds[3] = y1;
                owner.getPhotoMatrix().mapPoints(bounds);
                rightView.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                rightView.setRotation(angle1 - angle0);
            }

            // Adjust left/right brows to match
            if (leftView != null && rightView != null) {
                // Both brows get one height, the mean of their average and their minimum. For
                // heights 40 and 60: average 50, min 40, so both become 45.
                float H0 = (leftView.getDisplayHeight() + rightView.getDisplayHeight()) / 2;
                float H1 = Math.min(leftView.getDisplayHeight(), rightView.getDisplayHeight());
                float H = (H0 + H1) / 2;
                leftView.setHeight(H);
                rightView.setHeight(H);
            } else if (leftView != null) {
                // When only one view is placed, it copies the height of the other brow that is
                // already on screen.
                leftView.setHeight(rightBrow.getDisplayHeight());
            }
            else if (rightView != null) {
                rightView.setHeight(leftBrow.getDisplayHeight());
            }

            owner.getPhotoMatrix().mapPoints(point);
        }
        catch(Exception e)
        { e.printStackTrace(); }
    }

    public void loadBrow(String imgPath, int alpha)
    {
        try
        {
            Bitmap bmpBrow = ResMgr.getBitmapPath(imgPath, 1);
            // Placement happens only while no brow is loaded, so switching styles keeps a brow the
            // user has moved or scaled. The new image's size drives the placement.
            if(leftBrow.isEmpty())
            {
                placeBrows(bmpBrow, points, leftBrow, rightBrow);
            }
            leftBrow.setBitmap(bmpBrow, false);
            // The right brow shows a mirrored copy of the same image, so a single asset serves
            // both sides.
            Bitmap bmpRightBrow = BitmapHelper.getFlipBitmap(bmpBrow, 1);
            rightBrow.setBitmap(bmpRightBrow, false);
            // A negative alpha, as passed by onItemSelected, keeps the current opacity.
            if(alpha >= 0) {
                browAlpha = alpha;
                leftBrow.setAlpha(browAlpha);
                rightBrow.setAlpha(browAlpha);
            }
        }
        catch(Exception e)
        { e.printStackTrace(); }
    }

    /**
     * Returns the slider state for a mode: x is a 0-100 percentage, and y is the item or color
     * index, left at 0 in mask mode. Example: browAlpha 125 gives x = 49, and maskAlpha 100 gives
     * x = 50.
     */
    public Point selectMode(int mode)
    {
        Point point = new Point();
        leftBrow.setSelected(false);
        rightBrow.setSelected(false);

        this.mode = mode;
        if(this.mode == 3)
        {
            point.x = (int)(maskAlpha / 200.0f * 100.0);
        }
        else
        {
            point.x = (int)(browAlpha / 255.0 * 100);
            if (this.mode == 1)
                point.y = itemIndex;
            else
                point.y = colorIndex;
        }
        return point;
    }

    public void captureMatrix()
    {
        try
        {
            // Keeps a copy so later changes to the owner's matrix don't alter the reference.
            // points and basePoints are expected in photo coordinates here and come out in screen
            // coordinates.
            lastMatrix = new Matrix(owner.getPhotoMatrix());
            leftBrow.clearBitmap();
            rightBrow.clearBitmap();
            lastMatrix.mapPoints(points);
            lastMatrix.mapPoints(basePoints);
        }
        catch (Exception e)
        {e.printStackTrace();}
    }

    public void startEditing()
    {
        try
        {
            idle = false;
            showing = false;

            // Needs lastMatrix, which captureMatrix sets; before that, the exception is caught and
            // the remaining setup is skipped.
            radius = AppUtil.clamp(lastMatrix.mapRadius(handleRadius), minRadius, maxRadius);
            mode = 1;
            touchMode = 0;

            // Snapshot that a cancelled edit restores in finishEdit.
            leftSaved.copyWithBitmap(leftBrow);
            rightSaved.copyWithBitmap(rightBrow);
            savedState[0] = itemIndex;
            savedState[1] = colorIndex;
            savedState[2] = browAlpha;
            savedState[3] = maskAlpha;
        }
        catch(Exception e)
        {e.printStackTrace();}
    }

    public void setActive(boolean act)
    {
    }

    public void finishEdit(boolean accepted)
    {
        try
        {
            // Accepting only frees the snapshot bitmaps. Cancelling copies the saved views and
            // values back; the mask bitmaps are kept and only their alpha is restored.
            if(accepted)
            {
                leftSaved.clearBitmap();
                rightSaved.clearBitmap();
            }
            else
            {
                leftBrow.copyFrom(leftSaved);
                rightBrow.copyFrom(rightSaved);
                itemIndex = savedState[0];
                colorIndex = savedState[1];
                browAlpha = savedState[2];
                maskAlpha = savedState[3];
                leftMask.setAlpha(maskAlpha);
                rightMask.setAlpha(maskAlpha);
            }
            idle = true;
            showing = false;
            mode = -1;
        }
        catch(Exception e)
        {e.printStackTrace();}
    }

    /**
     * Returns the left image only; the right view holds its mirror.
     */
    public Bitmap getBrowBitmap()
    {
        return leftBrow.getBitmap();
    }

    public void applyBrowStyle(String imgPath, int _itemIndex, int _colorIndex, int _alpha, int _maskAlpha) {
        // Inputs are percentages: _alpha 50 gives 127, and _maskAlpha 50 gives 100 out of 200. A
        // negative _colorIndex or _maskAlpha skips that step.
        int alpha = (int) (_alpha / 100.0 * 255);

        try {
            browAlpha = alpha;
            itemIndex = _itemIndex;
            loadBrow(imgPath, browAlpha);

            if (_colorIndex >= 0) {
                colorIndex = _colorIndex;
                int color = Helpers.darkPalette[colorIndex];
                leftBrow.setTint(color, false);
                rightBrow.setTint(color, false);
            }

            if (_maskAlpha >= 0) {
                maskAlpha = (int) (_maskAlpha / 100.0 * 200);
                leftMask.setAlpha(maskAlpha);
                rightMask.setAlpha(maskAlpha);

                // Masks are built on the calling thread here, while setBrowValue builds them in
                // the background.
                if(leftMask.isEmpty()) buildBrowMasks(); //Generate masks
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onItemSelected(MeraM_Studio.StudioItem sitem)
    {
        if(mode == 1)
        {
            itemIndex = sitem.index;
            // Index 0 stands for "no brow", so it clears both sides and the color choice.
            if (itemIndex == 0) {
                colorIndex = -1;
                leftBrow.clearBitmap();
                rightBrow.clearBitmap();
            } else {
                loadBrow(sitem.path, -1);
            }
        }
        else if(mode == 2)
        {
            // A tint needs a loaded brow. colorIndex indexes Helpers.darkPalette directly.
            if (!leftBrow.isEmpty())
            {
                colorIndex = sitem.index;
                int color = Helpers.darkPalette[colorIndex];
                leftBrow.setTint(color, false);
                rightBrow.setTint(color, false);
            }
            else
            {
                Toast.makeText(owner.context, "Please choose a pattern!", Toast.LENGTH_LONG).show();
            }
        }
        owner.invalidate();
    }

    public void setShowing(boolean show)
    {
        showing = show;
        if(!leftBrow.isEmpty()) {
            leftBrow.setSelected(show);
            rightBrow.setSelected(show);
        }

        // When landmarks are shown, mask mode selects the masks, and other modes select the brows
        // even if none is loaded.
        if(MeraM_Studio.showLandmarks == true)
        {
            if(mode == 3)
            {
                leftMask.setSelected(show);
                rightMask.setSelected(show);
            }
            else
            {
                leftBrow.setSelected(show);
                rightBrow.setSelected(show);
            }
        }
        owner.invalidate();
    }

    public void setBrowValue(int index, int val)
    {
        if(mode == 3)
        {
            // val runs from 0 to 100: 80 gives maskAlpha 160 here or browAlpha 204 below. The
            // index parameter plays no part.
            maskAlpha = (int)(val / 100.0 * 200);
            leftMask.setAlpha(maskAlpha);
            rightMask.setAlpha(maskAlpha);

            // The first nonzero use of mask mode builds the masks in the background.
            if(leftMask.isEmpty()) buildMasksAsync(); //Generate masks
        }
        else
        {
            if(!leftBrow.isEmpty())
            {
                browAlpha = (int)(val / 100.0 * 255);
                leftBrow.setAlpha(browAlpha);
                rightBrow.setAlpha(browAlpha);
            }
            else
            {
                Toast.makeText(owner.context, "Please choose a Eyebrow!", Toast.LENGTH_LONG).show();
            }
        }
        owner.invalidate();
    }

    public void transform(Matrix matrix)
    {
        try
        {
            radius = AppUtil.clamp(matrix.mapRadius(handleRadius), minRadius, maxRadius);
            // Each view receives both the old and the new matrix, and the snapshot views are moved
            // too, so a cancel restores brows at the current zoom.
            leftBrow.transform(lastMatrix, matrix);
            rightBrow.transform(lastMatrix, matrix);
            leftSaved.transform(lastMatrix, matrix);
            rightSaved.transform(lastMatrix, matrix);
            leftMask.transform(lastMatrix, matrix);
            rightMask.transform(lastMatrix, matrix);

            // Points are taken back to photo space with the old matrix, then into screen space
            // with the new one.
            Matrix inverter = new Matrix();
            lastMatrix.invert(inverter);
            inverter.mapPoints(points);
            inverter.mapPoints(basePoints);

            matrix.mapPoints(points);
            matrix.mapPoints(basePoints);
            lastMatrix = new Matrix(matrix);
        }
        catch  (Exception e)
        { e.printStackTrace(); }
    }

    /**
     * Draws the brows through the inverse photo matrix, so they land in photo pixel space; the
     * masks are not drawn here.
     */
    public void drawMatrixed(Canvas canvas)
    {
        try
        {
            Matrix iM = new Matrix();
            owner.getPhotoMatrix().invert(iM);

            {
                if(!leftBrow.isEmpty()) {
                    leftBrow.drawWithMatrix(canvas, iM);
                    rightBrow.drawWithMatrix(canvas, iM);
                }
            }
        }
        catch(Exception e)
        {e.printStackTrace();}
    }

    public void setFacePoints(float[] _points)
    {
        try
        {
            points = new float[20];
            // Copies input landmarks 17 through 26 into slots 0 through 9, so _points must hold at
            // least 27 pairs.
            for(int i = 17, j = 0;i <= 26;++i, ++j)
            {
                points[j * 2 ] = _points[i * 2];
                points[j * 2 + 1] = _points[i * 2 + 1];
            }

            //创建操作基准点
            basePoints = new float[points.length];
            for(int k = 0; k < points.length; k++)
                basePoints[k] = points[k];

            // Bounding box of the first five points, which belong to the left brow.
            float _x0 = points[0], _x1 = points[0], _y0 = points[1], _y1 = points[1];
            for(int i = 1;i < 5;++i)
            {
                _x0 = Math.min(_x0, points[i * 2]);
                _x1 = Math.max(_x1, points[i * 2 ]);
                _y0 = Math.min(_y0, points[i * 2 + 1]);
                _y1 = Math.max(_y1, points[i * 2 + 1]);
            }

            // Padding is half the box height h2: the top rises by 2*h2, the bottom drops by h2 and
            // the right grows by h2. For y from 100 to 140, h2 is 20, so the rect spans y 60 to
            // 160. These rects stay in photo coordinates.
            int h2 = (int)((_y1 - _y0) / 2.0f);
            leftRect = new Rect((int)_x0, (int)_y0 - h2 * 2, (int)_x1 + h2, (int)_y1 + h2);

            // Same box and padding for points 5 to 9, except that the right brow's rect grows to
            // the left.
            _x0 = _x1 = points[10];
            _y0 = _y1 = points[11];
            for(int i = 6;i < 10;++i)
            {
                _x0 = Math.min(_x0, points[i * 2]);
                _x1 = Math.max(_x1, points[i * 2 ]);
                _y0 = Math.min(_y0, points[i * 2 + 1]);
                _y1 = Math.max(_y1, points[i * 2 + 1]);
            }

            h2 = (int)((_y1 - _y0) / 2.0f);
            rightRect = new Rect((int)_x0 - h2, (int)_y0 - h2 * 2, (int)_x1, (int)_y1 + h2);

            // Must come last because the rects above need the points before they are mapped to
            // screen space.
            captureMatrix();
        }
        catch(Exception e)
        {e.printStackTrace();}
    }

    public void drawOverlay(Canvas canvas)
    {
    }

    public void buildBrowMasks()
    {
        try
        {
            Bitmap bmp = ResMgr.getBitmapPath("textures/eyebrow_mask.png", 1);
            Bitmap newBmp, shadowBmp;
            Canvas canvas;
            Paint scalePaint, shadowPaint;
            int imgW, imgH, blurSize;
            int[] offset = new int[2];

            // Mask views are placed with the texture's size from basePoints, the same way as the
            // brows.
            placeBrows(bmp, basePoints, leftMask, rightMask);

            // Left mask
            Matrix invertor = new Matrix();
            owner.getPhotoMatrix().invert(invertor);

            // The view's screen size is converted back to photo pixels, so the mask bitmap matches
            // the photo's resolution.
            imgW = (int)invertor.mapRadius(leftMask.getDisplayWidth());
            imgH = (int)invertor.mapRadius(leftMask.getDisplayHeight());
            newBmp = Bitmap.createBitmap(imgW, imgH, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(newBmp);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            scalePaint = new Paint();
            scalePaint.setFilterBitmap(true);
            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, 0, newBmp.getWidth(), newBmp.getHeight()), scalePaint);

            // Blur the mask edges
            blurSize = imgH / 8;
            shadowPaint = new Paint();
            shadowPaint.setMaskFilter(new BlurMaskFilter(blurSize, BlurMaskFilter.Blur.NORMAL));
            shadowBmp = newBmp.extractAlpha(shadowPaint, offset);
            scalePaint.setColor(Color.WHITE);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(shadowBmp, offset[0], offset[1], scalePaint);
            shadowBmp.recycle();
            // Runs the native heal over the brow rectangle on the mask pixels.
            applyHeal(newBmp, leftRect.left, leftRect.top, leftRect.width(), leftRect.height());
            leftMask.setBitmap(newBmp, false);

            // Right mask
            BitmapHelper.flipH(bmp);

            imgW = (int)invertor.mapRadius(rightMask.getDisplayWidth());
            imgH = (int)invertor.mapRadius(rightMask.getDisplayHeight());
            newBmp = Bitmap.createBitmap(imgW, imgH, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(newBmp);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            scalePaint = new Paint();
            scalePaint.setFilterBitmap(true);
            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, 0, newBmp.getWidth(), newBmp.getHeight()), scalePaint);

            // Blur the mask edges
            blurSize = imgH / 8;
            shadowPaint = new Paint();
            shadowPaint.setMaskFilter(new BlurMaskFilter(blurSize, BlurMaskFilter.Blur.NORMAL));
            shadowBmp = newBmp.extractAlpha(shadowPaint, offset);
            scalePaint.setColor(Color.WHITE);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(shadowBmp, offset[0], offset[1], scalePaint);
            shadowBmp.recycle();
            applyHeal(newBmp, rightRect.left, rightRect.top, rightRect.width(), rightRect.height());
            rightMask.setBitmap(newBmp, false);
            bmp.recycle();
        }
        catch (Exception e)
        {e.printStackTrace();}
    }

    public void buildMasksAsync()
    {
        // Shows a loading indicator, builds the masks off the UI thread, then hides the indicator
        // and redraws.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(owner.context);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                buildBrowMasks();
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                AppUtil.hideLoading();
                owner.invalidate();
            }
        }.execute();
    }

    public void applyHeal(Bitmap bmp, int left, int top, int width, int height)
    {
        try
        {
            int imgW = bmp.getWidth();
            int imgH = bmp.getHeight();
            // Copies the pixels as ARGB ints, lets NativeFunc.procHealColor change the given
            // region, then writes the pixels back.
            int[] pixels = new int[imgW * imgH];
            bmp.getPixels(pixels, 0, imgW, 0, 0, imgW, imgH);
            NativeFunc.procHealColor(pixels, imgW, imgH, left, top, width, height);
            bmp.setPixels(pixels, 0, imgW, 0, 0, imgW, imgH);
        }
        catch(Exception e)
        {e.printStackTrace();}
    }

    public void pressAt(float x, float y)
    {
        try
        {
            if(showing)
            {
                // The right brow gets the press only if the left brow did not grab a handle and is
                // not hidden; presses are ignored while the overlay is hidden.
                leftBrow.pressAt(x, y);

                if (!leftBrow.isHandleActive() && !leftBrow.isHidden())
                    rightBrow.pressAt(x, y);
            }
        }
        catch (Exception e)
        {e.printStackTrace();}
    }

    public void onTouchMove(float x, float y)
    {
        try
        {
            // Both views receive every move and commit; each view decides whether the move applies
            // to it.
            leftBrow.onTouchMove(x, y);
            rightBrow.onTouchMove(x, y);
        }
        catch (Exception ex)
        { ex.printStackTrace(); }
    }

    public void release()
    {
        try
        {
            leftBrow.commit();
            rightBrow.commit();
        }
        catch (Exception ex)
        { ex.printStackTrace(); }
    }

    // Handle touch event
    public void handleTouch(MotionEvent mv)
    {
        try
        {
            // The action is masked so that pointer events are recognised. ACTION_POINTER_UP is not
            // handled, so touchMode stays 2 until the final ACTION_UP.
            switch (mv.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                    downPoint.set(mv.getX(), mv.getY());

                    pressAt(mv.getX(), mv.getY());

                    touchMode = 1;
                    break;
                case MotionEvent.ACTION_UP:
                {
                    release();
                    touchMode = 0;
                } break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    touchMode = 2;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1) {
                        onTouchMove(mv.getX(), mv.getY());
                    }
                    break;
            }

            // Redraws after every event, including those not handled above.
            owner.invalidate();
        }
        catch (Exception e)
        {e.printStackTrace();}
    }
}
