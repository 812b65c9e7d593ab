/*
 * Drives FbMgr through login, a wall share, a cancelled share, a friend post, a photo post and
 * logout. A listener records each callback as a string in events, so each test checks the order
 * and text of the results. setUp clears any active Session, makes AsyncTasks run inline and builds
 * a fresh Activity before FbMgr is set up, so FbMgr's queued work ends up on the main looper and
 * idle() delivers it. login() must come before the sharing calls. Each test reads events by
 * position, with the login callback as entry 0.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.FbItem;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.PrefSave;

/** FbMgr as the screens call it, against the local Facebook stand-in in stubs/com/facebook. */
@RunWith(RobolectricTestRunner.class)
public class FbMgrTest {
    /**
     * Callbacks in arrival order: entry 0 is the login and later entries are results of the action
     * under test. JUnit makes a new test instance for each test, so each test starts with this
     * list empty.
     */
    private final List<String> events = new ArrayList<String>();
    private Activity activity;

    @Before
    public void setUp() {
        // Start logged out: the stand-in keeps its token for the life of the process.
        if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
        Session.setActiveSession(null);
        // Each AsyncTask body runs at once on the calling thread, so only the main-looper posts
        // are left for idle() to deliver.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefSave.init(activity);
        FbMgr.init(activity, true);
        FbMgr.setContext(activity);
        // Each callback becomes one line of text; a result with flag true and the message Shared
        // Successfully is stored as true Shared Successfully.
        FbMgr.setAuthListener(new FbMgr.AuthListener() {
            public void onLoggedIn(String userName) { events.add("loggedIn " + userName); }
            public void onResult(boolean result, String message) { events.add(result + " " + message); }
            public void onError(String error) { events.add("error " + error); }
        });
    }

    /**
     * The main looper is paused under Robolectric, so dialog clicks and async results reach the
     * listener only after this call, before the asserts read them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void login() {
        FbMgr.startAuthor();
        idle();
    }

    @Test
    public void loginThenShareOnWallThenLogout() {
        login();
        assertTrue(FbMgr.isSignedIn());
        assertEquals("[loggedIn Local User]", events.toString());
        FbMgr.startAuthor(); // signed in: the stored name comes back at once
        assertEquals("loggedIn Local User", events.get(1));

        // The feed dialog is shown as an AlertDialog; clicking its positive button finishes the
        // share, and the result arrives after idle() as events entry 2.
        FbMgr.shareOnWall("Makeup", "https://play.google.com/store/apps/details?id=x");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("true Shared Successfully", events.get(2));

        FbMgr.signOut();
        idle();
        assertFalse(FbMgr.isSignedIn());
        assertEquals("Logout Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledFeedDialogReportsNoResult() {
        login();
        FbMgr.shareOnWall("Makeup", "https://play.google.com/store/apps/details?id=x");
        // The negative button cancels the share; the only outcome is a toast, so events still
        // holds just the login entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("User Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(1, events.size());
    }

    @Test
    public void friendWallPostWaitsForPublishPermission() {
        login();
        // Login asks for read permissions only, so this post waits until publish_actions is
        // granted; the asserted result then carries flag false with the success message.
        FbMgr.postToFriendsWall("100002", "Try this look");
        idle();
        assertTrue(FbMgr.hasPermission("publish_actions"));
        assertEquals("false Invited Successfully", events.get(1));
    }

    @Test
    public void photoPostWaitsForPublishPermissionAndIsKept() throws Exception {
        // Writes a real 40 by 30 JPEG into the cache folder, so the decoded size of the posted
        // photo can be checked against it.
        File photo = new File(activity.getCacheDir(), "look.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        login();
        List<FbItem> albums = FbMgr.getUserAlbums("");
        // The first album's photo count before the post, or 0 when the user has no albums; the
        // post must raise it by exactly one.
        int before = albums.isEmpty() ? 0 : albums.get(0).count;

        // login asks read permissions only: the post is held, publish_actions asked, then replayed
        FbMgr.postPhotoToWall(photo.getPath(), "My look");
        idle();
        // After the held post is replayed, both user_photos and publish_actions are expected to be
        // granted.
        assertTrue(FbMgr.hasPermission("user_photos,publish_actions"));
        assertEquals("false Photo Posted Successfully", events.get(1));

        albums = FbMgr.getUserAlbums("");
        assertEquals(before + 1, albums.get(0).count);
        List<FbItem> photos = new ArrayList<FbItem>();
        // getAlbumPhotos fills photos and returns how many it added; with before at 2, the list
        // holds 3 and the new photo sits at index 2, the last place.
        assertEquals(before + 1, FbMgr.getAlbumPhotos(albums.get(0).id, photos));
        FbItem posted = photos.get(before);
        assertEquals(40, posted.width);
        assertEquals(30, posted.height);
        assertTrue(new File(posted.sourceUrl.substring("file://".length())).isFile());
    }
}
