/*
 * Wraps the Google Mobile Ads SDK behind static calls that share one activity, one banner view and
 * one interstitial. init stores the activity and reapplies a saved config string through
 * setConfig. initGsAds builds the shared banner and interstitial and starts loading the
 * interstitial, so init and initGsAds are expected to run before the show calls; otherwise the
 * static fields those calls read are null and they fail inside their try blocks. Interstitial
 * calls are throttled by two counters, one for general calls and one for clicks, each with its own
 * interval. Native content and app-install ads are loaded on each call and swapped into the
 * caller's container once they arrive.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;
import java.util.Random;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.R;

public class AdsMgr {

    /**
     * Counts calls to showClickAdsInsters since the last interstitial show; showAdmobInters also
     * bumps it when no interstitial was ready.
     */
    public static int clickAdsCount = 0;
    public static int adsDays = 0;
    public static int adsFirstCount = 0;
    public static int intersCount = 0;
    /**
     * Click threshold used by showClickAdsInsters; setConfig overwrites this default of 9 from the
     * fourth config part.
     */
    public static int clickAdsInterval = 9;
    public static int intersInterval = 4;
    public static InterstitialAd interstitialAd = null;
    /**
     * Context for initGsAds when building the ad views and initializing the SDK; it is set by
     * init.
     */
    public static Activity activity = null;
    public static ViewGroup bannerContainer = null;
    /**
     * Single banner view that showAdmobBanner moves between containers instead of creating a new
     * one each time.
     */
    public static AdView bannerAdView = null;
    public static AdsMgr instance = null;

    public static void init(Activity ac) {
        activity = ac;
        // A null result means no config was saved yet, so the default field values stay in place.
        String adsCfg = PrefSave.getStr("Ads_Config");
        if (adsCfg != null) {
            Log.d("AdsMgr", "# Load last ads config");
            setConfig(adsCfg);
        }
    }

    public static AdsMgr getInstance() {
        if (instance == null) {
            instance = new AdsMgr();
        }

        return instance;
    }

    public static void setConfig(String str) {
        try {

            // Expects at least four dash-separated parts, for example "3-2-4-9" gives adsDays 3,
            // adsFirstCount 2, intersInterval 4 and clickAdsInterval 9. Any parts after the fourth
            // are ignored, and fewer than four leave every field unchanged and save nothing.
            String[] cfgs = str.split("-");
            if (cfgs == null || cfgs.length < 4) {
                return;
            }

            String msg = String.format(
                    "## ADS days=%s, b=%s, r=%s, c=%s... ",
                    cfgs[0], cfgs[1], cfgs[2], cfgs[3]);
            Log.d("AdsMgr", msg);

            adsDays = AppUtil.parseInt(cfgs[0]);
            adsFirstCount = AppUtil.parseInt(cfgs[1]);
            intersInterval = AppUtil.parseInt(cfgs[2]);
            clickAdsInterval = AppUtil.parseInt(cfgs[3]);

            // Saved only after all four parses finish, so init reapplies it on the next launch; if
            // a step throws first, the earlier fields keep their new values but the string is not
            // saved.
            PrefSave.setStr("Ads_Config", str);

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    public static void initGsAds(String appId, String bannerId, String intersId) {
        try {
            MobileAds.initialize(activity, appId);

            AdView ad = new AdView(activity);
            bannerAdView = ad;
            ad.setAdSize(AdSize.BANNER);
            ad.setAdUnitId(bannerId);

            InterstitialAd adsInters = new InterstitialAd(activity);
            interstitialAd = adsInters;
            adsInters.setAdUnitId(intersId);
            // Reloading once the interstitial is closed means the next show call can find an ad
            // that is already loaded.
            adsInters.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {


                    // Skips a second request while one is still in flight or an ad is already
                    // waiting.
                    if (interstitialAd.isLoading() || interstitialAd.isLoaded()) {
                        return;
                    }

                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                }
            });

            // The first load starts at once, so an ad may be ready by the first throttled show.
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showNativeAdContent(
            Activity act,
            String adId,
            int layout,
            ViewGroup container) {
        try {
            // The layout's root must be a NativeContentAdView; otherwise the cast throws, the
            // catch below logs it and no ad is requested.
            NativeContentAdView adView = (NativeContentAdView) act.getLayoutInflater().inflate(layout, null);
            AdLoader.Builder builder = new AdLoader.Builder(act, adId);
            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {

                @Override
                public void onContentAdLoaded(NativeContentAd contentAd) {
                    // The container is cleared only once an ad has arrived, so on a failed load it
                    // keeps whatever it showed before.
                    populateContentAdView(contentAd, adView);

                    container.removeAllViews();
                    container.addView(adView);
                }
            });

            NativeAdOptions options = new NativeAdOptions.Builder().build();
            builder.withNativeAdOptions(options);

            AdListener adListener = new AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {

                    Log.showMsg("Failed to load native ad content: " + errorCode);
                }
            };

            AdLoader adLoader = builder.withAdListener(adListener).build();

            AdRequest adRequest = new AdRequest.Builder().build();
            adLoader.loadAd(adRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showNativeAdInstall(
            Activity act,
            String adId,
            int layout,
            ViewGroup container) {
        try {
            // Same flow as showNativeAdContent, but the layout root must be a
            // NativeAppInstallAdView.
            NativeAppInstallAdView adView = (NativeAppInstallAdView) act.getLayoutInflater().inflate(layout, null);
            AdLoader.Builder builder = new AdLoader.Builder(act, adId);
            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {

                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                    populateAppInstallAdView(appInstallAd, adView);

                    container.removeAllViews();
                    container.addView(adView);
                }
            });

            // Video assets in app-install ads start with sound on.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(false)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();

            builder.withNativeAdOptions(adOptions);

            AdListener adListener = new AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.showMsg("Failed to load native ad appinstall: " + errorCode);
                }
            };

            AdLoader adLoader = builder.withAdListener(adListener).build();
            AdRequest adRequest = new AdRequest.Builder().build();

            adLoader.loadAd(adRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showAdsBanner(Activity act, ViewGroup container) {
        showAdmobBanner(act, container);
    }

    /**
     * Counted like showClickAdsInsters: with intersInterval 4 a call past 4 shows with a 5-in-10
     * chance, and one past 4 + 2 = 6 always shows; each show sets the counter back to 0.
     */
    public static void showAdsInsters(Activity act) {
        intersCount++;

        Random rand = new Random();
        if (intersCount > intersInterval && rand.nextInt(10) % 2 == 0) {
            intersCount = 0;
            showAdmobInters(act);
        }

        // For non-negative intervals this cannot fire right after the random branch above, because
        // that branch has already set the counter to 0.
        int val = intersInterval + intersInterval / 2;
        if (intersCount > val) {
            intersCount = 0;
            showAdmobInters(act);
        }
    }

    /**
     * With clickAdsInterval 9, the 10th and later calls since the last show each show with a
     * 5-in-10 chance, and the 14th always shows because 9 + 9 / 2 is 13 in integer division.
     */
    public static void showClickAdsInsters(Activity act) {
        clickAdsCount++;

        Random rand = new Random();
        if (clickAdsCount > clickAdsInterval && rand.nextInt(10) % 2 == 0) {
            clickAdsCount = 0;
            showAdmobInters(act);
        }

        int val = clickAdsInterval + clickAdsInterval / 2;
        if (clickAdsCount > val) {
            clickAdsCount = 0;
            showAdmobInters(act);
        }
    }

    /**
     * Binds the layout's views by resource id, fills in the text fields, the first image and the
     * logo, then registers the ad with the view.
     */
    private static void populateContentAdView(
            NativeContentAd nativeContentAd, NativeContentAdView adView) {
        try {
            adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
            adView.setImageView(adView.findViewById(R.id.contentad_image));
            adView.setBodyView(adView.findViewById(R.id.contentad_body));
            adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
            adView.setLogoView(adView.findViewById(R.id.contentad_logo));
            adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

            ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
            ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
            ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
            ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

            List<NativeAd.Image> images = nativeContentAd.getImages();
            // An empty image list leaves the image view as the layout defines it.
            if (images.size() > 0) {

                ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
            }

            NativeAd.Image logoImage = nativeContentAd.getLogo();
            if (logoImage == null) {

                // INVISIBLE rather than GONE keeps the logo's space, so the layout does not shift
                // between ads with and without a logo.
                adView.getLogoView().setVisibility(View.INVISIBLE);
            } else {

                ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
                adView.getLogoView().setVisibility(View.VISIBLE);
            }

            // Registration comes after every field is filled, so the view is handed over with its
            // content already in place.
            adView.setNativeAd(nativeContentAd);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void populateAppInstallAdView(
            NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView adView) {
        try {
            // The video controller decides below whether the media view or the static image view
            // is shown.
            VideoController vc = nativeAppInstallAd.getVideoController();

            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {

                @Override
                public void onVideoEnd() {

                    Log.d("AdsMgr", "Video playback has ended.");
                    super.onVideoEnd();
                }
            });

            adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
            adView.setBodyView(adView.findViewById(R.id.appinstall_body));
            adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
            adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
            adView.setPriceView(adView.findViewById(R.id.appinstall_price));
            adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
            adView.setStoreView(adView.findViewById(R.id.appinstall_store));

            ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
            ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
            ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());

            MediaView mediaView = adView.findViewById(R.id.appinstall_media);
            ImageView mainImageView = adView.findViewById(R.id.appinstall_image);

            // A video ad uses the media view and hides the static image; otherwise the first image
            // is shown and the media view is removed from the layout.
            if (vc.hasVideoContent()) {

                adView.setMediaView(mediaView);
                mainImageView.setVisibility(View.GONE);

                Log.d("AdsMgr", "Ad contains video asset: " + vc.getAspectRatio());
            } else {

                adView.setImageView(mainImageView);
                mediaView.setVisibility(View.GONE);

                List<NativeAd.Image> images = nativeAppInstallAd.getImages();
                mainImageView.setImageDrawable(images.get(0).getDrawable());
                Log.d("AdsMgr", "Ad does not contain a video asset.");
            }

            // Price, store and star rating are each hidden with INVISIBLE when the ad gives no
            // value, which keeps their space in the layout.
            if (nativeAppInstallAd.getPrice() == null) {

                adView.getPriceView().setVisibility(View.INVISIBLE);
            } else {

                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAppInstallAd.getPrice());
            }

            if (nativeAppInstallAd.getStore() == null) {

                adView.getStoreView().setVisibility(View.INVISIBLE);
            } else {

                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAppInstallAd.getStore());
            }

            if (nativeAppInstallAd.getStarRating() == null) {

                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {

                ((RatingBar) adView.getStarRatingView()).setRating(
                        nativeAppInstallAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            adView.setNativeAd(nativeAppInstallAd);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A view can have only one parent, so the previous container is emptied before the shared
     * banner is added to the new one. The work runs on the UI thread because it changes views, and
     * each call sends a fresh ad request.
     */
    private static void showAdmobBanner(Activity act, final ViewGroup container) {
        Log.d("AdsMgr", "### showAdmobBanner()....." );

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    container.removeAllViews();
                    if (bannerContainer != null) {
                        bannerContainer.removeAllViews();
                    }

                    bannerContainer = container;
                    bannerContainer.setVisibility(View.VISIBLE);
                    bannerContainer.addView(bannerAdView);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    bannerAdView.loadAd(adRequest);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private static void showAdmobInters(Activity act) {
        Log.d("AdsMgr", "### showAdmobInters()....." );

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String msg;
                    // When no ad is ready, a load is requested and both counters are bumped,
                    // whichever method asked for the show. This leaves the counter that was just
                    // reset at 1 instead of 0.
                    if (interstitialAd.isLoaded()) {

                        interstitialAd.show();
                        msg = "Showing inters...OK!";
                    } else {

                        AdRequest adRequest = new AdRequest.Builder().build();
                        interstitialAd.loadAd(adRequest);

                        intersCount++;
                        clickAdsCount++;

                        msg = "Showing inters...NO!";
                    }
                    Log.showMsg(msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
