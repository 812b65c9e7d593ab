/*
 * Drives the photo studio end to end on a synthetic face photo and checks each tool by comparing
 * rendered pixels. setUp resets the studio's static first-load flags, makes AsyncTask work run
 * inline, points LibNet at an unreachable local port, grants storage and launches the home screen.
 * It then writes a 300×400 test photo: a blue background, a checkered skin oval and a dark spot.
 * The studio is opened either from a home button through the picker and crop screens, or directly
 * with the photo file. The helpers share the current studio field. shot, diff and changed turn
 * before-and-after renders into assertions, and useEditor packs the open, tap or slide, verify,
 * Done sequence that most tests repeat.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.facebook.Session;
import com.yubitu.android.YouFace.NativeFunc;

import java.io.File;
import java.io.FileOutputStream;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.LibNet;

/**
 * Native graphics are needed so that drawing the photo view yields real pixels that can be
 * compared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudioTest {
    /**
     * One of the two checker tones of the face; isSkin accepts both (red 230 and 200 are over 150,
     * blue 150 and 110 are under 160), but not the background, whose red is 40.
     */
    private static final int SKIN = Color.rgb(230, 180, 150);
    /**
     * Centre of the dark spot in photo pixels, left of the face centre and inside the oval:
     * ((100−150)/110)² + ((270−200)/160)² ≈ 0.21 + 0.19 = 0.40 ≤ 1.
     */
    private static final int[] SPOT = {100, 270};
    /**
     * Kept so fromHome can tap its buttons and so the studio intent has a context.
     */
    private Meri_Main_Launcher_Activity home;
    /**
     * The studio in use, set by fromHome or withPhoto; v, click, items and shot all read it, so
     * one of those two must run first.
     */
    private MeraM_Studio studio;
    private File photo;

    @Before
    public void setUp() throws Exception {
        // These flags are static and are set again before every test, because
        // eyelinerDrawsAfterEyeShadow sets makeupFirstLoad to false.
        MeraM_Studio.makeupFirstLoad = MeraM_Studio.cosplayFirstLoad = true; // a fresh install, logged out
        if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
        Session.setActiveSession(null);
        // AsyncTask bodies run on the calling thread at once, so loading and face detection finish
        // inside the click or idle that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LibNet.BASE_URL = "http://127.0.0.1:9/"; // no promo server: the home screen starts offline
        // Granted before launch, so no permission result has to be fed back to the home screen by
        // hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Meri_Main_Launcher_Activity.class);
        // setUp idles right after setup, so the home screen's startup work finishes before the
        // photo is written and any button is tapped.
        home = Robolectric.buildActivity(Meri_Main_Launcher_Activity.class, launch).setup().get();
        idle();
        // a blue photo with a checkered skin oval, so that any warp of the face shows, and a dark
        // spot on the left cheek
        Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 300; x++) {
                // Ellipse centred at (150, 200) with half-axes 110 across and 160 down; for
                // example (150, 40) gives 0 + 1 = 1, which is on the edge and counts as face.
                boolean face = Math.pow((x - 150) / 110.0, 2) + Math.pow((y - 200) / 160.0, 2) <= 1;
                // The tone alternates every 8 pixels in both directions: (0–7, 0–7) gives 0 and
                // SKIN, while (8, 0) gives 1 and the darker tone, so any warp bends the square
                // edges.
                b.setPixel(x, y, !face ? Color.rgb(40, 80, 160) : (x / 8 + y / 8) % 2 == 0 ? SKIN : Color.rgb(200, 140, 110));
                // The spot is drawn over whatever the oval set. A radius of 6 covers 113 pixels,
                // and its red 60 and blue 20 are both under 100, so darkPixels counts it, while
                // the background (blue 160) and the skin tones (red 200 or more) are not counted.
                if (Math.hypot(x - SPOT[0], y - SPOT[1]) <= 6) b.setPixel(x, y, Color.rgb(60, 30, 20));
            }
        // withPhoto passes this file's path, and pickAndCrop returns it as a file Uri from the
        // picker.
        photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The studio as the home screen's Makeup or Cosplay button starts it. */
    private MeraM_Studio fromHome(int button) {
        home.findViewById(button).performClick();
        // Robolectric records the started intent instead of starting the activity, so the studio
        // is built from that recorded intent.
        studio = Robolectric.buildActivity(MeraM_Studio.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        return studio;
    }

    /** The studio as the camera hands it a photo file. */
    private MeraM_Studio withPhoto() {
        // The Mode and PhotoFile extras let the studio load the file directly, skipping the picker
        // and crop steps.
        Intent i = new Intent(home, MeraM_Studio.class).putExtra("Mode", "INTERNAL").putExtra("PhotoFile", photo.getPath());
        studio = Robolectric.buildActivity(MeraM_Studio.class, i).setup().get();
        idle();
        return studio;
    }

    private View v(int id) {
        return studio.findViewById(id);
    }

    private void click(int id) {
        v(id).performClick();
        idle();
    }

    /**
     * The row of tappable items in the open editor; its tag holds the child currently in use.
     */
    private ViewGroup items() {
        return (ViewGroup) v(R.id.studio_item_container);
    }

    private Bitmap shot() {
        // Assumes the first child of photoContainer is the makeup view; the cast fails otherwise.
        View photoView = studio.photoContainer.getChildAt(0);
        // the twinkle over a freshly loaded look sparkles at random places: leave it out of the shot
        ((Mera_Makeup_Ka_View) photoView).twinkleAnim = null;
        Bitmap b = Bitmap.createBitmap(photoView.getWidth(), photoView.getHeight(), Bitmap.Config.ARGB_8888);
        photoView.draw(new Canvas(b));
        return b;
    }

    /**
     * Samples every second pixel in each direction, so a 300×400 view checks 150 × 200 = 30000
     * pixels; b must be at least as large as a.
     */
    private static int diff(Bitmap a, Bitmap b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y += 2)
            for (int x = 0; x < a.getWidth(); x += 2)
                if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
        return n;
    }

    private static boolean changed(Bitmap a, Bitmap b) {
        return diff(a, b) > 0;
    }

    private static boolean isSkin(int c) {
        return Color.red(c) > 150 && Color.blue(c) < 160;
    }

    /**
     * The most recently shown dialog, whichever screen showed it.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The home screen's button, then the picker and the crop screen, as a user opens a photo. */
    private void pickAndCrop(int homeButton) {
        fromHome(homeButton);
        // Opening from home first starts a document picker; its intent is popped and checked
        // before the result is fed back.
        Intent pick = shadowOf(studio).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(studio).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picked photo makes the studio start the crop screen, which is built here from the
        // recorded intent.
        Intent crop = shadowOf(studio).getNextStartedActivity();
        Mera_Photo_Crop_Activity cropper = Robolectric.buildActivity(Mera_Photo_Crop_Activity.class, crop).setup().get();
        idle();
        cropper.findViewById(R.id.crop_tools_done).performClick();
        idle();
        // The crop intent the studio started is passed back, so Robolectric matches the result to
        // the studio's original request code.
        shadowOf(studio).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
    }

    /** Drags the editor's upright slider to the given value and lifts the finger. */
    private void slide(int value) {
        View bar = ((ViewGroup) v(R.id.studio_slider_panel)).getChildAt(0);
        // The slider is vertical, with 100 at the top and 0 at the bottom: for a height of 200,
        // value 90 gives y = 200 × 10 / 100 = 20.
        float y = bar.getHeight() * (100 - value) / 100f;
        // Down and up at the same point, with no move in between, set the value in a single tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        idle();
    }

    /** Opens an editor (and a tool in it), uses it, and checks the photo changed; then Done. */
    private void useEditor(int opener, int tool, boolean slider) {
        click(opener);
        assertEquals(View.VISIBLE, v(R.id.studio_editor_view).getVisibility());
        if (tool != 0) click(tool);
        // The before render is taken after any tool tap, so only the slide or item tap is
        // measured.
        Bitmap before = shot();
        if (slider) slide(90);
        else {
            assertTrue("editor " + opener + " tool " + tool + " shows no items to tap", items().isShown());
            // If child 1 is already in use, child 0 is tapped, otherwise child 1, so the tap
            // always changes the selection.
            items().getChildAt(items().getTag() == items().getChildAt(1) ? 0 : 1).performClick(); // not the one in use
        }
        idle();
        assertTrue("editor " + opener + " tool " + tool + " left the photo as it was", changed(before, shot()));
        click(R.id.studio_editor_done);
        // Done is checked by its toast and by the editor view going GONE.
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, v(R.id.studio_editor_view).getVisibility());
    }

    @Test
    public void pickedPhotoIsCroppedThenLooksShowTheFace() {
        pickAndCrop(R.id.main_photo_make_up_button);
        assertTrue(studio.faceDetected);
        assertEquals("Makeup Photo Editor", ((TextView) v(R.id.studio_mode_title)).getText().toString());
        ViewGroup looks = (ViewGroup) v(R.id.studio_look_container);
        // The look list is expected to hold exactly eight entries.
        assertEquals(8, looks.getChildCount());
        // the first look's thumbnail is filled with the face from the photo
        ViewGroup first = (ViewGroup) looks.getChildAt(0);
        Bitmap thumb = ((BitmapDrawable) ((ImageView) first.getChildAt(0)).getDrawable()).getBitmap();
        // The thumbnail centre must fall on the test face's skin, which shows the face was cut
        // from this photo.
        assertTrue(isSkin(thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2)));
        assertEquals("Bare", ((TextView) first.getChildAt(1)).getText().toString());
        // the first look of the list is applied at once
        assertEquals(View.VISIBLE, v(R.id.studio_result_button).getVisibility());
    }

    @Test
    public void aPhotoWithNoFaceFoundOffersAnotherPhoto() {
        withPhoto();
        NativeFunc.exit(); // the detector finds no face in what it is given
        // detectFace is called again directly, after the native detector has been shut down.
        studio.detectFace();
        idle();
        assertFalse(studio.faceDetected);
        assertEquals("No face found! Please choose another photo.",
                ((TextView) dialog().findViewById(R.id.studio_dialog_message)).getText().toString());
    }

    @Test
    public void lookAppliesAndLockedLookUnlocksBySharing() {
        withPhoto();
        ViewGroup looks = (ViewGroup) v(R.id.studio_look_container);
        Bitmap before = shot();
        // Look index 2 is applied, and its render becomes the reference for the unlock check
        // below.
        looks.getChildAt(2).performClick();
        idle();
        Bitmap rose = shot();
        assertTrue(changed(before, rose));

        ViewGroup locked = (ViewGroup) looks.getChildAt(7);
        // A background on the label child marks a locked look; a null background means unlocked.
        assertNotNull(locked.getChildAt(1).getBackground());
        locked.getChildAt(0).performClick();
        idle();
        dialog().findViewById(R.id.studio_share_fb_button).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the feed dialog
        idle();
        assertEquals("Shared Successfully. Feature unlocked!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, locked.getChildAt(1).getBackground());
        // Switching to another look and back to index 7 shows the unlocked look now applies.
        looks.getChildAt(3).performClick();
        locked.getChildAt(0).performClick();
        idle();
        // Comparing against the look at index 2 proves that look 7 drew something of its own.
        assertTrue(changed(rose, shot()));
    }

    @Test
    public void makeupEditorsChangeThePhoto() {
        withPhoto();
        // The colour tab must show its panel before any of its editors can be opened.
        click(R.id.studio_tab_color);
        assertEquals(View.VISIBLE, v(R.id.studio_color_panel).getVisibility());
        useEditor(R.id.studio_color_brow, R.id.studio_brow_color, false);
        useEditor(R.id.studio_color_brow, R.id.studio_brow_style, false);
        // Brow clean and, further on, lip teeth change the photo through the slider instead of
        // items.
        useEditor(R.id.studio_color_brow, R.id.studio_brow_clean, true);
        for (int tool : new int[] {R.id.studio_eye_liner, R.id.studio_eye_lash, R.id.studio_eye_lid, R.id.studio_eye_shadow, R.id.studio_eye_ball})
            useEditor(R.id.studio_color_eyes, tool, false);
        useEditor(R.id.studio_color_lips, 0, false);
        useEditor(R.id.studio_color_lips, R.id.studio_lip_teeth, true);
        useEditor(R.id.studio_color_blusher, 0, false);
        useEditor(R.id.studio_color_hair, 0, false);
        useEditor(R.id.studio_color_hair, R.id.studio_hair_color, false);
        for (int tool : new int[] {R.id.studio_jewel_earring, R.id.studio_jewel_hairband, R.id.studio_jewel_necklet})
            useEditor(R.id.studio_color_jewel, tool, false);
        // Glasses and covers are opened from the effect tab, so it is selected first.
        click(R.id.studio_tab_effect);
        useEditor(R.id.studio_acc_glasses, 0, false);
        useEditor(R.id.studio_acc_covers, 0, false);
    }

    @Test
    public void eyebrowLipstickAndHairShowTheirItemsAndFineTune() {
        withPhoto();
        click(R.id.studio_tab_color);
        for (int editor : new int[] {R.id.studio_color_brow, R.id.studio_color_lips, R.id.studio_color_hair}) {
            click(editor);
            assertTrue(items().isShown());
            assertTrue(v(R.id.studio_fine_tune).isShown());
            // Each editor is closed without Done, so the next one opens from the main menu.
            click(R.id.studio_editor_close);
        }
    }

    @Test
    public void eyelinerDrawsAfterEyeShadow() {
        MeraM_Studio.makeupFirstLoad = false; // a later studio: no look is applied at its start
        withPhoto();
        click(R.id.studio_tab_color);
        // With no look applied at start, the liner put on after the shadow must still change the
        // pixels, so it is not hidden under the shadow.
        useEditor(R.id.studio_color_eyes, R.id.studio_eye_shadow, false);
        useEditor(R.id.studio_color_eyes, R.id.studio_eye_liner, false);
    }

    @Test
    public void cosplayEditorsAndEffectsChangeThePhoto() {
        pickAndCrop(R.id.main_photo_cosplay_button);
        assertEquals("Beauty Makeup Cosplay", ((TextView) v(R.id.studio_mode_title)).getText().toString());
        click(R.id.studio_tab_color);
        assertEquals(View.VISIBLE, v(R.id.studio_cosplay_panel).getVisibility());
        for (int tool : new int[] {R.id.studio_cosm_eyes, R.id.studio_cosm_lips, R.id.studio_cosm_tattoo, R.id.studio_cosm_faceart})
            useEditor(R.id.studio_cos_eyes, tool, false);
        click(R.id.studio_cos_effect);
        // The effect editor is opened once only to check its title and panel, then closed, so each
        // useEditor below opens it again.
        assertEquals("Cosplay Effect", ((TextView) v(R.id.studio_editor_title)).getText().toString());
        assertEquals(View.VISIBLE, v(R.id.studio_panel_cos_effect).getVisibility());
        click(R.id.studio_editor_close);
        for (int fx : new int[] {R.id.studio_fx_posterize, R.id.studio_fx_oil, R.id.studio_fx_displace})
            useEditor(R.id.studio_cos_effect, fx, true);
    }

    @Test
    public void beautyToolsAndFiltersChangeThePhoto() {
        withPhoto();
        click(R.id.studio_tab_skin);
        // slimming warps the face at the height of the finger
        click(R.id.studio_skin_slim);
        Mera_Makeup_Ka_View photoView = (Mera_Makeup_Ka_View) studio.photoContainer.getChildAt(0);
        // Copied because the slim tool may change photoBitmap in place, and the comparison needs
        // the old pixels.
        Bitmap before = photoView.photoBitmap.copy(Bitmap.Config.ARGB_8888, false);
        dragOnPhoto(photoView, 150, 150, 30);
        // rows sums the y of every changed pixel, so rows / changedPixels is their mean row; for
        // example, changes spread evenly over rows 140–160 average 150, which is within the
        // allowed 8 of the drag's height.
        long rows = 0, changedPixels = 0;
        for (int y = 0; y < before.getHeight(); y++)
            for (int x = 0; x < before.getWidth(); x++)
                if (before.getPixel(x, y) != photoView.photoBitmap.getPixel(x, y)) {
                    rows += y;
                    changedPixels++;
                }
        assertTrue(changedPixels > 0);
        assertEquals(150, rows / changedPixels, 8);
        click(R.id.studio_editor_done);
        // blemish removal: a drag from the dark spot to clean skin covers the spot
        click(R.id.studio_skin_blemish);
        // The spot alone covers 113 pixels in the source photo, so more than 100 dark pixels means
        // it is present.
        assertTrue(darkPixels(photoView.photoBitmap) > 100);
        // A drag 60 pixels right ends at (160, 270), inside the oval: (10/110)² + (70/160)² ≈
        // 0.20.
        dragOnPhoto(photoView, SPOT[0], SPOT[1], 60);
        assertEquals(0, darkPixels(photoView.photoBitmap));
        click(R.id.studio_editor_done);
        // Smooth, whiten and shape are tuned with the slider; filter and curves pick items
        // instead.
        for (int tool : new int[] {R.id.studio_skin_smooth, R.id.studio_skin_whiten, R.id.studio_skin_shape})
            useEditor(tool, 0, true);
        useEditor(R.id.studio_skin_filter, 0, false);
        useEditor(R.id.studio_skin_curves, 0, false);
    }

    /** A finger drag to the right from where the screen shows the photo's pixel (x, y). */
    private void dragOnPhoto(Mera_Makeup_Ka_View photoView, float x, float y, float photoPixels) {
        // Start and end points are in photo pixels; the photo matrix maps them to view
        // coordinates, and the view's window offset turns them into coordinates for the activity.
        float[] p = {x, y, x + photoPixels, y};
        photoView.getPhotoMatrix().mapPoints(p);
        int[] at = new int[2];
        photoView.getLocationInWindow(at);
        studio.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + p[0], at[1] + p[1], 0));
        // Event times 0, 10 and 20 keep down, move and up in order.
        studio.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, at[0] + p[2], at[1] + p[3], 0));
        studio.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, at[0] + p[2], at[1] + p[3], 0));
        idle();
    }

    private static int darkPixels(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (Color.red(b.getPixel(x, y)) < 100 && Color.blue(b.getPixel(x, y)) < 100) n++;
        return n;
    }

    @Test
    public void toolIsTunedAppliedOrCancelledAndHeldToCompare() {
        withPhoto();
        // The render with the start look applied is kept to show later that closing without Done
        // restores it exactly.
        Bitmap look = shot();
        click(R.id.studio_color_lips);
        Bitmap open = shot();
        items().getChildAt(3).performClick();
        idle();
        Bitmap red = shot();
        assertTrue(changed(open, red));
        click(R.id.studio_fine_tune);
        // The fine-tune button reports its state through its tag.
        assertEquals("ON", v(R.id.studio_fine_tune).getTag());
        slide(30);
        // After the finger lifts, the value label is hidden again.
        assertEquals(View.GONE, v(R.id.studio_value_label).getVisibility());
        assertTrue(changed(red, shot()));
        click(R.id.studio_tool_cancel);
        assertEquals(View.VISIBLE, v(R.id.studio_panel_lips).getVisibility());
        // Closing without Done must discard the lip change, so the render equals the start render
        // pixel for pixel.
        click(R.id.studio_editor_close); // closed without Done: the photo is as it was
        assertEquals(View.VISIBLE, v(R.id.studio_main_menu).getVisibility());
        assertEquals(0, diff(look, shot()));

        click(R.id.studio_color_lips);
        items().getChildAt(3).performClick();
        // Apply keeps the tool's change, and Done then commits it to the photo.
        click(R.id.studio_tool_apply);
        assertEquals("Applied", ShadowToast.getTextOfLatestToast());
        click(R.id.studio_editor_done);
        Bitmap done = shot();
        assertTrue(changed(look, done));

        // hold to compare: the photo without the look while pressed
        View compare = v(R.id.studio_compare_button);
        // While pressed, the compare button shows a hint and the photo without the look; releasing
        // it restores the exact earlier render.
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        assertEquals(View.VISIBLE, v(R.id.studio_compare_hint).getVisibility());
        assertTrue(changed(done, shot()));
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertEquals(View.GONE, v(R.id.studio_compare_hint).getVisibility());
        assertEquals(0, diff(done, shot()));
    }

    @Test
    public void resultDialogShowsTheFaceAndReopensATool() {
        withPhoto();
        ((ViewGroup) v(R.id.studio_look_container)).getChildAt(2).performClick();
        idle();
        // A look is applied first so the result dialog has something to show.
        click(R.id.studio_result_button);
        Dialog result = dialog();
        assertTrue(result.isShowing());
        Bitmap face = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.studio_result_preview)).getDrawable()).getBitmap();
        assertTrue(isSkin(face.getPixel(face.getWidth() / 2, face.getHeight() / 2)));
        assertNotNull(((ImageView) result.findViewById(R.id.studio_result_eyelash_img)).getDrawable());
        // The eyelash entry closes the dialog and opens the eyelash editor with its items.
        result.findViewById(R.id.studio_result_eyelash_btn).performClick();
        idle();
        assertTrue(!result.isShowing());
        assertEquals("Eyelash Makeup", ((TextView) v(R.id.studio_editor_subtitle)).getText().toString());
        assertTrue(items().getChildCount() > 0);
    }

    @Test
    public void saveWritesBeautyHutPhotoAndSharePanelSends() {
        withPhoto();
        click(R.id.studio_save_button);
        // savedFileName is relative to the home screen's base folder.
        File saved = new File(Meri_Main_Launcher_Activity.baseFolder, studio.savedFileName);
        // The save must land in the folder name the test expects and must not be empty.
        assertTrue(saved.getPath(), saved.getParent().endsWith("BeautyHut") && saved.length() > 0);
        assertEquals("File: " + studio.savedFileName, ((TextView) v(R.id.studio_saved_file)).getText().toString());
        assertEquals(View.VISIBLE, v(R.id.studio_help_panel).getVisibility());
        assertEquals("Your photo was saved.", ((TextView) dialog().findViewById(R.id.studio_dialog_message)).getText().toString());

        click(R.id.studio_share_more);
        Intent chooser = shadowOf(studio).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.pm.PackageInfo insta = new android.content.pm.PackageInfo();
        insta.packageName = "com.instagram.android";
        // A package with this name is registered so the share button for that app finds it
        // installed; the send intent then targets that package and carries the photo as a stream.
        shadowOf(studio.getPackageManager()).installPackage(insta);
        click(R.id.studio_share_instagram);
        Intent send = shadowOf(studio).getNextStartedActivity();
        assertEquals("com.instagram.android", send.getPackage());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        ((TextView) v(R.id.studio_fb_caption)).setText("My look");
        // Posting uses the caption typed above and reports success with a toast.
        click(R.id.studio_fb_post);
        assertEquals("Photo Posted Successfully", ShadowToast.getTextOfLatestToast());

        click(R.id.studio_save_share_button);
        Intent share = shadowOf(studio).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    }

    @Test
    public void closeAsksToSaveThenSavesAndCloses() {
        withPhoto();
        click(R.id.studio_close_button);
        Dialog ask = dialog();
        assertEquals("Save change?", ((TextView) ask.findViewById(R.id.studio_dialog_title)).getText().toString());
        // Answering yes saves the photo, shows a toast and finishes the studio, leaving a
        // non-empty file at savedPhotoPath.
        ask.findViewById(R.id.studio_dialog_yes).performClick();
        idle();
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(studio.isFinishing());
        assertTrue(new File(studio.savedPhotoPath).length() > 0);
    }
}
