/*
 * Robolectric tests for the crop screen Mera_Photo_Crop_Activity and its MCropView, using a 60x40
 * PNG whose pixel colours encode their own coordinates. The first test drags a frame corner,
 * rotates, flips, picks a square ratio, and checks the result file's size and pixels. The second
 * starts the screen with only a file Uri as data. The third checks that a second finger landing
 * mid-drag leaves the photo's translation alone. Touch points come from mapping crop-frame
 * coordinates through the view's photo matrix and adding the view's window offset. twoFingers
 * builds the two-pointer events that the pinch tests use.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.BitmapHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {

    /**
     * Red is 4x and green 6y, so inside 60x40 each channel stays below 256 (59*4=236, 39*6=234)
     * and no two pixels share a colour, letting a pixel's position be read back from its colour.
     */
    private static int colorAt(int x, int y) {
        return Color.rgb(x * 4, y * 6, 128);
    }

    private File photo;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs on the calling thread, so loading and saving finish within the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bitmap src = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 60; x++) src.setPixel(x, y, colorAt(x, y));
        // PNG is lossless, so the exact colours survive and can be compared with equality.
        photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            src.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void squareRotateFlipThenDoneReturnsCroppedFile() throws Exception {

        // as the studio starts it
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Mera_Photo_Crop_Activity.class);
        // The studio's tool value; with it the tools layout is expected to show.
        i.putExtra("EditTool", "1");
        i.putExtra("PhotoFile", photo.getAbsolutePath());
        Mera_Photo_Crop_Activity a = Robolectric.buildActivity(Mera_Photo_Crop_Activity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.crop_tools_layout).getVisibility());

        // a drag from the frame's top-left corner, where the screen shows it, moves that corner only
        MCropView view = MCropView.instance;
        // The crop rect is in photo pixels; the photo matrix maps its corner to view coordinates,
        // and the window offset turns those into a touch point.
        Rect frame = view.getCropRect();
        float[] corner = {frame.left, frame.top};
        view.getPhotoMatrix().mapPoints(corner);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + corner[0], y = at[1] + corner[1];
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A single move of +20 px on both axes drags the corner inward.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 20, y + 20, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 20, y + 20, 0));
        Rect resized = view.getCropRect();
        assertTrue(resized.left > frame.left && resized.top > frame.top);
        // A tolerance of 1 allows for rounding as screen deltas are mapped back into photo pixels.
        assertEquals(frame.right, resized.right, 1);
        assertEquals(frame.bottom, resized.bottom, 1);

        a.findViewById(R.id.crop_action_rotate_cw_90).performClick();
        a.findViewById(R.id.crop_action_flip_h).performClick();
        a.findViewById(R.id.crop_action_mode_16_9).performClick(); // the 1:1 ratio
        Rect crop = MCropView.instance.getCropRect();
        // Square within one pixel of rounding.
        assertEquals(crop.width(), crop.height(), 1);

        a.findViewById(R.id.crop_tools_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result intent names the cropped file in this extra.
        Bitmap out = BitmapFactory.decodeFile(shadowOf(a).getResultIntent().getStringExtra("FilePath"));
        // The crop rect is in the turned and mirrored photo's coordinates. Output (a, b) comes
        // from source column crop.top + b and row crop.left + a, e.g. out (0,0) holds the source
        // pixel at x = crop.top, y = crop.left.
        assertEquals(crop.width(), out.getWidth());
        assertEquals(crop.height(), out.getHeight());
        // turning clockwise then mirroring left-right transposes the photo
        for (int[] p : new int[][] {{0, 0}, {out.getWidth() - 1, out.getHeight() - 1}})
            assertEquals(colorAt(crop.top + p[1], crop.left + p[0]), out.getPixel(p[0], p[1]));
    }

    @Test
    public void photoUriWithNoExtrasIsCropped() {
        // BitmapHelper's Uri decoder reads its static context, so it is set before a Uri-only
        // start.
        BitmapHelper.init(RuntimeEnvironment.getApplication()); // as the home screen does
        // as another app might send it: the photo as the intent's data, nothing else
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Mera_Photo_Crop_Activity.class).setData(Uri.fromFile(photo));
        Mera_Photo_Crop_Activity a = Robolectric.buildActivity(Mera_Photo_Crop_Activity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Done is pressed at once, with the default frame.
        a.findViewById(R.id.crop_tools_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void pinchAfterAFrameDragDoesNotMoveThePhoto() {
        // No EditTool extra here, only the photo path.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Mera_Photo_Crop_Activity.class).putExtra("PhotoFile", photo.getAbsolutePath());
        Mera_Photo_Crop_Activity a = Robolectric.buildActivity(Mera_Photo_Crop_Activity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        MCropView.instance.getLocationInWindow(at);
        // The view's centre in window coordinates; the first finger lands 40 px to its left.
        float x = at[0] + MCropView.instance.getWidth() / 2f, y = at[1] + MCropView.instance.getHeight() / 2f;
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x - 40, y, 0));
        // One finger moves 30 px right before the second arrives.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x - 10, y, 0));
        float[] before = new float[9];
        // Snapshot of the photo matrix after the one-finger drag, to compare with after the pinch
        // starts.
        MCropView.instance.getPhotoMatrix().getValues(before);
        // a second finger lands and the two stay where they are
        a.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 10, x + 90, y));
        a.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, x - 10, x + 90, y));
        float[] after = new float[9];
        MCropView.instance.getPhotoMatrix().getValues(after);
        // Matrix values 2 and 5 are the x and y translation; half a pixel of drift is allowed.
        assertEquals(before[2], after[2], 0.5f);
        assertEquals(before[5], after[5], 0.5f);
    }

    /** Two fingers on one row; the photo view and viewer tests pinch with it too. */
    static MotionEvent twoFingers(int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        // Ids 0 and 1 match the pointer indices, so index and id lookups agree.
        for (int p = 0; p < 2; p++) {
            ids[p] = new MotionEvent.PointerProperties();
            ids[p].id = p;
            at[p] = new MotionEvent.PointerCoords();
            at[p].x = p == 0 ? x0 : x1;
            at[p].y = y;
        }
        // Down time 0 and event time 20; after the arrays come meta state 0, button state 0, x and
        // y precision 1, then device, edge flags, source and flags all 0.
        return MotionEvent.obtain(0, 20, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
