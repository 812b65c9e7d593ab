/*
 * Checks three AppUtil helpers against inputs built in each test: getPicFiles on a temporary
 * folder of timestamped files, getDeviceUID with the serial sources and the Android ID set through
 * Robolectric, and streamToString on a stream that hands out a few bytes at a time. The tests
 * share no state beyond the TemporaryFolder rule.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The saved-photos list, the device id sent to the promo server, and reading a reply stream. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void getPicFilesListsPhotosNewestFirst() throws Exception {
        File dir = tmp.newFolder("BeautyHut");
        String[] names = {"old.png", "new.jpg", "mid.jpeg", "notes.txt", "upper.JPG"};
        // Age in minutes for each name: new.jpg at 10 minutes is newer than mid.jpeg at 100, which
        // is newer than old.png at 300, and that is the expected order.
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
        // notes.txt and upper.JPG, although upper.JPG is the newest at 1 minute, are both expected
        // to be left out; only the lowercase image extensions shown here are listed.
        assertEquals(Arrays.asList("new.jpg", "mid.jpeg", "old.png"), paths);

        // Both an empty folder and a path that does not exist give an empty list, not null and not
        // an exception.
        assertTrue(AppUtil.getPicFiles(tmp.newFolder("empty").getPath()).isEmpty());
        assertTrue(AppUtil.getPicFiles(new File(dir, "missing").getPath()).isEmpty());
    }

    @Test
    public void deviceUidSkipsSerialsThatReadUnknown() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtil.setActivity(a);
        // as a device reports them, not as literals of the code
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", new String("unknown"));
        ShadowSystemProperties.override("ro.serialno", new String("unknown"));
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d1e2b4a67");
        // With both serial sources reading unknown, the expected UID is the name-based UUID of the
        // Android ID's UTF-8 bytes.
        assertEquals(UUID.nameUUIDFromBytes("5f3a9c0d1e2b4a67".getBytes(StandardCharsets.UTF_8)).toString(),
                AppUtil.getDeviceUID());
    }

    @Test
    public void streamToStringWaitsForTheRestOfASlowStream() {
        // a network stream: a few bytes per read, and nothing more ready in between
        InputStream slow = new FilterInputStream(new ByteArrayInputStream("first\nsecond\n".getBytes(StandardCharsets.UTF_8))) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps each read at 6 bytes: first plus its newline comes in one read, and second
                // plus its newline, 7 bytes, takes two reads of 6 and 1.
                return super.read(b, off, Math.min(len, 6));
            }

            @Override
            public int available() {
                return 0;
            }
        };
        // Line breaks are dropped, so the two lines join as firstsecond.
        assertEquals("firstsecond", AppUtil.streamToString(slow));
    }
}
