package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Share-to-unlock: which looks are locked, and how sharing, config and the reset period unlock. */
@RunWith(RobolectricTestRunner.class)
public class AppShareTest {
    /**
     * One day is 86,400,000 ms. The long type matters below: 61 * DAY = 5,270,400,000, which would
     * overflow an int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Before
    public void setUp() {
        // AppShare keeps its install time, reset time and share counts through PrefSave, so
        // PrefSave is initialised first.
        PrefSave.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstLaunchLocksUntilShared() {
        AppShare.init();
        // default config: no install minimum, every type lockable, lock rate 100%
        assertTrue(AppShare.isFeaLock(AppShare.typeMakeup));
        assertTrue(AppShare.isFeaLockRate(AppShare.typeCosplay));
        assertFalse(AppShare.isFeaLock(3));

        AppShare.setShared(AppShare.typeMakeup);
        assertFalse(AppShare.isFeaLock(AppShare.typeMakeup));
        assertTrue(AppShare.isFeaLock(AppShare.typeCosplay));
        // The share count for a type goes up by one with each setShared.
        assertEquals(1, AppShare.getShared(AppShare.typeMakeup));
    }

    @Test
    public void configAndResetPeriod() {
        AppShare.init();
        // a short config changes nothing
        AppShare.setShareConfig("0-60-1");
        assertTrue(AppShare.isFeaLock(AppShare.typeEffect));
        // a type with count 0 is never locked
        AppShare.setShareConfig("0-60-0-100-1-1-0");
        assertFalse(AppShare.isFeaLock(AppShare.typeEffect));
        assertFalse(AppShare.isShow5Star());

        // nothing is locked before minInstallDays, all is after
        AppShare.setShareConfig("10-60-1-100-1-1-1");
        assertFalse(AppShare.isFeaLock(AppShare.typeMakeup));
        // Puts the install time 11 days back, past the 10-day minimum in the first field of the
        // config.
        PrefSave.setLong("AppShare_InstallTime", System.currentTimeMillis() - 11 * DAY);
        assertTrue(AppShare.isFeaLock(AppShare.typeMakeup));
        assertEquals(11, AppShare.getInstallDays());

        // a share unlocks until the reset period has passed
        AppShare.setShared(AppShare.typeMakeup);
        // Applying the same config again within the 60-day period, given in the second field,
        // keeps the share.
        AppShare.setShareConfig("10-60-1-100-1-1-1");
        assertFalse(AppShare.isFeaLock(AppShare.typeMakeup));
        PrefSave.setLong("AppShare_ResetTime", System.currentTimeMillis() - 61 * DAY);
        // With the reset time 61 days back, the 60-day period is over. Reapplying the config drops
        // the share, and the day count starts again at 0.
        AppShare.setShareConfig("10-60-1-100-1-1-1");
        assertTrue(AppShare.isFeaLock(AppShare.typeMakeup));
        assertEquals(0, AppShare.getResetDays());
    }
}
