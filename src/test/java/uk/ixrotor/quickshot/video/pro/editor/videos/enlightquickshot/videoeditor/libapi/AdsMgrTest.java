package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Interstitials are rationed by intersInterval. */
@RunWith(RobolectricTestRunner.class)
public class AdsMgrTest {

    @Test
    public void interstitialWaitsForItsInterval() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AdsMgr.interstitialAd = new InterstitialAd(a);
        AdsMgr.intersInterval = 4;
        // These are static fields and outlive a single test, so both are reset here. The chained
        // assignment sets each to 0.
        AdsMgr.intersCount = AdsMgr.clickAdsCount = 0;
        // an interstitial asked for and not loaded counts a click: none is asked for up to the interval
        for (int i = 0; i < 4; i++)
            AdsMgr.showAdsInsters(a);
        // Lets any posted ad callbacks run before clicks are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AdsMgr.clickAdsCount);
        // past 4 + 4 / 2 calls one always is
        for (int i = 0; i < 3; i++) {
            AdsMgr.showAdsInsters(a);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Seven calls pass 4 + 4 / 2 = 6, so at least one of them asks for an ad. Since no ad is
        // loaded, that counts a click.
        assertTrue(AdsMgr.clickAdsCount > 0);
    }
}
