/*
 * Keeps the current activity and the app's version in static fields that init fills and the other
 * methods read. Device id, installed-app checks and every view intent go through that activity, so
 * init must run first. dataFolder is built from external storage and the given name, and
 * createSaveFolder makes sub-folders under it. The view helpers all funnel into startView, which
 * catches a launch that no app can handle. The share helpers look up a photo's media store id to
 * send a content Uri when one exists.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.util.Locale;

/**
 * Device and app facts for the server queries, the app's data folder, and the intents that open
 * the browser, the store and the share targets.
 */
public class SysHelper {

    /**
     * Read by getDeviceID, isAppInstalled and startView; null until init runs.
     */
    public static Activity activity = null;
    /**
     * Ends with "/"; set by init.
     */
    public static String dataFolder = "";
    /**
     * Stays 0, and versionName stays empty, if the package lookup in init fails.
     */
    public static int versionCode = 0;
    public static String versionName = "";
    /**
     * Cleared when the launch tracking call fails.
     */
    public static boolean enabled = true;

    public static String facebookPageUrl = "https://www.facebook.com/";
    public static String gplusPageUrl = "https://plus.google.com/";
    /**
     * shareToInstagram checks for this package and builds its store link from it.
     */
    public static String instagramPackage = "com.instagram.android";

    public static void init(Activity activity, String appName) {
        SysHelper.activity = activity;
        // Concatenating the File yields its path string, so an app name abc gives <external
        // storage>/Android/data/abc/, ready for sub-folder names to be appended.
        dataFolder = Environment.getExternalStorageDirectory() + "/Android/data/" + appName + "/";
        try {
            // A failed lookup leaves the version fields at their defaults, while activity and
            // dataFolder stay set.
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes each named sub-folder of dataFolder.
     */
    public static void createSaveFolder(String[] folders) {
        for (String folder : folders) {
            File dir = new File(dataFolder + folder);
            // mkdirs also creates any missing parents, dataFolder included.
            if (!dir.exists())
                dir.mkdirs();
        }
    }

    public static String getDeviceID() {
        String id = "";
        try {
            id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both a null from Settings and a thrown error end as an empty string, so callers never
        // get null.
        return id == null ? "" : id;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Seconds, like the server time in the app config.
     */
    public static long getTimestamp() {
        // Integer division drops the milliseconds, e.g. 12,345 ms gives 12.
        return System.currentTimeMillis() / 1000;
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            // The lookup throws when the package is absent; any exception, a null activity
            // included, counts as not installed.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void openBrowser(String url) {
        startView(url);
    }

    public static void openMarketStore(String link) {
        // A market link needs an app that handles it; without one, startView catches the failure.
        startView(link);
    }

    public static void showFacebookLike() {
        startView(facebookPageUrl);
    }

    public static void showGPlusLike() {
        startView(gplusPageUrl);
    }

    private static void startView(String url) {
        try {
            // With no app for the Uri, startActivity throws and the exception is printed, so
            // callers get no signal.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the photo to Instagram; without Instagram installed, its store page opens instead.
     */
    public static void shareToInstagram(Activity act, String path) {
        // This check goes through the static activity, not act.
        if (!isAppInstalled(instagramPackage)) {
            openMarketStore("market://details?id=" + instagramPackage);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, getShareUri(act, path));
            // Naming the package sends straight to that app, with no chooser.
            intent.setPackage(instagramPackage);
            act.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sharePhotoChooser(Activity act, String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, getShareUri(act, path));
            // A chooser with this title lets the user pick the target on each share.
            act.startActivity(Intent.createChooser(intent, "Share photo"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The media store's Uri of a scanned photo, else a file Uri.
     */
    private static Uri getShareUri(Context context, String path) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
            // When several rows share the path, only the first id is used.
            if (cursor != null && cursor.moveToFirst())
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(0)));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Reached on no match, a null cursor or a caught failure.
        return Uri.fromFile(new File(path));
    }
}
