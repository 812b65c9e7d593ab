package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import static org.junit.Assert.*;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import promo.PromoServer;

/** The promo-server jobs through LibNet and NewsMgr, against the stand-in in stubs/promo. */
@RunWith(RobolectricTestRunner.class)
public class PromoServerTest {
    private PromoServer server;
    private String dir;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtil.setActivity(activity);
        PrefSave.init(activity);
        LibNet.init("youface");
        server = PromoServer.start();
        LibNet.BASE_URL = server.baseUrl();
        dir = Files.createTempDirectory("news").toString() + "/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    @Test
    public void launchAppliesServerConfig() throws Exception {
        AppUtil.setAppConfig("1-0-none-0", false);
        AppShare.init();
        assertTrue(AppShare.isFeaLock(AppShare.typeEffect));

        LibNet.logLaunchApp(1, true);
        waitFor(() -> AppUtil.getRedSign().equals("Makeup"));

        // ShareCfg 0-30-1-100-1-1-0: makeup and cosplay stay lockable, effects are free
        assertTrue(AppShare.isFeaLockRate(AppShare.typeMakeup));
        assertFalse(AppShare.isFeaLock(AppShare.typeEffect));
        AppShare.setShared(AppShare.typeMakeup);
        assertFalse(AppShare.isFeaLock(AppShare.typeMakeup));
        assertEquals(5, AdsMgr.intersInterval);
        assertTrue(AppUtil.isValidApp());
    }

    @Test
    public void checkNewVersionGivesNotesLinkForce() {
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
        waitFor(() -> NewsMgr.getNextPopups(true) != null);

        FbItem news = NewsMgr.getNextNews();
        assertEquals("Makeup tips", news.name);
        assertEquals(dir + "news_makeup.png", news.iconUrl);
        assertTrue(new File(news.iconUrl).length() > 0);
        NewsMgr.init(dir); // the next launch reads the saved list
        FbItem popup = NewsMgr.getNextPopups(true);
        assertEquals("POPUP", popup.type);
        assertTrue(new File(popup.iconUrl).length() > 0);
    }

    @Test
    public void unreachableServerReportsFailure() throws Exception {
        NewsMgr.init(dir);
        List<FbItem> items = new ArrayList<FbItem>();
        assertEquals(3, LibNet.doGetNewsPromo(dir, items));
        server.stop();

        assertNull(LibNet.doCheckNewVersion());
        // a failed fetch reports -1, so NewsMgr keeps its saved news
        assertEquals(-1, LibNet.doGetNewsPromo(dir, new ArrayList<FbItem>()));
    }
}
