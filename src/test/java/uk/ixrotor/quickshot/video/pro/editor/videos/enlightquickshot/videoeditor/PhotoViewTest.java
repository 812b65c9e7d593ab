/*
 * Drives the makeup view the way the studio does, on a generated 240x320 photo, and checks what
 * each look, decoration, beauty tool and filter does to photoBitmap. setUp builds a plain activity
 * for context, loads the resource header, and hands the photo to native code and to the view. It
 * then fills marks from facialDetect, which must return 1. open pushes the photo to native code,
 * sets the view's mode and starts the native editor. close commits or cancels, ends native editing
 * and pulls the pixels back. Tests compare immutable copies with sameAs to tell whether a step
 * changed, restored or baked the pixels.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.yubitu.android.YouFace.NativeFunc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.ResMgr;

/** Issue 7: the photo view as the studio drives it, on a photo with detected landmarks and the shipped pack. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewTest {

    /**
     * The studio is created with new rather than as an activity, only so the inner StudioItem
     * objects can be constructed.
     */
    private final MeraM_Studio studio = new MeraM_Studio();
    private Mera_Makeup_Ka_View view;
    /**
     * The 140 floats hold 70 (x, y) landmark pairs written by facialDetect.
     */
    private final float[] marks = new float[140];
    /**
     * The view listener increments this, and each look load is expected to raise it exactly once.
     */
    private int loads = 0;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtil.init(a);
        ResMgr.loadHeader(a, R.raw.header_data);
        // a noisy skin tone, so smoothing and filters have something to change
        Bitmap photo = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        // The channels vary from pixel to pixel: red 170–219, green 120–159 and blue 100–129.
        for (int y = 0; y < 320; y++)
            for (int x = 0; x < 240; x++)
                photo.setPixel(x, y, Color.rgb(170 + (x * 7 + y * 13) % 50, 120 + (x * 11 + y * 3) % 40, 100 + (x + y) % 30));
        Helpers.nativeInitPhoto(photo);
        view = new Mera_Makeup_Ka_View(a);
        view.setHintView(new ImageView(a));
        // The view is laid out at 480x640, twice the photo's size, before the bitmap is set.
        view.layout(0, 0, 480, 640);
        view.setBitmap(photo);
        view.setListener(() -> loads++);
        assertEquals(1, NativeFunc.facialDetect(marks, marks.length));
        view.setFaceLandmarks(marks);
    }

    private Bitmap photo() {
        // The copy is immutable, so later edits to photoBitmap cannot alter the snapshot.
        return view.photoBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    private int at(int point) {
        // Landmark n sits at marks[2n] and marks[2n+1], truncated to int. For example, point 62
        // reads marks[124] and marks[125].
        return view.photoBitmap.getPixel((int) marks[point * 2], (int) marks[point * 2 + 1]);
    }

    private MeraM_Studio.StudioItem item(String path, int index) {
        MeraM_Studio.StudioItem it = studio.new StudioItem();
        it.path = path;
        it.index = index;
        // Only the file name without its extension is kept, so youlook_makeup/Lifetime.yol becomes
        // Lifetime, and a bare Color stays Color.
        it.name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\..*", "");
        return it;
    }

    // filter lists drop the 3-letter prefix of the icon name
    private MeraM_Studio.StudioItem filter(String path) {
        MeraM_Studio.StudioItem it = item(path, 0);
        // For example, tf_Cool becomes Cool.
        it.name = it.name.substring(3);
        return it;
    }

    // what showEditor / endEditing do around the view
    private void open(int mode) {
        Helpers.nativeSetPhoto(view.photoBitmap, 1);
        view.applyEtMode(mode);
        NativeFunc.onStartEditor(mode);
    }

    private void close(boolean done) {
        // The view commits or discards its edit first. Native editing then ends, and the resulting
        // pixels are copied back into photoBitmap.
        view.commitEdit(done);
        NativeFunc.onEndEditor(done ? 1 : 0);
        Helpers.nativeGetPhoto(view.photoBitmap, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void makeupLookFromItsYolChangesTheRenderedPhoto() {
        // Pixel (2, 2) lies away from the face, so a change there shows a filter applied to the
        // whole photo.
        int corner = view.photoBitmap.getPixel(2, 2);
        view.loadYoulookItem(1, "youlook_makeup/Lifetime.yol");
        idle();
        assertEquals(1, loads);
        assertEquals("Lifetime", view.makeupData.name);
        assertNotEquals(corner, view.photoBitmap.getPixel(2, 2)); // beauty + Warm lookup filter
        int filteredLips = at(62);
        // The landmark 62 pixel changes only after renderToBitmap, so the decorations are not in
        // photoBitmap until they are baked.
        view.renderToBitmap(); // lipstick, brows, eyes baked in
        assertNotEquals(filteredLips, at(62));
    }

    @Test
    public void cosplayLookFromItsYolChangesTheRenderedPhoto() {
        int corner = view.photoBitmap.getPixel(2, 2);
        view.loadCosplayItem(1, "youlook_cosplay/Carnival.yol");
        idle();
        assertEquals(1, loads);
        assertEquals("Carnival", view.makeupData.name);
        assertNotEquals(corner, view.photoBitmap.getPixel(2, 2)); // Sunset curve
        Bitmap filtered = photo();
        view.renderToBitmap(); // eyes, lips, halloween items and hair baked in
        assertFalse(filtered.sameAs(view.photoBitmap));
    }

    @Test
    public void aMissingLookStillFinishesAndLeavesThePhoto() {
        Bitmap before = photo();
        // A look file that cannot be loaded still calls the listener once and leaves the pixels
        // untouched, even after rendering.
        view.loadYoulookItem(3, "youlook_makeup/Nothing.yol");
        idle();
        assertEquals(1, loads);
        view.renderToBitmap();
        assertTrue(before.sameAs(view.photoBitmap));
    }

    @Test
    public void eachDecorationFromAnItemIsBakedByRenderToBitmap() {
        // Each row is {editor mode, deco point, item path}.
        Object[][] cases = {
            {1, 1, "eyes_eyebrow/b01.png"}, {2, 1, "eyes_eyeline/l01.png"}, {2, 5, "eyes_eyeball/e01.png"},
            {3, 3, "face_blusher/f01.png"}, {4, 1, "ic_face_hairs/h01.png"}, {5, 1, "jewel_earring/r01.png"},
            {5, 2, "jewel_hairband/n01.png"}, {5, 3, "jewel_necklet/k01.png"}, {5, 4, "jewel_glasses/g01.png"},
            {5, 5, "main_covers/c01.png"}, {10, 1, "cosplay_eyes/ce_01.png"}, {10, 4, "cosplay_hallo/ch_01.png"},
        };
        for (Object[] c : cases) {
            // Resetting and reapplying the landmarks gives every case the same starting photo.
            view.resetAll();
            view.setFaceLandmarks(marks);
            Bitmap before = photo();
            open((Integer) c[0]);
            view.getDecoPoint((Integer) c[1]);
            view.applyItem(item((String) c[2], 1));
            view.endSubMode(true);
            close(true);
            // After a committed close the pixels are still unchanged. Only renderToBitmap draws
            // the decoration in.
            assertTrue("unbaked " + c[2], before.sameAs(view.photoBitmap));
            view.renderToBitmap();
            assertFalse("not baked " + c[2], before.sameAs(view.photoBitmap));
        }
    }

    @Test
    public void lipColourAndJewelryCancelledWithTheirEditorAreNotBaked() {
        Bitmap before = photo();
        open(3);
        view.getDecoPoint(1);
        // This applies lip colour index 2 in mode 3. Both this and the jewelry below are cancelled
        // with close(false), so rendering adds nothing.
        view.applyItem(item("Color", 2));
        close(false);
        open(5);
        view.getDecoPoint(3);
        view.applyItem(item("jewel_necklet/k01.png", 1));
        view.getDecoPoint(5);
        view.applyItem(item("main_covers/c01.png", 1));
        close(false);
        view.renderToBitmap();
        assertTrue(before.sameAs(view.photoBitmap));
    }

    @Test
    public void beautyToolSubToolApplyAndCancel() {
        Bitmap before = photo();
        open(15);
        view.getDecoPoint(MakeUp_Face.MODE_SMOOTH);
        // Smoothing at strength 80 changes the pixels live, and endSubMode(false) restores them
        // exactly.
        view.setDecoValue(1, 80);
        idle();
        assertFalse(before.sameAs(view.photoBitmap));
        view.endSubMode(false); // cancel: the photo as the tool started
        assertTrue(before.sameAs(view.photoBitmap));
        view.getDecoPoint(MakeUp_Face.MODE_WHITEN);
        view.setDecoValue(1, 80);
        idle();
        Bitmap whitened = photo();
        // Committing the whitening sub-tool and then the editor keeps exactly the live whitened
        // pixels.
        view.endSubMode(true);
        close(true);
        assertTrue(whitened.sameAs(view.photoBitmap));
        assertFalse(before.sameAs(view.photoBitmap));
    }

    @Test
    public void skinColourPresetsTintTheSkinEachInItsOwnColour() {
        open(15);
        view.getDecoPoint(MakeUp_Face.MODE_PRESET);
        view.setDecoValue(1, 80);
        view.applyItem(item("Color", 0));
        idle();
        Bitmap first = photo();
        // The first and last palette entries are compared, so the two tints must differ.
        view.applyItem(item("Color", Helpers.skinPalette.length - 1));
        idle();
        assertFalse(first.sameAs(view.photoBitmap));
    }

    @Test
    public void hairReshapeTakesOnlyStrokesThatStayOnTheHair() {
        open(4);
        view.getDecoPoint(1);
        view.applyItem(item("ic_face_hairs/h01.png", 1));
        Bitmap hair = view.hairDeco.getHairBitmap();
        Bitmap before = hair.copy(Bitmap.Config.ARGB_8888, false);
        // The hair bounds are read by reflection. The first stroke ends 30 px outside the left
        // edge and is ignored; the second ends a quarter width left of centre, still on the hair,
        // and reshapes it.
        RectF on = ReflectionHelpers.getField(view.hairDeco, "bounds");
        stroke(on.centerX(), on.centerY(), on.left - 30, on.centerY()); // ends left of the hair
        assertTrue(before.sameAs(hair));
        stroke(on.centerX(), on.centerY(), on.centerX() - on.width() / 4, on.centerY());
        assertFalse(before.sameAs(hair));
    }

    @Test
    public void pinchAfterAOneFingerMoveDoesNotMoveThePhoto() {
        // This is the same one-finger move then pinch as in the gallery viewer, applied to the
        // photo matrix instead.
        view.handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
        view.handleTouch(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 230, 300, 0));
        float[] before = new float[9];
        view.getPhotoMatrix().getValues(before);
        // a second finger lands and the two stay where they are
        view.handleTouch(CropTest.twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 230, 330, 300));
        view.handleTouch(CropTest.twoFingers(MotionEvent.ACTION_MOVE, 230, 330, 300));
        float[] after = new float[9];
        view.getPhotoMatrix().getValues(after);
        assertEquals(before[2], after[2], 0.5f);
        assertEquals(before[5], after[5], 0.5f);
    }

    /**
     * A stroke is a down, one move and an up, followed by an idle so posted work runs.
     */
    private void stroke(float x0, float y0, float x1, float y1) {
        view.handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.handleTouch(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.handleTouch(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    @Test
    public void lutAndCurveFiltersChangePixelsAndTheEditorCommitsOrRestores() {
        Bitmap before = photo();
        open(16);
        // Deco point 2 takes a lookup-table filter, and cancelling the editor restores the photo
        // exactly.
        view.getDecoPoint(2);
        view.applyItem(filter("ic_beauty_texfilter/tf_Cool.png"));
        idle();
        Bitmap lut = photo();
        assertFalse(before.sameAs(lut));
        close(false);
        assertTrue(before.sameAs(view.photoBitmap));

        open(16);
        // Deco point 3 takes a curve filter whose result differs from the lookup filter's, and
        // committing keeps it.
        view.getDecoPoint(3);
        view.applyItem(filter("ic_beauty_curves/cv_Vivid.png"));
        idle();
        Bitmap curve = photo();
        assertFalse(before.sameAs(curve));
        assertFalse(lut.sameAs(curve));
        close(true);
        assertTrue(curve.sameAs(view.photoBitmap));
    }

    @Test
    public void decorationsFollowZoomSoTheBakeIsTheSame() {
        Bitmap[] baked = new Bitmap[2];
        for (int zoom = 0; zoom < 2; zoom++) {
            view.resetAll();
            view.setFaceLandmarks(marks);
            open(5);
            view.getDecoPoint(4);
            view.applyItem(item("jewel_glasses/g01.png", 1));
            // The second pass zooms to 250 before closing. Equal bakes show the glasses' placement
            // is independent of the view's zoom.
            if (zoom == 1) view.setZoomVal(250);
            close(true);
            view.renderToBitmap();
            baked[zoom] = photo();
        }
        assertTrue(baked[0].sameAs(baked[1]));
    }
}
