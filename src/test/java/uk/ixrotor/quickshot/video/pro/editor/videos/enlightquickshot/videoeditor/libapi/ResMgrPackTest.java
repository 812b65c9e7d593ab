/*
 * Loads the shipped R.raw.header_data pack into ResMgr before each test and checks the entries the
 * app relies on. These are the face model files written and unzipped to disk, and the first looks'
 * JSON together with each texture, LUT and curve they name. Every lookup goes through the static
 * index that loadHeader builds, so each test depends on setUp having run it.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.R;

/** The shipped resource pack R.raw.header_data, read through ResMgr as the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class ResMgrPackTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ResMgr.loadHeader(context, R.raw.header_data);
    }

    @Test
    public void faceModelStepWritesXmlAndUnzipsModel() throws Exception {
        // as Meri_Main_Launcher_Activity.prepareFacialData does it
        String cacheFolder = context.getFilesDir().getAbsolutePath();
        // The Venus folder is created before unZipFiles writes into it.
        String venusFolder = cacheFolder + "/Venus/";
        new File(venusFolder).mkdirs();
        String resFile = cacheFolder + "/frontalface.xml";
        ResMgr.writeToFile("facial_model/frontalface.xml", resFile);
        int n = ResMgr.unZipFiles("facial_model/venus_reg.clm", venusFolder);

        byte[] xml = Files.readAllBytes(new File(resFile).toPath());
        // The written file must match the pack entry byte for byte.
        assertArrayEquals(ResMgr.getDataPath("facial_model/frontalface.xml"), xml);
        assertTrue(new String(xml, "UTF-8").contains("<opencv_storage>"));
        // unZipFiles returns the number of entries it extracted, 2 for this model.
        assertEquals(2, n);
        assertTrue(new File(venusFolder, "venus_reg.txt").length() > 0);
        // points.txt holds only 68 followed by a newline.
        assertEquals("68\n", new String(Files.readAllBytes(new File(venusFolder, "points.txt").toPath()), "UTF-8"));
    }

    @Test
    public void firstLoadLooksNameItemsInThePack() throws Exception {
        // the studio preselects look 1 and loads Lifetime.yol / Carnival.yol on first load
        List<String> dirs = new ArrayList<>();
        // Index 1 of the folder listing is the look chosen on first load; the listing gives
        // folder/name paths.
        ResMgr.getFolderFiles("ic_youlook_makeup", dirs);
        assertEquals("ic_youlook_makeup/ic_Lifetime.png", dirs.get(1));
        dirs.clear();
        ResMgr.getFolderFiles("ic_youlook_cosplay", dirs);
        assertEquals("ic_youlook_cosplay/ic_Carnival.png", dirs.get(1));

        JSONObject look = new JSONObject(new String(ResMgr.getDataPath("youlook_makeup/Lifetime.yol")));
        assertEquals("Lifetime", look.optString("name"));
        // Each pair maps a key prefix in the look's JSON to the pack folder that holds that
        // texture; for example, eyeshadow textures are in eyes_shadow.
        String[][] texs = {{"blusher", "face_blusher"}, {"eyebrow", "eyes_eyebrow"}, {"eyeline", "eyes_eyeline"},
                {"eyedlid", "eyes_eyedlid"}, {"eyelash", "eyes_eyelash"}, {"eyeshadow", "eyes_shadow"}, {"eyeball", "eyes_eyeball"}};
        int found = 0;
        for (String[] t : texs) {
            String tex = look.optString(t[0] + "_tex", "");
            // A texture set to none is not used by the look and is skipped.
            if (tex.equals("none")) continue;
            String path = t[1] + "/" + tex;
            assertNotNull(path, ResMgr.getBitmapPath(path, 1));
            List<String> items = new ArrayList<>();
            ResMgr.getFolderFiles(t[1], items);
            // The look's _tid value must index the same texture in the folder listing, so the
            // listing order must not change.
            assertEquals(path, items.get(look.optInt(t[0] + "_tid")));
            found++;
        }
        // At least four of the seven textures are expected to be in use by this look.
        assertTrue(found >= 4);
        Bitmap lut = ResMgr.getBitmapPath(String.format("beauty_texfilter/%s.png", look.optString("filter_name")), 1);
        // The filter LUT is expected to be 512 by 512.
        assertEquals(512, lut.getWidth());
        assertEquals(512, lut.getHeight());
        assertNotNull(ResMgr.getBitmapPath("textures/eyebrow_mask.png", 1));

        JSONObject cos = new JSONObject(new String(ResMgr.getDataPath("youlook_cosplay/Carnival.yol")));
        for (Iterator<String> it = cos.keys(); it.hasNext(); ) {
            String key = it.next();
            // A key of the form cos_part_tex names a file in folder cosplay_part; split on
            // underscores and index 1 takes the part, so cos_mask_tex would look in cosplay_mask.
            if (key.startsWith("cos_") && key.endsWith("_tex") && !cos.getString(key).equals("none"))
                assertNotNull(key, ResMgr.getBitmapPath("cosplay_" + key.split("_")[1] + "/" + cos.getString(key), 1));
        }
        assertNotNull(ResMgr.getBitmapPath("face_hairs/" + cos.getString("hair_tex") + ".png", 1));
        JSONObject curve = new JSONObject(new String(ResMgr.getDataPath(String.format("beauty_curves/%s", cos.getString("filter_name")))));
        // The red and blue curves must hold the same number of space-separated values.
        assertEquals(curve.getString("red").split(" ").length, curve.getString("blue").split(" ").length);
    }
}
