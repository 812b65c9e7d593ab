/*
 * Locks features of three types until the user shares them. A type is locked only when its
 * configured share value is non-zero, its saved share count is 0, and at least minInstallDays have
 * passed since install. init loads a seven-part dash-separated config, or a default one, through
 * setShareConfig and records the install time and share-count reset time in preferences on first
 * run. setShareConfig also clears the saved share counts once the configured reset period has
 * passed.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import java.util.Random;

public class AppShare {

    public static String TAG = "AppShare";
    /**
     * These type constants are the indexes into sharedCounts and sharedKeys.
     */
    public static int typeMakeup = 0, typeCosplay = 1, typeEffect = 2;
    public static AppShare instance = null;
    /**
     * Only whether a type's value is zero matters to isFeaLock; a zero turns locking off for that
     * type.
     */
    public static int[] sharedCounts = new int[]{0, 0, 0};
    public static int minInstallDays = 10;
    public static boolean shouldShow5Star = true;
    public static int lockRatePercent = 50;

    private static String installTimeKey = "AppShare_InstallTime";
    private static String resetTimeKey = "AppShare_ResetTime";
    private static String configKey = "AppShare_Config";

    public static String[] sharedKeys = new String[]{"Shared_Makeup", "Shared_Cosplay", "Shared_Effect"};

    public static AppShare getInstance() {
        if (instance == null) {
            instance = new AppShare();
        }

        return instance;
    }

    public static void init() {

        Log.d(TAG, "# AppShare::init ...");

        try {

            String cfgs = PrefSave.getStr(configKey);
            if (cfgs == null) {
                // Default: 0 minimum install days, a reset every 60 days, the rating prompt on, a
                // 100 percent lock rate, and all three types needing a share.
                cfgs = "0-60-1-100-1-1-1";
            }

            Log.d(TAG, "# Load last app share config: " + cfgs);
            // On first run the reset time is not stored yet, so getResetDays returns 0 here and no
            // reset happens.
            setShareConfig(cfgs);

            // A stored 0 means first run, so the current time becomes the install time.
            long installTime = PrefSave.getLong(installTimeKey, 0);
            if (installTime == 0) {
                installTime = System.currentTimeMillis();
                PrefSave.setLong(installTimeKey, installTime);
            }

            long resetTime = PrefSave.getLong(resetTimeKey, 0);
            if (resetTime == 0) {
                if (installTime <= 0) {
                    installTime = System.currentTimeMillis();
                }
                // The reset period is first counted from install.
                resetTime = installTime;

                PrefSave.setLong(resetTimeKey, resetTime);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static int getInstallDays() {
        int days = 0;
        try {
            long installTime = PrefSave.getLong(installTimeKey, 0);

            if (installTime > 0) {
                long timeNow = System.currentTimeMillis();
                // Whole days, truncated: 36 hours since install gives 1.
                days = (int) ((timeNow - installTime) / (24 * 3600 * 1000l));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return days;
    }

    public static int getResetDays() {
        int days = 0;
        try {
            long resetTime = PrefSave.getLong(resetTimeKey, 0);

            if (resetTime > 0) {
                long timeNow = System.currentTimeMillis();
                days = (int) ((timeNow - resetTime) / (24 * 3600 * 1000l));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return days;
    }

    public static void resetShared() {
        // Only the saved share counts are cleared; the configured sharedCounts values stay as they
        // are.
        for (int i = 0; i < sharedCounts.length; i++) {
            PrefSave.setInt(sharedKeys[i], 0);
        }
    }

    /**
     * Nên hỏi rating?
     */
    public static boolean isShow5Star() {
        return shouldShow5Star;
    }

    /**
     * Khoá tính năng
     */
    public static boolean isFeaLockRate(int type) {
        Random rand = new Random();
        // nextInt(100) gives 0 to 99, so a percent of 50 passes on 51 of 100 values and 100 always
        // passes. The random test runs first, and isFeaLock is checked only when it passes.
        return rand.nextInt(100) <= lockRatePercent && isFeaLock(type);
    }

    /**
     * Returns false for a type out of range, one already shared, or one with a zero share value,
     * and also when the install is younger than minInstallDays.
     */
    public static boolean isFeaLock(int type) {
        try {
            if (type < 0 || type >= sharedCounts.length) {
                return false;
            }

            if (getShared(type) > 0) {
                return false;
            }

            if (sharedCounts[type] == 0) {
                return false;
            }

            // If no install time was saved, it reads as 0, the day count becomes very large, and
            // the minimum-days test passes.
            long installTime = PrefSave.getLong(installTimeKey, 0);

            long days = (System.currentTimeMillis() - installTime) / (24 * 3600 * 1000l);
            if (days < minInstallDays) {
                return false;
            }

            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A failed preference read counts as locked
        return true;
    }

    public static void setShared(int type) {
        if (type < 0 || type >= sharedCounts.length) {
            return;
        }

        PrefSave.getUpdateInt(sharedKeys[type]);
    }

    public static int getShared(int type) {
        if (type < 0 || type >= sharedCounts.length) {
            return 0;
        }

        return PrefSave.getInt(sharedKeys[type], 0);
    }

    public static void setShareConfig(String str) {
        Log.d(TAG, "# setShareConfig cfg = " + str);

        try {

            // The parts are read in order: minimum install days, reset period, rating flag (1
            // means on), lock percent, then the makeup, cosplay and effect share values.
            String[] cfgs = str.split("-");
            if (cfgs == null || cfgs.length < 7) {
                return;
            }

            String msg = "Share cfg: ";

            for (int index = 0; index < cfgs.length; index++) {
                msg += String.format("m%d = %s, ", index, cfgs[index]);
            }

            Log.d(TAG, msg);

            int index = 0;
            minInstallDays = AppUtil.parseInt(cfgs[index++]);

            int resetPeriodDays = AppUtil.parseInt(cfgs[index++]);
            int resetDays = getResetDays();

            // Strictly greater: with a 60-day period, the counts are cleared on day 61, and the
            // reset time is moved to now so the next period starts fresh.
            if (resetDays > resetPeriodDays) {
                resetShared();

                long gtime = System.currentTimeMillis();
                PrefSave.setLong(resetTimeKey, gtime);
            }

            shouldShow5Star = AppUtil.parseInt(cfgs[index++]) == 1;
            lockRatePercent = AppUtil.parseInt(cfgs[index++]);

            sharedCounts[typeMakeup] = AppUtil.parseInt(cfgs[index++]);

            sharedCounts[typeCosplay] = AppUtil.parseInt(cfgs[index++]);

            sharedCounts[typeEffect] = AppUtil.parseInt(cfgs[index++]);

            // Saved only when every part parsed without throwing, so init reloads the last config
            // that was fully applied.
            PrefSave.setStr(configKey, str);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
