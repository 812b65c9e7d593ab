package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The saved-photos list: only photos, newest first; an empty or missing folder lists nothing. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void getPicFilesListsPhotosNewestFirst() throws Exception {
        File dir = tmp.newFolder("BeautyHut");
        String[] names = {"old.png", "new.jpg", "mid.jpeg", "notes.txt", "upper.JPG"};
        long[] ages = {300, 10, 100, 5, 1};
        long now = System.currentTimeMillis();
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            assertTrue(f.createNewFile());
            f.setLastModified(now - ages[i] * 60000);
        }

        List<String> paths = new ArrayList<>();
        for (FbItem item : AppUtil.getPicFiles(dir.getPath()))
            paths.add(new File(item.getPath()).getName());
        assertEquals(Arrays.asList("new.jpg", "mid.jpeg", "old.png"), paths);

        assertTrue(AppUtil.getPicFiles(tmp.newFolder("empty").getPath()).isEmpty());
        assertTrue(AppUtil.getPicFiles(new File(dir, "missing").getPath()).isEmpty());
    }
}
