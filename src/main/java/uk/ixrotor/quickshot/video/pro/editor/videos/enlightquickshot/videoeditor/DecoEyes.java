/*
 * Places makeup overlays (eyeball, shadow and layered eye items) on a photo from detected face
 * landmarks, and lets the user pick, fade, move and undo them. setLandmarks extracts 16 eye
 * coordinates, sizes the eyeball boxes and calls beginEdit, which records the photo matrix and
 * moves the landmarks into view space; transformAll keeps items and landmarks in step when that
 * matrix changes. Each kind of overlay is a left/right ItemView pair whose right bitmap is a
 * flipped copy of the left, and eye codes 1, 2 and 3 share slot arrays indexed through getEyeId
 * that the leftEye and rightEye pair draws. selectEye snapshots a slot and its pair so
 * finishEye(false) can restore them, while applyChoice, setEye, setIntensity and touch events
 * change the selected pair. draw renders in view space and drawInPhotoSpace renders through the
 * inverse photo matrix.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.BitmapHelper;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.Log;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.ResMgr;

public class DecoEyes {
    private Mera_Makeup_Ka_View view;
    private Paint paint;
    /**
     * Selected eye code: 1, 2 or 3 for the layered eye slots, 4 for shadow, 5 for eyeballs, 6 for
     * the native intensity path, or -1 when nothing is selected; getEyeId turns codes 1 to 5 into
     * slot indexes.
     */
    private int currentEye = -1;
    /**
     * Set to 1 or 2 by setLandmarks and passed to ResMgr.getBitmapPath for display bitmaps; the
     * loads used for alignment pass 1 instead.
     */
    private int scale = 1;
    /**
     * Sixteen floats, four (x, y) points per eye: indexes 0 to 7 for the first eye, 8 to 15 for
     * the second. They are in photo coordinates until beginEdit maps them into view coordinates,
     * and alignEyes and transformAll rewrite the array in place.
     */
    public float[] landmarks = null;
    /**
     * Set once the leftEye and rightEye pair has been aligned to the landmarks; neither reset nor
     * clearEyes clears it, so later eye items reuse that first placement.
     */
    public boolean baseLoaded = false;

    /**
     * Draws the composed slot bitmaps for eye codes 1, 2 and 3; rightEye is given the flipped
     * copies.
     */
    private ItemView leftEye = new ItemView();
    private ItemView rightEye = new ItemView();
    /**
     * Slot arrays indexed by getEyeId: 0 eyeballs, 1 shadow, 2 to 4 eye codes 1, 3 and 2.
     * Positions and angles start at -1, alphas at 125 on a 0 to 255 scale.
     */
    private int[] positions = new int[10];
    private int[] angles = new int[10];
    private int[] alphas = new int[10];
    private String[] itemPaths = new String[10];
    /**
     * Each non-null bitmaps entry has a matching flippedBitmaps entry made from it by
     * BitmapHelper.getFlipBitmap. Every writer sets both, and clearEyes, loadItem, setEye,
     * finishEye and applyChoice rely on that when they recycle the pair.
     */
    private Bitmap[] bitmaps = new Bitmap[10];
    private Bitmap[] flippedBitmaps = new Bitmap[10];
    private ItemView shadowLeft = new ItemView();
    private ItemView shadowRight = new ItemView();
    private ItemView eyeballLeft = new ItemView();
    private ItemView eyeballRight = new ItemView();

    /**
     * Snapshot of whichever pair selectEye chose; finishEye(false) restores from it and
     * finishEye(true) clears it.
     */
    private ItemView backupLeft = new ItemView();
    private ItemView backupRight = new ItemView();
    /**
     * Position, angle and alpha of the selected slot at selectEye time, in that order.
     */
    private int[] savedValues = new int[3];
    private String savedPath = null;
    /**
     * Gates pressEye; set through setTouchEnabled and cleared by beginEdit, cancelEdit and
     * finishEye.
     */
    private boolean touchEnabled = false;
    private boolean active = true;
    /**
     * Photo matrix at the last beginEdit or transformAll; transformAll needs it to undo the old
     * mapping before applying the new one.
     */
    private Matrix savedMatrix = null;
    private PointF touchStart = new PointF();
    /**
     * 0 idle, 1 a single finger is down and may drag, 2 a second finger went down.
     */
    private int touchState = 0;

    public DecoEyes(Mera_Makeup_Ka_View view) {
        this.view = view;
        this.reset();
    }

    /**
     * Gives every item its handle and scale options and alpha 125; the eyeball pair differs only
     * in its second scale option being true. itemPaths and baseLoaded are left unchanged.
     */
    public void reset() {
        this.touchState = 0;
        this.leftEye.setButtons(false, true, true);
        this.leftEye.setScaleOptions(true, false, true);
        this.leftEye.setAlpha(125);
        this.rightEye.setButtons(false, true, true);
        this.rightEye.setScaleOptions(true, false, true);
        this.rightEye.setAlpha(125);
        this.eyeballLeft.setButtons(false, true, true);
        this.eyeballLeft.setScaleOptions(true, true, true);
        this.eyeballLeft.setAlpha(125);
        this.eyeballRight.setButtons(false, true, true);
        this.eyeballRight.setScaleOptions(true, true, true);
        this.eyeballRight.setAlpha(125);
        this.shadowLeft.setButtons(false, true, true);
        this.shadowLeft.setScaleOptions(true, false, true);
        this.shadowLeft.setAlpha(125);
        this.shadowRight.setButtons(false, true, true);
        this.shadowRight.setScaleOptions(true, false, true);
        this.shadowRight.setAlpha(125);

        // Slot bitmaps are only dereferenced here, not recycled as clearEyes does.
        for(int i = 0; i < 10; ++i) {
            this.angles[i] = -1;
            this.positions[i] = -1;
            this.alphas[i] = 125;
            this.bitmaps[i] = null;
            this.flippedBitmaps[i] = null;
        }

        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
        this.paint.setFilterBitmap(true);
    }

    /**
     * Empties the eyeball and shadow pairs and every slot, recycling each slot bitmap with its
     * flipped copy. The leftEye and rightEye items keep their placement and baseLoaded stays set.
     */
    public void clearEyes() {
        try {
            this.eyeballLeft.clearBitmap();
            this.eyeballLeft.setAlpha(125);
            this.eyeballRight.clearBitmap();
            this.eyeballRight.setAlpha(125);
            this.shadowLeft.clearBitmap();
            this.shadowLeft.setAlpha(125);
            this.shadowRight.clearBitmap();
            this.shadowRight.setAlpha(125);

            for(int i = 0; i < 10; ++i) {
                this.angles[i] = -1;
                this.positions[i] = -1;
                this.alphas[i] = 125;
                if (this.bitmaps[i] != null) {
                    this.bitmaps[i].recycle();
                    this.flippedBitmaps[i].recycle();
                }

                this.bitmaps[i] = null;
                this.flippedBitmaps[i] = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The eyeball and shadow items are drawn only when their left item has content, and the right
     * is assumed to follow the left. The eye items are drawn last, so they sit on top.
     */
    public void draw(Canvas canvas) {
        try {
            if (!this.eyeballLeft.isEmpty()) {
                this.eyeballLeft.draw(canvas);
                this.eyeballRight.draw(canvas);
            }

            if (!this.shadowLeft.isEmpty()) {
                this.shadowLeft.draw(canvas);
                this.shadowRight.draw(canvas);
            }

            this.leftEye.draw(canvas);
            this.rightEye.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Makes eye the current selection and snapshots its slot values and matching item pair for a
     * later finishEye(false). Returns x as the slot alpha in percent and y as its position: alpha
     * 125 gives 125 / 255 * 100 = 49.0, truncated to 49. A code outside 1 to 5 maps to -1, the
     * array access throws, and the caught exception leaves the point at (0, 0) while currentEye
     * keeps the new code.
     */
    public Point selectEye(int eye) {
        Point point = new Point();

        try {
            this.currentEye = eye;
            int eyeId = getEyeId(this.currentEye);
            this.savedValues[0] = this.positions[eyeId];
            this.savedValues[1] = this.angles[eyeId];
            this.savedValues[2] = this.alphas[eyeId];
            this.savedPath = this.itemPaths[eyeId];
            // Codes 1, 2 and 3 all snapshot the shared leftEye and rightEye pair.
            if (this.currentEye == 4) {
                this.backupLeft.copyWithBitmap(this.shadowLeft);
                this.backupRight.copyWithBitmap(this.shadowRight);
            } else if (this.currentEye == 5) {
                this.backupLeft.copyWithBitmap(this.eyeballLeft);
                this.backupRight.copyWithBitmap(this.eyeballRight);
            } else {
                this.backupLeft.copyWithBitmap(this.leftEye);
                this.backupRight.copyWithBitmap(this.rightEye);
            }

            point.x = (int)(this.alphas[eyeId] / 255.0D * 100.0D);
            point.y = this.positions[eyeId];
            this.view.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return point;
    }

    /**
     * Maps eye codes to slot indexes: 5 to 0, 4 to 1, 1 to 2, 3 to 3, 2 to 4; any other code,
     * including 6, gives -1.
     */
    public static int getEyeId(int eye) {
        int eyeId = -1;
        if (eye == 5) {
            eyeId = 0;
        } else if (eye == 4) {
            eyeId = 1;
        } else if (eye == 1) {
            eyeId = 2;
        } else if (eye == 3) {
            eyeId = 3;
        } else if (eye == 2) {
            eyeId = 4;
        }

        return eyeId;
    }

    public Bitmap getEyelineBitmap() {
        // Slot 2 holds eye code 1.
        return this.bitmaps[2];
    }

    public Bitmap getEyelashBitmap() {
        // Slot 4 holds eye code 2.
        return this.bitmaps[4];
    }

    public Bitmap getEyelidBitmap() {
        // Slot 3 holds eye code 3.
        return this.bitmaps[3];
    }

    public Bitmap getShadowBitmap() {
        // The left item's bitmap; the right item holds a flipped copy.
        return this.shadowLeft.getBitmap();
    }

    public Bitmap getEyeballBitmap() {
        return this.eyeballLeft.getBitmap();
    }

    // Fits the item bitmaps to the eye landmarks, using fixed reference points of the item template.
    private void alignEyes(Bitmap bitmap, float[] points, ItemView first, ItemView second) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The landmarks are moved into photo coordinates so they match the template reference
            // points, and mapped back at the end. The array is changed in place, so the caller's
            // landmarks are in view coordinates again only after the last step.
            Matrix inverse = new Matrix();
            this.view.getPhotoMatrix().invert(inverse);
            inverse.mapPoints(points);
            if (first != null) {
                // Four reference points (x, y) in the template bitmap: indexes 0 and 4 are the
                // ends of the axis the item is fitted along, and 2 is the point whose distance
                // from their midpoint sets the vertical scale. The smaller set is used for bitmaps
                // narrower than 400 pixels.
                float[] smallRef = new float[]{81.0F, 112.0F, 178.0F, 80.0F, 275.0F, 125.0F, 172.0F, 141.0F};
                float[] ref = new float[]{111.0F, 132.0F, 207.0F, 100.0F, 305.0F, 146.0F, 203.0F, 161.0F};
                if (bitmap.getWidth() < 400) {
                    ref = smallRef;
                }

                float refCenterX = (ref[0] + ref[4]) / 2.0F;
                float refCenterY = (ref[1] + ref[5]) / 2.0F;
                // Landmark points at indexes 0, 2 and 4 of the first eye play the roles of
                // reference points 0, 2 and 4.
                float centerX = (points[0] + points[4]) / 2.0F;
                float centerY = (points[1] + points[5]) / 2.0F;
                float refSpacing = AppUtil.spacing(ref[0], ref[1], ref[4], ref[5]);
                // Ratio of the AppUtil.spacing of the landmark ends to that of the reference ends,
                // so the template's reference span is stretched onto the eye.
                float scaleX = AppUtil.spacing(points[0], points[1], points[4], points[5]) / refSpacing;
                float refHeight = AppUtil.spacing(ref[2], ref[3], refCenterX, refCenterY);
                // Divided by scaleX again, so scaleY is an extra vertical factor on top of scaleX;
                // with scaleY 1 the template keeps its proportions.
                float scaleY = AppUtil.spacing(points[2], points[3], centerX, centerY) / refHeight / scaleX;
                float refRotation = AppUtil.rotation(ref[0], ref[1], ref[4], ref[5]);
                // Rotation needed to turn the template's reference axis onto the landmark axis.
                float angle = AppUtil.rotation(points[0], points[1], points[4], points[5]) - refRotation;
                // Places the template so its reference centre lands on the landmark centre. With
                // the large reference set refCenter is ((111 + 305) / 2, (132 + 146) / 2) = (208,
                // 139); for a landmark centre (500, 300), scaleX 0.5 and scaleY 1, left = 500 -
                // 208 * 0.5 = 396 and top = 300 - 139 * 0.5 = 230.5.
                float[] bounds = new float[]{centerX - refCenterX * scaleX, centerY - refCenterY * scaleX * scaleY, (width - refCenterX) * scaleX + centerX, scaleY * ((height - refCenterY) * scaleX) + centerY};
                // The two corners go back into view coordinates before the item receives them;
                // rotation is set separately, not built into the corners.
                this.view.getPhotoMatrix().mapPoints(bounds);
                first.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                first.setRotation(angle);
            }

            // Same fitting for the second eye, using landmark indexes 8, 10 and 12 and its own
            // reference set.
            if (second != null) {
                float[] smallRef = new float[]{86.0F, 128.0F, 191.0F, 83.0F, 283.0F, 114.0F, 194.0F, 144.0F};
                float[] ref = new float[]{117.0F, 148.0F, 220.0F, 103.0F, 313.0F, 135.0F, 224.0F, 164.0F};
                if (bitmap.getWidth() < 400) {
                    ref = smallRef;
                }

                float refCenterX = (ref[0] + ref[4]) / 2.0F;
                float refCenterY = (ref[1] + ref[5]) / 2.0F;
                float centerX = (points[8] + points[12]) / 2.0F;
                float centerY = (points[9] + points[13]) / 2.0F;
                float refSpacing = AppUtil.spacing(ref[0], ref[1], ref[4], ref[5]);
                float scaleX = AppUtil.spacing(points[8], points[9], points[12], points[13]) / refSpacing;
                float refHeight = AppUtil.spacing(ref[2], ref[3], refCenterX, refCenterY);
                float scaleY = AppUtil.spacing(points[10], points[11], centerX, centerY) / refHeight / scaleX;
                float refRotation = AppUtil.rotation(ref[0], ref[1], ref[4], ref[5]);
                float angle = AppUtil.rotation(points[8], points[9], points[12], points[13]) - refRotation;
                float[] bounds = new float[]{centerX - refCenterX * scaleX, centerY - refCenterY * scaleX * scaleY, (width - refCenterX) * scaleX + centerX, scaleY * ((height - refCenterY) * scaleX) + centerY};
                this.view.getPhotoMatrix().mapPoints(bounds);
                second.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                second.setRotation(angle);
            }

            // Returns the caller's landmark array to view coordinates.
            this.view.getPhotoMatrix().mapPoints(points);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Item 5 loads straight into the eyeball items and is never aligned. Item 4 is aligned only
     * while the shadow items are not in view, on its own guard. The remaining items are aligned
     * once, guarded by baseLoaded.
     */
    public void loadItem(String path) {
        try {
            Bitmap bitmap;
            Bitmap flipped;
            if (this.currentEye == 5) {
                // Display bitmap at the current scale; the right item gets a flipped copy.
                bitmap = ResMgr.getBitmapPath(path, this.scale);
                this.eyeballLeft.setBitmap(bitmap, false);
                flipped = BitmapHelper.getFlipBitmap(bitmap, 1);
                this.eyeballRight.setBitmap(flipped, false);
            } else if (this.currentEye == 4) {
                // Alignment uses a bitmap loaded with scale 1 so its width matches the reference
                // points and the 400 pixel test; it is recycled once the bounds are set.
                if (!this.shadowLeft.isInView()) {
                    bitmap = ResMgr.getBitmapPath(path, 1);
                    this.alignEyes(bitmap, this.landmarks, this.shadowLeft, this.shadowRight);
                    bitmap.recycle();
                }

                bitmap = ResMgr.getBitmapPath(path, this.scale);
                this.shadowLeft.setBitmap(bitmap, false);
                flipped = BitmapHelper.getFlipBitmap(bitmap, 1);
                this.shadowRight.setBitmap(flipped, false);
            } else {
                if (!this.baseLoaded) {
                    bitmap = ResMgr.getBitmapPath(path, 1);
                    this.alignEyes(bitmap, this.landmarks, this.leftEye, this.rightEye);
                    bitmap.recycle();
                    this.baseLoaded = true;
                }

                // The pair is given the slot arrays before the current slot is replaced below.
                this.leftEye.setBitmaps(this.bitmaps, this.alphas);
                this.rightEye.setBitmaps(this.flippedBitmaps, this.alphas);
                int eyeId = getEyeId(this.currentEye);
                // The previous pair in this slot is recycled before it is overwritten.
                if (this.bitmaps[eyeId] != null) {
                    this.bitmaps[eyeId].recycle();
                    this.flippedBitmaps[eyeId].recycle();
                }

                bitmap = ResMgr.getBitmapPath(path, this.scale);
                this.bitmaps[eyeId] = bitmap;
                this.flippedBitmaps[eyeId] = BitmapHelper.getFlipBitmap(bitmap, 1);
                Log.showMsg("Eye item: Dc=" + this.scale + ". W = " + bitmap.getWidth());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets a slot directly from saved values without selecting it: stores position and path,
     * converts alphaPercent to 0 to 255 and loads the bitmap as loadItem does. Returns false if
     * any step throws, such as for a code outside 1 to 5.
     */
    public boolean setEye(int eye, int position, String path, int alphaPercent) {
        boolean result = true;

        try {
            int eyeId = getEyeId(eye);
            this.positions[eyeId] = position;
            this.itemPaths[eyeId] = path;
            // 50 percent gives 0.5 * 255 = 127.5, truncated to 127.
            this.alphas[eyeId] = (int)(alphaPercent / 100.0F * 255.0F);
            Bitmap bitmap;
            Bitmap flipped;
            if (eye == 5) {
                bitmap = ResMgr.getBitmapPath(path, this.scale);
                this.eyeballLeft.setBitmap(bitmap, false);
                flipped = BitmapHelper.getFlipBitmap(bitmap, 1);
                this.eyeballRight.setBitmap(flipped, false);
                this.eyeballLeft.setAlpha(this.alphas[eyeId]);
                this.eyeballRight.setAlpha(this.alphas[eyeId]);
            } else if (eye == 4) {
                if (!this.shadowLeft.isInView()) {
                    bitmap = ResMgr.getBitmapPath(path, 1);
                    this.alignEyes(bitmap, this.landmarks, this.shadowLeft, this.shadowRight);
                    bitmap.recycle();
                }

                bitmap = ResMgr.getBitmapPath(path, this.scale);
                this.shadowLeft.setBitmap(bitmap, false);
                flipped = BitmapHelper.getFlipBitmap(bitmap, 1);
                this.shadowRight.setBitmap(flipped, false);
                this.shadowLeft.setAlpha(this.alphas[eyeId]);
                this.shadowRight.setAlpha(this.alphas[eyeId]);
            } else {
                // Unlike loadItem, the slot arrays are handed to the pair only on the first
                // aligned load.
                if (!this.baseLoaded) {
                    bitmap = ResMgr.getBitmapPath(path, 1);
                    this.alignEyes(bitmap, this.landmarks, this.leftEye, this.rightEye);
                    this.leftEye.setBitmaps(this.bitmaps, this.alphas);
                    this.rightEye.setBitmaps(this.flippedBitmaps, this.alphas);
                    bitmap.recycle();
                    this.baseLoaded = true;
                }

                if (this.bitmaps[eyeId] != null) {
                    this.bitmaps[eyeId].recycle();
                    this.flippedBitmaps[eyeId].recycle();
                }

                bitmap = ResMgr.getBitmapPath(path, this.scale);
                this.bitmaps[eyeId] = bitmap;
                this.flippedBitmaps[eyeId] = BitmapHelper.getFlipBitmap(bitmap, 1);
                // Each setEye for codes 1 to 3 also sets the pair's own alpha, so the latest such
                // call decides it.
                this.leftEye.setAlpha(this.alphas[eyeId]);
                this.rightEye.setAlpha(this.alphas[eyeId]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Starts an editing session: clears selection and touch state, records the current photo
     * matrix and maps the landmarks with it from photo into view coordinates. Expects landmarks in
     * photo coordinates, as setLandmarks leaves them.
     */
    public void beginEdit() {
        try {
            this.active = false;
            this.touchEnabled = false;
            this.currentEye = -1;
            this.savedMatrix = new Matrix(this.view.getPhotoMatrix());
            this.touchState = 0;
            this.savedMatrix.mapPoints(this.landmarks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears selection and touch state only; items, slots and backups are left as they are.
     */
    public void cancelEdit() {
        try {
            this.active = false;
            this.touchEnabled = false;
            this.currentEye = -1;
            this.touchState = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Settles any selected eye with the same apply flag, then, when applying, passes the view's
     * photo bitmap to Helpers.nativeSetPhoto with the argument 2.
     */
    public void applyEdit(boolean apply) {
        try {
            if (this.currentEye != -1) {
                this.finishEye(apply);
            }

            if (apply) {
                Helpers.nativeSetPhoto(this.view.photoBitmap, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With apply true the backups are dropped and the edits kept. With apply false the slot
     * values, path and item pair are restored from what selectEye saved, and for codes 1 to 3 the
     * slot bitmap is reloaded from savedPath or left null when there was none. Either way the
     * selection ends and every item is deselected.
     */
    public void finishEye(boolean apply) {
        try {
            if (apply) {
                this.backupLeft.clearBitmap();
                this.backupRight.clearBitmap();
            } else {
                int eyeId = getEyeId(this.currentEye);
                this.positions[eyeId] = this.savedValues[0];
                this.angles[eyeId] = this.savedValues[1];
                this.alphas[eyeId] = this.savedValues[2];
                this.itemPaths[eyeId] = this.savedPath;
                if (this.currentEye == 4) {
                    this.shadowLeft.copyFrom(this.backupLeft);
                    this.shadowRight.copyFrom(this.backupRight);
                } else if (this.currentEye == 5) {
                    this.eyeballLeft.copyFrom(this.backupLeft);
                    this.eyeballRight.copyFrom(this.backupRight);
                } else {
                    this.leftEye.copyFrom(this.backupLeft);
                    this.rightEye.copyFrom(this.backupRight);
                    if (this.bitmaps[eyeId] != null) {
                        this.bitmaps[eyeId].recycle();
                        this.flippedBitmaps[eyeId].recycle();
                    }

                    this.bitmaps[eyeId] = null;
                    this.flippedBitmaps[eyeId] = null;
                    if (this.savedPath != null) {
                        // Reloaded at the current scale, matching bitmaps loaded by loadItem and
                        // setEye.
                        Bitmap bitmap = ResMgr.getBitmapPath(this.savedPath, this.scale);
                        this.bitmaps[eyeId] = bitmap;
                        this.flippedBitmaps[eyeId] = BitmapHelper.getFlipBitmap(bitmap, 1);
                    }
                }
            }

            this.currentEye = -1;
            this.touchEnabled = false;
            this.leftEye.setSelected(false);
            this.rightEye.setSelected(false);
            this.eyeballLeft.setSelected(false);
            this.eyeballRight.setSelected(false);
            this.shadowLeft.setSelected(false);
            this.shadowRight.setSelected(false);
            this.view.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies a picked studio item to the selected eye. Index 0 means no item: the path is
     * cleared, the position set to 0 and the bitmaps dropped. Any other index is stored as the
     * position and its path loaded through loadItem; the alpha is left unchanged either way.
     */
    public void applyChoice(MeraM_Studio.StudioItem item) {
        try {
            int eyeId = getEyeId(this.currentEye);
            if (item.index == 0) {
                this.itemPaths[eyeId] = null;
                this.positions[eyeId] = 0;
                if (this.currentEye == 4) {
                    // Shadow and eyeball bitmaps are cleared through their items, while slot
                    // bitmaps are recycled here.
                    this.shadowLeft.clearBitmap();
                    this.shadowRight.clearBitmap();
                } else if (this.currentEye == 5) {
                    this.eyeballLeft.clearBitmap();
                    this.eyeballRight.clearBitmap();
                } else {
                    if (this.bitmaps[eyeId] != null) {
                        this.bitmaps[eyeId].recycle();
                        this.flippedBitmaps[eyeId].recycle();
                    }

                    this.bitmaps[eyeId] = null;
                    this.flippedBitmaps[eyeId] = null;
                }
            } else {
                this.itemPaths[eyeId] = item.path;
                this.positions[eyeId] = item.index;
                this.loadItem(item.path);
            }

            this.view.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Marks the selected pair as selected or not, along with the touch flag; with no selection
     * only the flag changes.
     */
    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
        if (this.currentEye == 4) {
            this.shadowLeft.setSelected(enabled);
            this.shadowRight.setSelected(enabled);
        } else if (this.currentEye == 5) {
            this.eyeballLeft.setSelected(enabled);
            this.eyeballRight.setSelected(enabled);
        } else if (this.currentEye != -1) {
            this.leftEye.setSelected(enabled);
            this.rightEye.setSelected(enabled);
        }

        this.view.invalidate();
    }

    /**
     * At selection 6, the percent is handed to the background task instead of being stored. For
     * eyes 4 and 5 (shadow and eyeballs) the new alpha is pushed to the items right away. For the
     * other slots it is only stored in alphas.
     */
    public void setIntensity(int type, int percent) {
        if (this.currentEye == 6) {
            this.loadEyeAsync(percent);
        } else if (this.currentEye != -1) {
            int eyeId = getEyeId(this.currentEye);
            // 40 percent gives 0.4 * 255 = 102.0, stored as 102.
            this.alphas[eyeId] = (int)(percent / 100.0D * 255.0D);
            if (this.currentEye == 4) {
                this.shadowLeft.setAlpha(this.alphas[eyeId]);
                this.shadowRight.setAlpha(this.alphas[eyeId]);
            } else if (this.currentEye == 5) {
                this.eyeballLeft.setAlpha(this.alphas[eyeId]);
                this.eyeballRight.setAlpha(this.alphas[eyeId]);
            }
        }

        this.view.invalidate();
    }

    /**
     * Re-maps everything after the photo matrix changes to matrix: each item, backups included, is
     * moved from savedMatrix to matrix, and the landmarks go through the inverse of savedMatrix
     * back to photo coordinates and then through matrix. beginEdit sets the savedMatrix this
     * relies on.
     */
    public void transformAll(Matrix matrix) {
        try {
            this.leftEye.transform(this.savedMatrix, matrix);
            this.rightEye.transform(this.savedMatrix, matrix);
            this.eyeballLeft.transform(this.savedMatrix, matrix);
            this.eyeballRight.transform(this.savedMatrix, matrix);
            this.shadowLeft.transform(this.savedMatrix, matrix);
            this.shadowRight.transform(this.savedMatrix, matrix);
            this.backupLeft.transform(this.savedMatrix, matrix);
            this.backupRight.transform(this.savedMatrix, matrix);
            Matrix inverse = new Matrix();
            this.savedMatrix.invert(inverse);
            inverse.mapPoints(this.landmarks);
            matrix.mapPoints(this.landmarks);
            // A copy, so later changes to the caller's matrix don't alter the stored one and the
            // next call starts from this state.
            this.savedMatrix = new Matrix(matrix);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void doNothing(int value) {
    }

    /**
     * Shows the loading indicator on the main thread, calls Helpers.nativeGetPhoto with the view's
     * photo bitmap on a background thread, then hides the indicator and redraws. setIntensity
     * calls it for selection 6.
     */
    public void loadEyeAsync(final int value) {
        (new AsyncTask<Void, Object, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(view.context);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                doNothing(value);
                Helpers.nativeGetPhoto(view.photoBitmap, 2);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                view.invalidate();
            }
        }).execute(new Void[0]);
    }

    /**
     * Draws every pair through the inverse of the photo matrix, taking items placed in view
     * coordinates to photo coordinates. Unlike draw, the eyeball and shadow pairs are drawn even
     * when empty.
     */
    public void drawInPhotoSpace(Canvas canvas) {
        try {
            Matrix inverse = new Matrix();
            this.view.getPhotoMatrix().invert(inverse);
            this.eyeballLeft.drawWithMatrix(canvas, inverse);
            this.eyeballRight.drawWithMatrix(canvas, inverse);
            this.shadowLeft.drawWithMatrix(canvas, inverse);
            this.shadowRight.drawWithMatrix(canvas, inverse);
            this.leftEye.drawWithMatrix(canvas, inverse);
            this.rightEye.drawWithMatrix(canvas, inverse);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the 16 landmark floats from at least 96 face point values: per eye it keeps two
     * points as they are and averages two neighbouring pairs, so landmarks[2] and [3] are the
     * midpoint of the points at indexes 74 to 77. It then picks the load scale, sets the eyeball
     * bounds and calls beginEdit, which moves the landmarks into view coordinates.
     */
    public void setLandmarks(float[] points) {
        try {
            this.landmarks = new float[16];
            this.landmarks[0] = points[72];
            this.landmarks[1] = points[73];
            this.landmarks[2] = (points[74] + points[76]) / 2.0F;
            this.landmarks[3] = (points[75] + points[77]) / 2.0F;
            this.landmarks[4] = points[78];
            this.landmarks[5] = points[79];
            this.landmarks[6] = (points[80] + points[82]) / 2.0F;
            this.landmarks[7] = (points[81] + points[83]) / 2.0F;
            this.landmarks[8] = points[84];
            this.landmarks[9] = points[85];
            this.landmarks[10] = (points[86] + points[88]) / 2.0F;
            this.landmarks[11] = (points[87] + points[89]) / 2.0F;
            this.landmarks[12] = points[90];
            this.landmarks[13] = points[91];
            this.landmarks[14] = (points[92] + points[94]) / 2.0F;
            this.landmarks[15] = (points[93] + points[95]) / 2.0F;
            int newScale = 1;
            // A first eye narrower than 200 photo pixels between points 0 and 4 switches scale to
            // 2; ends at x 300 and 450 give 150 and scale 2.
            if (Math.abs(this.landmarks[4] - this.landmarks[0]) < 200.0F) {
                newScale = 2;
            }

            this.scale = newScale;
            // The eyeball box is centred on the midpoint of the two averaged points and sized from
            // the distance to the raw point at indexes 74 and 75: 1.5 times it to each side, once
            // it up and down. With centre (100, 50) and distance 20 the box is (70, 30, 130, 70)
            // before mapping to view coordinates.
            float centerX = (this.landmarks[2] + this.landmarks[6]) / 2.0F;
            float centerY = (this.landmarks[3] + this.landmarks[7]) / 2.0F;
            float radius = AppUtil.spacing(centerX, centerY, points[74], points[75]);
            RectF rect = new RectF(centerX - 1.5F * radius, centerY - radius, centerX + 1.5F * radius, centerY + radius);
            this.view.getPhotoMatrix().mapRect(rect);
            this.eyeballLeft.setBounds(rect.left, rect.top, rect.right, rect.bottom);
            centerX = (this.landmarks[10] + this.landmarks[14]) / 2.0F;
            centerY = (this.landmarks[11] + this.landmarks[15]) / 2.0F;
            // The second eye uses the point at indexes 86 and 87, which also feeds landmarks[10]
            // and [11].
            radius = AppUtil.spacing(centerX, centerY, points[86], points[87]);
            rect = new RectF(centerX - 1.5F * radius, centerY - radius, centerX + 1.5F * radius, centerY + radius);
            this.view.getPhotoMatrix().mapRect(rect);
            this.eyeballRight.setBounds(rect.left, rect.top, rect.right, rect.bottom);
            this.beginEdit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works only with touch enabled. The left item is pressed first; the right one is pressed only
     * when the left reports neither isHandleActive nor isHidden.
     */
    public void pressEye(float x, float y) {
        try {
            if (this.touchEnabled) {
                if (this.currentEye == 5) {
                    this.eyeballLeft.pressAt(x, y);
                    if (!this.eyeballLeft.isHandleActive() && !this.eyeballLeft.isHidden()) {
                        this.eyeballRight.pressAt(x, y);
                    }
                } else if (this.currentEye == 4) {
                    this.shadowLeft.pressAt(x, y);
                    if (!this.shadowLeft.isHandleActive() && !this.shadowLeft.isHidden()) {
                        this.shadowRight.pressAt(x, y);
                    }
                } else if (this.currentEye != -1) {
                    this.leftEye.pressAt(x, y);
                    if (!this.leftEye.isHandleActive() && !this.leftEye.isHidden()) {
                        this.rightEye.pressAt(x, y);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Moves both items of the selected pair with the same point, and only while touchState is 1.
     */
    public void dragEye(float x, float y) {
        try {
            if (this.touchState == 1) {
                if (this.currentEye == 5) {
                    this.eyeballLeft.onTouchMove(x, y);
                    this.eyeballRight.onTouchMove(x, y);
                } else if (this.currentEye == 4) {
                    this.shadowLeft.onTouchMove(x, y);
                    this.shadowRight.onTouchMove(x, y);
                } else if (this.currentEye != -1) {
                    this.leftEye.onTouchMove(x, y);
                    this.rightEye.onTouchMove(x, y);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Commits the selected pair on finger up; with no selection nothing happens.
     */
    public void releaseEye() {
        try {
            if (this.currentEye == 5) {
                this.eyeballLeft.commit();
                this.eyeballRight.commit();
            } else if (this.currentEye == 4) {
                this.shadowLeft.commit();
                this.shadowRight.commit();
            } else if (this.currentEye != -1) {
                this.leftEye.commit();
                this.rightEye.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The masked action is handled as ACTION_DOWN, ACTION_UP, ACTION_MOVE and ACTION_POINTER_DOWN (a
     * further pointer down). A second finger sets state 2, which stops drags until the next down.
     */
    public void onTouchEvent(MotionEvent event) {
        try {
            switch(event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.touchStart.set(event.getX(), event.getY());
                this.pressEye(event.getX(), event.getY());
                // Set after pressEye, so dragging starts with the next move event.
                this.touchState = 1;
                break;
            case MotionEvent.ACTION_UP:
                this.releaseEye();
                // Back to idle; the next down starts a new drag.
                this.touchState = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.touchState == 1) {
                    this.dragEye(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // ACTION_POINTER_UP is not handled, so lifting the second finger does not return
                // to dragging.
                this.touchState = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
