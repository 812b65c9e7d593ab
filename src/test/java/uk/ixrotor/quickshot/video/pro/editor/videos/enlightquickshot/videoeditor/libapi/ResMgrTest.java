/*
 * Builds a small pack file in the format ResMgr.loadHeader reads and serves it through a Resources
 * whose openRawResource returns that file for any id, then loads it before each test. The pack
 * holds a PNG, a plain data file and a zip in three folders. One test covers listing, raw and
 * bitmap lookups, file writes and unzip; the other covers the null, false and -1 results for
 * entries that are not there.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The pack index and lookups on a small pack written here in ResMgr.FileEntry's format. */
@RunWith(RobolectricTestRunner.class)
public class ResMgrTest {
    /**
     * Passed to loadHeader as the resource id; the overriding openRawResource never looks at it.
     */
    private static final int PACK_ID = 0x7f110000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private byte[] png;
    /**
     * Contents of the plain data entry, compared byte for byte after lookups and writes.
     */
    private byte[] curve = "curve-data".getBytes(StandardCharsets.UTF_8);

    @Before
    public void loadPack() throws Exception {
        Bitmap bm = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, pngOut);
        png = pngOut.toByteArray();

        // A zip of two entries, model.txt and shape.bin, so unZipFiles should report 2.
        ByteArrayOutputStream zipOut = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipOut)) {
            for (String name : new String[]{"model.txt", "shape.bin"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("data of " + name).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }

        String[][] names = {{"ic_beauty_curves", "curve_01.png"}, {"beauty_curves", "curve_01.dat"},
                {"facial_model", "venus_reg.clm"}};
        byte[][] data = {png, curve, zipOut.toByteArray()};
        // Little-endian header: a 4-byte entry count, then 72 bytes per entry, made of a 32-byte
        // folder name, a 32-byte file name, a 4-byte length and a 4-byte offset. With 3 entries
        // that comes to 4 plus 216, so 220 bytes.
        ByteBuffer head = ByteBuffer.allocate(4 + 72 * names.length).order(ByteOrder.LITTLE_ENDIAN);
        head.putInt(names.length);
        // Offsets count from the start of the file, so the first entry's data begins right after
        // the header, at 220, and each later entry starts where the previous one ends.
        int offset = head.capacity();
        for (int i = 0; i < names.length; i++) {
            // Arrays.copyOf pads each name with zero bytes to 32 and would cut off any name longer
            // than that.
            head.put(Arrays.copyOf(names[i][0].getBytes(StandardCharsets.UTF_8), 32));
            head.put(Arrays.copyOf(names[i][1].getBytes(StandardCharsets.UTF_8), 32));
            head.putInt(data[i].length).putInt(offset);
            offset += data[i].length;
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        pack.write(head.array());
        // Data blocks are written in the same order as the header entries, to match the offsets
        // computed above.
        for (byte[] d : data) pack.write(d);
        File packFile = tmp.newFile("header_data");
        Files.write(packFile.toPath(), pack.toByteArray());

        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        // Reuses the app's assets, metrics and configuration so that only openRawResource behaves
        // differently; a failure to open the file becomes a NotFoundException, as a missing raw
        // resource would throw.
        Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) throws NotFoundException {
                try {
                    return new FileInputStream(packFile);
                } catch (Exception e) {
                    throw new NotFoundException();
                }
            }
        };
        // The ContextWrapper gives loadHeader the custom Resources and leaves the rest of the app
        // context unchanged.
        ResMgr.loadHeader(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        }, PACK_ID);
    }

    @Test
    public void indexAndLookups() throws Exception {
        // listFiles returns bare file names, while getFolderFiles below returns folder/name paths.
        assertEquals(Arrays.asList("curve_01.png"), ResMgr.listFiles("ic_beauty_curves"));
        List<String> paths = new ArrayList<>();
        ResMgr.getFolderFiles("beauty_curves", paths);
        assertEquals(Arrays.asList("beauty_curves/curve_01.dat"), paths);
        assertEquals(1, ResMgr.getFilesCnt("facial_model"));

        assertArrayEquals(curve, ResMgr.getDataPath("beauty_curves/curve_01.dat"));
        // Passing folder and name as two arguments reaches the same entry as the joined path.
        assertArrayEquals(curve, ResMgr.getDataPath("beauty_curves", "curve_01.dat"));

        Bitmap bm = ResMgr.getBitmapPath("ic_beauty_curves/curve_01.png", 1);
        assertEquals(6, bm.getWidth());
        assertEquals(Color.RED, bm.getPixel(3, 2));
        // Decoded bitmaps are expected to be mutable, so callers can draw on them.
        assertTrue(bm.isMutable());

        File out = tmp.newFile("curve.png");
        assertTrue(ResMgr.writeToFile("ic_beauty_curves/curve_01.png", out.getPath()));
        assertArrayEquals(png, Files.readAllBytes(out.toPath()));
        File one = tmp.newFile("curve.dat");
        // writeToFileOne also writes the exact bytes of the entry.
        assertTrue(ResMgr.writeToFileOne("beauty_curves/curve_01.dat", one.getPath()));
        assertArrayEquals(curve, Files.readAllBytes(one.toPath()));

        File dir = tmp.newFolder("venus");
        assertEquals(2, ResMgr.unZipFiles("facial_model/venus_reg.clm", dir.getPath()));
        assertEquals("data of shape.bin", new String(Files.readAllBytes(new File(dir, "shape.bin").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void missingEntries() throws Exception {
        assertTrue(ResMgr.listFiles("textures").isEmpty());
        assertNull(ResMgr.getDataPath("beauty_curves/none.dat"));
        // A file name that exists under another folder is not found here, so lookups match folder
        // and name together.
        assertNull(ResMgr.getDataPath("ic_beauty_curves", "curve_01.dat"));
        // A name that is not in the folder returns null.
        assertNull(ResMgr.getBitmapPath("beauty_curves/curve_01.png", 1));
        File out = new File(tmp.getRoot(), "none.png");
        assertFalse(ResMgr.writeToFile("textures/none.png", out.getPath()));
        // A failed write leaves no file behind.
        assertFalse(out.exists());
        // A zip entry that is not in the pack returns -1, not 0.
        assertEquals(-1, ResMgr.unZipFiles("facial_model/none.clm", tmp.getRoot().getPath()));
    }
}
