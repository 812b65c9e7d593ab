/*
 * Static helpers for the app, tied to one remembered Activity that init or setActivity must set
 * first, since assets, resources, system services and the UI thread are all reached through it.
 * init applies the config string cached in preferences through setAppConfig, decrypts the bundled
 * key asset into appKeys, and records the screen size. The config flags are read back through
 * synchronized getters, and the purchase flag is kept only in its encodeInt form. The remaining
 * methods are independent: file and media housekeeping, a shared loading dialog and toast, dp/px
 * and touch geometry, hashing, parsing with zero defaults, device ID lookup and network checks.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.R;

public class AppUtil
{
    /**
     * Filled by init from the default display's metrics; they stay 0 and null until init gets that
     * far.
     */
    public static int screenWidth, screenHeight;
    public static DisplayMetrics screenMetrics;

    /**
     * Preference key under which setAppConfig stores the raw config string when asked to cache it;
     * init reads it back on the next start.
     */
    private static String configKey = "AppCfg_Config";

    /**
     * Created lazily by getInstance without locking; every other member of the class is static.
     */
    public static AppUtil instance = null;
    /**
     * Context for nearly every helper; calls made before it is set hit a null here, and most of
     * them catch the exception and return their default.
     */
    public static Activity activity = null;
    private static boolean validApp = true;
    private static String redSign = "none";
    /**
     * Holds encodeInt of one of two constants once a config is parsed; isIapEnable also needs
     * serverTime above 0, which starts at 0, so purchases report off until a config is applied.
     */
    private static int iapState = -10;
    /**
     * Seconds as parsed from the config; getServerTime scales it to milliseconds.
     */
    private static long serverTime = 0;
    /**
     * Filled by loadAppKeys with decrypted values; getKeyValue returns null if it was never
     * loaded.
     */
    public static JSONObject appKeys = null;
    /**
     * One shared dialog: showLoading reuses it, hideLoading dismisses it and drops the reference
     * so the next show builds a new one.
     */
    public static Dialog loadingDialog = null;

    /**
     * One Toast object reused by showToast, so later messages update its text and duration.
     */
    private static Toast toast = null;


    public static AppUtil getInstance()
    {
        if (instance == null)
            instance = new AppUtil();

        return instance;
    }

    public static void init(Activity activity)
    {
        AppUtil.activity = activity;
        try{
            // A config cached by an earlier run is applied with updateCache false, so the flags
            // hold their last values without writing the same string back.
            String lastCfg = PrefSave.getStr(configKey);
            if (lastCfg != null) {
                Log.d("AppUtil", "# Load last app config: "+lastCfg);
                setAppConfig(lastCfg, false);
            }
            // loadAppKeys catches its own errors, so a bad key asset does not stop the screen
            // metrics below from being read.
            loadAppKeys();

            screenMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);
            screenWidth = screenMetrics.widthPixels;
            screenHeight = screenMetrics.heightPixels;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setActivity(Activity activity)
    {
        AppUtil.activity = activity;
    }

    /**
     * Returns null when activity is unset, because the NullPointerException is caught.
     */
    public static Context getContext()
    {
        Context ctx = null;
        try{
            ctx = activity.getApplicationContext();
        }
        catch(Exception e){ e.printStackTrace(); }

        return ctx;
    }

    /**
     * Creates the folder and its parents if missing, then an empty .nomedia marker inside it so
     * the media scanner skips the folder; existing entries are left as they are.
     */
    public static void createNoMedia(String path)
    {
        try
        {
            File fDir = new File(path);
            if(fDir.exists() == false)
                fDir.mkdirs();

            fDir = new File(path + "/.nomedia");
            if(fDir.exists() == false)
                fDir.createNewFile();
        }
        catch(Exception e){ e.printStackTrace(); }
    }

    public static void showLoading(Context context)
    {
        try
        {
            // A dialog already showing is dismissed and then shown again, so repeated calls leave
            // one visible dialog; it stays bound to the context of the call that built it until
            // hideLoading clears it.
            if(loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();

            if(loadingDialog == null)
            {
                loadingDialog = new Dialog(context, R.style.transparent_dialog);
                loadingDialog.setContentView(R.layout.loading);
                loadingDialog.setCancelable(false);
            }
            loadingDialog.show();
        }
        catch (Exception e){ e.printStackTrace(); }
    }

    public static void hideLoading()
    {
        try
        {
            if(loadingDialog != null)
                loadingDialog.dismiss();

            // Dropping the reference makes the next showLoading build a new dialog with whatever
            // context it is given.
            loadingDialog = null;
        }
        catch (Exception e){ e.printStackTrace(); }
    }

    public static void updateMediaDelete(String path)
    {
        try {
            // On API 14 and later the path is scanned, and when the scanner returns a content Uri
            // that media store entry is deleted so the store drops its record of the file; older
            // versions broadcast a media-mounted intent instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                MediaScannerConnection.scanFile(activity, new String[]{path}, null,
                        new MediaScannerConnection.OnScanCompletedListener(){
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                if(uri != null)
                                    activity.getContentResolver().delete(uri, null, null);
                            }
                        });
            }
            else {
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + path)));
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public static void changeAppBrightness(Activity activity, float screenBrightness)
    {
        try
        {
            int sysBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            // System brightness is read as an integer from 0 to 255 while window brightness runs
            // from 0 to 1, so it is scaled before comparing, and the window is only ever
            // brightened. With a system value of 128 (about 0.50), a request of 0.8 is applied and
            // 0.3 is ignored.
            if(sysBrightness/255.f < screenBrightness)
            {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                //Set the brightness of this window
                lp.screenBrightness = screenBrightness;
                //Apply attribute changes to this window
                activity.getWindow().setAttributes(lp);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Set app config
     * cfg = enable - state - sign - serverTime
     * enable = 1 : app is valid
     * state = 1 : in-app purchase is enabled
     * sign : red sign value
     * serverTime : server timestamp in seconds
     *
     */
    public static synchronized void setAppConfig(String cfg, boolean updateCache)
    {
        Log.d("AppUtil", "# setAppConfig cfg = "+cfg);
        try {
            // Fields are split on "-": "1-1-abc-1234" sets validApp true, purchase on, redSign
            // "abc" and serverTime 1234. Input with fewer than four fields is ignored, leaving the
            // previous state.
            String[] cells = cfg.split("-");
            if (null != cells && cells.length >= 4)
            {
                String str = "App cfg: ";
                for (int i = 0; i < cells.length; i++)
                {
                    str += String.format("m%d = %s, ", i, cells[i]);
                }
                Log.d("AppUtil", str);

                // A non-numeric field parses as 0, which makes the app invalid and the purchase
                // flag off.
                validApp = (AppUtil.parseInt(cells[0]) == 1);
                // keep the state encoded
                iapState = (AppUtil.parseInt(cells[1]) == 1)?encodeInt(3562):encodeInt(3560);

                redSign = cells[2];

                serverTime = AppUtil.parseLong(cells[3]);

                //cache config
                if (updateCache)
                    PrefSave.setStr(configKey, cfg);
            }
        }
        catch (Exception e){ e.printStackTrace(); }
    }

    public static synchronized boolean isIapEnable()
    {
        // Needs both the enabled encoding and a positive server time, so a config whose time is 0
        // or unparsable leaves purchases off.
        return (iapState == encodeInt(3562) && serverTime > 0);
    }

    public static synchronized boolean isValidApp()
    {
        return validApp;
    }

    public static synchronized String getRedSign()
    {
        return redSign;
    }

    public static synchronized long getServerTime()
    {
        // convert seconds to milliseconds
        return (serverTime * 1000);
    }
    /**
     * Device clock in milliseconds, the same unit that getServerTime returns.
     */
    public static long getLocalTime()
    {
        return (new Date()).getTime();
    }

    /***************************************************************************************
     * App Keys
     ***************************************************************************************/
    public static void loadAppKeys()
    {
        try {
            // appKeys is replaced before anything is read, so a failure below leaves it empty or
            // partly filled rather than null.
            appKeys = new JSONObject();
            // load file asset
            String assetPath = "data/" + getStringRS(R.string.asset_keys);

            InputStream inFile = activity.getResources().getAssets().open(assetPath);
            int fSize = inFile.available();
            byte[] buff = new byte[fSize];
            inFile.read(buff);

            // Two layers: the whole file is decrypted with a key from keyGenerator id 2, then each
            // JSON value is decrypted again with an id 1 key, while the JSON keys are used as they
            // are.
            String cString = XXTEA.decryptString(new String(buff), AppUtil.keyGenerator(AppUtil.getStringRS(R.string.aes_key), 2));

            JSONObject obj = new JSONObject(cString);
            Iterator<?> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                String value = obj.getString(key);

                value = XXTEA.decryptString(value, keyGenerator(getStringRS(R.string.aes_key), 1));
                appKeys.put(key, value);
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public static String getStringRS(int resId)
    {
        // Falls back to "App" when activity is unset or the resource lookup throws.
        String str = "App";
        try {
            str = activity.getString(resId);
        }
        catch (Exception e){ e.printStackTrace(); }
        return str;
    }

    public static String getKeyValue(String key)
    {
        try {
            // Returns null for an unknown key and when any exception is caught.
            if (appKeys.has(key))
                return appKeys.getString(key);
        }
        catch (Exception e){ e.printStackTrace(); }
        return null;
    }
    public static String getKeyValue(int resId)
    {
        return getKeyValue(getStringRS(resId));
    }


    /***************************************************************************************
     * File Utilities
     ***************************************************************************************/
    public static boolean deletePath(String path)
    {
        boolean rs = false;
        try
        {
            File f = new File(path);
            // Each child of a directory gets a single delete call before the directory itself. The
            // true result only means no exception was thrown; the results of delete() are not
            // checked.
            if (f.isDirectory())
            {
                String[] children = f.list();
                for (int i = 0; i < children.length; i++)
                {
                    new File(f, children[i]).delete();
                }
            }
            f.delete();

            rs = true;
        }
        catch (Exception e){ e.printStackTrace(); rs = false; }
        return rs;
    }

    /**
     *
     * @return pixel value of dp value, to match with different screen densities
     */
    public static int dp2Px(float dp)
    {
        float px = 1;
        try
        {
            // densityDpi / 160 gives the scale, so at 480 dpi 10 dp becomes 30 px, truncated to
            // int. Without activity it falls back to the metrics recorded by init, and if both
            // fail it returns 1.
            final float scale = activity.getResources().getDisplayMetrics().densityDpi / 160f;
            px = scale * dp;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, screenMetrics);
            }
            catch (Exception ex){}
        }
        return (int) px;
    }


    /**
     *
     * @return dp value of px value, to match with different screen densities
     */
    public static float px2Dp(float px)
    {
        float dp = 1;
        try
        {
            // The inverse of dp2Px: at 480 dpi 30 px is 10 dp, and it returns 1 if neither density
            // source works.
            final float scale = activity.getResources().getDisplayMetrics().densityDpi / 160f;
            dp = px / scale;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                dp = px / (screenMetrics.densityDpi / 160f);
            }
            catch (Exception ex){}
        }
        return dp;
    }
    /**
     * List picture files in folder, sorted
     * @param path
     * @return
     */
    public static List<FbItem> getPicFiles(String path){
        Log.d("AppUtil", "## getPicFiles... "+path);
        List<FbItem> myList = new ArrayList<FbItem>();
        try
        {
            File fDir = new File(path);
            // A missing path or one that is not a directory gives an empty list. The filter
            // matches only the exact lowercase suffixes .png, .jpg and .jpeg.
            if(fDir.exists() && fDir.isDirectory()) {
                File[] files = fDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String filePath = file.getAbsolutePath();
                        return (filePath.endsWith(".png") || filePath.endsWith(".jpg") || filePath.endsWith(".jpeg"));
                    }
                });
                for (File f : files) {
                    Log.d("AppUtil", " photo: "+f.getAbsolutePath());
                    // add file path
                    myList.add(new FbItem(f.getAbsolutePath(), f.lastModified()));
                }
            }
            // The order comes from FbItem's own comparison, which receives each file's
            // last-modified time.
            Collections.sort(myList);
        }
        catch(Exception e){ e.printStackTrace(); }

        return myList;
    }

    public static byte[] getAssetFile(String fPath)
    {
        byte[] filebytes = null;
        try
        {
            // Returns null if the asset is missing or reading fails.
            InputStream f = activity.getAssets().open(fPath);
            filebytes = new byte[f.available()];
            f.read(filebytes);
            f.close();
        }catch(Exception e){ e.printStackTrace(); filebytes = null; }

        return filebytes;
    }
    /***************************************************************************************
     * Encoding
     ***************************************************************************************/

    public static String encodeString(String str)
    {
        String encoded = "";
        try
        {
            // Returns an empty string if encoding throws, as it does for null input.
            encoded = java.net.URLEncoder.encode(str, "UTF-8");
        }
        catch (Exception e){}
        return encoded;
    }

    /**
     * Shared by the int and long encoders. Encoded values are only compared with fresh encodeInt
     * results within a run, and the cached config is stored raw.
     */
    public static int shiftBits = 9;
    public static int xorKey = 0xBCBADFE0;

    public static int encodeInt(int value)
    {
        // Rotates left by shiftBits and then XORs with xorKey. For 3562 the rotation gives 3562 ×
        // 512 = 1823744, with no bits wrapping, before the XOR.
        int sop = (value << shiftBits) | (value >> (32 - shiftBits));
        return (sop ^ xorKey);
    }
    public static int decodeInt(int value)
    {
        // Applies the steps of encodeInt in reverse order: the XOR first, then a right rotation.
        value = (value ^ xorKey);
        return (value << (32 - shiftBits)) | (value >> shiftBits);
    }


    public static long encodeLong(long value)
    {
        long sop = (value << shiftBits) | (value >> (64 - shiftBits));
        // The 64-bit variant; the int xorKey is sign-extended to long before the XOR.
        return (sop ^ xorKey);
    }
    public static long decodeLong(long value)
    {
        value = (value ^ xorKey);
        return (value << (64 - shiftBits)) | (value >> shiftBits);
    }


    /***************************************************************************************
     * GENERATOR
     ***************************************************************************************/
    public static String keyGenerator(String str, int keyId)
    {
        // For each character of str, its index in the pKey resource, taken modulo cKey's length,
        // picks a character of cKey, and every occurrence of that character is replaced with the
        // str character. Afterwards str is appended for id 1 and prefixed for ids 2 and 3.
        String pKey = AppUtil.getStringRS(R.string.asset_assets);
        String cKey = "";
        if (keyId == 1)
            cKey = getStringRS(R.string.fkey);
        else if (keyId == 2)
            cKey = getStringRS(R.string.skey);
        else if (keyId == 3)
            cKey = getStringRS(R.string.foo);

        for (int i = 0; i < str.length(); i++)
        {
            char ci = str.charAt(i);
            int ubi = pKey.indexOf(ci);
            // For example, index 7 with a cKey of length 5 selects position 2.
            int mi = ubi % cKey.length();
            char cm = cKey.charAt(mi);
            cKey = cKey.replace(cm, ci);
        }

        if (keyId == 1)
            cKey = cKey + str;

        if (keyId == 2)
            cKey = str + cKey;

        if (keyId == 3)
            cKey = str + cKey;

        return cKey;
    }

    /**
     * Random four digit code
     */
    public static String getUniqueCode(int postTime, int postId)
    {
        Random rand = new Random();
        // nextInt() % 9999 lies between -9998 and 9998 and abs makes it 0 to 9998; values under
        // 1000 are lifted into 1000 to 1999, so the result is always four digits, from 1000 to
        // 9998.
        int pin = Math.abs(rand.nextInt() % 9999);
        if (pin < 1000)
            pin += 1000;

        return String.valueOf(pin);
    }

    /**
     * Generator a random token
     * @return
     */
    public static String tokenGenerator()
    {
        String seed = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String token = "";
        Random rand = new Random();
        // Five characters, each drawn from the 36 digits and uppercase letters.
        for(int i=0; i<5; i++){
            token += seed.charAt( Math.abs(rand.nextInt()) % seed.length());
        }

        return token;
    }


    /**
     *
     * @param message
     */
    public static void showToast(final String message, final int duration){
        // Runs on the UI thread through activity, so it can be called from any thread. The first
        // call creates the toast, and later calls reuse it.
        AppUtil.activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    if (toast == null) {
                        toast = Toast.makeText(activity, message, duration);
                    }

                    toast.setText(message);
                    toast.setDuration(duration);
                    View view = toast.getView();
                    // show is called only when the toast has no view or its view is not on screen,
                    // so a message that arrives while one is visible updates the text without
                    // calling show again.
                    if (view == null || (view != null && !view.isShown())) {
                        toast.show();
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    public static void sleep(int delay){
        try {
            // Blocks the calling thread; an interrupt is swallowed.
            Thread.sleep(delay);
        }catch (Exception e){}
    }

    /**
     *
     * @param val val value from start1 to end2
     * @param start1 start of value range1
     * @param start2 start of value range2
     * @param end1 end of value range1
     * @param end2 end of value range2
     * @return equivalent value of val in range2
     */
    public static float getYPos(float val, float start1, float start2, float end1, float end2)
    {
        // get parallel value of val in range2 with val in range1
        return start2 + (val-start1) * (end2 - start2) / (end1 - start1);
    }

    /**
     *
     * @param x x value from start1 to end2
     * @param start1 start of x range1
     * @param start2 start of x range2
     * @param end1 end of x range1
     * @param end2 end of x range2
     * @return equivalent value of x in range2
     */
    public static float getXPos(float x, float start1, float start2, float end1, float end2)
    {
        // get parallel value of x in range2 with x in range1
        return start1 + (x-start2) * (end1 - start1) / (end2 - start2);
    }

    /**
     *
     * @param ax A point
     * @param ay A point
     * @param bx B point
     * @param by B point
     * @param p, px, py point
     * @return distance from P point to Line AB
     */
    public static float distancing(float ax, float ay, float bx, float by, float px, float py)
    {
        // The size of the 2D cross product divided by the length of AB. For A(0,0), B(4,0), P(2,3)
        // this is |(−2)(0) − 4 × 3| / 4 = 3. If A equals B it divides by zero.
        return (float) (Math.abs((px - bx)*(by - ay) - (bx - ax)*(py - by)) / Math.sqrt((bx - ax)*(bx - ax) + (by - ay)*(by - ay)));
    }

    /**
     *
     * @param x A point
     * @param y A point
     * @param x1 other touch point
     * @param y1 other touch point
     * @return distance between the two points
     */
    public static float spacing(float x, float y, float x1, float y1) {
        double xx = x - x1;
        double yy = y - y1;
        // Euclidean distance, e.g. (0,0) to (3,4) gives 5.
        return (float) Math.sqrt(xx * xx + yy * yy);
    }

    /**
     *
     * @param x1 A point
     * @param y1 A point
     * @param x2 other touch point
     * @param y2 other touch point
     * @return angle of the line from (x1, y1) to (x2, y2) in degrees
     */
    public static float rotate(float x1, float y1, float x2, float y2)
    {
        // atan2 gives an angle between −180 and 180 degrees. Screen y grows downward, so from
        // (0,0) to (0,10) the result is 90, pointing down.
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }

    /**
     *
     * @param xA A point
     * @param yA A point
     * @param xB B point
     * @param yB B point
     * @return angle of the line from A to B in degrees
     */
    public static float rotation(float xA, float yA, float xB, float yB)
    {
        // Uses the same formula as rotate, with the parameters in the same order.
        return (float) Math.toDegrees(Math.atan2(yB - yA, xB - xA));
    }

    /**
     * Determine the space between the first two fingers
     */
    public static float spacing(MotionEvent event)
    {
        // Needs at least two pointers, because an event with one pointer makes getX(1) throw.
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the degree to be rotated by.
     */
    public static float rotation(MotionEvent event)
    {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        // Angle of the vector from the second pointer to the first; the difference between
        // successive values gives the twist of the gesture.
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    public static void midPoint(PointF point, MotionEvent event)
    {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        // Writes into the caller's point instead of allocating a new one.
        point.set(x / 2, y / 2);
    }

    public static float signOf(float value){
        // Zero counts as positive.
        return value<0? -1: 1;
    }

    public static int clamp(int val, int min, int max)
    {
        // Assumes min <= max; if not, a value below min still returns min, because that check runs
        // first.
        if(val < min) return min;
        if(val > max) return max;
        return val;
    }
    public static float clamp(float val, float min, float max)
    {
        if(val < min) return min;
        if(val > max) return max;
        return val;
    }

    public static int parseInt(String val)
    {
        // Returns 0 for null or non-numeric input, the same as a real 0, so callers such as
        // setAppConfig cannot tell the two apart.
        int out = 0;
        try{ out = Integer.parseInt(val); }
        catch (Exception e){ e.printStackTrace(); }
        return out;
    }

    public static long parseLong(String val)
    {
        long out = 0;
        try{ out = Long.parseLong(val); }
        catch (Exception e){ e.printStackTrace(); }
        return out;
    }

    public static float parseFloat(String val)
    {
        float out = 0.f;
        try{ out = Float.parseFloat(val); }
        catch (Exception e){ e.printStackTrace(); }
        return out;
    }

    public static String getMD5String(String str)
    {
        String digest;
        try{
            MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            // Hashes the bytes of the platform default charset.
            md.update(str.getBytes());
            byte[] bytes = md.digest();
            // Signum 1 keeps the number positive, and the width bytes.length << 1 = 32 keeps
            // leading zero bytes as "00". If hashing fails it returns "DT-" plus the current
            // milliseconds instead.
            BigInteger bi = new BigInteger(1, bytes);
            digest = String.format("%0" + (bytes.length << 1) + "x", bi);
        }catch (Exception e){
            digest = "DT-"+System.currentTimeMillis();
        }

        return digest;
    }

    public static String SHA256(String str) {

        StringBuffer result = new StringBuffer();
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            digest.update(str.getBytes("UTF-8"));

            byte[] b = digest.digest();


            for (int i = 0; i < b.length; i++)
            {
                // Adding 0x100 and dropping the first digit gives two hex digits per byte: 0x0A
                // becomes "10a" and then "0a". It returns an empty string if hashing fails.
                result.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));

            }
        }
        catch (Exception e) {
        }
        return result.toString();
    }

    public static synchronized String getDeviceUID(){
        Log.d("AppUtil", "## getDeviceUID...");
        String sgID = null;
        // Tries Build.SERIAL by reflection, then the ro.serialno system property, then ANDROID_ID.
        // The first usable value is turned by nameUUIDFromBytes into a name-based UUID, so the
        // same ID always gives the same result, and "unknown" is rejected.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            try {
                Class<?> c = Class.forName("android.os.Build");
                Field serial = c.getDeclaredField("SERIAL");
                sgID = (String) serial.get(null);

                if(sgID != null && !sgID.equals("unknown"))
                    return UUID.nameUUIDFromBytes(sgID.getBytes("utf8")).toString();
            }
            catch (Exception e){ e.printStackTrace(); }
        }

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            sgID = (String) get.invoke(c, "ro.serialno");

            if(sgID != null && sgID.length() > 0 && !sgID.equals("unknown"))
                return UUID.nameUUIDFromBytes(sgID.getBytes("utf8")).toString();

        }catch (Exception e){e.printStackTrace();}


        try{
            // Needs activity for its content resolver, unlike the two lookups above.
            sgID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(sgID != null && sgID.length() > 0)
                return UUID.nameUUIDFromBytes(sgID.getBytes("utf8")).toString();

        }catch (Exception e){e.printStackTrace();}



        // If no hardware id is available, use a random UUID kept in preferences, creating it when missing.
        String devUUID = PrefSave.getStr("T3dU5iD");
        if(devUUID == null || devUUID.isEmpty()){
            devUUID = UUID.randomUUID().toString();
            PrefSave.setStr("T3dU5iD", devUUID);
        }
        return devUUID;
    }


    /**
     * convert InputSteam to String
     * @param in
     * @return
     */
    public static String streamToString(InputStream in)
    {
        String content = "";
        try
        {
            StringBuilder buf = new StringBuilder();
            // Decodes with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String str;
            while ((str = reader.readLine()) != null)
            {
                buf.append(str);
                // Line breaks are dropped. Reading stops at end of stream. Closing the reader
                // also closes the stream.
            }
            reader.close();
            content = buf.toString();
        }
        catch (Exception e){ e.printStackTrace(); }

        return content;
    }
    public static boolean isWifiEnable()
    {
        // Unlike most helpers here this has no catch, so a null activity or service throws to the
        // caller.
        WifiManager wifi = (WifiManager) AppUtil.activity.getSystemService(Context.WIFI_SERVICE);
        return (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
    }
    public static void disableWifi()
    {
        WifiManager wifi = (WifiManager) AppUtil.activity.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
    }
    public static void enableWifi()
    {
        WifiManager wifi = (WifiManager) AppUtil.activity.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
    }

    public static boolean hasInternet()
    {
        try
        {
            // Returns false when the service is missing, there is no active network, or anything
            // throws. isConnected reports a network connection, not that a remote host can be
            // reached.
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return false;
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null)
                return false;
            boolean isConnected = activeNetwork.isConnected();
            return isConnected;
        }
        catch (Exception ex) {
            return false;
        }
    }
}
