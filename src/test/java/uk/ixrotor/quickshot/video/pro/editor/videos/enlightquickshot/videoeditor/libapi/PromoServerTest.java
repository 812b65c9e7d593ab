/*
 * Runs LibNet and NewsMgr against a local PromoServer whose base URL replaces LibNet.BASE_URL for
 * the test. setUp connects a fresh Activity to AppUtil and SysHelper and initialises PrefSave and
 * LibNet before the server starts, and tearDown stops the server. Work that LibNet hands to a
 * worker thread is awaited with waitFor. doCheckNewVersion and doGetNewsPromo return their results
 * directly.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import static org.junit.Assert.*;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import promo.PromoServer;

/** The promo-server jobs through LibNet and NewsMgr, against the stand-in in stubs/promo. */
@RunWith(RobolectricTestRunner.class)
public class PromoServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PromoServer server;
    private String dir;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtil.setActivity(activity);
        SysHelper.activity = activity;
        PrefSave.init(activity);
        LibNet.init("youface");
        server = PromoServer.start();
        // Sends every LibNet request in this test to the local server.
        LibNet.BASE_URL = server.baseUrl();
        dir = tmp.getRoot().getPath() + "/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the app's worker thread; Robolectric's clock stands still, Instant does not. */
    private static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // Polls every 10 ms and fails with the message timed out once 20 seconds of real time have
        // passed.
        java.time.Instant end = java.time.Instant.now().plusSeconds(20);
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", java.time.Instant.now().isBefore(end));
            Thread.sleep(10);
        }
    }

    @Test
    public void launchAppliesServerConfig() throws Exception {
        // Sets a local config before the launch call; with it, typeEffect starts out locked, as
        // the next line checks.
        AppUtil.setAppConfig("1-0-none-0", false);
        AppShare.init();
        assertTrue(AppShare.isFeaLock(AppShare.typeEffect));

        LibNet.logLaunchApp(1, true);
        // getRedSign turning to Makeup marks the server reply as applied; the asserts that follow
        // read state set by that reply.
        waitFor(() -> AppUtil.getRedSign().equals("Makeup"));

        // ShareCfg 0-30-1-100-1-1-0: makeup and cosplay stay lockable, effects are free
        assertTrue(AppShare.isFeaLockRate(AppShare.typeMakeup));
        assertFalse(AppShare.isFeaLock(AppShare.typeEffect));
        AppShare.setShared(AppShare.typeMakeup);
        assertFalse(AppShare.isFeaLock(AppShare.typeMakeup));
        // After the reply is applied, AdsMgr.intersInterval is expected to be 5.
        assertEquals(5, AdsMgr.intersInterval);
        assertTrue(AppUtil.isValidApp());
    }

    @Test
    public void checkNewVersionGivesNotesLinkForce() {
        // A synchronous call that returns three strings in this order: release notes, store link
        // and force flag. It returns null when the server cannot be reached, as the last test
        // shows.
        List<String> res = LibNet.doCheckNewVersion();
        assertEquals(3, res.size());
        assertTrue(res.get(0).startsWith("Version 2.0"));
        assertTrue(res.get(1).startsWith("market://details?id="));
        assertEquals("0", res.get(2));
    }

    @Test
    public void newsAndPopupsComeWithTheirImages() throws Exception {
        NewsMgr.init(dir);
        assertNull(NewsMgr.getNextNews());
        NewsMgr.doGetNewsConfig(0);
        FbItem[] popup = new FbItem[1];
        // The result is stored into a one-element array because the lambda can only capture
        // effectively final locals.
        waitFor(() -> (popup[0] = NewsMgr.getNextPopups(true)) != null);
        assertEquals("POPUP", popup[0].type);
        assertTrue(new File(popup[0].iconUrl).length() > 0);

        FbItem news = NewsMgr.getNextNews();
        assertEquals("Makeup tips", news.name);
        // After the fetch, iconUrl is a local path inside dir and no longer a server address, and
        // the file it names is not empty.
        assertEquals(dir + "news_makeup.png", news.iconUrl);
        assertTrue(new File(news.iconUrl).length() > 0);
    }

    @Test
    public void unreachableServerReportsFailure() throws Exception {
        NewsMgr.init(dir);
        List<FbItem> items = new ArrayList<FbItem>();
        // A successful fetch returns the number of items it got, 3 from this server.
        assertEquals(3, LibNet.doGetNewsPromo(dir, items));
        server.stop();

        assertNull(LibNet.doCheckNewVersion());
        // a failed fetch reports -1, so NewsMgr keeps its saved news
        assertEquals(-1, LibNet.doGetNewsPromo(dir, new ArrayList<FbItem>()));
    }
}
