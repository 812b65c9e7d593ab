package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.BitmapHelper;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.ResMgr;

/**
 * Jewelry layer of the photo view (editor mode 5): earrings (a pair, the right one mirrored),
 * hairband, necklet and glasses, each placed from the face landmarks and then movable by touch,
 * plus the magazine cover (kind 5), which is the view's frame cover. Item bounds are in view
 * coordinates and follow the photo matrix, as in DecoLips.
 */
public class ToneDeco {

    private Mera_Makeup_Ka_View view;
    /**
     * 1 earrings, 2 hairband, 3 necklet, 4 glasses, 5 cover, -1 no list open.
     */
    private int mode = -1;
    /**
     * Index 0 is the right earring; 1..4 are the kinds above (1 the left earring).
     */
    private ItemView[] items = new ItemView[5];
    /**
     * These are snapshots taken by startEditing and put back by endEdit(false).
     */
    private ItemView[] savedItems = new ItemView[5];
    /**
     * Per kind 1..5: the selected list index and the alpha (0..255).
     */
    private int[] selectedIds = new int[6], alphas = new int[6];
    private int[] savedIds = new int[6], savedAlphas = new int[6];
    private Bitmap savedCover = null;
    /**
     * Photo-space places of the parts, from setLandmarks: index as items.
     */
    private RectF[] anchors = null;
    private float tiltAngle = 0;
    /**
     * The matrix last applied to the item bounds, undone by onMatrixChanged.
     */
    private Matrix photoMatrix = null;
    private boolean active = false;
    /**
     * 0 is idle, 1 is one finger pressing an item, and 2 means a second finger went down; moves
     * are ignored until the next down.
     */
    private int touchState = 0;

    public ToneDeco(Mera_Makeup_Ka_View view) {
        this.view = view;
        for (int i = 0; i < items.length; i++) {
            items[i] = new ItemView();
            items[i].setButtons(false, true, true);
            items[i].setScaleOptions(true, false, true);
            savedItems[i] = new ItemView();
        }
        reset();
    }

    public void reset() {
        for (int i = 0; i < items.length; i++) {
            items[i].clearBitmap();
        }
        for (int k = 1; k <= 5; k++) {
            selectedIds[k] = 0;
            // Every kind starts with nothing selected and alpha 230, which the slider shows as
            // 90%.
            setKindAlpha(k, 230);
        }
        mode = -1;
    }

    private void setKindAlpha(int kind, int alpha) {
        alphas[kind] = alpha;
        // Kind 1 drives both earrings. The cover (kind 5) only stores its alpha, since items has
        // no index 5.
        if (kind == 1) items[0].setAlpha(alpha);
        if (kind <= 4) items[kind].setAlpha(alpha);
    }

    public void draw(Canvas canvas) {
        try {
            for (int i = 0; i < items.length; i++) {
                if (!items[i].isEmpty()) items[i].draw(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Photo-space draw for renderToBitmap: the bounds go back through the inverse matrix.
     */
    public void redraw(Canvas canvas) {
        try {
            Matrix matrix = new Matrix();
            // The inverse of the photo matrix takes the view-space bounds back to bitmap pixels.
            view.getPhotoMatrix().invert(matrix);
            for (int i = 0; i < items.length; i++) {
                if (!items[i].isEmpty()) items[i].drawWithMatrix(canvas, matrix);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the list of a kind: returns the slider value (alpha in percent) in x and the selected
     * item in y.
     */
    public Point selectMode(int kind) {
        setEditing(false);
        mode = kind;
        Point progress = new Point();
        // 230 becomes (int) 90.19 = 90. Sending 90 back through onSliderChanged gives 229, not
        // 230.
        progress.x = (int) (alphas[mode] / 255.0 * 100);
        progress.y = selectedIds[mode];
        return progress;
    }

    /**
     * Editor opened: everything is kept so that endEdit(false) can restore it.
     */
    public void startEditing() {
        active = false;
        touchState = 0;
        mode = -1;
        for (int i = 0; i < items.length; i++) {
            // Snapshots each item including its bitmap, so edits in the list don't alter the kept
            // state.
            savedItems[i].copyWithBitmap(items[i]);
        }
        System.arraycopy(selectedIds, 0, savedIds, 0, 6);
        System.arraycopy(alphas, 0, savedAlphas, 0, 6);
        // The cover is kept as a separate copy. It is recycled on Done and handed back on close.
        savedCover = view.frameCover == null ? null : view.frameCover.copy(view.frameCover.getConfig(), false);
    }

    /**
     * No sub-tool to apply here: items take effect when picked.
     */
    public void setActive(boolean active) {
        setEditing(false);
    }

    /**
     * Done keeps the jewelry; close brings back what startEditing kept.
     */
    public void endEdit(boolean applied) {
        try {
            if (!applied) {
                for (int i = 0; i < items.length; i++) {
                    // Each item is cleared before the snapshot is copied back in.
                    items[i].clearBitmap();
                    items[i].copyWithBitmap(savedItems[i]);
                }
                System.arraycopy(savedIds, 0, selectedIds, 0, 6);
                System.arraycopy(savedAlphas, 0, alphas, 0, 6);
                view.setFrameCover(savedCover);
            } else if (savedCover != null) {
                // After Done the kept copy is no longer needed.
                savedCover.recycle();
            }
            // Both ways the snapshots are dropped, so the next startEditing begins fresh.
            savedCover = null;
            for (int i = 0; i < items.length; i++) {
                savedItems[i].clearBitmap();
            }
            setEditing(false);
            mode = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 0 removes the kind's jewel (or the cover); another item is loaded and placed on the
     * face.
     */
    public void onItemSelected(MeraM_Studio.StudioItem item) {
        try {
            if (mode == 5) {
                // Index 0 removes the cover.
                view.setFrameCover(item.index == 0 ? null : ResMgr.getBitmapPath(item.path, 1));
                selectedIds[mode] = item.index;
            } else if (mode >= 1) {
                selectedIds[mode] = item.index;
                if (item.index == 0) {
                    items[mode].clearBitmap();
                    // Removing the earrings clears both of the pair.
                    if (mode == 1) items[0].clearBitmap();
                } else {
                    Bitmap bitmap = ResMgr.getBitmapPath(item.path, 1);
                    // The right earring (index 0) is the mirrored bitmap, placed at its own
                    // anchor.
                    if (mode == 1) place(0, BitmapHelper.getFlipBitmap(bitmap, 1));
                    place(mode, bitmap);
                    // Re-applies the current fine-tune state, so the new jewel is selected if fine
                    // tune is on.
                    setEditing(active);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        view.invalidate();
    }

    /**
     * Sets the bitmap of items[index] at its anchor: the anchor's width, the bitmap's aspect, and
     * the anchor's top (earrings, necklet), bottom (hairband) or centre (glasses).
     */
    private void place(int index, Bitmap bitmap) {
        items[index].setBitmap(bitmap, false);
        // Before setLandmarks, the bitmap is set but not positioned.
        if (anchors == null || photoMatrix == null) return;
        RectF a = anchors[index];
        // The height follows the bitmap's aspect. For example, an anchor 100 wide and a 200x300
        // bitmap give 150.
        float h = a.width() * bitmap.getHeight() / bitmap.getWidth();
        // The hairband (2) is bottom-aligned, the glasses (4) are centred, and the others hang
        // from the top.
        float top = index == 2 ? a.bottom - h : (index == 4 ? a.centerY() - h / 2 : a.top);
        float[] corners = new float[] {a.left, top, a.right, top + h};
        // The two corners go from photo to view coordinates.
        photoMatrix.mapPoints(corners);
        items[index].setBounds(corners[0], corners[1], corners[2], corners[3]);
        items[index].setRotation(tiltAngle);
    }

    public void setEditing(boolean active) {
        this.active = active;
        for (int i = 0; i < items.length; i++) {
            // With mode 1, both earrings are selected together.
            items[i].setSelected(active && (i == mode || (i == 0 && mode == 1)));
        }
        view.invalidate();
    }

    public void onSliderChanged(int id, int progress) {
        if (mode >= 1 && mode <= 4) {
            // Maps 0..100 to a 0..255 alpha: 100 gives 255.
            setKindAlpha(mode, (int) (progress / 100.0 * 255));
        }
        view.invalidate();
    }

    public void onMatrixChanged(Matrix matrix) {
        try {
            for (int i = 0; i < items.length; i++) {
                // Moves every item from the last applied matrix to the new one. The snapshots are
                // moved too, so a close restores them in the right place.
                items[i].transform(photoMatrix, matrix);
                savedItems[i].transform(photoMatrix, matrix);
            }
            // A copy, so a later change to the caller's matrix doesn't shift the reference.
            photoMatrix = new Matrix(matrix);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * landmarks: the 68 points as flat x,y pairs in photo coordinates. The parts are sized from
     * the face width (jaw 0 to 16) and height (brows to chin 8).
     */
    public void setLandmarks(float[] landmarks) {
        try {
            // Point n sits at [2n] and [2n+1]. The face width is the distance between jaw points 0
            // and 16.
            float faceW = AppUtil.spacing(landmarks[0], landmarks[1], landmarks[32], landmarks[33]);
            // The smaller y is the higher brow (points 19 and 24), since y grows downward. Index
            // 17 is the y of chin point 8.
            float browY = Math.min(landmarks[39], landmarks[49]);
            float faceH = landmarks[17] - browY;
            float cx = (landmarks[0] + landmarks[32]) / 2;
            float ew = faceW * 0.15f;
            float bw = faceW * 1.1f;
            anchors = new RectF[5];
            // earrings hang from the lobes, just outside jaw points 2 and 14
            anchors[1] = new RectF(landmarks[4] - ew * 0.8f, landmarks[5], landmarks[4] + ew * 0.2f, landmarks[5] + ew);
            // Mirror of the left anchor: 0.2 of the width inside and 0.8 outside, at jaw point 14.
            anchors[0] = new RectF(landmarks[28] - ew * 0.2f, landmarks[29], landmarks[28] + ew * 0.8f, landmarks[29] + ew);
            // hairband above the forehead, necklet below the chin, glasses on the eye line
            float bandBottom = browY - faceH * 0.3f;
            anchors[2] = new RectF(cx - bw / 2, bandBottom - bw / 4, cx + bw / 2, bandBottom);
            float neckTop = landmarks[17] + faceH * 0.1f;
            // Centred under the chin x (point 8), starting a tenth of the face height below the
            // chin.
            anchors[3] = new RectF(landmarks[16] - bw / 2, neckTop, landmarks[16] + bw / 2, neckTop + bw / 4);
            float eyeX = (landmarks[72] + landmarks[90]) / 2, eyeY = (landmarks[73] + landmarks[91]) / 2;
            // Centred between eye corners 36 and 45, 1.06 face widths wide and a quarter face
            // width high.
            anchors[4] = new RectF(eyeX - faceW * 0.53f, eyeY - faceW / 8, eyeX + faceW * 0.53f, eyeY + faceW / 8);
            // The eye-line angle is given to every item placed afterwards.
            tiltAngle = AppUtil.rotation(landmarks[72], landmarks[73], landmarks[90], landmarks[91]);

            // Kept so that place can map anchors to view space. A new face drops all placed
            // jewels.
            photoMatrix = new Matrix(view.getPhotoMatrix());
            for (int i = 0; i < items.length; i++) {
                items[i].clearBitmap();
            }
            touchState = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While the list is open with fine tune on, a finger moves or resizes the jewel it presses.
     */
    public void onTouchEvent(MotionEvent event) {
        try {
            // Only the jewel kinds 1..4 react to touch; the cover never does.
            if (!active || mode < 1 || mode > 4) return;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    items[mode].pressAt(event.getX(), event.getY());
                    // Both earrings take each gesture, so the pair moves together.
                    if (mode == 1) items[0].pressAt(event.getX(), event.getY());
                    touchState = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchState == 1) {
                        items[mode].onTouchMove(event.getX(), event.getY());
                        if (mode == 1) items[0].onTouchMove(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchState = 2;
                    break;
                case MotionEvent.ACTION_UP:
                    // The press is committed on lift even if a second finger was used.
                    items[mode].commit();
                    if (mode == 1) items[0].commit();
                    touchState = 0;
                    break;
            }
            view.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
