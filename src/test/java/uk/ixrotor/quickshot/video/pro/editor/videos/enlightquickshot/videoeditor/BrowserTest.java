/*
 * Robolectric tests for the in-app browser screen Mera_Browser_Wala, driven through the
 * WebViewClient on the WebView in browser_frame. The first starts it with the keyword the settings
 * screen sends. It checks the title, the asset page, the progress view toggling around page start
 * and finish, and that an ordinary link stays in the same view. The second checks that store-style
 * links leave the page as intents on the activity, one of them rewritten into a store details Uri.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.SysHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserTest {

    @Test
    public void legalNoticesPageLoadsFromAssets() throws Exception {
        // as the settings screen's Terms button starts it
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Mera_Browser_Wala.class);
        // The extra is a keyword, not a URL; the activity turns it into the notices asset page and
        // its title.
        i.putExtra("WebUrl", "LegalNotices");
        Mera_Browser_Wala a = Robolectric.buildActivity(Mera_Browser_Wala.class, i).setup().get();

        assertEquals("Legal Notices", ((TextView) a.findViewById(R.id.browser_title)).getText().toString());
        WebView web = (WebView) ((ViewGroup) a.findViewById(R.id.browser_frame)).getChildAt(0);
        ShadowWebView sw = shadowOf(web);
        assertEquals("file:///android_asset/data/notices.html", sw.getLastLoadedUrl());
        // Opening the same asset shows the loaded URL points at a file that really ships with the
        // app.
        a.getAssets().open("data/notices.html").close();

        View progress = a.findViewById(R.id.browser_progress);
        web.getWebViewClient().onPageStarted(web, sw.getLastLoadedUrl(), null);
        // Idling the main looper runs any posted visibility change before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
        web.getWebViewClient().onPageFinished(web, sw.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());

        // a link followed inside the page loads in the same view
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/help"));
        // shouldOverrideUrlLoading returned true and loaded the link into this WebView itself.
        assertEquals("https://example.org/help", sw.getLastLoadedUrl());
    }

    @Test
    public void storeLinksOpenTheStore() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Mera_Browser_Wala.class);
        i.putExtra("WebUrl", "https://example.org/apps");
        Mera_Browser_Wala a = Robolectric.buildActivity(Mera_Browser_Wala.class, i).setup().get();
        // Points SysHelper's static activity at this browser, so any launch made through SysHelper
        // is recorded on a.
        SysHelper.init(a, "uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor"); // as the home screen does
        WebView web = (WebView) ((ViewGroup) a.findViewById(R.id.browser_frame)).getChildAt(0);

        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.game"));
        // getNextStartedActivity removes the intent it returns, so the next check sees only the
        // second launch.
        assertEquals("market://details?id=com.example.game", shadowOf(a).getNextStartedActivity().getDataString());
        // an app that is not installed: its store page
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "play:com.example.other?ref=news"));
        // The play: scheme is rewritten to a store details Uri for the package, and the query
        // after "?" is dropped.
        assertEquals("market://details?id=com.example.other", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
