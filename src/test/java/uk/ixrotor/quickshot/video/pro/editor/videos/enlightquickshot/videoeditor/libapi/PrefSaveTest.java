/*
 * Writes a string, an int, a long, a counter and a Facebook session through PrefSave, then reads
 * the XML files back with a new SharedPreferencesImpl to show the values reached disk. Settings go
 * to AppPrefSave.xml and the session's user id to FacebookSave.xml.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;

/** Settings written through PrefSave survive: a fresh load of the preference file reads them back. */
@RunWith(RobolectricTestRunner.class)
public class PrefSaveTest {

    /** Android's own reader on the file PrefSave wrote, not the in-memory copy. */
    private static SharedPreferences reload(Context ctx, String name) throws Exception {
        // Reflection reaches the hidden SharedPreferencesImpl(File, int) constructor; the new
        // instance parses the file itself and does not reuse the instance the context has cached.
        Constructor<?> c = Class.forName("android.app.SharedPreferencesImpl").getDeclaredConstructor(File.class, int.class);
        c.setAccessible(true);
        return (SharedPreferences) c.newInstance(new File(ctx.getDataDir(), "shared_prefs/" + name + ".xml"), 0);
    }

    @Test
    public void valuesSurviveANewLoad() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PrefSave.init(ctx);
        PrefSave.setStr("Ads_Config", "3-2-4-9");
        PrefSave.setInt("Shared_Makeup", 5);
        PrefSave.setLong("AppShare_InstallTime", 1234567890123L);
        // getUpdateInt adds one and returns the new value, starting from 0 when the key is unset,
        // so the two calls give 1 and then 2.
        assertEquals(1, PrefSave.getUpdateInt("LaunchCount"));
        assertEquals(2, PrefSave.getUpdateInt("LaunchCount"));
        // The session's user id is stored in its own preference file, read back below as
        // FacebookSave.
        PrefSave.saveFacebookSession("42", "jane", "");

        SharedPreferences pref = reload(ctx, "AppPrefSave");
        assertEquals("3-2-4-9", pref.getString("Ads_Config", null));
        assertEquals(5, pref.getInt("Shared_Makeup", 0));
        assertEquals(1234567890123L, pref.getLong("AppShare_InstallTime", 0));
        // The file holds 2, the last value getUpdateInt returned, so each increment is written and
        // not only the first.
        assertEquals(2, pref.getInt("LaunchCount", 0));
        assertEquals("42", reload(ctx, "FacebookSave").getString("Facebook_UserID", null));

        // missing keys, and an empty full name falling back to the user name
        assertNull(PrefSave.getStr("none"));
        // getInt returns the given default when the key is absent.
        assertEquals(7, PrefSave.getInt("none", 7));
        assertEquals("jane", PrefSave.getFacebookName());
        // After the reset the name reads as null but the user id reads as an empty string, so
        // callers meet both forms.
        PrefSave.resetFacebookSession();
        assertNull(PrefSave.getFacebookName());
        assertEquals("", PrefSave.getFacebookUserID());
    }
}
