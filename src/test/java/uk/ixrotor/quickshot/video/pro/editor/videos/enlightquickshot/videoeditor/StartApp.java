package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import promo.PromoServer;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.LibNet;

/**
 * The start (README), not part of the test suite: runs the home screen as the launcher starts it
 * (or, with -Dimage=PATH, as another app's VIEW intent for that image does), with the promo
 * stand-in on 127.0.0.1, taps Allow on the storage permission dialog, lets the loading finish and
 * writes a screenshot of what is shown (-Dshot=PATH, default target/start-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The promo server must be up and LibNet pointed at it before any screen is built, so
        // every promo call of the run goes to 127.0.0.1.
        PromoServer promo = PromoServer.start();
        LibNet.BASE_URL = promo.baseUrl();
        // Robolectric reports no camera until one is added. This one faces back with its image
        // turned 90 degrees, as on a portrait phone.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        Application app = RuntimeEnvironment.getApplication();
        // Empty, the default, means a launcher start. Any other value is a path to an image.
        String image = System.getProperty("image", "");
        Intent intent = image.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(image).getAbsoluteFile()), "image/*");
        // The start activity is resolved from the manifest's intent filters, as the system does.
        // If none matches, ri is null and the run stops here.
        intent.setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ActivityController<? extends Activity> home = Robolectric.buildActivity(
                Class.forName(ri.activityInfo.name).asSubclass(Activity.class), intent).setup();
        Activity shown = home.get();
        settle();

        // the permission dialog: the screen pauses, the user taps Allow, the result comes back
        String[] asked = shadowOf(shown).getLastRequestedPermission().requestedPermissions;
        home.pause();
        // Granted before the result is delivered, so a permission check inside the callback
        // already sees it.
        shadowOf(app).grantPermissions(asked);
        shown.onRequestPermissionsResult(shadowOf(shown).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_GRANTED});
        home.resume();
        settle();

        // a screen the home screen opened (the studio for an image) is started and shown
        Intent next = shadowOf(shown).getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadowOf(shown).getNextStartedActivity();
        // A launcher start is shot on the home screen itself. Only an image start follows on to
        // the next screen.
        if (next != null && !image.isEmpty()) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            settle();
        }

        String shot = System.getProperty("shot", "target/start-screen.png");
        writeScreenshot(shown, new File(shot).getAbsoluteFile());
        promo.stop();
    }

    /** Runs the main thread while the background work (loading, promo calls) finishes. */
    private static void settle() throws InterruptedException {
        // 40 rounds of 250 ms looper time and a 100 ms sleep give 10 s on the main looper's clock
        // and about 4 s of real time for background threads.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(100);
        }
    }

    /** Draws the activity's window and the dialogs over it, as the screen shows them. */
    private static void writeScreenshot(Activity activity, File out) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // With w360dp-h640dp at xhdpi (2 px per dp) the screen is 720 x 1280 px.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Dialogs of this activity carry its window token. Roots with another token belong to
        // other windows and are left out.
        IBinder token = ((WindowManager.LayoutParams) decor.getLayoutParams()).token;
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            if (((WindowManager.LayoutParams) root.getLayoutParams()).token != token
                    || root.getVisibility() != View.VISIBLE || root.getWidth() == 0) continue;
            // Save and restore undo each translate, so the offsets of successive roots do not add
            // up.
            int save = canvas.save();
            // Smaller roots such as dialogs are centred: one 600 px wide over a 720 px window is
            // drawn from x = 60.
            canvas.translate((bmp.getWidth() - root.getWidth()) / 2f, (bmp.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot: " + out);
    }
}
