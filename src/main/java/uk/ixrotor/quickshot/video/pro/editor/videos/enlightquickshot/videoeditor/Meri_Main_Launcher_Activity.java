/*
 * Runs the app's home screen. It sets up shared helpers, storage folders and the image loader,
 * wires the feature buttons to the studio, camera and gallery screens, and shows news, promo, rate
 * and update dialogs. Startup goes through onCreate, which calls initServices either directly or
 * after the storage permission answer; initServices ends by forwarding any image passed in by
 * another app. onResume uses resumeCount to run the first-launch bookkeeping once and to refresh
 * news and popups on every return. Static fields (instance, screen size, goldVersion,
 * imageOptions) are shared with the static dialog helpers, and leaving by double back press
 * schedules a reminder alarm and kills the process.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.yubitu.android.YouFace.NativeFunc;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.cloud.FbMgr;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AdsMgr;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppShare;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.BitmapHelper;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.LibNet;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.Log;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.FbItem;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.NewsMgr;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.PrefSave;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.ResMgr;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.SysHelper;

public class Meri_Main_Launcher_Activity extends Activity {

    /**
     * Filled from the display metrics in onCreate. The static dialog helpers size themselves from
     * these, so they read 0 until an instance of this activity has been created.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * When false (beta), several things change: Log.init turns logging on, a beta toast appears,
     * news files go under SysHelper.dataFolder, the reminder alarm fires after 30 s, the promo
     * image opens the rate dialog, and popups skip the installed-app check.
     */
    public static boolean goldVersion = true;
    /**
     * Set in onCreate and used as the Context by click listeners, background threads and helper
     * inits. It keeps pointing at the most recently created instance.
     */
    public static Meri_Main_Launcher_Activity instance = null;
    /**
     * Evaluated once when the class is loaded; initServices creates the folder when it is missing.
     */
    public static String baseFolder = Environment.getExternalStorageDirectory() + "/BeautyHut/";
    public List<FbItem> newsItems = null;
    /**
     * Built in initServices after the global ImageLoader is configured. It caches in memory and on
     * disk and decodes as RGB_565.
     */
    public static com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = null;

    /**
     * newsImageView is bound to main_home_promo_imgView and displays the news bitmap.
     * promoImageView is bound to newsItem_imgView; it is hidden while news is shown and made
     * visible again after a news tap.
     */
    private ImageView newsImageView;
    private ImageView promoImageView;
    /**
     * Holds the news bitmap currently on screen. showNextNews recycles it only after a replacement
     * has decoded.
     */
    private Bitmap newsBitmap = null;
    private Bitmap cachedBitmap = null;
    /**
     * Dot marker that showRedSign positions over one of the feature buttons. Its tag records which
     * button it marks.
     */
    private ImageView redSignView = null;
    /**
     * Loaded in initServices and started on the rate dialog's background, so showRateDialog needs
     * initServices to have run.
     */
    private Animation popupAnimation = null;

    /**
     * Counts onResume calls, and 0 selects the first-launch branch. onCreate sets it to -1 while
     * the storage permission request is pending.
     */
    public int resumeCount = 0;
    /**
     * Set by doFirstLaunchActions after a long offline streak; showUpdateCheckDialog then hides
     * its Update button.
     */
    public boolean forceUpdate = false;
    /**
     * Time of the previous back press in ms; 0 means there has been none yet.
     */
    private long lastBackPressTime = 0;
    private ProgressDialog progressDialog = null;
    /**
     * Only one loading dialog is kept. showLoadingDialog replaces any that is showing, and
     * hideLoadingDialog dismisses it.
     */
    private Dialog loadingDialog = null;

    static {
        // Loads the native library behind NativeFunc when the class is initialised, before any
        // NativeFunc call made here.
        System.loadLibrary("YouFace");
    }

    Meri_Add_Wali_Class meraAD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meri_main_pcket_folder_layout);
        meraAD = new Meri_Add_Wali_Class(Meri_Main_Launcher_Activity.this);

        Log.d("Meri_Main_Launcher_Activity", "## onCreate... " + goldVersion);
        instance = this;
        // Logging is enabled only for non-gold builds.
        Log.init(!goldVersion, instance);

        forceUpdate = false;

        newsItems = null;

        resumeCount = 0;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // PrefSave and AppUtil are initialised here, before anything below reads preferences or
        // calls AppUtil helpers.
        PrefSave.getInstance();
        PrefSave.init(instance);

        AppUtil.getInstance();
        AppUtil.init(instance);

        LibNet.init("youface");

        AdsMgr.getInstance();
        AdsMgr.init(instance);
        AdsMgr.initGsAds("YOUR_AD_UNIT_ID",
                "YOUR_AD_UNIT_ID",
                "YOUR_AD_UNIT_ID");

        // The signature check runs on its own thread, so startup does not wait for it.
        verifySignature();

        // From API 23 storage access is a runtime permission. Until it is granted, initServices
        // and all view wiring wait for onRequestPermissionsResult with code 2001.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission
                        .WRITE_EXTERNAL_STORAGE},
                        2001);
                // The resume before the answer is not the first one: the first-launch actions
                // and the news fetch wait for initServices.
                resumeCount = -1;
            } else {
                initServices();
            }
        } else {
            initServices();
        }
    }

    public static boolean isGold() {
        return goldVersion;
    }

    public void initServices() {
        // Memory cache entries are limited to 170x170 and disk entries to 256x256. Only one size
        // per image is kept in memory, and LIFO order loads the most recently requested images
        // first.
        ImageLoaderConfiguration config = new
                ImageLoaderConfiguration.Builder(instance).memoryCacheExtraOptions(170, 170).diskCacheExtraOptions(256, 256, null)
                .threadPriority(3).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // The global ImageLoader has to be initialised with this config before any display call
        // that uses imageOptions.
        ImageLoader.getInstance().init(config);

        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        String appName = "uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor";
        // SysHelper is initialised before its save folders are created and before
        // SysHelper.dataFolder is read further down.
        SysHelper.init(instance, appName);
        SysHelper.createSaveFolder(new String[]{"files", "downloads", "items"});
        BitmapHelper.getInstance();
        BitmapHelper.init(instance);
        ResMgr.loadHeader(instance, R.raw.header_data);

        FbMgr.getInstance();
        FbMgr.init(instance, goldVersion);

        File appFolder = new File(baseFolder);
        if (!appFolder.exists()) appFolder.mkdirs();

        // Buttons are wired only here, so while the storage request is pending the home screen
        // does not react to taps.
        setupViews();

        // Clears any reminder that exitApp scheduled on an earlier exit; the matching rule is
        // explained at cancelPushAlarm.
        cancelPushAlarm();

        popupAnimation = AnimationUtils.loadAnimation(instance, R.anim.popup_alpha_anim);

        AppShare.getInstance();
        AppShare.init();

        // Gold builds keep news data in the private files directory, and beta builds use the files
        // subfolder of SysHelper.dataFolder.
        String filesFolder = getFilesDir().getAbsolutePath() + "/";
        if (!isGold()) {
            filesFolder = SysHelper.dataFolder + "files/";
        }
        NewsMgr.getInstance();
        NewsMgr.init(filesFolder);

        String cacheFolder = getFilesDir().getAbsolutePath();
        // overWrite is true, so the facial model files are rewritten on every initServices run.
        prepareFacialData(cacheFolder, true);

        boolean SHOW_BETA_MSG = !isGold();
        if (SHOW_BETA_MSG) {
            Log.showMsg("This is beta version! " + cacheFolder);
        }

        // Runs last, so every helper is ready before an incoming image is forwarded to the studio.
        handleLaunchIntent();
    }


    /**
     * A plain launcher start has no MIME type and returns at the null check. An image type with
     * VIEW or EDIT opens the studio, and an image type with any other action does nothing. Any
     * non-image type shows a toast and closes this screen.
     */
    public void handleLaunchIntent() {
        try {
            Intent intent = getIntent();

            String action = intent.getAction();
            String mimeType = intent.getType();

            if (action == null || mimeType == null) return;

            if (mimeType.startsWith("image/")) {
                if (action.equals(Intent.ACTION_VIEW)) {
                    handleViewIntent(intent);
                } else if (action.equals(Intent.ACTION_EDIT)) {
                    handleViewIntent(intent);
                }

            } else {
                Toast.makeText(instance, "Action is not supported!", Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Opens MeraM_Studio in "EXTERNAL" mode with the incoming URI as its data. A null URI does
     * nothing; on an exception a toast is shown and this screen is closed.
     */
    public void handleViewIntent(Intent intent) {
        try {
            Uri uri = intent.getData();
            if (uri != null) {
                Intent i = new Intent(instance, MeraM_Studio.class);
                i.putExtra("CoMode", "EXTERNAL");
                i.setData(uri);
                startActivity(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
            finish();
        }
    }


    public void setupViews() {
        redSignView = (ImageView) findViewById(R.id.mainLauncher_red_dot_imgView);

        TextView appNameTxt = (TextView) findViewById(R.id.main_app_name_txtView);
        // createFromAsset throws if Wedding.ttf is not in the assets, so this font file must ship
        // with the app.
        Typeface appNameFont = Typeface.createFromAsset(getAssets(), "Wedding.ttf");
        appNameTxt.setTypeface(appNameFont);
        appNameTxt.setVisibility(View.VISIBLE);


        newsImageView = (ImageView) findViewById(R.id.main_home_promo_imgView);
        promoImageView = (ImageView) findViewById(R.id.newsItem_imgView);
        // Only beta builds make the promo image open the rate dialog.
        if (!isGold()) {
            promoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showRateDialog();
                }
            });
        }

        ImageButton mainInfoButton = (ImageButton) findViewById(R.id.main_info_button);
        mainInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(instance, More_Opt_Screen.class);
                    startActivity(i);
                    instance.meraAD.ADD_Chalao();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // cosplay button
        ImageView cosplayBt = (ImageView) findViewById(R.id.main_photo_cosplay_button);
        cosplayBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(instance, MeraM_Studio.class);
                i.putExtra("CoMode", "PH_COSPLAY");
                startActivity(i);

            }
        });

        // makeup button
        ImageView makeupBt = (ImageView) findViewById(R.id.main_photo_make_up_button);
        makeupBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(instance, MeraM_Studio.class);
                i.putExtra("CoMode", "PH_MAKEUP");
                startActivity(i);

            }
        });

        // On API 23+, MainCam_Wali opens only when CAMERA is already granted. Otherwise the
        // permission is requested with code 2002, and onRequestPermissionsResult opens the camera
        // if it is granted.
        ImageView homeCameraButton = (ImageView) findViewById(R.id.main_photo_camera_button);
        homeCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager
                                    .PERMISSION_GRANTED) {
                                Intent i = new Intent(instance, MainCam_Wali.class);
                                startActivity(i);
                                instance.meraAD.ADD_Chalao();

                            } else {
                                requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                                        2002);
                            }
                        } else {
                            Intent i = new Intent(instance, MainCam_Wali.class);
                            startActivity(i);
                            instance.meraAD.ADD_Chalao();

                        }
                    }
                });

            }
        });

        // The gallery screen is started with the extra "Mode" set to "Start".
        ImageView homeOrigionalButton = (ImageView) findViewById(R.id.main_photo_origional_button);
        homeOrigionalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(instance, Meri_Gallery_Ki_Photos.class);
                i.putExtra("Mode", "Start");
                startActivity(i);
                instance.meraAD.ADD_Chalao();
            }
        });

        // The 1000 ms delay gives the buttons time to be laid out, because showRedSign ignores
        // views whose width is still 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The setting is matched by prefix. "Random" picks 0 to 2, meaning info,
                    // makeup or cosplay. Otherwise "IAP", "Makeup" and "Cosplay" are tried in that
                    // order, so "Makeup_v2" marks the makeup button and an unmatched value shows
                    // no dot.
                    String redSignAt = AppUtil.getRedSign();
                    int redID = -1;
                    if (redSignAt.startsWith("Random")) {
                        redID = new Random().nextInt(3);
                    }

                    if (redSignAt.startsWith("IAP") || redID == 0) {
                        showRedSign(mainInfoButton);
                    } else if (redSignAt.startsWith("Makeup") || redID == 1) {
                        showRedSign(makeupBt);
                    } else if (redSignAt.startsWith("Cosplay") || redID == 2) {
                        showRedSign(cosplayBt);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Copies the face-detection model from the app's resources into cacheFolder on a background
     * task, then points the native code at that folder; a loading dialog covers the work. The
     * files are written only when frontalface.xml is missing or overWrite is true.
     */
    public void prepareFacialData(final String cacheFolder, final boolean overWrite) {
        Log.d("Meri_Main_Launcher_Activity", "## prepareFacialData... " + cacheFolder);
        new AsyncTask<Void, Void, Boolean>() {
            final String venusFolder = cacheFolder + "/Venus/";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoadingDialog("Loading...");
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean result = true;
                try {
                    File venusFile = new File(venusFolder);
                    if (!venusFile.exists()) venusFile.mkdirs();

                    String resFile = cacheFolder + "/frontalface.xml";
                    File check = new File(resFile);
                    if (!check.exists() || overWrite) {
                        Log.d("Meri_Main_Launcher_Activity", "- Preparing facial files: " + resFile);
                        ResMgr.writeToFile("facial_model/frontalface.xml", resFile);
                        ResMgr.unZipFiles("facial_model/venus_reg.clm", venusFolder);
                    }

                    // Reached after the copy, and also when the copy was skipped because the file
                    // already existed.
                    NativeFunc.setCacheFolder(cacheFolder);

                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                hideLoadingDialog();
                Log.d("Meri_Main_Launcher_Activity", "# Preparing all facial files DONE!");
                AppUtil.deletePath(venusFolder);
            }
        }.execute();
    }

    /**
     * Places redSignView at the top-right corner of view, using its on-screen position. Example:
     * with rdSize 45 px and a view at (100, 200) that is 300 wide, x is 400, the left margin is
     * 355 and the top margin is 200 - 11 = 189. The dot's right edge then lines up with the view's
     * right edge, 11 px above its top.
     */
    public void showRedSign(View view) {
        try {
            if (view.getWidth() > 0) {
                int rdSize = AppUtil.dp2Px(15);
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                int x = location[0] + view.getWidth();
                int y = location[1];

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        rdSize, rdSize);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.setMargins(x - rdSize, y - rdSize / 4, 0, 0);
                redSignView.setLayoutParams(layoutParams);
                redSignView.setVisibility(View.VISIBLE);
                // The tag remembers the anchor, so hideRedSign(view) hides the dot only when it
                // marks that same view.
                redSignView.setTag(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null argument hides the dot unconditionally; a non-null view hides it only if that view is
     * the current anchor.
     */
    public void hideRedSign(View view) {
        try {
            if (view != null) {
                if (view == redSignView.getTag()) {
                    redSignView.setVisibility(View.GONE);
                }
            } else {
                redSignView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks NewsMgr for the next popup item; force is true only on the first resume. The icon at
     * iconUrl is decoded from a file, and the dialog appears only if decoding returns a bitmap.
     */
    private void showNextPopup(boolean force) {
        try {
            FbItem bannerItem = NewsMgr.getNextPopups(force);
            if (bannerItem != null) {
                Log.showMsg("Show PopUp: " + bannerItem.name + ". Rate: " + bannerItem.showRate);
                final String pkgName = bannerItem.appPackage;

                // goldVersion is checked first, so beta builds never query installed packages and
                // always show the popup.
                boolean appInstalled = goldVersion && SysHelper.isAppInstalled(pkgName);
                if (appInstalled) {
                    Log.d("Meri_Main_Launcher_Activity", "App installed! Skipped...");
                } else {
                    Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(bannerItem.iconUrl, 1);
                    if (bitmap != null) {
                        showPromoDialog(bitmap, pkgName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the next news item in the news panel and hides promoImageView. If there is no item or
     * the bitmap fails to decode, the panel and the previous bitmap stay as they were.
     */
    private void showNextNews() {
        try {
            final View newsLayout = findViewById(R.id.main_news_panel);
            final FbItem item = NewsMgr.getNextNews();
            if (item != null) {
                Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(item.iconUrl, 1);
                if (bitmap != null) {
                    if (newsBitmap != null) {
                        newsBitmap.recycle();
                        newsBitmap = null;
                    }
                    newsBitmap = bitmap;

                    newsLayout.setVisibility(View.VISIBLE);
                    promoImageView.setVisibility(View.GONE);
                    newsImageView.setImageBitmap(newsBitmap);

                    newsImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean openBrowser = item.appUrl.startsWith("http://");
                            if (openBrowser) {
                                SysHelper.openBrowser(item.appUrl);
                            } else {
                                SysHelper.openMarketStore(item.appUrl);
                            }

                            // After 500 ms the panel is hidden and the promo image is shown again.
                            // The news bitmap is kept until the next showNextNews replaces it.
                            newsImageView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    newsLayout.setVisibility(View.GONE);
                                    promoImageView.setVisibility(View.VISIBLE);
                                }
                            }, 500);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onResumeExtras() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("Meri_Main_Launcher_Activity", "### onStart().....");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Meri_Main_Launcher_Activity", "### onPause().....");
    }

    /**
     * On the first resume after initServices, this runs the launch bookkeeping, shows news, and,
     * when online, shows a forced popup and fetches the news config. Later resumes show news and
     * an unforced popup. An exception before the increment leaves resumeCount unchanged, so the
     * same branch runs again on the next resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Meri_Main_Launcher_Activity", "### onResume().....");
        try {
            if (resumeCount == 0) {
                doFirstLaunchActions();
                showNextNews();
                onResumeExtras();
                // doGetNewsConfig is called only here, on the first resume and only with a
                // connection.
                if (AppUtil.hasInternet()) {
                    showNextPopup(true);
                    NewsMgr.doGetNewsConfig(0);
                }
            } else {
                showNextNews();
                onResumeExtras();
                if (AppUtil.hasInternet()) {
                    showNextPopup(false);
                }
            }

            resumeCount++;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // FbMgr is pointed at this activity and given a fresh listener on every resume. A
        // successful login shows a welcome toast and posts the store link to the user's wall.
        FbMgr.setContext(instance);
        FbMgr.setAuthListener(new FbMgr.AuthListener() {
            @Override
            public void onLoggedIn(String userName) {
                String msg = "Welcome " + userName;
                Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();

                String appName = "Makeup Photo Editor - Makeover Studio";
                String appUrl = "https://play.google" +
                        ".com/store/apps/details?id=uk.ixrotor" +
                        ".quickshot.video.pro.editor.videos.enlightquickshot.videoeditor";
                FbMgr.shareOnWall(appName, appUrl);
            }

            @Override
            public void onError(String errorMsg) {
                Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResult(boolean success, String msg) {
                Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The codes match the requestPermissions calls: 2001 is storage from onCreate and 2002 is the
     * camera button. A cancelled request delivers an empty grantResults, and the resulting index
     * exception is caught by the surrounding try.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        try {
            switch (requestCode) {
                case 2001: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(instance, "Permission granted!", Toast.LENGTH_LONG).show();
                        // Granting storage runs the startup that onCreate postponed. The resume
                        // that follows then finds resumeCount back at 0.
                        initServices();
                    } else {
                        Toast.makeText(instance, "Permission rejected! Your app may not work " +
                                "properly!", Toast.LENGTH_LONG).show();
                        // Refusing storage closes the screen, because nothing has been
                        // initialised.
                        finish();
                    }
                    break;
                }
                case 2002: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(instance, "Permission granted!", Toast.LENGTH_LONG).show();
                        Intent i = new Intent(instance, MainCam_Wali.class);
                        startActivity(i);
                    } else {
                        Toast.makeText(instance, "Permission rejected! Your app may work " +
                                        "improperly!",
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Meri_Main_Launcher_Activity", "# onActivityResult");
        switch (requestCode) {
            // result of the Facebook login, handled by FbMgr
            case 64206:
                FbMgr.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long thisPressTime = System.currentTimeMillis();
            long deltaPressTime = thisPressTime - lastBackPressTime;
            // Exit needs two back presses less than 2000 ms apart. The check `lastBackPressTime >
            // 0` keeps the very first press from counting. Any other back press is kept here, so the
            // screen stays open for the second one.
            boolean pressedTwice = lastBackPressTime > 0 && deltaPressTime < 2000;
            lastBackPressTime = thisPressTime;

            if (pressedTwice) {
                exitApp();
                return true;
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Static, so any screen can show it with its own Context. The size comes from the static
     * screen fields: on a 1080x1920 screen with dp2Px(10) = 30 and dp2Px(50) = 150, the dialog is
     * 1020x1620.
     */
    public static void showHelpTipsDialog(Context context) {
        Log.d("Meri_Main_Launcher_Activity", "## showTipsDialog ... ");

        final Dialog helpDialog = new Dialog(context, 2131558770);
        helpDialog.setContentView(R.layout.meri_main_opt_scrns_help_layout);
        Button closeBt = (Button) helpDialog.findViewById(R.id.helpDialog_close_bt);
        closeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpDialog.dismiss();
            }
        });

        int paddingFrame = AppUtil.dp2Px(10);
        int paddingButton = AppUtil.dp2Px(50);

        WindowManager.LayoutParams dialogLayout = helpDialog.getWindow().getAttributes();
        dialogLayout.width = screenWidth - paddingFrame * 2;
        dialogLayout.height = screenHeight - paddingButton * 2;
        helpDialog.getWindow().setAttributes(dialogLayout);

        helpDialog.show();
    }

    /**
     * Keeps launch counters in PrefSave and shows at most one dialog. Every launch adds to
     * App_Launch_Total. An offline launch adds to App_Offline_Count, while an online launch logs
     * itself and resets both offline counters. From the 20th consecutive offline launch,
     * App_ShowForce_Count rises by one per offline launch and the update dialog appears. On the
     * 24th offline launch the count reaches 5 and the dialog becomes forced.
     */
    public void doFirstLaunchActions() {
        Log.d("Meri_Main_Launcher_Activity", "## doActionFirstLaunch... ");
        try {
            cancelPushAlarm();

            int offlineCount = PrefSave.getInt("App_Offline_Count", 0);
            int showForceCount = PrefSave.getInt("App_ShowForce_Count", 0);
            int launchTotal = PrefSave.getInt("App_Launch_Total", 0);

            long now = System.currentTimeMillis();
            // The default of now marks a first run: with nothing stored, instTime equals now, and
            // the time is saved below.
            long instTime = PrefSave.getLong("App_Install_Time", now);
            long deltaInstTime = now - instTime;
            long dailyCount = deltaInstTime / 1000 / (3600 * 24);

            if (!AppUtil.hasInternet()) {
                offlineCount++;
            } else {
                // launchTotal <= 0 tells LibNet that this is the very first launch.
                LibNet.logLaunchApp(offlineCount, launchTotal <= 0);
                offlineCount = 0;
                showForceCount = 0;
            }

            launchTotal++;
            PrefSave.setInt("App_Launch_Total", launchTotal);
            PrefSave.setInt("App_Offline_Count", offlineCount);

            if (offlineCount >= 20 && !AppUtil.hasInternet()) {
                showForceCount++;
            }
            PrefSave.setInt("App_ShowForce_Count", showForceCount);

            // Written only on the first run, so later launches keep the original install time.
            if (instTime == now) {
                PrefSave.setLong("App_Install_Time", now);
            }

            if (offlineCount >= 20) {
                if (showForceCount >= 5) {
                    forceUpdate = true;
                }
                showUpdateCheckDialog();
            } else {
                if (AppUtil.hasInternet()) {
                    // Tested in this order, so launch 15 shows the rate dialog and launches 7, 14
                    // and 21 check for a new version. A number divisible by both, such as 105,
                    // gets only the rate dialog.
                    if (launchTotal % 15 == 0) {
                        showRateDialog();
                    } else if (launchTotal % 7 == 0) {
                        checkNewVersion();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a background thread, hashes each signing certificate with SHA-1 and compares the Base64
     * text with app_sign_key. trim removes the trailing newline that Base64.DEFAULT appends. A
     * mismatch or an exception is reported only through Log.d.
     */
    public void verifySignature() {
        Log.d("Meri_Main_Launcher_Activity", "## checkValidApp...");
        new Thread() {
            @Override
            public void run() {
                boolean validSign = false;
                try {
                    String packageName = "uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor";
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                    String signKey = AppUtil.getKeyValue(R.string.app_sign_key);
                    Log.d("Meri_Main_Launcher_Activity", "appHash: " + signKey);

                    for (Signature signature : packageInfo.signatures) {
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                        Log.d("Meri_Main_Launcher_Activity", "keyHash: " + keyHash);

                        if (signKey.equals(keyHash.trim())) {
                            validSign = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!validSign) {
                    Log.d("Meri_Main_Launcher_Activity", "Not valid APK...");
                }
            }
        }.start();
    }

    /**
     * Cancels the reminder set by schedulePushAlarm. The PendingIntent matches because it uses the
     * same request code and the same PushReceiver target. Extras are ignored when PendingIntents
     * are matched, so the missing message extra does not matter.
     */
    public void cancelPushAlarm() {
        try {
            Intent alarmIntent = new Intent(instance, PushReceiver.class);
            int alarmID = 12345;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(instance, alarmID, alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) instance.getSystemService(ALARM_SERVICE);
            am.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules one reminder broadcast to PushReceiver, carrying a message picked at random from
     * the eight strings. Gold builds wait 48 hours, which is 172,800 s or 172,800,000 ms and still
     * fits in an int; beta builds wait 30 s.
     */
    public void schedulePushAlarm() {
        int alarmSec = 60 * 60 * 48;

        if (!goldVersion) {
            alarmSec = 30;
        }

        try {
            String[] msgs = {
                    AppUtil.getStringRS(R.string.wellcome_msg),
                    AppUtil.getStringRS(R.string.getting_started_msg),
                    AppUtil.getStringRS(R.string.grganda_photo_msg),
                    AppUtil.getStringRS(R.string.looking_best_msg),
                    AppUtil.getStringRS(R.string.see_yourself_msg),
                    AppUtil.getStringRS(R.string.ready_to_rock_msg),
                    AppUtil.getStringRS(R.string.selfile_time_msg),
                    AppUtil.getStringRS(R.string.appart_msg)
            };

            int msgIdx = new Random().nextInt(msgs.length);
            String alarmMsg = msgs[msgIdx];

            Intent alarmIntent = new Intent(instance, PushReceiver.class);
            alarmIntent.putExtra("alarm_message", alarmMsg);

            int alarmID = 12345;
            // With the same request code and FLAG_UPDATE_CURRENT there is one pending reminder,
            // whose message extra is replaced by the new one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(instance, alarmID, alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            int delayMs = alarmSec * 1000;
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device when the alarm fires.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +
                    delayMs, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The alarm is set first, so it is already with AlarmManager when the process is killed.
     * NativeFunc.exit runs before finish and killProcess.
     */
    public void exitApp() {
        try {
            schedulePushAlarm();
            NativeFunc.exit();
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reuses the ask layout as a one-button alert. The no button and the checkbox are hidden, the
     * yes button is relabelled Close, and both visible buttons just dismiss.
     */
    public static void showAlertDialog(Context context, String title, String msg) {
        final Dialog dialog = new Dialog(context, 2131558770);
        dialog.setContentView(R.layout.dialog_ask_custom_layout);

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.askCustomDialog_title_txtView);
        dialogTitle.setText(title);

        TextView dialogMsg = (TextView) dialog.findViewById(R.id.askCustomDialog_msg_txtView);
        dialogMsg.setText(msg);

        Button closeBt = (Button) dialog.findViewById(R.id.askCustomDialog_close_bt);
        closeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button yesBt = (Button) dialog.findViewById(R.id.askCustomDialog_yes_bt);
        yesBt.setText("Close");
        yesBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.askCustomDialog_no_bt).setVisibility(View.GONE);
        dialog.findViewById(R.id.askCustomDialog_show_cb).setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Needs initServices to have loaded popupAnimation. Yes opens this app's store page; No only
     * dismisses.
     */
    public void showRateDialog() {
        final Dialog dialog = new Dialog(instance, 2131558770);
        dialog.setContentView(R.layout.dialog_rate_layout);

        ImageView bg = (ImageView) dialog.findViewById(R.id.rateDialog_bg);
        bg.startAnimation(popupAnimation);

        Button noBt = (Button) dialog.findViewById(R.id.askCustomDialog_no_bt);
        noBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button yesBt = (Button) dialog.findViewById(R.id.askCustomDialog_yes_bt);
        yesBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String link = "market://details?id=uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor";
                SysHelper.openMarketStore(link);
            }
        });

        dialog.show();
    }

    /**
     * The dialog is not cancelable and its close button is hidden, so Back does not dismiss it and
     * Quit finishes this screen. With forceUpdate the Update button is hidden too, leaving Quit as
     * the only button.
     */
    public void showUpdateCheckDialog() {
        String title = " Checking for Update";
        String msg = forceUpdate ?
                "You have not update the app for a long time. Some features were out of date and " +
                        "may not work properly any more. Please activate your Internet connection " +
                        "and try again!"
                : "You have not update the app for a long time. Some features were out of date " +
                "and" +
                " may not work properly any more. Do you want to check for update now?";

        final Dialog dialog = new Dialog(instance, 2131558770);
        dialog.setContentView(R.layout.dialog_ask_custom_layout);

        dialog.setCancelable(false);

        TextView titleTxt = (TextView) dialog.findViewById(R.id.askCustomDialog_title_txtView);
        titleTxt.setText(title);

        TextView msgTxt = (TextView) dialog.findViewById(R.id.askCustomDialog_msg_txtView);
        msgTxt.setText(msg);

        dialog.findViewById(R.id.askCustomDialog_close_bt).setVisibility(View.GONE);

        if (!forceUpdate) {
            Button clickBt = (Button) dialog.findViewById(R.id.askCustomDialog_yes_bt);
            clickBt.setText("Update");
            clickBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (!AppUtil.hasInternet()) {
                        Toast.makeText(instance, "Not Internet connection", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    } else {
                        Toast.makeText(instance, "Updated Successfully!", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            dialog.findViewById(R.id.askCustomDialog_yes_bt).setVisibility(View.GONE);
        }

        Button negativeBt = (Button) dialog.findViewById(R.id.askCustomDialog_no_bt);
        negativeBt.setText("Quit");
        negativeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        dialog.findViewById(R.id.askCustomDialog_show_cb).setVisibility(View.GONE);
        dialog.show();
    }

    public void showNewVersionDialog(String msg, String urlOnStore, String forceFlag) {
        final Dialog dialog = new Dialog(this, 2131558770);
        dialog.setContentView(R.layout.dialog_ask_custom_layout);

        TextView titleTxt = (TextView) dialog.findViewById(R.id.askCustomDialog_title_txtView);
        titleTxt.setText("New version");

        TextView msgTxt = (TextView) dialog.findViewById(R.id.askCustomDialog_msg_txtView);
        msgTxt.setText(msg);

        Button closeBt = (Button) dialog.findViewById(R.id.askCustomDialog_close_bt);
        closeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button yesBt = (Button) dialog.findViewById(R.id.askCustomDialog_yes_bt);
        yesBt.setText("Update");
        yesBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (urlOnStore.startsWith("http://")) {
                    SysHelper.openBrowser(urlOnStore);
                } else if (urlOnStore.startsWith("market://")) {
                    SysHelper.openMarketStore(urlOnStore);
                } else {
                    String link = "market://details?id=uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor";
                    SysHelper.openMarketStore(link);
                }
                dialog.dismiss();
            }
        });

        Button quitBt = (Button) dialog.findViewById(R.id.askCustomDialog_no_bt);
        dialog.findViewById(R.id.askCustomDialog_show_cb).setVisibility(View.GONE);

        boolean force = forceFlag.equals("1");
        if (force) {
            yesBt.setVisibility(View.GONE);
            quitBt.setText("Quit");
            quitBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } else {
            quitBt.setText("Later");
            quitBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

    /**
     * Runs the network check off the UI thread. A null result or fewer than three entries shows
     * nothing. Entries 0, 1 and 2 are passed as the message, the store URL and the force flag, and
     * the dialog is built on the UI thread.
     */
    public void checkNewVersion() {
        Log.d("Meri_Main_Launcher_Activity", "## doCheckNewVersion... ");
        new Thread() {
            @Override
            public void run() {
                final List cmdData = LibNet.doCheckNewVersion();
                if (cmdData == null) {
                    return;
                }

                if (cmdData.size() >= 3) {
                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            instance.showNewVersionDialog((String) cmdData.get(0), (String) cmdData.get(1),
                                    (String) cmdData.get(2));
                        }
                    });
                }
            }
        }.start();
    }


    /**
     * Fits the banner inside the screen minus 20 dp on each side and 50 dp at top and bottom,
     * keeping the bitmap's aspect ratio. It scales to the height limit first and falls back to the
     * width limit if the result is too wide. With limits of 960x1620, a 600x1000 bitmap would be
     * 972 wide at full height, so it is scaled to width, giving 960x1600. A 500x1000 bitmap gives
     * 810x1620.
     */
    public void showPromoDialog(final Bitmap bitmap, final String link) {
        Log.d("Meri_Main_Launcher_Activity", "## showXPromoApp ... ");
        try {
            final Dialog dialog = new Dialog(this, 2131558770);

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
            ViewGroup popupView = (ViewGroup) layoutInflater.inflate(
                    R.layout.dialog_promo_layout, null);
            int bannerWidth = screenWidth - AppUtil.dp2Px(20 * 2);
            int bannerHeight = screenHeight - AppUtil.dp2Px(50 * 2);
            float scale = (float) bannerHeight / bitmap.getHeight();
            int imgWidth = (int) (scale * bitmap.getWidth());
            if (imgWidth > bannerWidth) {
                scale = (float) bannerWidth / bitmap.getWidth();
                bannerHeight = (int) (scale * bitmap.getHeight());
            } else {
                bannerWidth = imgWidth;
            }

            ViewGroup.LayoutParams popupParams = new ViewGroup.LayoutParams(bannerWidth,
                    bannerHeight);
            dialog.addContentView(popupView, popupParams);

            Button closeBt = (Button) dialog.findViewById(R.id.askCustomDialog_close_bt);
            closeBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bitmap was decoded for this dialog in showNextPopup, so it is recycled
                    // when the user closes the dialog or taps the banner.
                    bitmap.recycle();
                    dialog.dismiss();
                }
            });

            ImageView bannerImgView = (ImageView) dialog.findViewById(R.id
                    .promoDialog_promo_imgView);
            bannerImgView.setImageBitmap(bitmap);
            bannerImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bitmap.recycle();
                    dialog.dismiss();
                    // link is a package name, turned here into a store details URI.
                    SysHelper.openMarketStore("market://details?id=" + link);
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A previous dialog that is still showing is dismissed before a new one is created, so
     * repeated calls do not stack dialogs. The new dialog is not cancelable, so Back does not
     * close it.
     */
    public void showLoadingDialog(final String msg) {
        try {
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
            loadingDialog = new Dialog(instance, 2131558770);
            loadingDialog.setContentView(R.layout.dialog_loading_app_layout);
            loadingDialog.setCancelable(false);
            loadingDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when no loading dialog has been created.
     */
    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
