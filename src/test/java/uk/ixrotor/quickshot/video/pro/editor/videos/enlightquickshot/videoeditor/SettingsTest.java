/*
 * Checks the settings screen under Robolectric by tapping its buttons and reading back what the
 * screen shows, starts or pops up. Before each test, setUp clears any Facebook session,
 * initialises the managers the screen reads, and only then runs the activity's lifecycle. The
 * click helper drains the main looper after each tap, so posted work has landed before a test
 * asserts on it. One test walks through login, sharing and logout in that order. The other checks
 * the help and about dialogs and the intents for rating, email and the legal pages, then opens the
 * privacy page in the in-app browser.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.cloud.FbMgr;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.PrefSave;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.SysHelper;

/**
 * Native graphics mode lets views measure and draw with real pixels instead of Robolectric's
 * stubbed graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * Holds the activity built in setUp; a new one is built for each test, so no screen state
     * carries between tests.
     */
    private More_Opt_Screen a;

    @Before
    public void setUp() {
        // logged out, as on a fresh start (another test class may have left a Facebook session open)
        if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
        // This runs after the close, so no session is left active and the Login label the first
        // test asserts holds.
        Session.setActiveSession(null);
        // buildActivity creates the activity without running its lifecycle, so c.get() can serve
        // as the context for the managers before onCreate runs.
        ActivityController<More_Opt_Screen> c = Robolectric.buildActivity(More_Opt_Screen.class);
        // the managers the home screen starts before it opens this screen
        PrefSave.init(c.get());
        AppUtil.init(c.get());
        SysHelper.init(c.get(), "uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor");
        FbMgr.init(c.get(), true);
        // setup() runs create, start, resume and visible, after the managers above are ready.
        a = c.setup().get();
    }

    /**
     * Every tap in these tests goes through here, so queued main-looper tasks such as text or
     * visibility changes are run before the next assert.
     */
    private void click(int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The same button logs in and then logs out, so its label is checked at each step; the order
     * of the steps matters.
     */
    @Test
    public void facebookLoginShareLogout() {
        Button login = a.findViewById(R.id.btnFacebook);
        // The view with this id is used as the share control, which is expected to show only while
        // signed in.
        View share = a.findViewById(R.id.btnFacebookLogout);
        assertEquals("Login", login.getText().toString());

        click(R.id.btnFacebook);
        assertTrue(FbMgr.isSignedIn());
        assertEquals("Logout", login.getText().toString());
        assertEquals(View.VISIBLE, share.getVisibility());
        assertEquals(FbMgr.getUserName(), ((TextView) a.findViewById(R.id.tv_Facebookname)).getText().toString());

        click(R.id.btnFacebookLogout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Shared Successfully", ShadowToast.getTextOfLatestToast());

        // The second tap on the login button signs out, and the share control is then GONE, not
        // just INVISIBLE.
        click(R.id.btnFacebook);
        assertFalse(FbMgr.isSignedIn());
        assertEquals("Login", login.getText().toString());
        assertEquals(View.GONE, share.getVisibility());
    }

    /**
     * Each button's effect is read right after its tap, because getNextStartedActivity pops
     * started intents in the order they were queued.
     */
    @Test
    public void helpAboutRateEmailAndLegalPages() throws Exception {
        // Each dialog is identified by a view id found only in its layout.
        click(R.id.btnHelp);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.helpDialog_close_bt));
        click(R.id.btnAbout);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnHome));

        click(R.id.btnRate);
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().startsWith("market://details?id="));

        click(R.id.btnEmail);
        // The email button starts a chooser, and the send intent sits inside it as EXTRA_INTENT.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());

        click(R.id.btnTOS);
        Intent tos = shadowOf(a).getNextStartedActivity();
        assertEquals(Mera_Browser_Wala.class.getName(), tos.getComponent().getClassName());
        // The WebUrl extra carries a page key, not a URL; the browser screen maps the key to its
        // title and asset.
        assertEquals("LegalNotices", tos.getStringExtra("WebUrl"));
        click(R.id.btnDevPolicy);
        Intent privacy = shadowOf(a).getNextStartedActivity();
        assertEquals("PrivacyPolicy", privacy.getStringExtra("WebUrl"));
        // The browser is built from the exact intent the settings screen sent, so the key-to-page
        // mapping is what gets tested.
        Mera_Browser_Wala b = Robolectric.buildActivity(Mera_Browser_Wala.class, privacy).setup().get();
        assertEquals("Privacy Policy", ((TextView) b.findViewById(R.id.browser_title)).getText().toString());
        // The WebView is the frame's first child and is read from there by position.
        WebView web = (WebView) ((ViewGroup) b.findViewById(R.id.browser_frame)).getChildAt(0);
        assertEquals("file:///android_asset/data/privacy.html", shadowOf(web).getLastLoadedUrl());
        // The asset is read directly to prove the bundled page exists and holds the expected text,
        // not just that a load was requested.
        String page = new String(b.getAssets().open("data/privacy.html").readAllBytes(), "UTF-8");
        assertTrue(page.contains("BeautyHut"));
    }
}
