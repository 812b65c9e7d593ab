/*
 * Tests the launcher activity's startup work end to end. This covers the storage prompt and its
 * denial, view intents from other apps, the home buttons, the promo-driven red dot, news panel and
 * popup, launch-count dialogs, and the back-press reminder alarm. setUp starts a local PromoServer
 * and points LibNet.BASE_URL at it, and tearDown stops it. launch resolves the intent through the
 * package manager before building the activity, and answer replays the pause, result and resume of
 * a real permission prompt. await polls while draining the main looper, because replies from the
 * promo server arrive on the app's own threads.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import promo.PromoServer;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.LibNet;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.NewsMgr;

/** The home screen's jobs, each started as the launcher (or another app) starts the app. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private PromoServer promo;
    private Application app;

    @Before
    public void setUp() throws Exception {
        promo = PromoServer.start();
        // This is set before any activity is built, so the requests made at launch go to the local
        // server.
        LibNet.BASE_URL = promo.baseUrl();
        app = RuntimeEnvironment.getApplication();
        // This registers one camera with id 0, so code that queries cameras finds one.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Stopping the server after every test lets the next setUp start a fresh one.
        promo.stop();
    }

    /** The launcher's intent (or the one given), resolved through the package manager like the system does. */
    private ActivityController<Meri_Main_Launcher_Activity> launch(Intent intent, boolean storageAllowed) {
        // Granting before the build means onCreate finds storage allowed and does not prompt.
        // Passing false leaves it denied, so the activity asks.
        if (storageAllowed) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        if (intent == null) intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (intent.getComponent() == null) {
            intent.setPackage(app.getPackageName());
            // resolveActivity picks the activity whose manifest filter matches. If nothing matches
            // it returns null and this line throws, failing the test. Intents that already name a
            // component are used as given.
            intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
        return Robolectric.buildActivity(Meri_Main_Launcher_Activity.class, intent).setup();
    }

    /** The permission dialog answered: the screen pauses, the answer comes back, the screen resumes. */
    private void answer(ActivityController<? extends android.app.Activity> c, int result, boolean resume) {
        // The request is read before pausing. Pausing mirrors the system prompt covering the
        // screen.
        ShadowActivity.PermissionsRequest req = shadowOf(c.get()).getLastRequestedPermission();
        c.pause();
        // The permission is also granted in the app, so later permission checks agree with the
        // result delivered below.
        if (result == PERMISSION_GRANTED) shadowOf(app).grantPermissions(req.requestedPermissions);
        // A one-element results array matches the single permission each request asks for.
        c.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{result});
        // Tests expect the activity to finish pass resume as false, since a finishing screen is
        // not brought back.
        if (resume) c.resume();
    }

    /** Runs the main thread until cond holds (the app's threads talk to the promo stand-in). */
    private static void await(BooleanSupplier cond) throws InterruptedException {
        // This polls at most 400 rounds of 25 ms, about 10 s. The final assert turns a timeout
        // into a failure rather than a hang.
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    private static Intent started(android.app.Activity a, Class<?> screen) {
        // getNextStartedActivity consumes one recorded start per call, so successive calls walk
        // through the screens started so far.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The dialog on screen that holds the view (with the title, if given). */
    private static Dialog shown(int viewId, String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View v = d.findViewById(viewId);
            // A match must still be showing and must hold the view. With a title, the view is cast
            // to TextView and its text must equal the title; a null title accepts any match.
            if (d.isShowing() && v != null && (title == null || title.equals(((TextView) v).getText().toString()))) return d;
        }
        // Returning null when nothing matches lets callers poll this through await.
        return null;
    }

    @Test
    public void allowingStorageUnpacksFaceModelBehindLoadingAndShowsHome() throws Exception {
        List<Runnable> work = new ArrayList<>();
        // This replaces setUp's inline executor for this test only. Tasks are collected, so the
        // loading dialog can be checked before the unpack work runs.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        ActivityController<Meri_Main_Launcher_Activity> c = launch(null, false);
        Meri_Main_Launcher_Activity a = c.get();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // Storage is requested with code 2001. The camera request later uses 2002.
        assertEquals(2001, req.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, req.requestedPermissions);

        answer(c, PERMISSION_GRANTED, true);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The queued unpack tasks run here on the test thread.
        work.forEach(Runnable::run);
        File venus = new File(a.getFilesDir(), "Venus");
        // Right after the tasks, Venus holds files. After the main looper idles, the dialog is
        // gone, frontalface.xml is non-empty and Venus has been removed.
        assertTrue(venus.list().length > 0);
        shadowOf(getMainLooper()).idle();
        assertFalse(loading.isShowing());
        assertTrue(new File(a.getFilesDir(), "frontalface.xml").length() > 0);
        assertFalse(venus.exists());
        for (int id : new int[]{R.id.main_photo_make_up_button, R.id.main_photo_cosplay_button,
                R.id.main_photo_camera_button, R.id.main_photo_origional_button, R.id.main_info_button}) {
            assertTrue(a.findViewById(id).isShown());
        }
        // the first-launch news fetch waits for the services, so the list lands in the app's files
        await(new File(a.getFilesDir(), "newspromo")::exists);
    }

    @Test
    public void denyingStorageClosesApp() {
        ActivityController<Meri_Main_Launcher_Activity> c = launch(null, false);
        // The denial is answered without resume, because the activity is expected to finish.
        answer(c, PERMISSION_DENIED, false);
        assertTrue(c.get().isFinishing());
        assertEquals("Permission rejected! Your app may not work properly!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageFromAnotherAppOpensStudioOtherTypesRefused() {
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Storage is granted so no prompt interrupts. The image URI is passed on to the studio
        // with CoMode EXTERNAL.
        Meri_Main_Launcher_Activity a = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(photo, "image/jpeg"), true).get();
        Intent studio = started(a, MeraM_Studio.class);
        assertEquals("EXTERNAL", studio.getStringExtra("CoMode"));
        assertEquals(photo, studio.getData());

        // An explicit class name skips resolution, so the activity receives a video type and
        // refuses it.
        Intent video = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/video/media/3"), "video/mp4")
                .setClassName(app, Meri_Main_Launcher_Activity.class.getName());
        a = launch(video, true).get();
        assertEquals("Action is not supported!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // A refused intent starts no screen at all.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        ActivityController<Meri_Main_Launcher_Activity> c = launch(null, true);
        Meri_Main_Launcher_Activity a = c.get();
        // Each click records one start, and started consumes it, so every assertion checks the
        // screen that click opened.
        a.findViewById(R.id.main_photo_make_up_button).performClick();
        assertEquals("PH_MAKEUP", started(a, MeraM_Studio.class).getStringExtra("CoMode"));
        a.findViewById(R.id.main_photo_cosplay_button).performClick();
        assertEquals("PH_COSPLAY", started(a, MeraM_Studio.class).getStringExtra("CoMode"));
        a.findViewById(R.id.main_photo_origional_button).performClick();
        assertEquals("Start", started(a, Meri_Gallery_Ki_Photos.class).getStringExtra("Mode"));
        a.findViewById(R.id.main_info_button).performClick();
        started(a, More_Opt_Screen.class);

        // Camera access is not granted, so the click first records the system permission intent,
        // which is consumed here before the request itself is checked.
        a.findViewById(R.id.main_photo_camera_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(2002, req.requestCode);
        assertArrayEquals(new String[]{CAMERA}, req.requestedPermissions);
        // Once the grant arrives and the screen resumes, the camera screen is started.
        answer(c, PERMISSION_GRANTED, true);
        started(a, MainCam_Wali.class);
    }

    @Test
    public void launchConfigPutsRedDotOnNamedButton() throws Exception {
        Meri_Main_Launcher_Activity a = launch(null, true).get();
        // AppPrefSave is the preference file the app writes. Mode 0 is private.
        SharedPreferences prefs = app.getSharedPreferences("AppPrefSave", 0);
        // the promo stand-in's launch reply names "Makeup"; the app caches it when it arrives
        await(() -> prefs.getString("AppCfg_Config", "").contains("Makeup"));
        // Idling for one second runs delayed main-thread work, so the dot has been placed after
        // the config arrived. Its tag holds the button it marks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        View dot = a.findViewById(R.id.mainLauncher_red_dot_imgView);
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertSame(a.findViewById(R.id.main_photo_make_up_button), dot.getTag());
    }

    @Test
    public void newsPanelAndPopupFromPromoServerOnNextLaunch() throws Exception {
        // The first launch only fetches and saves the news list. loadFromFile returns true once
        // the saved file reads back whole.
        launch(null, true);
        // the list is kept on file once it reads back whole
        await(() -> NewsMgr.loadFromFile("newspromo", new ArrayList<>()));

        // The second launch reads the saved list, so the panel, its image and the popup are there
        // at once.
        Meri_Main_Launcher_Activity a = launch(null, true).get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_news_panel).getVisibility());
        ImageView news = a.findViewById(R.id.main_home_promo_imgView);
        assertNotNull(news.getDrawable());
        news.performClick();
        // Tapping the panel image opens a market details link for the promoted package.
        assertEquals("market://details?id=com.example.makeuptips", shadowOf(a).getNextStartedActivity().getDataString());

        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.promoDialog_promo_imgView).performClick();
        // Tapping the popup's image closes it and opens a different promoted package.
        assertFalse(popup.isShowing());
        assertEquals("market://details?id=com.example.photocollage", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void versionRateAndOfflineUpdateDialogsOnTheirLaunches() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("AppPrefSave", 0);
        // With the stored launch total at 6, the update-notes dialog appears once the promo reply
        // arrives, hence the await.
        prefs.edit().putInt("App_Launch_Total", 6).commit();
        launch(null, true);
        await(() -> shown(R.id.askCustomDialog_title_txtView, "New version") != null);
        TextView notes = shown(R.id.askCustomDialog_title_txtView, "New version").findViewById(R.id.askCustomDialog_msg_txtView);
        assertEquals("Version 2.0: new cosplay looks and faster face detection.", notes.getText().toString());

        // At a launch total of 14 the rate dialog is already showing when launch returns, so no
        // await is needed.
        prefs.edit().putInt("App_Launch_Total", 14).commit();
        launch(null, true);
        assertNotNull(shown(R.id.rateDialog_bg, null));

        prefs.edit().putInt("App_Offline_Count", 19).commit();
        // No active network plus an offline count of 19 gives a non-cancelable update-check
        // dialog, and the count is saved as 20.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launch(null, true);
        Dialog update = shown(R.id.askCustomDialog_title_txtView, " Checking for Update");
        assertFalse(shadowOf(update).isCancelable());
        assertEquals(20, prefs.getInt("App_Offline_Count", 0));
    }

    @Test
    public void twoBackPressesScheduleReminderThatOpensHome() throws Exception {
        Meri_Main_Launcher_Activity a = launch(null, true).get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The first back tap neither finishes nor schedules. The second does both.
        tapBack(a);
        assertFalse(a.isFinishing());
        assertNull(alarms.peekNextScheduledAlarm());
        tapBack(a);
        assertTrue(a.isFinishing());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // 48 * 3600 * 1000 = 172,800,000 ms, so the reminder fires 48 hours after now on the
        // elapsed clock.
        assertEquals(48 * 3600 * 1000L, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
        // the system delivers the alarm's broadcast to the receiver the manifest names
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The first receiver the manifest matches is created by reflection and called directly
        // with the alarm's intent.
        String receiver = app.getPackageManager().queryBroadcastReceivers(fired, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app, fired);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        List<String> reminders = Arrays.asList(app.getString(R.string.wellcome_msg), app.getString(R.string.getting_started_msg),
                app.getString(R.string.grganda_photo_msg), app.getString(R.string.looking_best_msg),
                app.getString(R.string.see_yourself_msg), app.getString(R.string.ready_to_rock_msg),
                app.getString(R.string.selfile_time_msg), app.getString(R.string.appart_msg));
        // Any one of the eight reminder messages passes, since the receiver's choice among them is
        // not fixed by the test.
        assertTrue(reminders.contains(shadowOf(n).getContentText().toString()));
        // Tapping the notification opens the launcher screen again.
        assertEquals(Meri_Main_Launcher_Activity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** A back tap as a user makes it: key down, then key up. */
    private static void tapBack(Meri_Main_Launcher_Activity a) {
        // Both key events are sent because back handling may act on key up. Idling then runs
        // whatever the press posted.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
    }
}
