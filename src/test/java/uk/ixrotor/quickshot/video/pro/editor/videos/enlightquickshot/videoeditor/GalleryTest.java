/*
 * Tests the saved-photo gallery screen and the single-photo viewer it opens, running under
 * Robolectric with native graphics. setUp empties the shared base folder and writes three PNGs of
 * widths 30, 40 and 50 pixels whose modification times are one minute apart, so a photo can be
 * told apart by its width alone. openGallery and longPress drive the screen as a user would. Each
 * test then checks the grid, the long-press option dialog (delete, share, Facebook post) or the
 * viewer's next and previous stepping against those files. AsyncTask bodies run inline, so loaded
 * results are ready once the main looper is idled.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.cloud.FbMgr;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.PrefSave;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    private final File[] photos = new File[3];

    @Before
    public void setUp() throws Exception {
        // Every AsyncTask body runs on the calling thread, so the gallery's background work has
        // finished by the time the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a fresh start has no Facebook session (another test class may have left one open);
        // closing it also drops the token the stand-in keeps, or the next session opens with it
        if (com.facebook.Session.getActiveSession() != null) com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
        // With no active session, the first Facebook click in shareAndFacebookOptionsSendThePhoto
        // takes the not-logged-in path.
        com.facebook.Session.setActiveSession(null);
        // what the home screen sets up before it opens the gallery
        Meri_Main_Launcher_Activity.screenWidth = 480;
        Meri_Main_Launcher_Activity.screenHeight = 800;
        // ImageLoader is a process-wide singleton, and this guard keeps a later setUp from
        // initialising it a second time.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        File folder = new File(Meri_Main_Launcher_Activity.baseFolder);
        // The folder must exist before listFiles, which returns null for a missing directory and
        // would make the delete loop throw.
        folder.mkdirs();
        // baseFolder is fixed when the class loads, so photos saved by other test classes are there too
        for (File f : folder.listFiles()) f.delete();
        for (int i = 0; i < 3; i++) {
            photos[i] = new File(folder, "photo" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(photos[i])) {
                // The width is 30 + 10*i, giving 30, 40 and 50 px for photos 0, 1 and 2. The
                // viewer tests identify the shown photo by this width.
                Bitmap.createBitmap(30 + 10 * i, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Photo i is stamped i minutes after a common base, so photo2 is newest. Newest-first
            // order makes grid positions 0, 1 and 2 hold photo2, photo1 and photo0.
            photos[i].setLastModified(1_600_000_000_000L + i * 60_000L);
        }
    }

    private Meri_Gallery_Ki_Photos openGallery() {
        // setup() takes the activity through create, start and resume, and idling the main looper
        // then runs the work it posted, so the adapter is filled.
        Meri_Gallery_Ki_Photos a = Robolectric.buildActivity(Meri_Gallery_Ki_Photos.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private Dialog longPress(Meri_Gallery_Ki_Photos a, int position) {
        // The cell is built from the adapter rather than taken from laid-out grid children, then
        // handed to the long-click listener directly. The dialog returned is the option sheet that
        // the long press shows.
        View cell = a.adapter.getView(position, null, a.gridView);
        a.gridView.getOnItemLongClickListener().onItemLongClick(a.gridView, cell, position, position);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsSavedPhotosAndDeletesAfterConfirm() {
        Meri_Gallery_Ki_Photos a = openGallery();
        assertEquals(3, a.gridView.getAdapter().getCount());
        // newest first
        assertEquals(photos[2].getAbsolutePath(), a.adapter.getPath(0));

        // Position 0 is photo2. Delete only opens a confirm dialog, so the file must still exist
        // until OK is clicked.
        longPress(a, 0).findViewById(R.id.btnDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(photos[2].exists());
        confirm.findViewById(R.id.btnOk).performClick();
        assertFalse(photos[2].exists());
        // The count drops from 3 to 2, showing the adapter was refreshed as well as the file
        // removed.
        assertEquals(2, a.gridView.getAdapter().getCount());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAndFacebookOptionsSendThePhoto() {
        Meri_Gallery_Ki_Photos a = openGallery();
        // Position 1 is photo1. With no session, the Facebook option shows only a toast and posts
        // nothing.
        longPress(a, 1).findViewById(R.id.facebookButton).performClick();
        assertEquals("Please login Facebook!", ShadowToast.getTextOfLatestToast());
        // logged in through the stand-in as the settings screen does it
        final List<String> results = new ArrayList<>();
        PrefSave.init(a);
        // The listener records every callback's text in order, so the posting result is read from
        // the end of the list.
        FbMgr.setAuthListener(new FbMgr.AuthListener() {
            public void onLoggedIn(String name) { results.add("in " + name); }
            public void onResult(boolean ok, String msg) { results.add(msg); }
            public void onError(String msg) { results.add(msg); }
        });
        FbMgr.startAuthor();
        // Idling lets the login's posted callbacks run before the second Facebook click.
        shadowOf(Looper.getMainLooper()).idle();
        longPress(a, 1).findViewById(R.id.facebookButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Photo Posted Successfully", results.get(results.size() - 1));

        longPress(a, 1).findViewById(R.id.btnShare).performClick();
        // Share starts a chooser wrapping an ACTION_SEND intent. The stream URI ending in photo1's
        // file name shows that the long-pressed cell's photo is sent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(photos[1].getName()));
    }

    @Test
    public void viewerOpensFromGridAndStepsThroughPhotos() {
        Meri_Gallery_Ki_Photos g = openGallery();
        // Position 0 is photo2. Robolectric records the started intent without launching anything,
        // so the viewer is built by hand from that intent.
        g.gridView.performItemClick(null, 0, 0);
        Intent open = shadowOf(g).getNextStartedActivity();
        ImageViewer v = Robolectric.buildActivity(ImageViewer.class, open).setup().get();
        // 50 px wide means the viewer opened on photo2, the newest.
        assertEquals(50, v.currentView.bitmap.getWidth());

        // Next steps to older photos: photo1 is 40 px, then photo0 is 30 px and is last, so the
        // next button hides there.
        v.nextButton.performClick();
        assertEquals(40, v.currentView.bitmap.getWidth());
        assertEquals(View.VISIBLE, v.prevButton.getVisibility());
        v.nextButton.performClick();
        assertEquals(30, v.currentView.bitmap.getWidth());
        assertEquals(View.GONE, v.nextButton.getVisibility());
        // Previous goes back from photo0 to photo1, which is 40 px wide.
        v.prevButton.performClick();
        assertEquals(40, v.currentView.bitmap.getWidth());
    }

    @Test
    public void viewerPinchAfterAOneFingerMoveDoesNotMoveThePhoto() {
        Meri_Gallery_Ki_Photos g = openGallery();
        g.gridView.performItemClick(null, 0, 0);
        ImageViewer v = Robolectric.buildActivity(ImageViewer.class, shadowOf(g).getNextStartedActivity()).setup().get();
        // One finger goes down at (200, 300) and moves 30 px right. The matrix is sampled after
        // this move, so only the later pinch is measured.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 230, 300, 0));
        float[] before = new float[9];
        v.currentView.getImageMatrix().getValues(before);
        // a second finger lands and the two stay where they are
        v.dispatchTouchEvent(CropTest.twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 230, 330, 300));
        v.dispatchTouchEvent(CropTest.twoFingers(MotionEvent.ACTION_MOVE, 230, 330, 300));
        float[] after = new float[9];
        v.currentView.getImageMatrix().getValues(after);
        // Indices 2 and 5 of an Android Matrix are the X and Y translation. Staying within half a
        // pixel means the second finger landing did not shift the photo.
        assertEquals(before[2], after[2], 0.5f);
        assertEquals(before[5], after[5], 0.5f);
    }

    @Test
    public void viewerOfTwoPhotosAlwaysShowsTheWayBack() {
        // Removing the oldest photo leaves two, so position 0 is photo2 and a single next reaches
        // photo1, the last.
        photos[0].delete();
        Meri_Gallery_Ki_Photos g = openGallery();
        g.gridView.performItemClick(null, 0, 0);
        ImageViewer v = Robolectric.buildActivity(ImageViewer.class, shadowOf(g).getNextStartedActivity()).setup().get();
        v.nextButton.performClick();
        // On the last of two photos only previous shows. Stepping back to the first shows only
        // next.
        assertEquals(View.GONE, v.nextButton.getVisibility());
        assertEquals(View.VISIBLE, v.prevButton.getVisibility());
        v.prevButton.performClick();
        assertEquals(View.GONE, v.prevButton.getVisibility());
        assertEquals(View.VISIBLE, v.nextButton.getVisibility());
    }
}
