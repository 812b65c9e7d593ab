/*
 * Hosts a photo makeup and cosplay editor. It loads one photo, finds facial landmarks with a
 * native detector, and lets the user apply ready-made looks and per-feature tools drawn by a
 * Mera_Makeup_Ka_View, then save or share the result. onCreate picks the mode and the photo
 * source. loadPhoto decodes on a background task and hands the bitmap to native code, detectFace
 * fills faceLandmarks, and loadMainCategory builds the look strip. Tool buttons go through
 * showEditor, which pushes the bitmap into native state 1 and opens a panel; the load*Bar tasks
 * refill the shared itemList and item strip, and endEditing commits and reads state 1 back.
 * Selection lives in view tags and static fields carry mode and first-load flags, while saving
 * renders the view, writes a PNG and builds a round face preview.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.yubitu.android.YouFace.NativeFunc;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.cloud.FbMgr;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AdsMgr;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppShare;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.BitmapHelper;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.Log;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.ResMgr;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.SysHelper;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.UriToUrl;

/**
 * Activity that owns every panel, dialog and background task of the editor. Listeners, dialogs and
 * AsyncTask callbacks reach it through the static instance field set in onCreate, and they share
 * the fields below, such as itemList, the view tags and the photo view.
 */
public class MeraM_Studio extends Activity {

    /**
     * Set in onCreate to the running activity. Because it is static, it points at the most
     * recently created instance, which is used as the Context for dialogs, toasts and views
     * created in code.
     */
    public static MeraM_Studio instance = null;

    /**
     * Read by detectFace after a successful detection. When true, the points are painted straight
     * into photoBitmap rather than onto a separate layer.
     */
    public static boolean showLandmarks = false; // draw the face-detection landmarks over the photo

    /**
     * Static, so it survives between launches in one process. onCreate resets it to 1 and switches
     * it to 2 only for the CoMode value "PH_COSPLAY". initViews, the look loader and
     * isFeatureLocked all branch on it.
     */
    public static int mode = 1; // MODE_MAKEUP = 1, MODE_COSPLAY= 2

    /**
     * Per-mode flags that make loadMainCategory preselect look 1 and load it on the first look
     * strip shown. They are cleared after that load, and makeupFirstLoad is also cleared when a
     * photo arrives from another app. Being static, they stay cleared for later launches.
     */
    public static boolean makeupFirstLoad = true;
    public static boolean cosplayFirstLoad = true;
    public static boolean reservedFlag = false;

    /**
     * Indexed by editMode, which reaches at most 16 here. Because a static array outlives the
     * activity, onCreate clears it on each launch.
     */
    public static boolean[] editorOpened = new boolean[50]; // per editor: whether its default tool was already opened

    private Button toggleButton, applyButton;

    private ViewGroup topBar;
    private TextView hintLabel, valueLabel;

    private ViewGroup beautyPanel;

    private ViewGroup toolTabBar; // tab bar; its tag holds the selected tab
    private ViewGroup colorPanel;
    private ViewGroup skinPanel;
    private ViewGroup cosplayPanel;
    private ViewGroup effectPanel;

    private TextView titleLabel, subtitleLabel;

    private ViewGroup tabPanel;
    private ViewGroup sliderPanel; // contain tuning bar.
    private ViewGroup optionBar;

    private ViewGroup eyebrowPanel;
    private ViewGroup eyesPanel;
    private ViewGroup lipsPanel;
    private ViewGroup hairPanel;
    private ViewGroup jewelPanel;
    private ViewGroup filterPanel;
    private ViewGroup blusherPanel;
    private ViewGroup cosplayMainPanel;
    private ViewGroup cosplayEffectPanel;

    private ImageButton applyImageButton;
    private ImageButton cancelImageButton;
    private SeekBar intensitySeekBar;

    /**
     * Shared by most tools. A bar loader sets its position from x of the stored deco point, and
     * its listener reports drags to m_photoView. Hair colour swaps its drawables, and showEditor
     * restores them when the next editor opens.
     */
    private VerticalSeekBar sliderBar;  // vertical slider-bar.

    /**
     * itemScroller is shown or hidden as a whole. itemContainer holds one button per entry of
     * itemList, and its tag holds the highlighted button.
     */
    private ViewGroup itemScroller;
    private ViewGroup itemContainer;

    /**
     * Kept as a field because loadMainCategory selects this tab when it builds the look strip.
     */
    private ViewGroup lookTab;

    /**
     * Created in onCreate. Several click handlers call its ADD_Chalao method before or after their
     * own work.
     */
    Meri_Add_Wali_Class meraAD;

    public ViewGroup photoContainer;
    public ViewGroup mainMenuView;
    public ViewGroup editorView;
    public ViewGroup helpPanel;

    /**
     * Decides what onLoggedIn does after a sign-in: true shares the app link, and false posts the
     * saved photo with fbCaption. The share dialog sets it to true and the photo post button sets
     * it to false, each just before starting a sign-in.
     */
    private boolean shareLinkOnLogin = true;
    private String fbCaption = "";
    public String shareMessage = "";

    /**
     * savedFileName is created on the first save and reused, so later saves by the same activity
     * write to the same file. savedPhotoPath is the launcher's base folder joined to that name,
     * and it is what the share and post actions send; it stays null before the first save.
     */
    public String savedPhotoPath = null;
    public String savedFileName = null;

    /**
     * Four x,y pairs running clockwise from the top-left: (0,0), (w,0), (w,h) and (0,h), in the
     * launcher's screen pixels.
     */
    private float[] screenCorners = new float[8]; // screen corner coordinates

    public int screenWidth = 0;  // rendering Photo width
    /**
     * Screen height less AppUtil.dp2Px(90). For example, if that call returns 270 on a 1920 px
     * screen, the height is 1650.
     */
    public int previewHeight = 0; // rendering Photo height

    /**
     * Cleared when detection starts and set only after it succeeds.
     */
    public boolean faceDetected = false; // check if face was detected or not

    /**
     * Holds 70 x,y pairs. Points 0 to 67 are the landmarks that drawFaceLandmarks marks, and
     * points 68 and 69 (indices 136 to 139) are opposite corners of the anchor rectangle used by
     * cropFaceRegion. The native detector writes into this array in place.
     */
    public float[] faceLandmarks = new float[140]; //detection result

    /**
     * Created in initViews. It owns photoBitmap, which the native calls here read and fill.
     */
    private Mera_Makeup_Ka_View m_photoView = null; // rendering photo here

    /**
     * youlookPanel is looked up after the first look strip is built, and coverPanel when the cover
     * strip is. currentPanel is the bottom panel the tab handlers last showed, so they can hide it
     * before showing another.
     */
    private ViewGroup youlookPanel = null;
    private ViewGroup coverPanel = null;
    private ViewGroup currentPanel = null;

    /**
     * Kept so the slider can get its progress image back after hair colour replaces it with a
     * plain background. loadHairBar and showEditor both set it again.
     */
    private Drawable progressDrawable = null; // image of tuning-bar

    /**
     * Each bar loader refills this list on its worker thread after recycling the previous bitmaps.
     * addItemViews then builds buttons from it on the main thread, and endEditing empties it.
     */
    private List<StudioItem> itemList = new ArrayList<StudioItem>();  // items shown in the item bar

    /**
     * Tab icon and label colours: pink for the selected tab and gray for the others.
     */
    private final int pinkColor = Color.rgb(242,60,121);
    private final int grayColor = Color.rgb(92,92,92);

    /**
     * Set when a look finishes loading or an edit is confirmed with Done, and cleared after a
     * successful save. While it is set, the close button and Back show the save prompt instead of
     * finishing.
     */
    private boolean hasUnsavedChanges = false;

    /**
     * One square ARGB bitmap of AppUtil.dp2Px(200) pixels. cropFaceBitmap creates it on first use
     * and redraws it in place, and the result and saved dialogs show it.
     */
    private Bitmap previewBitmap = null;

    /**
     * True when previewBitmap may not match the photo. showResultDialog rebuilds the preview only
     * while it is set.
     */
    private boolean needsPreparing = true;

    /**
     * Lock images placed over locked look buttons. unlockFeature clears their backgrounds, which
     * removes the lock from the screen.
     */
    private List<ImageView> lockOverlays = new ArrayList<ImageView>();

    /**
     * Both defaults are replaced in onCreate by absolute paths under the app's files directory.
     */
    private String cropPath = "cropPhoto"; // temp-path of the cropped photo
    private String snapPath = "snapPhoto"; // temp-path of the camera snap

    public final int requestPick = 5001; // pick a photo

    public final int requestOther = 5002;

    public final int requestCrop = 5003; // system crop

    public final int requestSnap = 5004;  // camera snap

    public final int requestEdit = 5005;  // PhotoCrop activity

    /**
     * The picked image URI. It is kept so that when the crop activity does not return OK, the
     * uncropped original is loaded instead.
     */
    private Uri selectedUri = null;
    private ProgressDialog progressDialog = null;
    /**
     * The single loading dialog managed by showLoading and hideLoading.
     */
    private Dialog loadingDialog = null;

    //-------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131361852);
        meraAD = new Meri_Add_Wali_Class(this);

        // Must be set before the native helpers are initialised with it, and before any task or
        // listener reads it.
        instance = this;

        // initialize native helpers
        Helpers.Instance();
        Helpers.init(instance);
        AppUtil.changeAppBrightness(instance,0.6f);

        //--------
        try {
            // Corners run clockwise from the top-left as x,y pairs.
            screenCorners[0] = 0.0f;
            screenCorners[1] = 0.0f;
            screenCorners[2] = Meri_Main_Launcher_Activity.screenWidth;
            screenCorners[3] = 0.0f;
            screenCorners[4] = Meri_Main_Launcher_Activity.screenWidth;
            screenCorners[5] = Meri_Main_Launcher_Activity.screenHeight;
            screenCorners[6] = 0.0f;
            screenCorners[7] = Meri_Main_Launcher_Activity.screenHeight;
            // initialize sizes.
            screenWidth = Meri_Main_Launcher_Activity.screenWidth;
            previewHeight = Meri_Main_Launcher_Activity.screenHeight - AppUtil.dp2Px(90.0f);

            // Paths under the app's private files directory. cropImage asks the system crop to
            // write its output to cropPath.
            snapPath = this.getFilesDir().getAbsolutePath() + "/snapPhoto";
            cropPath = this.getFilesDir().getAbsolutePath() + "/cropPhoto";

            // editorOpened is static and keeps values from earlier activities. Clearing it means
            // each launch starts with every editor treated as unopened.
            for (int i = 0; i < editorOpened.length; i++)
                editorOpened[i] = false;

            //-------------- Load photo ------------------------------------------------------

            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // The extras bundle is read with no null check. CoMode chooses the mode or marks an
            // open from another app, and PhotoFile names a file to edit.
            String coMode = (String)extras.get("CoMode");
            String photo = (String)extras.get("PhotoFile");

            // Reset here because mode is static and may still hold the previous launch's value.
            mode = 1;

            if (coMode != null && coMode.equals("PH_COSPLAY"))
                mode = 2;

            // Source priority: a data URI first, then a PhotoFile path, and otherwise the image
            // picker.
            Uri uri = intent.getData(); // get data from intent.
            // Calling loadPhoto before initViews works because the task's onPostExecute is posted
            // to the main thread and runs after onCreate has built m_photoView. Only its
            // onPreExecute loading dialog runs at once.
            if (uri != null) {
                //check CoMode as "EXTERNAL" = open-document from external app.
                if (coMode != null && coMode.equals("EXTERNAL"))
                    loadPhoto("EXTERNAL", uri);
                else
                    loadPhoto(null, uri);
            }
            else {
                if (photo != null)  //is photo the name of photo file.
                    loadPhoto(photo, null);
                else {

                    // The picker result returns through onActivityResult. From there it goes to
                    // the crop activity and then to loadPhoto.
                    pickImage(requestPick); // otherwise let the user pick a photo.
                }
            }

            //-------------- Load views ------------------------------------------------------
            initViews();

        } catch (Exception e) {
            // Any exception above is only logged, and the remaining steps of this block, including
            // initViews, are skipped.
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------

    public void initViews() {

        // Finds the top-level containers by resource ID. The tab, editor and dialog code later
        // toggles these views, so the lookups must find them.
        photoContainer = (ViewGroup) findViewById(2131230965);
        mainMenuView = (ViewGroup) findViewById(2131230952);
        helpPanel = (ViewGroup) findViewById(2131230974);
        editorView = (ViewGroup) findViewById(2131230884);
        beautyPanel = (ViewGroup) findViewById(2131231175);
        topBar = (ViewGroup) findViewById(2131231063);
        toolTabBar = (ViewGroup) findViewById(2131231147);
        colorPanel = (ViewGroup) findViewById(2131231148);
        skinPanel = (ViewGroup) findViewById(2131231060);
        cosplayPanel = (ViewGroup) findViewById(2131231070);
        effectPanel = (ViewGroup) findViewById(2131231049);

        ImageView modeIcon = (ImageView) findViewById(2131230920);
        TextView modeTitle = (TextView) findViewById(2131231026);
        // Mode 2 gets the cosplay icon and title, and any other mode gets the makeup ones.
        if (mode == 2) {
            modeIcon.setImageResource(2131165507);
            modeTitle.setText("Beauty Makeup Cosplay");
        } else {
            modeIcon.setImageResource(2131165523);
            modeTitle.setText("Makeup Photo Editor");
        }
        // The photo view is created in code and placed into photoContainer below. It must exist
        // before initEditorViews hands it the hint icon and before any listener uses it.
        m_photoView = new Mera_Makeup_Ka_View(instance);

        Bitmap mark1 = BitmapFactory.decodeResource(this.getResources(), 2131165569);
        Bitmap mark2 = BitmapFactory.decodeResource(this.getResources(), 2131165570);
        Bitmap mark3 = BitmapFactory.decodeResource(this.getResources(), 2131165571);
        // Three decoded bitmaps passed to the view as its animation frames.
        Bitmap[] bitmaps = new Bitmap[] {mark1, mark2, mark3};
        m_photoView.setAnimBitmaps(bitmaps);

        Bitmap moveIcon = BitmapFactory.decodeResource(this.getResources(), 2131165509);
        m_photoView.setMoveIcon(moveIcon);
        m_photoView.setEtMode(0);

        // When a look has loaded: marks the photo changed and the preview stale, and reveals the result button.
        m_photoView.setListener(new CropBaseView.EditListener() {
            @Override
            public void onLoadFinished() {
                m_photoView.startTwinkle(20);
                hasUnsavedChanges = true;
                needsPreparing = true;
                applyButton.setVisibility(View.VISIBLE);
                photoContainer.invalidate();
            }
        });

        // add-photoView into photoContainer.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        photoContainer.addView(m_photoView, lp);

        ((ViewGroup)findViewById(2131231052)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                // With unsaved changes, the close button asks through showSaveDialog. Otherwise it
                // finishes at once and then calls ADD_Chalao.
                if (hasUnsavedChanges) showSaveDialog();
                else {
                    finish();
                    meraAD.ADD_Chalao();
                }
            }
        });

        ((ImageButton)findViewById(2131230820)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                meraAD.ADD_Chalao();
                onInteraction();
                // Option 1 saves and then opens the system share chooser on the saved file.
                saveOutput(1);
            }
        });

        ((ImageButton)findViewById(2131230819)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                // Option 0 saves and then shows the saved dialog and the help panel.
                saveOutput(0);
                meraAD.ADD_Chalao();
            }
        });

        hintLabel = (TextView) findViewById(2131231020);
        valueLabel = (TextView) findViewById(2131231037);

        //--------------------------------------------------------------------

        final Button compareButton = (Button) findViewById(2131230777);
        compareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While the button is held, the overlay drawing is skipped and native state 0 is
                // shown with the hint label; release restores drawing and state 1. Returning true
                // keeps the touch stream, so ACTION_UP is delivered here as well.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    hintLabel.setVisibility(View.VISIBLE);
                    compareButton.setBackgroundResource(2131165335);
                    m_photoView.setSkipDraw(true);
                    applyNativeFilter(0);

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    hintLabel.setVisibility(View.GONE);
                    compareButton.setBackgroundResource(2131165334);
                    m_photoView.setSkipDraw(false);
                    applyNativeFilter(1);
                }

                return true;
            }
        });

        //--------------------------------------------------------------------

        applyButton = (Button) findViewById(2131230789);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 1 shows the makeup result dialog and any other mode the cosplay one.
                // showResultDialog rebuilds the face preview first when needsPreparing is set.
                boolean makeup = mode == 1;
                showResultDialog(makeup);
            }
        });

        //---- Views of sub-bar areas -------------

        initTabs();

        initBeautyButtons();

        initAccessoryButtons();

        initActionButtons();

        //-------------------------------------------------------------------
        // Sub-tab's panels in editor-view.

        initEditorViews();

        //------------------ Editor-tool buttons group

        if (mode == 1) {

            // Makeup mode wires the face tools and the brow, eye and lip groups, and cosplay mode
            // wires the cosplay groups instead. The hair, jewel, filter and effect groups are
            // wired in both modes.
            initEditorTools();

            initBrowButtons();

            initEyeButtons();

            initLipButtons();
        }

        else {
            initCosplayButtons();

            initCosplayMakeupButtons();
        }

        initHairButtons();

        initJewelButtons();

        initFilterButtons();

        initEffectButtons();

    }

    /**
     * Turns the tab stored in toolTabBar's tag back to gray, then paints the given tab pink and
     * stores it. Each tab's tag holds its icon and the icon's tag holds its label, as initTabs
     * sets them. LightingColorFilter(color, 1) multiplies the icon by the colour and adds 1 to the
     * blue channel.
     */
    public void selectTab(ViewGroup tab) {
        try {
            ViewGroup tabView = (ViewGroup) toolTabBar.getTag();
            if (tabView != null) {
                tabView.setBackgroundResource(2131165318);
                ImageView iconView = (ImageView)tabView.getTag();
                iconView.setColorFilter(new LightingColorFilter(grayColor, 1));
                TextView labelView = (TextView)iconView.getTag();
                labelView.setTextColor(grayColor);
            }
            ImageView iconView = (ImageView)tab.getTag();
            iconView.setColorFilter(new LightingColorFilter(pinkColor, 1));
            TextView labelView = (TextView)iconView.getTag();
            labelView.setTextColor(pinkColor);
            tab.setBackgroundResource(2131165284);
            toolTabBar.setTag(tab);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wires the four bottom tabs. Each handler returns early when its panel is already current.
     * Otherwise it hides the current panel and flies it out, then selects its own tab and flies
     * its panel in. The icon and label tags set after each listener are what selectTab reads.
     */
    public void initTabs() {
        lookTab = (ViewGroup) findViewById(2131231152);
        lookTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                if (currentPanel != null) {
                    if (currentPanel == youlookPanel) return;
                    currentPanel.setVisibility(View.GONE);
                    AnimationWali_library.flyOut(currentPanel, 500, AnimationWali_library.Direction.BOTTOM);
                }
                // The look panel is built the first time it is asked for. loadMainCategory then
                // selects this tab and makes the panel current itself.
                if (youlookPanel == null) loadMainCategory(0);
                else {
                    selectTab(lookTab);
                    currentPanel = youlookPanel;
                    youlookPanel.setVisibility(View.VISIBLE);
                    AnimationWali_library.flyIn(currentPanel, 500, AnimationWali_library.Direction.BOTTOM);
                }
            }
        });
        ImageView iconView = (ImageView)findViewById(2131230927);
        iconView.setColorFilter(new LightingColorFilter(grayColor, 1));
        lookTab.setTag(iconView);
        TextView labelView = (TextView) findViewById(2131231032);
        iconView.setTag(labelView);

        // second tab: color panel in makeup mode, cosplay panel in cosplay mode.
        final ViewGroup colorTab = (ViewGroup) findViewById(2131231153);
        colorTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                meraAD.ADD_Chalao();
                onInteraction();
                // In makeup mode this tab opens the colour panel. In cosplay mode it opens the
                // cosplay panel, and the previous panel is hidden without the fly-out animation.
                if (mode == 1) {
                    if (currentPanel != null) {
                        if (currentPanel == colorPanel) return;
                        currentPanel.setVisibility(View.GONE);
                        AnimationWali_library.flyOut(currentPanel, 500, AnimationWali_library.Direction.BOTTOM);
                    }
                    currentPanel = colorPanel;
                }
                else {
                    if (currentPanel != null) {
                        if (currentPanel == cosplayPanel) return;
                        currentPanel.setVisibility(View.GONE);
                    }
                    currentPanel = cosplayPanel;
                }
                selectTab(colorTab);
                currentPanel.setVisibility(View.VISIBLE);
                AnimationWali_library.flyIn(currentPanel, 500, AnimationWali_library.Direction.BOTTOM);
            }
        });
        iconView = (ImageView)findViewById(2131230928);
        iconView.setColorFilter(new LightingColorFilter(grayColor, 1));
        colorTab.setTag(iconView);
        labelView = (TextView) findViewById(2131231033);
        iconView.setTag(labelView);

        //----------
        if (mode == 2) {
            // The second tab's icon and label follow the mode, so they match the panel its handler
            // opens.
            iconView.setImageDrawable(getResources().getDrawable(2131165476));
            labelView.setText(AppUtil.getStringRS(2131492992));
        }
        else {
            iconView.setImageDrawable(getResources().getDrawable(2131165479));
            labelView.setText(AppUtil.getStringRS(2131492995));
        }

        final ViewGroup skinTab = (ViewGroup) findViewById(2131231150);
        skinTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                if (currentPanel != null) {
                    if (currentPanel == skinPanel) return;
                    currentPanel.setVisibility(View.GONE);
                    AnimationWali_library.flyOut(currentPanel, 500, AnimationWali_library.Direction.BOTTOM);
                }
                selectTab(skinTab);
                currentPanel = skinPanel;
                skinPanel.setVisibility(View.VISIBLE);
                AnimationWali_library.flyIn(currentPanel, 500, AnimationWali_library.Direction.BOTTOM);
            }
        });
        iconView = (ImageView)findViewById(2131230925);
        iconView.setColorFilter(new LightingColorFilter(grayColor, 1));
        skinTab.setTag(iconView);
        labelView = (TextView) findViewById(2131231030);
        iconView.setTag(labelView);

        final ViewGroup effectTab = (ViewGroup) findViewById(2131231149);
        effectTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                meraAD.ADD_Chalao();
                onInteraction();
                if (currentPanel != null) {
                    if (currentPanel == effectPanel) return;
                    currentPanel.setVisibility(View.GONE);
                    AnimationWali_library.flyOut(currentPanel, 500, AnimationWali_library.Direction.BOTTOM);
                }
                selectTab(effectTab);
                currentPanel = effectPanel;
                effectPanel.setVisibility(View.VISIBLE);
                AnimationWali_library.flyIn(currentPanel, 500, AnimationWali_library.Direction.BOTTOM);
            }
        });
        iconView = (ImageView)findViewById(2131230924);
        iconView.setColorFilter(new LightingColorFilter(grayColor, 1));
        effectTab.setTag(iconView);
        labelView = (TextView) findViewById(2131231029);
        iconView.setTag(labelView);
    }


    //------------------------------------------------------------------------
    public void initEditorTools() {
        ((ViewGroup) findViewById(2131231155)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                // Face tools open editors by number: 1 eyebrow, 2 eyes, 3 lips, 4 hair and 5
                // jewelry. -1 means no tool is preselected, and for lips tool 1 is lipstick and
                // tool 3 blusher.
                showEditor(1, -1);
                meraAD.ADD_Chalao();
            }
        });

        ((ViewGroup) findViewById(2131231156)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                showEditor(2, -1);
            }
        });


        ((ViewGroup) findViewById(2131231159)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                showEditor(3, 1);
                meraAD.ADD_Chalao();
            }
        });

        ((ViewGroup) findViewById(2131231154)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                // Tool 3 opens the lips editor in blusher form, which loads blusher items instead
                // of showing the lips panel.
                showEditor(3, 3);
            }
        });

        ((ViewGroup) findViewById(2131231157)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                showEditor(4, -1);
            }
        });

        ((ViewGroup) findViewById(2131231158)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                showEditor(5, -1);
                meraAD.ADD_Chalao();
            }
        });
    }

    //------------------------------------------------------------------------

    public void initAccessoryButtons() {

        // Button i sets title i and subtitle i and opens editor 5 with item id i, which showEditor
        // passes on to loadJewelBar. For example, the fourth button sets "Magazine Covers" and
        // loads kind 5, the cover strip.
        int btnIds[] = {2131231079, 2131231081, 2131231078, 2131231080};
        final int itemIds[] = {2, 3, 4, 5};
        final String titles[] = {"Hairband", "Neckle", "Eye-Glass", "Magazine Covers"};
        final String subtitles[] = {"Choose a Hairband to apply", "Choose a Neckle to apply", "Choose a Glass to apply", "Choose a Cover to apply"};
        for (int i = 0; i < btnIds.length; i++) {
            final int idx = i;
            ((ViewGroup) findViewById(btnIds[i])).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInteraction();
                    titleLabel.setText(titles[idx]);
                    subtitleLabel.setText(subtitles[idx]);
                    showEditor(5, itemIds[idx]);
                }
            });
        }

    }

    //------------------------------------------------------------------------

    public void initCosplayButtons() {

        ((ViewGroup) findViewById(2131231073)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                // Editor 10 tools 1 to 4 preselect the matching cosplay tool through
                // selectCosplayTool. The next two buttons reuse the hair and jewelry editors, and
                // the last opens the cosplay effect panel as editor 11.
                showEditor(10, 1);
            }
        });

        ((ViewGroup) findViewById(2131231076)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                showEditor(10, 2);
            }
        });

        ((ViewGroup) findViewById(2131231077)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                showEditor(10, 3);
            }
        });

        ((ViewGroup) findViewById(2131231072)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                showEditor(10, 4);
            }
        });

        ((ViewGroup) findViewById(2131231074)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                showEditor(4, -1);
            }
        });

        ((ViewGroup) findViewById(2131231075)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                showEditor(5, -1);
            }
        });

        ((ViewGroup) findViewById(R.id.studio_cos_effect)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                showEditor(11, -1);
            }
        });

    }

    /**
     * Buttons map by position to editor 15 effects 1, 2, 4, 5 and 6. For example, the third button
     * sets "Face shape" and opens effect 4. The last two buttons open filter kinds 2 and 3 of
     * editor 16 directly.
     */
    public void initBeautyButtons() {
        int btnIds[] = {2131231055, 2131231057, 2131231056, 2131231059, 2131231053};
        final int effectIds[] = {1, 2, 4, 5, 6};
        final String titles[] = {"Beauty Smooth", "Beauty Whitening", "Face shape", "Beauty Slimming", "Blemish Removal"};
        final String subtitles[] = {"Slide value to smooth", "Slide value to whiten", "Face shape", "Touch & drag to slim", "Drag & drop to remove blemish"};
        for (int i = 0; i < btnIds.length; i++) {
            final int idx = i;
            ((ViewGroup) findViewById(btnIds[i])).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInteraction();
                    titleLabel.setText(titles[idx]);
                    subtitleLabel.setText(subtitles[idx]);
                    showEditor(15, effectIds[idx]);
                }
            });
        }

        ((ViewGroup) findViewById(2131231058)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                showEditor(16, 2);
            }
        });

        ((ViewGroup) findViewById(2131231054)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                showEditor(16, 3);
            }
        });
    }

    /**
     * Positions map to eye kinds out of order: the second button is kind 3 (double eyelid) and the
     * third is kind 2 (eyelash). The title goes to subtitleLabel, and the bar loads with editMode
     * 2.
     */
    public void initEyeButtons() {

        final int btnIds[] = {2131231116, 2131231114, 2131231115, 2131231117, 2131231113, 2131231112};
        final int effectIds[] = {1, 3, 2, 4, 5, 6};
        final String titles[] = {"Eyeliner Makeup", "Double Eyelid", "Eyelash Makeup", "Eyes Shadow", "Eyeball Makeup", "Eye Enlarge"};
        for (int i = 0; i < btnIds.length; i++) {
            final int idx = i;
            ((ViewGroup) findViewById(btnIds[i])).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInteraction();
                    subtitleLabel.setText(titles[idx]);
                    loadEyeBar(2, effectIds[idx]);
                }
            });
        }

    }

    /**
     * The tapped tool button is highlighted after the one stored in optionBar's tag is set back to
     * the plain background, so the earlier selection loses its highlight. Kinds 1 to 3 go to
     * loadBrowBar with editMode 1. The lip, jewel, hair, cosplay, effect and filter groups below
     * repeat this pattern.
     */
    public void initBrowButtons() {

        final int btnIds[] = {2131231102, 2131231101, 2131231100};
        final int effectIds[] = {1, 2, 3};
        final String labels[] = {"Eyebrow", "Eyebrow Color", "Cleaning"};
        for (int i = 0; i < btnIds.length; i++) {
            final ViewGroup container = (ViewGroup) findViewById(btnIds[i]);
            final int idx = i;
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInteraction();

                    ViewGroup btnView = (ViewGroup) optionBar.getTag();
                    if (btnView != null)
                        btnView.setBackgroundResource(2131165318);
                    optionBar.setTag(container);

                    container.setBackgroundResource(2131165281);
                    titleLabel.setText(labels[idx]);
                    loadBrowBar(1, effectIds[idx]);
                }
            });
        }
    }

    /**
     * Lipstick is kind 1 and teeth whitening kind 2. loadLipBar lists no items for kind 2 and
     * hides the fine-tune toggle.
     */
    public void initLipButtons() {

        final int btnIds[] = {2131231125, 2131231128};
        final int effectIds[] = {1, 2};
        final String labels[] = {"Lipstick", "Teeth Whiten"};
        for (int i = 0; i < btnIds.length; i++) {
            final ViewGroup container = (ViewGroup) findViewById(btnIds[i]);
            final int idx = i;
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInteraction();

                    ViewGroup btnView = (ViewGroup) optionBar.getTag();
                    if (btnView != null)
                        btnView.setBackgroundResource(2131165318);
                    optionBar.setTag(container);

                    container.setBackgroundResource(2131165281);
                    titleLabel.setText(labels[idx]);
                    loadLipBar(3, effectIds[idx]);
                }
            });
        }
    }

    /**
     * Kinds 1 to 3 select earrings, hairbands and necklets in loadJewelBar. The label goes to
     * subtitleLabel, whereas the brow, lip and hair groups write titleLabel.
     */
    public void initJewelButtons() {

        int btnIds[] = {2131231122, 2131231123, 2131231124};
        final int itemIds[] = {1, 2, 3};
        final String labels[] = {"Earrings", "Hair-bands", "Necklets"};
        for (int i = 0; i < btnIds.length; i++) {
            final ViewGroup container = (ViewGroup) findViewById(btnIds[i]);
            final int idx = i;
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInteraction();

                    ViewGroup btnView = (ViewGroup) optionBar.getTag();
                    if (btnView != null)
                        btnView.setBackgroundResource(2131165318);
                    optionBar.setTag(container);

                    container.setBackgroundResource(2131165281);
                    subtitleLabel.setText(labels[idx]);
                    loadJewelBar(5, itemIds[idx]);
                }
            });
        }
    }

    /**
     * Kind 1 lists hair style images and kind 2 the brown palette. loadHairBar turns adjusting and
     * the toggle on for both.
     */
    public void initHairButtons() {

        final int btnIds[] = {2131231119, 2131231118};
        final int effectIds[] = {1, 2};
        final String labels[] = {"Hair style", "Hair color"};
        for (int i = 0; i < btnIds.length; i++) {
            final ViewGroup container = (ViewGroup) findViewById(btnIds[i]);
            final int idx = i;
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInteraction();

                    ViewGroup btnView = (ViewGroup) optionBar.getTag();
                    if (btnView != null)
                        btnView.setBackgroundResource(2131165318);
                    optionBar.setTag(container);

                    container.setBackgroundResource(2131165281);
                    titleLabel.setText(labels[idx]);
                    loadHairBar(4, effectIds[idx]);
                }
            });
        }
    }

    /**
     * Kinds 1 to 4 match the four folders that loadCosplayBar lists. editMode 10 is passed through
     * to addItemViews.
     */
    public void initCosplayMakeupButtons() {
        int btnIds[] = {2131231104, 2131231106, 2131231103, 2131231105};
        final int effectIds[] = {1, 2, 3, 4};
        final String labels[] = {"Eyes mask", "Lipstick", "Tattoo", "Faceart"};
        for (int i = 0; i < btnIds.length; i++) {
            final ViewGroup container = (ViewGroup) findViewById(btnIds[i]);
            final int idx = i;
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInteraction();

                    ViewGroup btnView = (ViewGroup) optionBar.getTag();
                    if (btnView != null)
                        btnView.setBackgroundResource(2131165318);
                    optionBar.setTag(container);

                    container.setBackgroundResource(2131165281);
                    subtitleLabel.setText(labels[idx]);
                    loadCosplayBar(10, effectIds[idx]);
                }
            });
        }
    }

    /**
     * Unlike the other groups, these buttons load no items. They show the option bar and slider
     * and set the slider from x of the deco point for effect 1 to 3.
     */
    public void initEffectButtons() {
        int btnIds[] = {2131231109, 2131231111, 2131231110};
        final int effectIds[] = {1, 2, 3};
        final String labels[] = {"Posterize Effect", "Oil-Painting Effect", "Displace Effect"};
        for (int i = 0; i < btnIds.length; i++) {
            final ViewGroup container = (ViewGroup) findViewById(btnIds[i]);
            final int idx = i;
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInteraction();

                    ViewGroup btnView = (ViewGroup) optionBar.getTag();
                    if (btnView != null)
                        btnView.setBackgroundResource(2131165318);
                    optionBar.setTag(container);

                    container.setBackgroundResource(2131165281);
                    subtitleLabel.setText(labels[idx]);

                    Point decoPoint = m_photoView.getDecoPoint(effectIds[idx]);
                    optionBar.setVisibility(View.VISIBLE);
                    sliderPanel.setVisibility(View.VISIBLE);

                    sliderBar.setNewProgress(decoPoint.x);
                }
            });
        }
    }

    /**
     * Kind 1 lists no items in loadFilterBar, and kinds 2 and 3 list the texture-filter and curve
     * folders.
     */
    public void initFilterButtons() {
        int btnIds[] = {2131231088, 2131231087, 2131231086};
        final int effectIds[] = {1, 2, 3};
        final String labels[] = {"Skin Retouch", "Beauty Filter", "Curve Filter"};
        for (int i = 0; i < btnIds.length; i++) {
            final ViewGroup container = (ViewGroup) findViewById(btnIds[i]);
            final int idx = i;
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInteraction();

                    ViewGroup btnView = (ViewGroup) optionBar.getTag();
                    if (btnView != null)
                        btnView.setBackgroundResource(2131165318);
                    optionBar.setTag(container);

                    container.setBackgroundResource(2131165281);
                    subtitleLabel.setText(labels[idx]);
                    loadFilterBar(16, effectIds[idx]);
                }
            });
        }
    }

    //---------------------------------------------------

    public void initActionButtons() {

        ((ImageButton) findViewById(2131230824)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                // This button and the third only hide the help panel, while the second finishes
                // the activity.
                helpPanel.setVisibility(View.GONE);
            }
        });

        ((ImageButton) findViewById(2131230828)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                finish();
            }
        });

        ((ImageButton) findViewById(2131230825)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                helpPanel.setVisibility(View.GONE);
            }
        });

        //---------------------------------------------------------------------

        final EditText captionEdit = (EditText) findViewById(2131230889);
        // Starts with the last caption typed, which is empty until a post has been attempted.
        captionEdit.setText(fbCaption);

        final Button postBtn = (Button) findViewById(2131230826);
        postBtn.setVisibility(View.VISIBLE);

        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtil.hasInternet())
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                else {
                    try {
                        fbCaption = captionEdit.getText().toString();
                        // An empty caption is replaced by a string resource before posting.
                        if (fbCaption.length() <= 0) fbCaption = AppUtil.getStringRS(2131492910);
                        // When not signed in, shareLinkOnLogin is set to false, so onLoggedIn
                        // posts the saved photo with this caption once sign-in completes.
                        if (FbMgr.isSignedIn())
                            FbMgr.postPhotoToWall(savedPhotoPath, fbCaption);
                        else {
                            shareLinkOnLogin = false;
                            FbMgr.signIn();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        Button nextBtn = (Button) findViewById(2131230827);
        // The next button is hidden and given no handler.
        nextBtn.setVisibility(View.GONE);

        ((Button) findViewById(2131230829)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both share buttons send savedPhotoPath as set by the last save, and it is null
                // before any save.
                SysHelper.shareToInstagram(instance, savedPhotoPath);
            }
        });
        ((Button) findViewById(2131230830)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SysHelper.sharePhotoChooser(instance, savedPhotoPath);
            }
        });
    }


    //------------------------------------------------------------------------

    public void initEditorViews() {
        // Caches the editor views. titleLabel's tag later holds the open editor's panel and
        // optionBar's tag the highlighted tool button; the apply, cancel and bar-loading code
        // reads both.
        tabPanel = (ViewGroup) findViewById(2131231129);
        titleLabel = (TextView) findViewById(2131231022);
        optionBar = (ViewGroup) findViewById(2131231099);
        subtitleLabel = (TextView) findViewById(2131231021);
        eyebrowPanel = (ViewGroup) findViewById(2131231090);
        eyesPanel = (ViewGroup) findViewById(2131231094);
        lipsPanel = (ViewGroup) findViewById(2131231098);
        hairPanel = (ViewGroup) findViewById(2131231096);
        jewelPanel = (ViewGroup) findViewById(2131231097);
        cosplayMainPanel = (ViewGroup) findViewById(2131231091);
        filterPanel = (ViewGroup) findViewById(2131231095);

        blusherPanel = (ViewGroup) findViewById(2131231092);
        cosplayEffectPanel = (ViewGroup) findViewById(2131231093);
        itemScroller = (ViewGroup) findViewById(2131231120);
        itemContainer = (ViewGroup) findViewById(2131231121);
        ImageView iconView = (ImageView)findViewById(2131230911);
        m_photoView.setHintView(iconView);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // load progress-drawable image and add tuning-bar to the slider panel.
        progressDrawable = this.getResources().getDrawable(2131165566);
        sliderBar = new VerticalSeekBar(instance);
        sliderBar.setProgressDrawable(progressDrawable);
        sliderBar.setThumb(getResources().getDrawable(2131165568));
        sliderBar.setMax(100);
        // While the user drags, each value goes to setHairColor with first argument 1 and appears
        // in valueLabel. On release it goes to setDecoValue with 1 and the label hides. The
        // horizontal intensitySeekBar below does the same with first argument 0.
        sliderBar.setListener(new VerticalSeekBar.SeekListener() {
            @Override
            public void onTouchUp(int newProgress) {
                valueLabel.setVisibility(View.GONE);
                m_photoView.setDecoValue(1, newProgress);
            }

            @Override
            public void onProgress(int newProgress) {
                valueLabel.setText("" + newProgress);
                valueLabel.setVisibility(View.VISIBLE);
                m_photoView.setHairColor(1, newProgress);
            }
        });

        sliderPanel = (ViewGroup) findViewById(2131231127);
        sliderPanel.addView(sliderBar, lp);

        //----------------------------------------------------------
        toggleButton = (Button) findViewById(2131230810);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the toggle state, and null counts as OFF, so the first tap turns
                // adjusting on. The loaders reset tag, background and setAdjusting together, so
                // the three stay in step.
                String tag = (String) toggleButton.getTag();
                if (tag == null || tag.equals("OFF")) {
                    toggleButton.setBackgroundResource(2131165335);
                    toggleButton.setTag("ON");
                    m_photoView.setAdjusting(true);
                } else {
                    toggleButton.setBackgroundResource(2131165334);
                    toggleButton.setTag("OFF");
                    m_photoView.setAdjusting(false);
                }
            }
        });

        //----------------------------------------------------------------------------

        optionBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming every touch keeps taps on the option bar from reaching the views
                // underneath it.
                return true;
            }
        });

        ImageButton compareBtn = (ImageButton)findViewById(2131230791);
        compareBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Inside the editor the comparison shows native state 1 while held and state 2
                // after release, unlike the main screen's 0 and 1.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    m_photoView.setSkipDraw(true);
                    applyNativeFilter(1);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    m_photoView.setSkipDraw(false);
                    applyNativeFilter(2);
                }
                return true;
            }
        });

        intensitySeekBar = (SeekBar) findViewById(2131230975);
        intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                valueLabel.setVisibility(View.GONE);

                m_photoView.setDecoValue(0, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the view; progress changes made by code are ignored here.
                if (fromUser) {
                    valueLabel.setText("" + progress);
                    valueLabel.setVisibility(View.VISIBLE);
                    m_photoView.setHairColor(0, progress);
                }
            }
        });

        applyImageButton = (ImageButton)findViewById(2131230823);
        applyImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    onInteraction();
                    // Hides the item strip, slider and toggle, brings back the tool group stored
                    // in titleLabel's tag, clears the tool highlight, and ends the sub mode
                    // keeping the change. The cancel button below does the same but passes false
                    // and shows no toast.
                    optionBar.setVisibility(View.GONE);
                    itemScroller.setVisibility(View.GONE);
                    sliderPanel.setVisibility(View.GONE);
                    toggleButton.setVisibility(View.GONE);

                    ViewGroup btnView = (ViewGroup)titleLabel.getTag();
                    btnView.setVisibility(View.VISIBLE);
                    AnimationWali_library.flyIn(btnView, 600, AnimationWali_library.Direction.BOTTOM);

                    btnView = (ViewGroup)optionBar.getTag();
                    if (btnView != null)
                        btnView.setBackgroundResource(2131165318);

                    m_photoView.endSubMode(true);

                    Toast.makeText(instance,"Applied",Toast.LENGTH_SHORT).show();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        cancelImageButton = (ImageButton)findViewById(2131230822);
        cancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    onInteraction();

                    optionBar.setVisibility(View.GONE);
                    itemScroller.setVisibility(View.GONE);
                    sliderPanel.setVisibility(View.GONE);
                    toggleButton.setVisibility(View.GONE);

                    ViewGroup btnView = (ViewGroup)titleLabel.getTag();
                    btnView.setVisibility(View.VISIBLE);
                    AnimationWali_library.flyIn(btnView, 600, AnimationWali_library.Direction.BOTTOM);

                    btnView = (ViewGroup)optionBar.getTag();
                    if (btnView != null)
                        btnView.setBackgroundResource(2131165318);

                    m_photoView.endSubMode(false);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        //-----------------------------------------------------------------------------
        ((ImageButton)findViewById(2131230792)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                // Done marks the photo changed and commits the editor through endEditing,
                // returning to the main menu. The next button ends the editor without keeping the
                // changes.
                hasUnsavedChanges = true;
                endEditing(true);
                Toast.makeText(instance,"Done",Toast.LENGTH_SHORT).show();
            }
        });
        ((ImageButton)findViewById(2131230790)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInteraction();
                endEditing(false);
            }
        });
    }

    //------------------------------------------------------------------------

    public void pickImage(int requestCode) {
        try {
            // API 19 and later uses the document picker limited to openable images, and older
            // versions pick from the MediaStore image collection. The result arrives in
            // onActivityResult under requestCode.
            if (Build.VERSION.SDK_INT >= 19) { // SDK >= 4.4
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, requestCode);
            } else { // SDK < 4.4
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, requestCode);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //-----------------------------------------------------------------------------

    /*
    Copy the native photo in the given state into the photo view and redraw it.
     */
    public void applyNativeFilter(final int state) {
        // Posted with runOnUiThread so it can be called from worker threads; the bitmap is filled
        // and the view redrawn on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Helpers.nativeGetPhoto(m_photoView.photoBitmap, state);
                m_photoView.invalidate();
            }
        });
    }

    //------------------------------------------------------------------------
    // Draw the face landmarks (green circles, white dots, blue index text and the anchor rect)
    //------------------------------------------------------------------------
    public void drawFaceLandmarks(float[] faceLowRes) {

        try {
            // Draws straight into photoBitmap, so the marks change the photo bitmap itself rather
            // than a separate layer.
            Canvas canvas = new Canvas(m_photoView.photoBitmap);

            Paint paint1 = new Paint();
            paint1.setAntiAlias(true);
            paint1.setColor(Color.GREEN);
            paint1.setStrokeWidth(1.5f);
            paint1.setStyle(Paint.Style.STROKE);

            Paint paint2 = new Paint();
            paint2.setAntiAlias(true);
            paint2.setDither(true);
            paint2.setColor(Color.BLUE);
            paint2.setStyle(Paint.Style.STROKE);

            // Point i reads x at index 2i and y at 2i+1. Each point gets a green ring, a white dot
            // and its number in blue, placed 4 px to the right and 3 px above.
            for (int i = 0; i < 68; i++) {
                float x = faceLowRes[i * 2];
                float y = faceLowRes[i * 2 + 1];

                canvas.drawCircle(x, y, 3, paint1);

                paint2.setColor(Color.WHITE);
                canvas.drawPoint(x, y, paint2);

                paint2.setColor(Color.BLUE);
                canvas.drawText("" + i, x + 4, y - 3, paint2);
            }

            paint2.setColor(Color.GRAY);

            // lines between the corners of each eye
            canvas.drawLine(faceLowRes[72], faceLowRes[73], faceLowRes[78], faceLowRes[79], paint2);
            canvas.drawLine(faceLowRes[84], faceLowRes[85], faceLowRes[90], faceLowRes[91], paint2);

            // Indices 72 and 78 are points 36 and 39, the ends of the first line drawn above. The
            // centre is their midpoint; for example, (100,200) and (140,204) give (120,202).
            float minX = faceLowRes[72];
            float minY = faceLowRes[72 + 1];
            float maxX = faceLowRes[78];
            float maxY = faceLowRes[78 + 1];

            float x = (minX + maxX) / 2;
            float y = (minY + maxY) / 2;  // center of the left eye

            paint2.setColor(Color.WHITE);
            canvas.drawCircle(x, y, 3, paint1);
            canvas.drawPoint(x, y, paint2);

            //------ center of the right eye
            minX = faceLowRes[84];
            // Indices 84 and 90 are points 42 and 45, the ends of the second line.
            minY = faceLowRes[84 + 1];
            maxX = faceLowRes[90];
            maxY = faceLowRes[90 + 1];

            x = (minX + maxX) / 2;
            y = (minY + maxY) / 2;

            paint2.setColor(Color.WHITE);
            canvas.drawCircle(x, y, 3, paint1);
            canvas.drawPoint(x, y, paint2);

            //-------

            float marks[] = new float[8];

            // Each mark is the midpoint of a landmark pair: 37 and 38, 40 and 41, 43 and 44, and
            // 46 and 47. For example, marks[0] averages the x values at indices 74 and 76.
            marks[0] = (faceLowRes[74] + faceLowRes[76]) / 2;
            marks[1] = (faceLowRes[75] + faceLowRes[77]) / 2;
            marks[2] = (faceLowRes[80] + faceLowRes[82]) / 2;
            marks[3] = (faceLowRes[81] + faceLowRes[83]) / 2;
            marks[4] = (faceLowRes[86] + faceLowRes[88]) / 2;
            marks[5] = (faceLowRes[87] + faceLowRes[89]) / 2;
            marks[6] = (faceLowRes[92] + faceLowRes[94]) / 2;
            marks[7] = (faceLowRes[93] + faceLowRes[95]) / 2;

            paint2.setColor(Color.WHITE);
            for (int i = 0; i < 4; i++) {
                x = marks[i * 2];
                y = marks[i * 2 + 1];
                canvas.drawCircle(x, y, 3, paint1);
                canvas.drawPoint(x, y, paint2);
            }

            //-------- draw left & right eyes

            List<PointF> points = new ArrayList<PointF>();
            // Points 36 to 41 form one closed outline and points 42 to 47 the other.
            for (int i = 36; i < 42; i++) {
                float x1 = faceLowRes[i * 2];
                float y1 = faceLowRes[i * 2 + 1];
                points.add(new PointF(x1, y1));
            }

            drawSmoothPath(canvas, points, paint1);

            //------------------
            points.clear(); // add 6 points (from 42 to 47)
            for (int i = 42; i < 48; i++) {
                float x1 = faceLowRes[i * 2];
                float y1 = faceLowRes[i * 2 + 1];
                points.add(new PointF(x1, y1));
            }

            drawSmoothPath(canvas, points, paint1);

            //-------- draw anchorRect
            float x1 = faceLowRes[68 * 2];
            float y1 = faceLowRes[68 * 2 + 1];
            float x2 = faceLowRes[69 * 2];
            float y2 = faceLowRes[69 * 2 + 1];
            // Points 68 and 69, at indices 136 to 139, are opposite corners of the anchor
            // rectangle.
            canvas.drawRect(new RectF(x1, y1, x2, y2), paint1);

            m_photoView.invalidate();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------
    public void drawSmoothPath(Canvas canvas, List<PointF> points, Paint paint) {
        try {
            // Joins each point to the next, wrapping from the last back to the first, with a cubic
            // curve. Its first control is the start point and its second sits at the midpoint x.
            // That control takes the smaller y when moving right and the larger y when moving
            // left, so rightward segments bow up the screen and leftward ones down. For example,
            // (0,10) to (10,0) uses control (5,0). An empty list throws on get(0), and the
            // exception is only logged.
            Path path = new Path();
            PointF pointfirst = points.get(0);
            path.moveTo(pointfirst.x, pointfirst.y);

            PointF point1 = null;
            PointF point2 = null;
            for (int i = 1; i <= points.size(); i++) {
                point1 = points.get(i - 1);
                point2 = i == points.size() ? pointfirst : points.get(i);

                float y = point2.x > point1.x ? Math.min(point2.y, point1.y) : Math.max(point2.y, point1.y);
                path.cubicTo(point1.x, point1.y, (point1.x + point2.x) / 2, y, point2.x, point2.y);
            }

            path.lineTo(pointfirst.x, pointfirst.y);
            canvas.drawPath(path, paint);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //-------------------------------------------------------------------------------
    //--------  Detect facial feature points.  -------------------------
    //-------------------------------------------------------------------------------

    public void detectFace() {
        Log.d("MeraM_Studio", "# doFacialDetection...");

        new AsyncTask() {
            String msg = "Error occurred! Please try again.";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Drawing is suspended before the native call and resumes only after a successful
                // detection.
                faceDetected = false;
                m_photoView.setSkipDraw(true);
                showLoading("Loading...  ");
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runDetect((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object ret) {
                procResult((Boolean) ret);
            }

            protected Boolean runDetect(Void... params) {
                try {
                    // The detector writes into faceLandmarks in place, and a positive return
                    // counts as a face found. The points are passed to the view from this worker
                    // thread.
                    int res = NativeFunc.facialDetect(faceLandmarks, faceLandmarks.length);
                    if (res > 0) {
                        m_photoView.setFaceLandmarks(faceLandmarks);
                    } else {
                        // No face replaces the generic message with a string resource, while an
                        // exception keeps the generic one.
                        msg = AppUtil.getStringRS(2131492962);
                        return false;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
                return true;
            }

            // Runs on the main thread after detection. When a face was found, it re-enables
            // drawing and opens the look list, and draws the landmarks only when showLandmarks is
            // set. No face or an exception leads to the error dialog, which offers Re-Select or Home.
            protected void procResult(Boolean result) {
                super.onPostExecute(result);

                hideLoading();

                if (result) {
                    faceDetected = true;
                    m_photoView.setSkipDraw(false);

                    loadMainCategory(0);

                    if (showLandmarks)
                        drawFaceLandmarks(faceLandmarks);
                } else {
                    showErrorDialog(msg);
                }
            }
        }.execute(new Void[0]);
    }
    //--------------------------------------------------------------------

    private void scanAndInsertFile(String filePath, boolean insertIntoStore) {
        // Asks the media scanner to index the file. When insertIntoStore is true and no content URI
        // exists for it yet, the image is also inserted into MediaStore.
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath}, null, null);
            // saveOutput passes false, so a saved photo is only scanned and not inserted here.
            if (insertIntoStore && !BitmapHelper.isExistContentUri(instance, new File(filePath))) {
                MediaStore.Images.Media.insertImage(getContentResolver(), filePath, "", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    protected void showShareDialog() {
        Log.d("MeraM_Studio", "## showShareAppDialog ... ");

        // Rating unlocks the feature before the store opens, and the rate button appears only when
        // isShow5Star() is true. Share uses shareLinkOnLogin = true, so a sign-in started here
        // ends in sharing the app link.
        final Dialog dialog = new Dialog(this, 2131558770);
        dialog.setContentView(2131361878);

        ImageView iconView = (ImageView)dialog.findViewById(2131230920);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the icon opens the store page too, but without unlocking anything.
                SysHelper.openMarketStore("market://details?id=uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor");
            }
        });

        Button closeButton = (Button)dialog.findViewById(2131230776);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button rateButton = (Button)dialog.findViewById(2131230816);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtil.hasInternet())
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                else {
                    unlockFeature();
                    SysHelper.openMarketStore("market://details?id=uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor");
                    dialog.dismiss();
                }
            }
        });
        if (AppShare.isShow5Star())
            rateButton.setVisibility(View.VISIBLE);
        else
            rateButton.setVisibility(View.GONE);

        Button shareBtn = (Button)dialog.findViewById(2131230800);
        shareBtn.setVisibility(View.VISIBLE);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtil.hasInternet())
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                else {
                    if (FbMgr.isSignedIn())
                        FbMgr.shareOnWall("Makeup Photo Editor - Makeover Studio", "https://play.google.com/store/apps/details?id=uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor");
                    else {
                        shareLinkOnLogin = true;
                        FbMgr.signIn();
                    }
                    dialog.dismiss();
                }
            }
        });
        Button watchBtn = (Button)dialog.findViewById(2131230804);
        // The watch button is hidden in this dialog.
        watchBtn.setVisibility(View.GONE);

        dialog.show();
    }

    //------------------------------------------------------------------------------
    public void cropFaceBitmap(boolean alreadyRendered) {

        try {
            // Fills a circle in the reused preview bitmap, then draws the face square over it with
            // SRC_IN. Because of that, only the part inside the circle keeps any colour.
            int previewSize = AppUtil.dp2Px(200.0f);
            if (previewBitmap == null)
                previewBitmap = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(previewBitmap);
            previewBitmap.eraseColor(Color.TRANSPARENT);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);

            RectF rect = new RectF(0, 0, previewSize, previewSize);
            canvas.drawOval(rect, paint);

            // The square is centred on landmark 27 (indices 54 and 55), with a radius of 1.1 times
            // the downward y distance to index 17, the y of landmark 8. For example, centre
            // (300,400) and 600 at index 17 give radius 220 and the square 80,180 to 520,620,
            // which is then scaled into the preview.
            int centerX = (int) faceLandmarks[54];
            int centerY = (int) faceLandmarks[55];
            int radius = (int)((faceLandmarks[17] - centerY) * 1.1f);
            Rect cropRect = new Rect(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // renderToBitmap runs only when alreadyRendered is false, so the preview is taken from the
            // rendered result. Afterwards the working bitmap is reset from native state 1.
            if (!alreadyRendered) m_photoView.renderToBitmap();
            canvas.drawBitmap(m_photoView.photoBitmap, cropRect, rect, paint);

            Helpers.nativeGetPhoto(m_photoView.photoBitmap, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * When the preview is current, the dialog shows at once. Otherwise the preview is rebuilt on a
     * background task under the loading dialog first. true picks the makeup dialog and false the
     * cosplay one.
     */
    public void showResultDialog(final boolean makeup) {
        if (!needsPreparing) {
            if (makeup) showMakeupDialog();
            else showCosplayDialog();
        }
        else {
            new AsyncTask() {

                @Override
                protected void onPreExecute() {

                    super.onPreExecute();
                    showLoading("Loading...  ");
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return runPrepare((Void[]) params);
                }

                @Override
                protected void onPostExecute(Object ret) {
                    procResult((Boolean) ret);
                }

                protected Boolean runPrepare(Void... params) {
                    // Passing false makes cropFaceBitmap render the edits before cropping.
                    cropFaceBitmap(false);
                    // Cleared on the worker thread after the preview is rebuilt. A later look load or
                    // committed edit sets it again.
                    needsPreparing = false;
                    return true;
                }

                protected void procResult(Boolean result) {
                    super.onPostExecute(result);

                    hideLoading();

                    if (makeup) showMakeupDialog();
                    else showCosplayDialog();

                }
            }.execute(new Void[0]);
        }
    }

    //------------------------------------------------------------------------

    public void showMakeupDialog() {
        try {
            // Shows the preview and a thumbnail of each current decoration. Each button closes the
            // dialog and opens the matching editor and tool through showEditor; for example, the
            // eyelash button opens editor 2 with tool 2.
            final Dialog dialog = new Dialog(this, 2131558770);
            dialog.setContentView(2131361851);
            dialog.setCanceledOnTouchOutside(true);

            ImageView iconView = (ImageView) dialog.findViewById(2131230943);
            iconView.setImageBitmap(previewBitmap);

            ((ImageButton) dialog.findViewById(2131230776)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            iconView = (ImageView)dialog.findViewById(2131230915);
            iconView.setImageBitmap(m_photoView.eyesDeco.getEyelashBitmap());
            ((Button) dialog.findViewById(2131230796)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    showEditor(2, 2);
                }
            });

            iconView = (ImageView)dialog.findViewById(2131230917);
            iconView.setImageBitmap(m_photoView.eyesDeco.getEyelineBitmap());
            ((Button)  dialog.findViewById(2131230798)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    showEditor(2, 1);
                }
            });

            iconView = (ImageView)dialog.findViewById(2131230916);
            iconView.setImageBitmap(m_photoView.eyesDeco.getEyelidBitmap());
            ((Button) dialog.findViewById(2131230797)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    showEditor(2, 3);
                }
            });

            iconView = (ImageView)dialog.findViewById(2131230918);
            iconView.setImageBitmap(m_photoView.eyesDeco.getShadowBitmap());
            ((Button) dialog.findViewById(2131230799)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    showEditor(2, 4);
                }
            });

            iconView = (ImageView)dialog.findViewById(2131230913);
            iconView.setImageBitmap(m_photoView.eyesDeco.getEyeballBitmap());
            ((Button) dialog.findViewById(2131230794)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    showEditor(2, 5);
                }
            });

            iconView = (ImageView)dialog.findViewById(2131230914);
            iconView.setImageBitmap(m_photoView.browDeco.getBrowBitmap());
            ((Button) dialog.findViewById(2131230795)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    showEditor(1, 1);
                }
            });

            iconView = (ImageView)dialog.findViewById(2131230922);
            // The lip-colour entry has no bitmap, so its icon is tinted with the current lip
            // colour instead.
            iconView.setColorFilter(new LightingColorFilter(m_photoView.lipsDeco.getColor(), 1));
            ((Button) dialog.findViewById(2131230811)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    showEditor(3, 1);
                }
            });

            iconView = (ImageView)dialog.findViewById(2131230904);
            iconView.setImageBitmap(m_photoView.lipsDeco.getUpperBitmap());
            ((Button) dialog.findViewById(2131230772)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Tool 3 of editor 3 loads the blusher items rather than the lips panel.
                    showEditor(3, 3);
                }
            });

            dialog.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    //------------------------------------------------------------------------

    public void showCosplayDialog() {

        try {
            // Same pattern for cosplay. The first to fourth cosplay thumbnails open editor 10 with
            // tools 1 to 4, and the hair thumbnail opens the hair editor.
            final Dialog dialog = new Dialog(this, 2131558770);
            dialog.setContentView(2131361842);
            dialog.setCanceledOnTouchOutside(true);

            ImageView iconView = (ImageView) dialog.findViewById(2131230943);
            iconView.setImageBitmap(previewBitmap);

            ((ImageButton) dialog.findViewById(2131230776)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            iconView = (ImageView)dialog.findViewById(2131230907);
            iconView.setImageBitmap(m_photoView.cosplayDeco.getFirstItemBitmap());
            ((Button) dialog.findViewById(2131230779)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    showEditor(10, 1);
                }
            });

            iconView = (ImageView)dialog.findViewById(2131230910);
            iconView.setImageBitmap(m_photoView.cosplayDeco.getSecondItemBitmap());
            ((Button)dialog.findViewById(2131230782)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    showEditor(10, 2);
                }
            });

            iconView = (ImageView)dialog.findViewById(2131230906);
            iconView.setImageBitmap(m_photoView.cosplayDeco.getThirdItemBitmap());
            ((Button)dialog.findViewById(2131230778)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    showEditor(10, 3);
                }
            });

            iconView = (ImageView)dialog.findViewById(2131230908);
            iconView.setImageBitmap(m_photoView.hairDeco.getHairBitmap());
            ((Button)dialog.findViewById(2131230780)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    showEditor(4, -1);
                }
            });

            iconView = (ImageView)dialog.findViewById(2131230909);
            iconView.setImageBitmap(m_photoView.cosplayDeco.getFourthItemBitmap());
            ((Button)dialog.findViewById(2131230781)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    showEditor(10, 4);
                }
            });

            dialog.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Neither outside taps nor Back dismiss this dialog, and its close button is hidden. The user
     * must either pick another photo through the picker or go home, which finishes the activity.
     */
    public void showErrorDialog(String msg) {
        final Dialog dialog = new Dialog(this, 2131558770);
        dialog.setContentView(2131361822);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        String title = AppUtil.getStringRS(2131492897);
        ((TextView)dialog.findViewById(2131231043)).setText(title);

        ImageView iconView = (ImageView)dialog.findViewById(2131230920);
        iconView.setImageResource(2131165270);
        ((TextView)dialog.findViewById(2131231034)).setText(msg);

        Button closeButton = (Button)dialog.findViewById(2131230776);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button retryButton = (Button)dialog.findViewById(2131230815);
        retryButton.setText("Re-Select");
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                pickImage(requestPick);
            }
        });
        Button homeButton = (Button)dialog.findViewById(2131230813);
        homeButton.setText("Home");
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });

        Button processButton = (Button) dialog.findViewById(2131230774);
        processButton.setVisibility(View.GONE);

        dialog.show();
    }

    /**
     * Yes saves with option 2, which finishes after a successful save. The exit button finishes
     * without saving, and the close and last buttons only dismiss. Outside taps do not dismiss it,
     * but Back still can.
     */
    public void showSaveDialog() {

        final Dialog dialog = new Dialog(this, 2131558770);
        dialog.setContentView(2131361822);
        dialog.setCanceledOnTouchOutside(false);

        ((TextView)dialog.findViewById(2131231043)).setText("Save change?");
        ((ImageView)dialog.findViewById(2131230920)).setImageResource(2131165533);
        ((TextView)dialog.findViewById(2131231034)).setText(" Do you want to save the changes? ");

        Button closeButton = (Button)dialog.findViewById(2131230776);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button saveButton = (Button)dialog.findViewById(2131230815);
        saveButton.setText("Yes");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                saveOutput(2);
            }
        });
        Button exitButton = (Button)dialog.findViewById(2131230813);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });

        Button showButton = (Button)dialog.findViewById(2131230774);
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }



    /*
    option: 0-save & show saved dialog; 1-save & share; 2-save & close
     */
    public void saveOutput(final int option) {
        Log.d("MeraM_Studio", "# procSaveSharePhoto... ");

        new AsyncTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading("Loading");
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runSave((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object ret) {
                procResult((Boolean) ret);
            }

            protected Boolean runSave(Void... params) {
                boolean res = false;

                try {
                    // The name is made once and reused, so repeated saves by one activity
                    // overwrite the same file. The pattern gives "BM_", twelve digits and ".png",
                    // and its hour field counts on a 12-hour clock.
                    if (savedFileName == null) {
                        savedFileName = "BM_" + new SimpleDateFormat("yyMMddhhmmss'.png'").format(new Date());
                    }
                    // The base folder string is joined directly to the name, so it needs to end
                    // with a path separator.
                    savedPhotoPath = Meri_Main_Launcher_Activity.baseFolder + savedFileName;

                    // Rendering first puts the edits into the PNG and the preview.
                    // cropFaceBitmap(true) then reuses this render instead of rendering again.
                    m_photoView.renderToBitmap();
                    BitmapHelper.saveBitmapPNG(m_photoView.photoBitmap, savedPhotoPath);

                    //----- save cropface image

                    cropFaceBitmap(true);
                    Helpers.nativeGetPhoto(m_photoView.photoBitmap, 1);

                    res = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return res;
            }

            protected void procResult(Boolean result) {
                super.onPostExecute(result);

                hideLoading();

                // Only a successful save scans the file, clears hasUnsavedChanges, redraws and
                // runs the follow-up for the option. On failure, the loading dialog just closes.
                if (result) {
                    scanAndInsertFile(savedPhotoPath, false);
                    hasUnsavedChanges = false;
                    m_photoView.invalidate();

                    if (option == 0)
                        showSavedDialog();
                    else if (option == 1)
                        SysHelper.sharePhotoChooser(instance, savedPhotoPath);
                    else if (option == 2) {
                        Toast.makeText(instance, "Saved Successfully", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        }.execute(new Void[0]);
    }

    public void showSavedDialog() {
        // Writes the folder and file name into the help panel and shows it. Over it goes a dialog
        // with the face preview, a Done button and a native ad in the dialog's ad container.
        try {
            ((TextView) findViewById(2131231039)).setText("Saved in: " + Meri_Main_Launcher_Activity.baseFolder);
            ((TextView) findViewById(2131231038)).setText("File: " + savedFileName);

            helpPanel.setVisibility(View.VISIBLE);

            final Dialog dialog = new Dialog(this, 2131558770);
            dialog.setContentView(2131361823);

            ImageView iconView = (ImageView) dialog.findViewById(2131230923);
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageBitmap(previewBitmap);

            ((TextView) dialog.findViewById(2131231034)).setText("Your photo was saved.");

            Button gotitButton = (Button) dialog.findViewById(2131230767);
            gotitButton.setText("Done");
            gotitButton.setVisibility(View.VISIBLE);
            gotitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            ViewGroup adContainer = (ViewGroup) dialog.findViewById(2131230748);
            AdsMgr.showNativeAdInstall(instance, "ca-app-pub-0000000000000000/0000000000", 2131361820, adContainer);

            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //---------------------------------------------------------------

    public void loadPhoto(final String path, final Uri uri) {
        Log.d("MeraM_Studio", "# doLoadNewPhoto  fileURI = " +  uri);

        new AsyncTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A photo opened from another app skips the default look on its first strip.
                if (path != null && path.equals("EXTERNAL"))
                    makeupFirstLoad = false;
                showLoading("Loading...  ");
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runLoadWork((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object ret) {
                procResult((Bitmap) ret);
            }

            protected Bitmap runLoadWork(Void... params) {
                Bitmap bitmap = null;
                // Passed to the decoder as the width and height bounds for the photo.
                int scaleWidth = 1200;
                int scaleHeight = 1500;
                try {
                    //-----
                    if (uri != null)
                        bitmap = BitmapHelper.decodeBitmapFromURI(uri, scaleWidth, scaleHeight);
                    else
                        bitmap = BitmapHelper.decodeBitmapFromFile(path, scaleWidth, scaleHeight);

                    // The orientation step needs a file path. For a URI the path is resolved
                    // through UriToUrl, and the step is skipped when that returns null.
                    String originPath = uri != null ? UriToUrl.get(instance, uri) : path;
                    if (originPath != null)
                        bitmap = BitmapHelper.modifyOrientation(bitmap, originPath);

                    if (bitmap == null)
                        return bitmap;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }

                try {
                    // A failure of the native init is only logged, and the bitmap is still
                    // returned and shown.
                    Helpers.nativeInitPhoto(bitmap);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return bitmap;
            }

            protected void procResult(Bitmap bitmapRet) {
                super.onPostExecute(bitmapRet);

                hideLoading();

                if (bitmapRet != null) {
                    // Builds that are not gold show the decoded size as a message.
                    if (!Meri_Main_Launcher_Activity.isGold()) Log.showMsg(String.format("Image W=%d, H=%d", bitmapRet.getWidth(), bitmapRet.getHeight()));

                    // Detection starts only once the bitmap is in the view. A null bitmap shows a
                    // toast and closes the activity instead.
                    m_photoView.setBitmap(bitmapRet);
                    detectFace();
                } else {
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }.execute(new Void[0]);
    }


    //---------------------------------------------------------------------------------

    public void loadBeautyBar(final int editMode, final int effect) {
        Log.d("MeraM_Studio", "# doInitBarBeauty... ");

        new AsyncTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading("Loading");
                // Item views are removed on the main thread before the worker recycles their
                // bitmaps, so no visible view keeps a recycled bitmap. Every bar loader below does
                // the same.
                itemContainer.removeAllViews();
                itemScroller.setVisibility(View.GONE);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runWork((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object ret) {
                procResult((Boolean) ret);
            }

            protected Boolean runWork(Void... params) {
                try {
                    for (int i = 0; i < itemList.size(); i++) {
                        StudioItem item = itemList.get(i);
                        if (item.bitmap != null)
                            item.bitmap.recycle();
                        item.bitmap = null;
                    }
                    itemList.clear();

                    // Only effect 3 gets items, the skin palette shown as colour swatches. Other
                    // effects leave the list empty, so the strip stays hidden.
                    if (effect == 3) {
                        for (int i = 0; i < Helpers.skinPalette.length; i++) {
                            StudioItem item = new StudioItem();
                            item.index = i;
                            item.name = "Color";
                            item.color = Helpers.skinPalette[i];
                            item.bitmap = null;
                            itemList.add(item);
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }

            protected void procResult(Boolean result) {
                super.onPostExecute(result);

                hideLoading();


                // x of the deco point drives the slider. The bar loaders below also use y as the
                // highlighted item index, but here the first item is highlighted.
                Point decoPoint = m_photoView.getDecoPoint(effect);

                if (itemList.size() > 0) {
                    addItemViews(editMode, effect, 0);

                    itemScroller.setVisibility(View.VISIBLE);
                }
                else
                    itemScroller.setVisibility(View.GONE);

                m_photoView.setAdjusting(false);
                toggleButton.setVisibility(View.GONE);
                toggleButton.setBackgroundResource(2131165334);
                toggleButton.setTag("OFF");
                optionBar.setVisibility(View.VISIBLE);

                ViewGroup btnView = (ViewGroup)titleLabel.getTag();
                if (btnView != null) btnView.setVisibility(View.GONE);

                applyImageButton.setVisibility(View.GONE);
                cancelImageButton.setVisibility(View.GONE);

                // Effect 5 hides the slider and effect 6 shows it at the stored value. The
                // remaining effects also reapply a stored value above 0 at once through
                // setDecoValue(1, x).
                if (effect == 5) {
                    sliderPanel.setVisibility(View.GONE);
                }
                else if (effect == 6) {
                    sliderPanel.setVisibility(View.VISIBLE);
                    sliderBar.setNewProgress(decoPoint.x);
                }
                else {
                    sliderBar.setNewProgress(decoPoint.x);
                    sliderPanel.setVisibility(View.VISIBLE);
                    if (decoPoint.x > 0)
                        m_photoView.setDecoValue(1, decoPoint.x);
                }
            }
        }.execute(new Void[0]);

    }

    /**
     * Kind 1 lists eyebrow images at sample size 4, kind 2 the dark palette as swatches, and kind
     * 3 nothing. The stored deco point gives the slider value as x and the highlighted item as y.
     * The toggle starts OFF and is hidden for kind 3.
     */
    public void loadBrowBar(final int editMode, final int kind) {
        Log.d("MeraM_Studio", "# doInitBarBrow... ");

        new AsyncTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading("Loading");
                itemContainer.removeAllViews();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runWork((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object ret) {
                procResult((Boolean) ret);
            }

            protected Boolean runWork(Void... params) {
                int sampleSize = 2;
                try {
                    for (int i = 0; i < itemList.size(); i++) {
                        StudioItem item = itemList.get(i);
                        if (item.bitmap != null)
                            item.bitmap.recycle();
                        item.bitmap = null;
                    }
                    itemList.clear();

                    List<String> dirs = new ArrayList<String>();

                    if (kind == 1) {
                        ResMgr.getFolderFiles("eyes_eyebrow", dirs);
                        sampleSize = 4;
                    }
                    else if (kind == 2) {
                        for (int i = 0; i < Helpers.darkPalette.length; i++) {
                            StudioItem item = new StudioItem();
                            item.index = i;
                            item.name = "Color";
                            item.color = Helpers.darkPalette[i];
                            item.bitmap = null;
                            itemList.add(item);
                        }
                    }

                    for (int i = 0; i < dirs.size(); i++) {
                        String dir = dirs.get(i);
                        StudioItem item = new StudioItem();

                        item.index = i;
                        item.path = dir;
                        // The first item is requested with 1 and the others with sampleSize, for
                        // eyebrows 4.
                        item.bitmap = ResMgr.getBitmapPath(dir, i == 0 ? 1 : sampleSize);
                        // The label is the last path segment without its extension; for example,
                        // "a/b/name.png" gives "name". A segment whose only dot is its first
                        // character is kept whole.
                        String str = dir.substring(dir.lastIndexOf('/') + 1);
                        int idx = str.lastIndexOf('.');

                        if (idx > 0) item.name = str.substring(0, idx);
                        else item.name = str;

                        itemList.add(item);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            protected void procResult(Boolean result) {
                super.onPostExecute(result);

                hideLoading();

                Point decoPoint = m_photoView.getDecoPoint(kind);

                if (itemList.size() > 0) {
                    addItemViews(editMode, kind, decoPoint.y);
                    itemScroller.setVisibility(View.VISIBLE);
                }
                else
                    itemScroller.setVisibility(View.GONE);

                sliderPanel.setVisibility(View.VISIBLE);
                sliderBar.setNewProgress(decoPoint.x);

                m_photoView.setAdjusting(false);
                toggleButton.setBackgroundResource(2131165334);
                toggleButton.setTag("OFF");

                toggleButton.setVisibility(View.VISIBLE);
                if (kind == 3)
                    toggleButton.setVisibility(View.GONE);
            }
        }.execute(new Void[0]);
    }


    /**
     * Kinds 1 to 5 list the eyeline, eyelash, eyelid, shadow and eyeball folders in that order.
     * Any other kind, such as 6 from the eye-enlarge button, lists nothing. After loading, the
     * slider and option bar show at the stored values and the fine-tune toggle starts OFF.
     */
    public void loadEyeBar(final int editMode, final int kind) {
        Log.d("MeraM_Studio", "# doInitBarEyes... ");

        new AsyncTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading("Loading");
                itemContainer.removeAllViews();
                itemScroller.setVisibility(View.GONE);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runWork((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object ret) {
                procResult((Boolean) ret);
            }

            protected Boolean runWork(Void... params) {
                try {
                    // The first image loads at sample size 1 and the others at this value.
                    int sampleSize = 4;
                    for (int i = 0; i < itemList.size(); i++) {
                        StudioItem item = itemList.get(i);
                        if (item.bitmap != null)
                            item.bitmap.recycle();
                        item.bitmap = null;
                    }
                    itemList.clear();

                    List<String> dirs = new ArrayList<String>();

                    if (kind == 1)
                        ResMgr.getFolderFiles("eyes_eyeline", dirs);
                    else if (kind == 3)
                        ResMgr.getFolderFiles("eyes_eyedlid", dirs);
                    else if (kind == 2)
                        ResMgr.getFolderFiles("eyes_eyelash", dirs);
                    else if (kind == 4)
                        ResMgr.getFolderFiles("eyes_shadow", dirs);
                    else if (kind == 5)
                        ResMgr.getFolderFiles("eyes_eyeball", dirs);
                    else
                        sampleSize = 2;

                    for (int i = 0; i < dirs.size(); i++) {
                        String dir = dirs.get(i);
                        StudioItem item = new StudioItem();

                        item.index = i;
                        item.path = dir;
                        item.bitmap = ResMgr.getBitmapPath(dir, i == 0 ? 1 : sampleSize);
                        String str = dir.substring(dir.lastIndexOf('/') + 1);
                        int idx = str.lastIndexOf('.');

                        if (idx > 0) item.name = str.substring(0, idx);
                        else item.name = str;

                        itemList.add(item);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            protected void procResult(Boolean result) {
                super.onPostExecute(result);

                hideLoading();

                Point decoPoint = m_photoView.getDecoPoint(kind);

                if (itemList.size() > 0) {
                    addItemViews(editMode, kind, decoPoint.y);
                    itemScroller.setVisibility(View.VISIBLE);
                }
                else
                    itemScroller.setVisibility(View.GONE);

                intensitySeekBar.setVisibility(View.GONE);
                sliderPanel.setVisibility(View.VISIBLE);
                sliderBar.setNewProgress(decoPoint.x);
                // The panel in titleLabel's tag is then hidden, so showEditor must have opened a
                // panel before this runs.
                optionBar.setVisibility(View.VISIBLE);

                ((ViewGroup)titleLabel.getTag()).setVisibility(View.GONE);

                m_photoView.setAdjusting(false);
                toggleButton.setVisibility(View.VISIBLE);

                toggleButton.setBackgroundResource(2131165334);
                toggleButton.setTag("OFF");

            }
        }.execute(new Void[0]);
    }

    /**
     * Kind 1 lists hair images at full size and kind 2 the brown palette. Both leave adjusting and
     * the toggle ON.
     */
    public void loadHairBar(final int editMode, final int kind) {
        Log.d("MeraM_Studio", "# doInitBarHair... ");

        new AsyncTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading("Loading");
                itemContainer.removeAllViews();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runWork((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object ret) {
                procResult((Boolean) ret);
            }

            protected Boolean runWork(Void... params) {
                try {
                    for (int i = 0; i < itemList.size(); i++) {
                        StudioItem item = itemList.get(i);
                        if (item.bitmap != null)
                            item.bitmap.recycle();
                        item.bitmap = null;
                    }
                    itemList.clear();

                    List<String> dirs = new ArrayList<String>();

                    if (kind == 1)
                        ResMgr.getFolderFiles("ic_face_hairs", dirs);
                    else if (kind == 2) {
                        for (int i = 0; i < Helpers.brownPalette.length; i++) {
                            StudioItem item = new StudioItem();
                            item.index = i;
                            item.name = "Color";
                            item.color = Helpers.brownPalette[i];
                            item.bitmap = null;
                            itemList.add(item);
                        }
                    }

                    for (int i = 0; i < dirs.size(); i++) {
                        String dir = dirs.get(i);
                        StudioItem item = new StudioItem();

                        item.index = i;
                        item.path = dir;
                        item.bitmap = ResMgr.getBitmapPath(dir, 1);
                        String str = dir.substring(dir.lastIndexOf('/') + 1);
                        int idx = str.lastIndexOf('.');

                        if (idx > 0) item.name = str.substring(0, idx);
                        else item.name = str;

                        itemList.add(item);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            protected void procResult(Boolean result) {
                super.onPostExecute(result);

                hideLoading();

                Point decoPoint = m_photoView.getDecoPoint(kind);

                if (itemList.size() > 0) {
                    addItemViews(editMode, kind, decoPoint.y);
                    itemScroller.setVisibility(View.VISIBLE);
                }
                else itemScroller.setVisibility(View.GONE);

                // Hair style keeps the progress image. Hair colour swaps it for a background image
                // with no progress drawable, and showEditor undoes the swap on the next open.
                if (kind == 1) {
                    sliderBar.setProgressDrawable(progressDrawable);
                    sliderBar.setBackgroundDrawable(null);
                }
                else {
                    sliderBar.setBackgroundResource(2131165407);
                    sliderBar.setProgressDrawable(null);
                }

                sliderPanel.setVisibility(View.VISIBLE);
                sliderBar.setNewProgress(decoPoint.x);

                m_photoView.setAdjusting(true);
                toggleButton.setBackgroundResource(2131165335);
                toggleButton.setTag("ON");
                toggleButton.setVisibility(View.VISIBLE);

            }
        }.execute(new Void[0]);
    }

    /**
     * Kind 1 lists the red palette, kind 3 the blusher images (the first at sample size 1, the
     * rest at 4), and kind 2 nothing. The toggle starts OFF and is hidden for kind 2.
     */
    public void loadLipBar(final int editMode, final int kind) {
        Log.d("MeraM_Studio", "# doInitBarLips... ");

        new AsyncTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading("Loading");
                itemContainer.removeAllViews();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runWork((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object ret) {
                procResult((Boolean) ret);
            }

            protected Boolean runWork(Void... params) {
                try {
                    for (int i = 0; i < itemList.size(); i++) {
                        StudioItem item = itemList.get(i);
                        if (item.bitmap != null)
                            item.bitmap.recycle();
                        item.bitmap = null;
                    }
                    itemList.clear();

                    if (kind == 1) {
                        for (int i = 0; i < Helpers.redPalette.length; i++) {
                            StudioItem item = new StudioItem();
                            item.index = i;
                            item.name = "Color";
                            item.color = Helpers.redPalette[i];
                            item.bitmap = null;
                            itemList.add(item);
                        }
                    }
                    else if (kind == 3) {
                        List<String> dirs = new ArrayList<String>();
                        ResMgr.getFolderFiles("face_blusher", dirs);

                        for (int i = 0; i < dirs.size(); i++) {
                            String dir = dirs.get(i);
                            StudioItem item = new StudioItem();

                            item.index = i;
                            item.path = dir;
                            item.bitmap = ResMgr.getBitmapPath(dir, i == 0 ? 1 : 4);
                            String str = dir.substring(dir.lastIndexOf('/') + 1);
                            int idx = str.lastIndexOf('.');

                            if (idx > 0) item.name = str.substring(0, idx);
                            else item.name = str;

                            itemList.add(item);
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            protected void procResult(Boolean result) {
                super.onPostExecute(result);

                hideLoading();

                Point decoPoint = m_photoView.getDecoPoint(kind);

                if (itemList.size() > 0) {
                    addItemViews(editMode, kind, decoPoint.y);

                    itemScroller.setVisibility(View.VISIBLE);
                }
                else
                    itemScroller.setVisibility(View.GONE);

                sliderPanel.setVisibility(View.VISIBLE);
                sliderBar.setNewProgress(decoPoint.x);

                m_photoView.setAdjusting(false);
                toggleButton.setBackgroundResource(2131165334);
                toggleButton.setTag("OFF");
                toggleButton.setVisibility(View.VISIBLE);

                if (kind == 2)
                    toggleButton.setVisibility(View.GONE);
            }
        }.execute(new Void[0]);
    }


    /**
     * Kinds 1 to 5 list earrings at sample size 2, hairbands, necklets and glasses at 4, and
     * covers at 1, with the first item at 1 in every case. Covers also get their path rewritten
     * and show no slider or toggle. The other kinds show the slider and turn adjusting and the
     * toggle ON.
     */
    public void loadJewelBar(final int editMode, final int kind) {
        Log.d("MeraM_Studio", "# doInitBarJewel... ");

        new AsyncTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading("Loading");
                itemContainer.removeAllViews();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runWork((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object ret) {
                procResult((Boolean) ret);
            }

            protected Boolean runWork(Void... params) {
                int sampleSize = 2;
                try {
                    for (int i = 0; i < itemList.size(); i++) {
                        StudioItem item = itemList.get(i);
                        if (item.bitmap != null)
                            item.bitmap.recycle();
                        item.bitmap = null;
                    }
                    itemList.clear();

                    List<String> dirs = new ArrayList<String>();
                    if (kind == 1)
                        ResMgr.getFolderFiles("jewel_earring", dirs);
                    else if (kind == 2) {
                        ResMgr.getFolderFiles("jewel_hairband", dirs);
                        sampleSize = 4;
                    }
                    else if (kind == 3) {
                        ResMgr.getFolderFiles("jewel_necklet", dirs);
                        sampleSize = 4;
                    }
                    else if (kind == 4) {
                        ResMgr.getFolderFiles("jewel_glasses", dirs);
                        sampleSize = 4;
                    }
                    else if (kind == 5) {
                        ResMgr.getFolderFiles("ic_main_covers", dirs);
                        sampleSize = 1;
                    }

                    for (int i = 0; i < dirs.size(); i++) {
                        String dir = dirs.get(i);
                        StudioItem item = new StudioItem();

                        item.index = i;
                        item.path = dir;
                        item.bitmap = ResMgr.getBitmapPath(dir, i == 0 ? 1 : sampleSize);

                        String str = dir.substring(dir.lastIndexOf('/') + 1);
                        int idx = str.lastIndexOf('.');

                        if (idx > 0) item.name = str.substring(0, idx);
                        else item.name = str;
                        //----- modify real-path if select covers
                        if (kind == 5)
                            item.path = "main_covers/" + item.name + ".png";

                        //----
                        itemList.add(item);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            protected void procResult(Boolean result) {
                super.onPostExecute(result);

                hideLoading();

                Point decoPoint = m_photoView.getDecoPoint(kind);

                if (itemList.size() > 0) {
                    addItemViews(editMode, kind, decoPoint.y);
                    itemScroller.setVisibility(View.VISIBLE);
                }
                else
                    itemScroller.setVisibility(View.GONE);

                optionBar.setVisibility(View.VISIBLE);

                ViewGroup btnView = (ViewGroup)titleLabel.getTag();
                if (btnView != null)
                    btnView.setVisibility(View.GONE);

                applyImageButton.setVisibility(View.GONE);
                cancelImageButton.setVisibility(View.GONE);

                if (kind != 5) {
                    sliderPanel.setVisibility(View.VISIBLE);
                    sliderBar.setNewProgress(decoPoint.x);

                    m_photoView.setAdjusting(true);
                    toggleButton.setBackgroundResource(2131165335);
                    toggleButton.setTag("ON");
                    toggleButton.setVisibility(View.VISIBLE);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Kind 2 lists texture filters and kind 3 curve filters, both at sample size 1; kind 1 lists
     * nothing and keeps the default title. No item is preselected, and the title chosen on the
     * worker thread is shown once loading ends.
     */
    public void loadFilterBar(final int editMode, final int kind) {
        Log.d("MeraM_Studio", "# doInitBarFilter... ");

        new AsyncTask() {
            String title = "Beauty Filters";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading("Loading");
                itemContainer.removeAllViews();
                itemScroller.setVisibility(View.GONE);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runWork((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object ret) {
                procResult((Boolean) ret);
            }

            protected Boolean runWork(Void... params) {
                int sampleSize = 2;
                try {
                    for (int i = 0; i < itemList.size(); i++) {
                        StudioItem item = itemList.get(i);
                        if (item.bitmap != null)
                            item.bitmap.recycle();
                        item.bitmap = null;
                    }
                    itemList.clear();

                    List<String> dirs = new ArrayList<String>();

                    if (kind == 2) {
                        title = "Skin Filters";
                        ResMgr.getFolderFiles("ic_beauty_texfilter", dirs);
                        sampleSize = 1;
                    }
                    else if (kind == 3) {
                        title = "Scene Filters";
                        ResMgr.getFolderFiles("ic_beauty_curves", dirs);
                        sampleSize = 1;
                    }

                    for (int i = 0; i < dirs.size(); i++) {
                        String dir = dirs.get(i);
                        StudioItem item = new StudioItem();

                        item.index = i;
                        item.path = dir;
                        item.bitmap = ResMgr.getBitmapPath(dir, sampleSize);
                        // Labels skip the slash and the next three characters; for example,
                        // "dir/xyzSoft.png" gives "Soft".
                        String str = dir.substring(dir.lastIndexOf('/') + 4);
                        int idx = str.lastIndexOf('.');

                        if (idx > 0) item.name = str.substring(0, idx);
                        else item.name = str;

                        itemList.add(item);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            protected void procResult(Boolean result) {
                super.onPostExecute(result);

                hideLoading();

                Point decoPoint = m_photoView.getDecoPoint(kind);
                if (itemList.size() > 0) {
                    addItemViews(editMode, kind, -1);

                    itemScroller.setVisibility(View.VISIBLE);
                }
                else
                    itemScroller.setVisibility(View.GONE);

                titleLabel.setText(title);

                sliderPanel.setVisibility(View.VISIBLE);
                sliderBar.setNewProgress(decoPoint.x);
                optionBar.setVisibility(View.VISIBLE);
            }

        }.execute(new Void[0]);
    }

    /**
     * Kinds 1 to 4 list one cosplay folder each, at sample size 8 except lips at 4. Any other kind lists
     * nothing.
     */
    public void loadCosplayBar(final int editMode, final int kind) {

        Log.d("MeraM_Studio", "# doInitBarCosp... ");

        new AsyncTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading("Loading");
                itemContainer.removeAllViews();
                itemScroller.setVisibility(View.GONE);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runWork((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object ret) {
                procResult((Boolean) ret);
            }

            protected Boolean runWork(Void... params) {
                // Eyes, tattoo and face art thumbnails after the first load at this sample size,
                // and lips at 4.
                int sampleSize = 8;
                try {
                    for (int i = 0; i < itemList.size(); i++) {
                        StudioItem item = itemList.get(i);
                        if (item.bitmap != null)
                            item.bitmap.recycle();
                        item.bitmap = null;
                    }
                    itemList.clear();

                    List<String> dirs = new ArrayList<String>();

                    if (kind == 1)
                        ResMgr.getFolderFiles("cosplay_eyes", dirs);
                    else if (kind == 2) {
                        ResMgr.getFolderFiles("cosplay_lips", dirs);
                        sampleSize = 4;
                    }
                    else if (kind == 3)
                        ResMgr.getFolderFiles("cosplay_draw", dirs);
                    else if (kind == 4)
                        ResMgr.getFolderFiles("cosplay_hallo", dirs);
                    else
                        sampleSize = 2;

                    for (int i = 0; i < dirs.size(); i++) {
                        String dir = dirs.get(i);
                        StudioItem item = new StudioItem();

                        item.index = i;
                        item.path = dir;
                        item.bitmap = ResMgr.getBitmapPath(dir, i == 0 ? 1 : sampleSize);

                        // As in the filter bar, labels drop the three characters after the slash.
                        String str = dir.substring(dir.lastIndexOf('/') + 4);
                        int idx = str.lastIndexOf('.');

                        if (idx > 0) item.name = str.substring(0, idx);
                        else item.name = str;

                        itemList.add(item);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            protected void procResult(Boolean result) {
                super.onPostExecute(result);

                hideLoading();

                Point decoPoint = m_photoView.getDecoPoint(kind);
                if (itemList.size() > 0) {
                    addItemViews(editMode, kind, decoPoint.y);

                    itemScroller.setVisibility(View.VISIBLE);
                }
                else
                    itemScroller.setVisibility(View.GONE);

                // After loading, the option bar and slider show at the stored values, and
                // adjusting and the toggle are turned ON.
                optionBar.setVisibility(View.VISIBLE);
                sliderPanel.setVisibility(View.VISIBLE);
                sliderBar.setNewProgress(decoPoint.x);

                m_photoView.setAdjusting(true);
                toggleButton.setVisibility(View.VISIBLE);
                toggleButton.setBackgroundResource(2131165335);
                toggleButton.setTag("ON");
            }
        }.execute(new Void[0]);
    }

    //------------------------------------------------------------------------
    //----------              create Item-views of sub-bar
    //------------------------------------------------------------------------

    public void addItemViews(final int editMode, final int effect, int defaultIdx) {
        // Builds one button per item into itemContainer. Editors 15 and 16 use 60 dp round buttons
        // with 40 dp icons, 2 dp padding and labels. Editor 5 with effect 5 (covers) uses 56 dp
        // round buttons with 50 dp icons, and all others 52 dp square buttons with 48 dp icons and
        // 5 dp padding. The container's tag tracks the highlighted button, and a tap on another
        // button moves the highlight and calls applyItem.
        try {
            final List<StudioItem> items = itemList;
            LinearLayout.LayoutParams lp3 = null;
            final ViewGroup container = itemContainer;

            int pad = AppUtil.dp2Px(5.0f), iconWidth, btnWidth;
            boolean round = false;
            int labelStyle = 0; // 0: normal style.

            if ((editMode == 5 && effect == 5) || editMode == 16 || editMode == 15) {
                round = true;
            }

            if (editMode == 16 || editMode == 15) {
                labelStyle = 1; // 1: show item labels.
                btnWidth = AppUtil.dp2Px(60.0f);
                iconWidth = AppUtil.dp2Px(40.0f);
                pad = AppUtil.dp2Px(2.0f);
            }
            else if (editMode == 5 && effect == 5) {
                btnWidth = AppUtil.dp2Px(56.0f);
                iconWidth = AppUtil.dp2Px(50.0f);
                pad = AppUtil.dp2Px(2.0f);
            }
            else {
                btnWidth = AppUtil.dp2Px(52.0f);
                iconWidth = AppUtil.dp2Px(48.0f);
            }

            lp3 = new LinearLayout.LayoutParams(btnWidth, btnWidth);
            lp3.setMargins(AppUtil.dp2Px(5.0f), 0, 0, 0);
            for (int i = 0; i < items.size(); i++) {
                final StudioItem item = items.get(i);
                final LinearLayout btnView = new LinearLayout(instance);

                btnView.setOrientation(LinearLayout.VERTICAL);
                btnView.setGravity(Gravity.CENTER);
                btnView.setLayoutParams(lp3);

                btnView.setClickable(true);
                if (round)
                    btnView.setBackgroundResource(2131165318);
                else
                    btnView.setBackgroundResource(2131165319);
                final boolean roundBtn = round;
                btnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onInteraction();
                        try {
                            ViewGroup btnView0 = (ViewGroup) container.getTag();

                            if (btnView0 != null) {
                                if (btnView0 == btnView) return; // not re-select.
                                if (roundBtn)
                                    btnView0.setBackgroundResource(2131165318);
                                else
                                    btnView0.setBackgroundResource(2131165319);
                            }
                            container.setTag(btnView);

                            if (roundBtn)
                                btnView.setBackgroundResource(2131165322);
                            else
                                btnView.setBackgroundResource(2131165320);

                            m_photoView.applyItem(item);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // A defaultIdx outside the list, such as -1, leaves no button highlighted.
                if (defaultIdx == i) {
                    if (round)
                        btnView.setBackgroundResource(2131165322);
                    else
                        btnView.setBackgroundResource(2131165320);
                    container.setTag(btnView);
                }

                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(iconWidth, iconWidth);
                ImageView iconView = new ImageView(instance);
                iconView.setLayoutParams(lp2);
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iconView.setPadding(pad, pad, pad, pad);
                // Items with a bitmap show it. Palette items named "Color" show a swatch tinted
                // with item.color, and the hair editor (4) uses a different swatch image.
                if (item.bitmap != null)
                    iconView.setImageBitmap(item.bitmap);
                else if (item.name.equals("Color")) {
                    if (editMode == 3) {
                        iconView.setImageResource(2131165429);
                        iconView.setColorFilter(new LightingColorFilter(item.color, 1));
                    } else if (editMode == 4) {
                        iconView.setImageResource(2131165428);
                        iconView.setColorFilter(new LightingColorFilter(item.color, 1));
                    } else {
                        iconView.setImageResource(2131165429);
                        iconView.setColorFilter(new LightingColorFilter(item.color, 1));
                    }
                }

                btnView.setTag(iconView);
                btnView.addView(iconView);

                if (labelStyle != 0) {
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView labelView = new TextView(instance);
                    labelView.setLayoutParams(lp1);
                    labelView.setMaxLines(1);
                    labelView.setTextColor(grayColor);
                    labelView.setTextSize(10);
                    labelView.setText(item.name);
                    btnView.addView(labelView);
                }
                container.addView(btnView);

            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------

    public boolean isFeatureLocked() {
        // The check depends on the current mode: mode 2 checks the cosplay lock and mode 1 the
        // makeup lock. Any other mode is never locked.
        return (mode == 2 && AppShare.isFeaLock(AppShare.typeCosplay)) ||
                (mode == 1 && AppShare.isFeaLock(AppShare.typeMakeup));
    }

    /**
     * Marks the current mode's feature as shared, then removes the lock images already on screen.
     * Items keep their locked field, so applyYoulookItem shows the share dialog only while
     * isFeatureLocked also returns true.
     */
    public void unlockFeature() {
        try {
            if (mode == 2) {
                AppShare.setShared(AppShare.typeCosplay);
            }
            else {
                AppShare.setShared(AppShare.typeMakeup);
            }

            for (int i = 0; i < lockOverlays.size(); i++) {
                ImageView iconView = lockOverlays.get(i);
                iconView.setBackgroundDrawable(null);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    //------------------------------------------------------------------------
    public void cropFaceRegion(Bitmap bmp) {

        try {
            // Draws the face area of photoBitmap over bmp with SRC_IN, so the photo shows only
            // where bmp is already opaque and bmp keeps its shape. The source is the anchor
            // rectangle widened by an eighth of its width on each side, a quarter of its height
            // above and an eighth below, clipped to the image. For example, corners (100,200) and
            // (300,400) give 75,150 to 325,425, scaled to fill bmp.
            Canvas canvas = new Canvas(bmp);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            int imgWidth = m_photoView.photoBitmap.getWidth();
            int imgHeight = m_photoView.photoBitmap.getHeight();
            int widthFace = (int) (faceLandmarks[69 * 2] - faceLandmarks[68 * 2]);  //68 * 2 = 136, 69 * 2 = 138.
            int heightFace = (int) (faceLandmarks[69 * 2 + 1] - faceLandmarks[68 * 2 + 1]);

            int left = (int) faceLandmarks[68 * 2] - widthFace / 8;
            int top = (int) faceLandmarks[68 * 2 + 1] - heightFace / 4;
            int right = (int) faceLandmarks[69 * 2] + widthFace / 8;
            int bottom = (int) faceLandmarks[69 * 2 + 1] + heightFace / 8;

            Rect srcRect = new Rect(Math.max(left, 0), Math.max(top, 0), Math.min(right, imgWidth), Math.min(bottom, imgHeight));
            Rect dstRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

            canvas.drawBitmap(m_photoView.photoBitmap, srcRect, dstRect, paint);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Category 0 lists the look thumbnails for the current mode and category 2 the covers, while
     * other values list nothing. For looks, the first thumbnail gets the user's face cropped into
     * it, and items from position 7 on are locked while the feature is locked.
     */
    public void loadMainCategory(final int categoryIdx) {
        Log.d("MeraM_Studio", "# doInitBarSubMain... ");

        new AsyncTask() {
            List<StudioItem> items = new ArrayList<StudioItem>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The look tab is selected before loading starts, so the tab bar already shows it
                // while the loading dialog is up.
                if (categoryIdx == 0) {
                    selectTab(lookTab);
                    toolTabBar.invalidate();
                }
                showLoading("Loading");
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runWork((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object ret) {
                procResult((Boolean) ret);
            }

            protected Boolean runWork(Void... params) {
                try {
                    List<String> dirs = new ArrayList<String>();

                    if (categoryIdx == 0) {
                        if (mode == 1)
                            ResMgr.getFolderFiles("ic_youlook_makeup", dirs);
                        else
                            ResMgr.getFolderFiles("ic_youlook_cosplay", dirs);
                    }
                    else if (categoryIdx == 2)
                        ResMgr.getFolderFiles("ic_main_covers", dirs);

                    for (int i = 0; i < dirs.size(); i++) {

                        String dir = dirs.get(i);
                        StudioItem item = new StudioItem();

                        item.index = i;
                        item.path = dir;
                        item.bitmap = ResMgr.getBitmapPath(dir, 1);

                        // Runs on the worker thread and draws from photoBitmap using
                        // faceLandmarks, so detection must have finished first.
                        if (categoryIdx == 0 && i == 0)
                            cropFaceRegion(item.bitmap);

                        int idx = dir.lastIndexOf('/');
                        // Look labels drop the slash and three characters, and cover labels drop
                        // only the slash. The label later forms the .yol or cover file name in
                        // applyYoulookItem.
                        String str = dir.substring(idx + (categoryIdx == 2 ? 1 : 4));
                        idx = str.lastIndexOf('.');

                        if (idx > 0) item.name = str.substring(0, idx);
                        else item.name = str;

                        //---- locked-Premium check ----------------------------------------------------
                        item.locked = false;
                        // Positions 0 to 6 stay free.
                        if (categoryIdx == 0 && i >= 7 && isFeatureLocked()) {
                            item.locked = true;
                        }

                        items.add(item);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            protected void procResult(Boolean result) {
                super.onPostExecute(result);

                hideLoading();

                // On the first strip per mode, item 1 is highlighted and its look loaded from a
                // fixed file. Later strips highlight item 0 and load nothing.
                boolean first = mode == 1 ? makeupFirstLoad : cosplayFirstLoad;
                int defaultIdx = first ? 1 : 0;
                addCategoryViews(categoryIdx, items, defaultIdx);
                if (categoryIdx == 0) {
                    youlookPanel = (ViewGroup) findViewById(2131231179);

                    if (first) {
                        // The result button stays hidden until the look finishes loading and the
                        // view's listener shows it again.
                        applyButton.setVisibility(View.GONE);
                        if (mode == 1)
                            m_photoView.loadYoulookItem(defaultIdx, "youlook_makeup/Lifetime.yol");
                        else
                            m_photoView.loadCosplayItem(defaultIdx, "youlook_cosplay/Carnival.yol");

                        if (mode == 1) makeupFirstLoad = false;
                        else cosplayFirstLoad = false;
                    }
                    currentPanel = youlookPanel;
                }
                else {
                    if (coverPanel == null)
                        coverPanel = (ViewGroup) findViewById(2131231082);
                    currentPanel = coverPanel;
                }
                // Making the panel current here lets the tab handlers hide it later.
                currentPanel.setVisibility(View.VISIBLE);
            }
        }.execute(new Void[0]);
    }


    /**
     * Builds the look buttons (category 0, labelled, larger) or the cover buttons (other
     * categories). A locked item is wrapped in a RelativeLayout with a lock image on top. The lock
     * image is remembered in lockOverlays so unlockFeature can clear it.
     */
    public void addCategoryViews(final int categoryIdx, List<StudioItem> items, int defaultIdx) {
        try {
            // Look buttons are 62 dp with 46 dp icons and a label, and cover buttons 50 dp with 45
            // dp icons. The container's tag holds the highlighted button, and tapping that button
            // again does nothing.
            int iconWidth = 1, btnWidth = 1, pad = 1;
            ViewGroup container = null;
            boolean isMain = false;
            if (categoryIdx == 0) {
                btnWidth = AppUtil.dp2Px(62.0f);
                iconWidth = AppUtil.dp2Px(46.0f);
                container = (ViewGroup) findViewById(2131231180);
                isMain = true;
            }
            else {
                btnWidth = AppUtil.dp2Px(50.0f);
                iconWidth = AppUtil.dp2Px(45.0f);
                container = (ViewGroup) findViewById(2131231083);
            }
            pad = AppUtil.dp2Px(2.0f);

            LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(btnWidth, btnWidth);
            lp3.setMargins(AppUtil.dp2Px(5.0f), 0, 0, 0);
            for (int i = 0; i < items.size(); i++) {

                final StudioItem item = items.get(i);
                final LinearLayout btnView = new LinearLayout(instance);
                btnView.setOrientation(LinearLayout.VERTICAL);
                btnView.setGravity(Gravity.CENTER);
                btnView.setLayoutParams(lp3);

                btnView.setClickable(true);
                btnView.setBackgroundResource(2131165318);

                final ViewGroup container2 = container;
                btnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onInteraction();
                        try {
                            ViewGroup btnView0 = (ViewGroup) container2.getTag();
                            if (btnView0 != null) {
                                if (btnView0 == btnView) return; // not re-select.
                                btnView0.setBackgroundResource(2131165318);
                            }
                            container2.setTag(btnView);
                            btnView.setBackgroundResource(2131165322);
                            applyYoulookItem(categoryIdx, item);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // A defaultIdx outside the list leaves no button highlighted.
                if (defaultIdx == i) {
                    container.setTag(btnView);
                    btnView.setBackgroundResource(2131165322);
                }

                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(iconWidth, iconWidth);
                ImageView iconView = new ImageView(instance);
                iconView.setLayoutParams(lp2);

                if (categoryIdx >= 0) {
                    iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    iconView.setPadding(0, pad, 0, pad);
                    iconView.setImageBitmap(item.bitmap);
                }

                btnView.addView(iconView);

                if (isMain) {

                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView labelView = new TextView(instance);
                    labelView.setLayoutParams(lp1);
                    labelView.setMaxLines(1);
                    labelView.setTextColor(Color.parseColor("#464646"));
                    labelView.setTextSize(10);
                    labelView.setText(item.name);
                    btnView.addView(labelView);

                }
                // The lock image is added after the button in a RelativeLayout sized like the
                // button, so it lies on top of it.
                if (item.locked) {
                    RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    RelativeLayout layout = new RelativeLayout(instance);
                    layout.setLayoutParams(lp3);

                    ImageView lockImg = new ImageView(instance);
                    lockImg.setBackgroundResource(2131165276);
                    lockOverlays.add(lockImg);

                    layout.addView(btnView, llp);
                    layout.addView(lockImg, llp);

                    container.addView(layout);
                }
                else
                    container.addView(btnView);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For looks (category 0), a locked item while the feature is locked opens the share dialog and
     * item 0 resets all edits. Other look items load "youlook_makeup/<name>.yol" or
     * "youlook_cosplay/<name>.yol" by mode. For covers (category 2), item 0 removes the cover and
     * others load "main_covers/<name>.png" at full size.
     */
    public void applyYoulookItem(int categoryIdx, StudioItem item) {
        try {
            if (categoryIdx == 0) {
                // The result button is hidden on any look tap and comes back only when the view
                // reports a finished load.
                applyButton.setVisibility(View.GONE);
                if (item.locked && isFeatureLocked()) showShareDialog();
                else if (item.index == 0) {
                    m_photoView.resetAll();
                    m_photoView.invalidate();
                } else if (mode == 1) {
                    String path = "youlook_makeup/" + item.name + ".yol";
                    m_photoView.loadYoulookItem(item.index, path);
                } else {
                    String path = "youlook_cosplay/" + item.name + ".yol";
                    m_photoView.loadCosplayItem(item.index, path);
                }
            }
            else if (categoryIdx == 2) {

                if (item.index == 0)
                    m_photoView.setFrameCover(null);
                else {
                    Bitmap bmp = ResMgr.getBitmapPath("main_covers/" + item.name + ".png", 1);
                    m_photoView.setFrameCover(bmp);
                }
                m_photoView.invalidate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Highlights the eye button that initEyeButtons maps to the same kind, stores it in
     * optionBar's tag, sets the subtitle and loads that kind with editMode 2. Tools outside 1 to 5
     * do nothing.
     */
    public void selectEyeTool(int tool) {
        try {
            if (tool == 2) {
                ViewGroup btnView = (ViewGroup) findViewById(2131231115);
                btnView.setBackgroundResource(2131165281);
                optionBar.setTag(btnView);
                subtitleLabel.setText("Eyelash Makeup");
                loadEyeBar(2, 2);
            }
            else if (tool == 1) {
                ViewGroup btnView = (ViewGroup) findViewById(2131231116);
                btnView.setBackgroundResource(2131165281);
                optionBar.setTag(btnView);
                subtitleLabel.setText("Eyeline Makeup");
                loadEyeBar(2, 1);
            }
            else if (tool == 3) {
                ViewGroup btnView = (ViewGroup) findViewById(2131231114);
                btnView.setBackgroundResource(2131165281);
                optionBar.setTag(btnView);
                subtitleLabel.setText("Double Eyelid");
                loadEyeBar(2, 3);
            }
            else if (tool == 4) {
                ViewGroup btnView = (ViewGroup) findViewById(2131231117);
                btnView.setBackgroundResource(2131165281);
                optionBar.setTag(btnView);
                subtitleLabel.setText("Eye Shadow");
                loadEyeBar(2, 4);
            }
            else if (tool == 5) {
                ViewGroup btnView = (ViewGroup) findViewById(2131231113);
                btnView.setBackgroundResource(2131165281);
                optionBar.setTag(btnView);
                subtitleLabel.setText("Eyeball Makeup");
                loadEyeBar(2, 5);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tool 1 highlights lipstick and loads the red palette. Tool 3 loads the blusher items without
     * a highlight, and other tools do nothing.
     */
    public void selectLipTool(int tool) {
        try {
            if (tool == 1) {
                ViewGroup btnView = (ViewGroup) findViewById(2131231125);
                btnView.setBackgroundResource(2131165281);
                optionBar.setTag(btnView);
                titleLabel.setText("Lipstick");
                loadLipBar(3, 1);
            }
            else if (tool == 3)
                loadLipBar(3, 3);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Tools 1 to 3 highlight the matching cosplay makeup button, and tool 4 only sets the
     * subtitle. All four load with editMode 10, and other tools do nothing.
     */
    public void selectCosplayTool(int tool) {
        try {
            if (tool == 1) {
                ViewGroup btnView = (ViewGroup) findViewById(2131231104);
                btnView.setBackgroundResource(2131165281);
                optionBar.setTag(btnView);
                subtitleLabel.setText("Eyes Cosplay");
                loadCosplayBar(10, tool);
            }
            else if (tool == 2) {
                ViewGroup btnView = (ViewGroup) findViewById(2131231106);
                btnView.setBackgroundResource(2131165281);
                optionBar.setTag(btnView);
                subtitleLabel.setText("Lips Cosplay");
                loadCosplayBar(10, tool);
            }
            else if (tool == 3) {
                ViewGroup btnView = (ViewGroup) findViewById(2131231103);
                btnView.setBackgroundResource(2131165281);
                optionBar.setTag(btnView);
                subtitleLabel.setText("Tattoo Cosplay");
                loadCosplayBar(10, tool);
            }
            else if (tool == 4) {
                subtitleLabel.setText("Faceart Cosplay");
                loadCosplayBar(10, tool);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
    show editing view with editing Mode and select tool which is selected by default.
     */
    public void showEditor(int editMode, int selectedTool) {
        // Swaps the main menu for the editor and hides every tool panel. It also resets the
        // slider, option bar, item strip, toggle and tool highlight, so each editor starts from
        // the same state before its own panel is set up below.
        try {
            mainMenuView.setVisibility(View.GONE);
            editorView.setVisibility(View.VISIBLE);
            AnimationWali_library.fadeIn(editorView, 1200);

            eyebrowPanel.setVisibility(View.GONE);
            eyesPanel.setVisibility(View.GONE);
            lipsPanel.setVisibility(View.GONE);
            hairPanel.setVisibility(View.GONE);
            jewelPanel.setVisibility(View.GONE);
            cosplayMainPanel.setVisibility(View.GONE);
            filterPanel.setVisibility(View.GONE);
            blusherPanel.setVisibility(View.GONE);
            cosplayEffectPanel.setVisibility(View.GONE);

            // initialize Tuning-bar again.
            sliderPanel.setVisibility(View.GONE);
            sliderBar.setProgressDrawable(progressDrawable);
            sliderBar.setBackgroundDrawable(null);
            optionBar.setVisibility(View.GONE);
            intensitySeekBar.setVisibility(View.GONE);
            subtitleLabel.setVisibility(View.VISIBLE);
            itemScroller.setVisibility(View.GONE);

            toggleButton.setVisibility(View.GONE); // hide toggling
            toggleButton.setBackgroundResource(2131165334);
            toggleButton.setTag("OFF");
            toggleButton.setText("Fine tune");

            applyImageButton.setVisibility(View.VISIBLE);
            cancelImageButton.setVisibility(View.VISIBLE);

            ViewGroup btnView = (ViewGroup)optionBar.getTag();
            if (btnView != null)
                btnView.setBackgroundResource(2131165318);

            // Native state 1 takes the photo as it is on entry. endEditing fills photoBitmap from
            // state 1 again after committing or discarding.
            Helpers.nativeSetPhoto(m_photoView.photoBitmap, 1);

            m_photoView.applyEtMode(editMode);

            NativeFunc.onStartEditor(editMode);
            switch (editMode) {
                case 1:
                    titleLabel.setText("Eyebrow");
                    eyebrowPanel.setVisibility(View.VISIBLE);
                    titleLabel.setTag(eyebrowPanel);
                    AnimationWali_library.flyIn(eyebrowPanel, 600, AnimationWali_library.Direction.BOTTOM);

                    // The eyebrow bar loads on the first open per launch or when tool 1 is asked
                    // for. Later opens without a tool show only the panel.
                    if (!editorOpened[editMode] || selectedTool == 1) {
                        final ViewGroup selectedBtn = (ViewGroup) findViewById(2131231102);
                        selectedBtn.setBackgroundResource(2131165281);
                        optionBar.setTag(selectedBtn);

                        subtitleLabel.setText("Eyebrow Makeup");
                        loadBrowBar(1, 1);
                    }
                    editorOpened[editMode] = true;
                    break;

                case 2:
                    titleLabel.setText("Eyes Makeup");
                    eyesPanel.setVisibility(View.VISIBLE);
                    titleLabel.setTag(eyesPanel);
                    AnimationWali_library.flyIn(eyesPanel, 600, AnimationWali_library.Direction.BOTTOM);

                    // A given tool is highlighted and loaded through selectEyeTool.
                    if (selectedTool != -1) selectEyeTool(selectedTool);
                    else {
                        editorOpened[editMode] = true;
                        if (!editorOpened[editMode]) {
                            final ViewGroup selectedBtn = (ViewGroup) findViewById(2131231115);
                            selectedBtn.setBackgroundResource(2131165281);
                            optionBar.setTag(selectedBtn);

                            subtitleLabel.setText("Eyelash Makeup");
                            loadEyeBar(2, 2);
                        }
                        editorOpened[editMode] = true;
                    }
                    break;

                case 3:
                    titleLabel.setText("Lips Makeup");

                    // Tool 3 (blusher) skips the lips panel and shows the option bar without the
                    // apply and cancel buttons.
                    if (selectedTool != 3) {
                        lipsPanel.setVisibility(View.VISIBLE);
                        titleLabel.setTag(lipsPanel);
                        AnimationWali_library.flyIn(lipsPanel, 600, AnimationWali_library.Direction.BOTTOM);
                    }
                    else {
                        optionBar.setVisibility(View.VISIBLE);
                        titleLabel.setText("Blusher Makeup");
                        subtitleLabel.setText("Powder Blush");
                        applyImageButton.setVisibility(View.GONE);
                        cancelImageButton.setVisibility(View.GONE);
                    }
                    if (selectedTool != -1) selectLipTool(selectedTool);
                    else {
                        editorOpened[editMode] = false;
                        if (!editorOpened[editMode]) {
                            // With no tool given, the lipstick button is highlighted and the red
                            // palette loaded.
                            final ViewGroup selectedBtn = (ViewGroup) findViewById(2131231125);
                            selectedBtn.setBackgroundResource(2131165281);
                            optionBar.setTag(selectedBtn);

                            titleLabel.setText("Lipstick");
                            loadLipBar(editMode, 1);
                        }
                        editorOpened[editMode] = true;
                    }
                    break;

                case 4:
                    titleLabel.setText("Hair Salon");
                    hairPanel.setVisibility(View.VISIBLE);
                    titleLabel.setTag(hairPanel);
                    AnimationWali_library.flyIn(hairPanel, 600, AnimationWali_library.Direction.BOTTOM);

                    editorOpened[editMode] = false;
                    if (!editorOpened[editMode]) {
                        // The hair-style button is highlighted and hair styles loaded whenever the
                        // hair editor opens.
                        final ViewGroup selectedBtn = (ViewGroup) findViewById(2131231119);
                        selectedBtn.setBackgroundResource(2131165281);
                        optionBar.setTag(selectedBtn);
                        loadHairBar(editMode, 1);
                    }
                    break;

                case 5:
                    // Without a tool the jewelry panel opens. With one, as from the accessory and
                    // cover buttons, that jewel kind loads directly and no panel is shown.
                    if (selectedTool == -1) {
                        titleLabel.setText("Jewelry Makeup");
                        jewelPanel.setVisibility(View.VISIBLE);
                        titleLabel.setTag(jewelPanel);
                        AnimationWali_library.flyIn(jewelPanel, 600, AnimationWali_library.Direction.BOTTOM);
                    }
                    else
                        loadJewelBar(5, selectedTool);
                    break;

                case 10:
                    titleLabel.setText("Photo Cosplay");
                    cosplayMainPanel.setVisibility(View.VISIBLE);
                    titleLabel.setTag(cosplayMainPanel);
                    AnimationWali_library.flyIn(cosplayMainPanel, 600, AnimationWali_library.Direction.BOTTOM);

                    if (selectedTool != -1) selectCosplayTool(selectedTool);
                    break;

                case 11:
                    titleLabel.setText("Cosplay Effect");
                    cosplayEffectPanel.setVisibility(View.VISIBLE);
                    titleLabel.setTag(cosplayEffectPanel);
                    AnimationWali_library.flyIn(cosplayEffectPanel, 600, AnimationWali_library.Direction.BOTTOM);
                    break;

                case 15:
                    // Beauty tools have no panel; the effect id loads straight into the item bar.
                    editorOpened[editMode] = true;
                    if (selectedTool != -1)
                        loadBeautyBar(15, selectedTool);
                    break;

                case 16:
                    titleLabel.setText("");

                    // Without a tool the filter panel opens. With one, the option bar shows
                    // without apply and cancel, and that filter kind loads.
                    if (selectedTool == -1) {
                        filterPanel.setVisibility(View.VISIBLE);
                        titleLabel.setTag(filterPanel);
                        AnimationWali_library.flyIn(filterPanel, 600, AnimationWali_library.Direction.BOTTOM);
                    }
                    else {
                        optionBar.setVisibility(View.VISIBLE);
                        subtitleLabel.setText("Choose a Filter to apply");
                        applyImageButton.setVisibility(View.GONE);
                        cancelImageButton.setVisibility(View.GONE);
                    }
                    if (selectedTool != -1)
                        loadFilterBar(16, selectedTool);
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /*
    finish editing view
     */
    public void endEditing(boolean finished) {
        // Returns to the main menu, commits or discards through the view and native code, then
        // fills photoBitmap from native state 1. A confirmed edit marks the preview stale. Views
        // are removed before their bitmaps are recycled, so no visible view keeps a recycled
        // bitmap.
        try {
            editorView.setVisibility(View.GONE);
            mainMenuView.setVisibility(View.VISIBLE);
            AnimationWali_library.fadeIn(mainMenuView, 1200);
            m_photoView.commitEdit(finished);
            NativeFunc.onEndEditor(finished ? 1 : 0);
            Helpers.nativeGetPhoto(m_photoView.photoBitmap, 1);
            if (finished) needsPreparing = true;
            itemContainer.removeAllViews();

            for (int i = 0; i < itemList.size(); i++) {
                StudioItem item = itemList.get(i);
                if (item.bitmap != null)
                    item.bitmap.recycle();
                item.bitmap = null;
            }
            itemList.clear();
            m_photoView.invalidate();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //--------------------------------------------------------------------

    // called on every user action; currently does nothing
    public void onInteraction() {
    }

    /**
     * Back closes the innermost layer first: an open editor is discarded, then a visible help
     * panel is hidden. After that, unsaved changes bring the save prompt and otherwise the
     * activity finishes. Back is always consumed here, and other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (editorView.getVisibility() == View.VISIBLE)
                endEditing(false);
            else if (helpPanel.getVisibility() == View.VISIBLE)
                helpPanel.setVisibility(View.GONE);
            else {
                if (hasUnsavedChanges)
                    showSaveDialog();
                else
                    finish();
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    //--------------------------------------------------------------------

    /*
    Forward touches to the photo view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Touches that no view consumes reach the activity and are passed to the photo view before
        // the default handling.
        m_photoView.handleTouch(motionEvent);
        return super.onTouchEvent(motionEvent);
    }

    //-------------------------------------------


    public void releasePhoto() {
        try {
            // Detaches the photo view before recycling its bitmap, so the view is no longer drawn
            // with it.
            photoContainer.removeAllViews();
            if (m_photoView.photoBitmap != null) {
                m_photoView.photoBitmap.recycle();
                m_photoView.photoBitmap = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("MeraM_Studio", "### onStart().....");
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Runs after super.onDestroy and frees the photo bitmap as the activity goes away.
        releasePhoto();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    /**
     * Registers the auth listener each time the activity resumes. After a sign-in it shares the
     * app link or posts the saved photo, depending on shareLinkOnLogin. A successful result also
     * unlocks the feature for the current mode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MeraM_Studio", "### onResume().....");

        FbMgr.setContext(instance);
        FbMgr.setAuthListener(new FbMgr.AuthListener() {
            @Override
            public void onLoggedIn(String userName) {
                Toast.makeText(instance, "Welcome " + userName, Toast.LENGTH_SHORT).show();

                if (shareLinkOnLogin) {
                    String caption = "Makeup Photo Editor - Makeover Studio";
                    String url = "https://play.google.com/store/apps/details?id=uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor";
                    FbMgr.shareOnWall(caption, url);
                } else
                    FbMgr.postPhotoToWall(savedPhotoPath, fbCaption);
            }

            @Override
            public void onError(String error) {
                Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResult(boolean succeeded, String resultMessage) {
                if (!succeeded)
                    Toast.makeText(instance, resultMessage, Toast.LENGTH_SHORT).show();
                else {
                    Toast.makeText(instance, resultMessage + ". Feature unlocked!", Toast.LENGTH_SHORT).show();
                    unlockFeature();
                }
            }
        });

    }
    //--------------------------------------------------------------------
    public void cropImage(String attachPath, String tempPath) {
        try {
            // Sends attachPath to the system crop action and asks for the result to be written to
            // tempPath rather than returned. onActivityResult loads cropPath when it comes back
            // OK, and a device without the action gets a toast.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(Uri.fromFile(new File(attachPath)), "image/*");

            intent.putExtra("crop", "true");
            intent.putExtra("scale", true);
            Uri temporaryUri = Uri.fromFile(new File(tempPath));
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, temporaryUri);
            startActivityForResult(intent, requestCrop);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(instance, "Whoops - your device doesn't support the crop photo!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception ex) {
            Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }
    //--------------------------------------------------------------

    /*
    Picked photo -> PhotoCrop activity -> load the result (or the original URI when cancelled).
    Camera snap -> system crop -> load the cropped file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MeraM_Studio", "# onActivityResult");
        switch (requestCode) {
            case requestPick:
                // A cancelled pick finishes the activity, including a re-select started from the
                // error dialog.
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    selectedUri = uri;
                    Intent intent = new Intent(instance, Mera_Photo_Crop_Activity.class);
                    intent.putExtra("EditTool", "1");
                    intent.setData(uri);
                    startActivityForResult(intent, requestEdit);
                } else {
                    finish();
                }
                break;

            case requestCrop:
                if (resultCode == RESULT_OK)
                    loadPhoto(cropPath, null);
                break;

            case requestSnap:
                if (resultCode == RESULT_OK)
                    cropImage(snapPath, cropPath);
                else
                    finish();
                break;

            case requestEdit:
                if (resultCode == RESULT_OK) {
                    // The crop activity returns its output file in the FilePath extra.
                    String path = (String) data.getExtras().get("FilePath");
                    loadPhoto(path, null);
                } else {
                    loadPhoto(null, selectedUri);
                }
                break;

            // Results for this request code are handed to FbMgr.
            case 64206:
                FbMgr.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //===================================================


    public void showLoading(String msg) {
        try {
            // Replaces any loading dialog still showing, so one task's dialog is not left behind
            // when another starts. The new dialog cannot be cancelled with Back.
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
            loadingDialog = new Dialog(instance, 2131558770);
            loadingDialog.setContentView(2131361849);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Dismisses the dialog from the last showLoading and does nothing before the first call.
     */
    public void hideLoading() {
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    //-------------------------------------
    class StudioItem {
        public int index; // item's index in its source list (file or palette)
        /**
         * Read only for palette items named "Color", where it tints the swatch icon.
         */
        public int color; // color value of item.
        public String name;  // item label (file-name or "Color")
        /**
         * Set only for look items from position 7 on while the feature is locked.
         */
        public boolean locked;  // locked flag of item.
        public String path;  // item's asset path
        /**
         * Recycled by the bar loaders and by endEditing when the list is rebuilt or cleared.
         * Palette items leave it null.
         */
        public Bitmap bitmap;  // item image view.
    }
}
