/*
 * Robolectric tests for the camera screen MainCam_Wali, following the intent that hands a photo on
 * to MeraM_Studio. A shadow camera replaces the hardware so that a shutter press delivers real
 * JPEG bytes. setUp registers a back and a front camera with their sensor orientations. It also
 * makes AsyncTask work run inline, so anything the screen starts finishes inside the test. One
 * test checks the saved shot is turned upright and the screen finishes; the other checks that a
 * gallery pick is passed on as the next intent's data.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest {

    /** The device's camera: a shot delivers a real 40x30 JPEG frame. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Calls the shutter and then the JPEG callback synchronously with a null camera; the raw
         * callback is never called.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A landscape frame, 40 wide by 30 high, so a quarter turn shows up in the saved size.
            Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xFF3366CC);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Called without a null check, so the screen must pass a shutter callback.
            shutter.onShutter();
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back sensor at 90 and a front one at 270; both need a quarter turn to stand upright.
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // Runs each AsyncTask on the calling thread, so its result is ready when the click
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void shutterSavesPhotoAndOpensStudio() {
        MainCam_Wali a = Robolectric.buildActivity(MainCam_Wali.class).setup().get();
        a.findViewById(R.id.btn_camera_shutter).performClick();
        // Drains main-looper messages queued by the shot before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MeraM_Studio.class.getName(), next.getComponent().getClassName());
        // The studio receives the saved photo as a file path in this extra.
        String path = next.getStringExtra("PhotoFile");
        Bitmap saved = BitmapFactory.decodeFile(path);
        // the front camera's frame is turned upright: 40x30 becomes 30x40
        assertEquals(30, saved.getWidth());
        assertEquals(40, saved.getHeight());
        // The camera screen closes itself after handing the photo on.
        assertTrue(a.isFinishing());
    }

    @Test
    public void galleryPickOpensStudioWithThePhoto() {
        MainCam_Wali a = Robolectric.buildActivity(MainCam_Wali.class).setup().get();
        a.findViewById(R.id.btn_camera_gallery).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        // The pick goes through the system document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Delivers the picker's result to the activity as if the user had chosen the photo.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MeraM_Studio.class.getName(), next.getComponent().getClassName());
        // The content Uri is passed on unchanged as the intent's data, not as a file path.
        assertEquals(photo, next.getData());
        assertTrue(a.isFinishing());
    }
}
