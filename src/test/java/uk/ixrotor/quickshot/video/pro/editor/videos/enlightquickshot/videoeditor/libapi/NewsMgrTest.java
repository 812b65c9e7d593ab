/*
 * Saves a three-item list through NewsMgr.saveToFile, runs init again on the same folder, and
 * checks that each field reads back and that items are split into news and popups by type. Before
 * anything is saved, both getters return null.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** The news list kept on file: a later start reads it back and sorts it into news and popups. */
@RunWith(RobolectricTestRunner.class)
public class NewsMgrTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every string field is built from name, so a read-back can be checked field by field against
     * the item it came from.
     */
    private static FbItem item(String name, String type, int rate) {
        FbItem it = new FbItem();
        it.name = name;
        it.type = type;
        it.showRate = rate;
        it.appPackage = "pkg." + name;
        it.iconUrl = "/data/" + name + ".png";
        it.appUrl = "market://details?id=pkg." + name;
        return it;
    }

    @Test
    public void listKeptOnFileAndReadBack() throws Exception {
        String dir = tmp.getRoot().getPath() + "/";
        NewsMgr.init(dir);
        assertNull(NewsMgr.getNextNews());
        assertNull(NewsMgr.getNextPopups(true));

        // a is NEWS and c is NEWS_2, both at rate 100; b is a POPUP at rate 0.
        assertTrue(NewsMgr.saveToFile(Arrays.asList(item("a", "NEWS", 100), item("b", "POPUP", 0),
                item("c", "NEWS_2", 100)), "newspromo"));
        assertTrue(new File(dir, "newspromo").exists());

        // The second init reads the list back from the file on disk, not from the list passed to
        // saveToFile.
        NewsMgr.init(dir);
        FbItem news = NewsMgr.getNextNews();
        assertEquals("a", news.name);
        assertEquals("pkg.a", news.appPackage);
        assertEquals("/data/a.png", news.iconUrl);
        assertEquals("market://details?id=pkg.a", news.appUrl);
        assertEquals(100, news.showRate);
        // getNextNews cycles a, c, then a again: both NEWS and NEWS_2 items count as news, and the
        // cursor wraps after the last one.
        assertEquals("c", NewsMgr.getNextNews().name);
        assertEquals("a", NewsMgr.getNextNews().name);
        // No item has a feed type, so getNextFeeds returns null.
        assertNull(NewsMgr.getNextFeeds());
        // a forced popup shows whatever its rate
        assertEquals("b", NewsMgr.getNextPopups(true).name);
    }
}
