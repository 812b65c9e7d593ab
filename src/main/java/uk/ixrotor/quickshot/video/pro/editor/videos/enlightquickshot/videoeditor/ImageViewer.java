/*
 * Full-screen photo viewer with pinch zoom. In gallery mode, prev and next buttons and horizontal
 * swipes step through the gallery's shared photo list. Each shown photo gets a fresh PhotoView
 * stacked in container and tracked in views, and it becomes currentView. On the next navigation
 * the old view is faded out, while views already GONE are removed and their bitmaps recycled. The
 * activity's onTouchEvent detects swipes itself and passes each event it does not consume to
 * currentView.handleTouch, which drives the zoom matrix.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AdsMgr;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.BitmapHelper;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.FbItem;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.Log;

public class ImageViewer extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points here; also used as the
     * Context for toasts and new views.
     */
    public static ImageViewer instance = null;
    public static String TAG = "ImageViewer";

    //----------------------------

    public ViewGroup container = null;

    /**
     * The most recently added view; it receives every forwarded touch.
     */
    public PhotoView currentView = null;
    /**
     * Every PhotoView still attached to container, oldest first.
     */
    public List<PhotoView> views = new ArrayList<PhotoView>();

    public ImageButton prevButton = null;
    public ImageButton nextButton = null;

    /**
     * When true, swipes navigate; position indexes photos, and stays -1 outside gallery mode.
     */
    public boolean galleryMode = false;
    public List<FbItem> photos = null;
    public int position = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer);

        instance = this;

        initButtons();

        try {
            // Expects string extras "Mode" and "PhotoFile", plus "Position" in gallery mode. A
            // missing extra or an unparsable position throws, which shows an error toast and
            // closes the activity.
            Bundle extras = this.getIntent().getExtras();
            String mode = (String) extras.get("Mode");
            String photoFile = (String) extras.get("PhotoFile");

            if (mode.equals("Gallery")) {
                galleryMode = true;
                position = Integer.parseInt((String) extras.get("Position"));
                // Shares the gallery's static list by reference, so position indexes that list as
                // it currently stands.
                photos = Meri_Gallery_Ki_Photos.photoFiles;

            } else {
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
            }

            // Mode 0 adds the first view with no fade, no fly-in and no button changes.
            showImage(photoFile, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Must run before the extras are read, because onCreate hides these buttons outside gallery
     * mode. Each button moves position by one within the list bounds. It shows the photo with mode
     * 2 for previous and 1 for next, which sets the fly-in direction.
     */
    public void initButtons() {
        container = (ViewGroup) findViewById(R.id.container);

        prevButton = (ImageButton) findViewById(R.id.button_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position > 0) {
                    position--;
                    String photoFile = photos.get(position).getPath();
                    showImage(photoFile, 2);
                }
            }
        });

        nextButton = (ImageButton) findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position < photos.size() - 1) {
                    position++;
                    String photoFile = photos.get(position).getPath();
                    showImage(photoFile, 1);
                }
            }
        });
    }

    /**
     * Adds a new full-size PhotoView for photoFile on top of container and makes it current. For
     * modes 1 and 2 it first prunes hidden views and fades out the visible current one. After
     * adding the new view it flies it in and updates the button visibility from position.
     */
    public void showImage(String photoFile, int mode) {
        try {
            // mode: 0=Init 1=Next 2=Prev

            if (mode != 0) {
                int i = 0;
                // Keeps at least one view. i advances only when nothing was removed, because a
                // removal shifts the next view into slot i. A bitmap is recycled only after its
                // view is detached from container.
                while (views.size() > 1 && i < views.size()) {
                    PhotoView view = views.get(i);
                    if (view.getVisibility() == View.GONE) {
                        views.remove(i);
                        container.removeView(view);

                        if (!view.bitmap.isRecycled()) view.bitmap.recycle();
                        view.bitmap = null;
                    }
                    else {
                        i++;
                    }
                }

                if (currentView != null && currentView.getVisibility() == View.VISIBLE) {
                    AnimationWali_library.fadeOut(currentView, 500);
                }
            }

            // A photo that fails to decode closes the whole viewer, not just this step.
            Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(photoFile, 1);
            if (bitmap == null) {
                Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            Log.showMsg(String.format("Image W=%d, H=%d", bitmap.getWidth(), bitmap.getHeight()));

            currentView = new PhotoView(instance, bitmap);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            container.addView(currentView, layoutParams);
            views.add(currentView);

            if (mode == 1) {
                AnimationWali_library.flyIn(currentView, 300L, AnimationWali_library.Direction.RIGHT);
                // Example: with 5 photos, moving to position 4 hides Next, and since 4 is above 0
                // Prev is shown.
                if (position >= photos.size() - 1) {
                    nextButton.setVisibility(View.GONE);
                }
                if (position > 0) {
                    prevButton.setVisibility(View.VISIBLE);
                }
            } else if (mode == 2) {
                AnimationWali_library.flyIn(currentView, 300L, AnimationWali_library.Direction.LEFT);
                // Mirror of the forward case: reaching position 0 hides Prev, and any position
                // before the last shows Next.
                if (position <= 0) {
                    prevButton.setVisibility(View.GONE);
                }
                if (position < photos.size() - 1) {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "### onPause().....");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "### onResume().....");

        // The banner is requested again on every resume.
        ViewGroup adContainer = (ViewGroup) findViewById(R.id.ads_container);
        AdsMgr.showAdsBanner(instance, adContainer);
    }

    @Override
    protected void onDestroy() {
        try {
            // Views are detached before their bitmaps are recycled, then every tracked bitmap is
            // recycled and the list emptied.
            container.removeAllViews();

            int i = 0;
            while (i < views.size()) {
                PhotoView view = views.get(i);
                if (!view.bitmap.isRecycled()) view.bitmap.recycle();
                view.bitmap = null;
                i++;
            }
            views.clear();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // A newer ImageViewer may already have set instance; this check leaves its reference in
        // place.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the viewer and reports the key as handled; every other key goes to the
        // default handling.
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                finish();
                break;
            }
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    /**
     * -1 means no swipe in progress and 0 marks that a second finger came down; only a value above
     * 0 at ACTION_UP is treated as a swipe.
     */
    public int touchStartX = -1;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        if (galleryMode) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    float x = event.getX();
                    touchStartX = (int) x;
                } break;

                case MotionEvent.ACTION_UP: {
                    if (touchStartX > 0) {
                        int oldPosition = position;

                        int x = (int) event.getX();
                        // A drag of more than 150 pixels to the left goes to the next photo, to
                        // the right the previous. Example: down at 600 and up at 400 give 200, so
                        // position rises by one unless it is already last.
                        if (touchStartX - x > 150) {
                            if (position < photos.size() - 1) {
                                position++;
                            }
                        }
                        else if (touchStartX - x < -150) {
                            if (position > 0) {
                                position--;
                            }
                        }

                        if (oldPosition != position) {
                            String photoFile = photos.get(position).getPath();
                            int mode = (position > oldPosition ? 1 : 2);
                            showImage(photoFile, mode);
                            // The up event that triggered navigation is not forwarded to the
                            // views.
                            return ret;
                        }
                    }
                    touchStartX = -1;
                } break;

                case MotionEvent.ACTION_POINTER_DOWN: {
                    touchStartX = 0;
                } break;

                default:
                    break;
            }
        }

        // Every other event, in either mode, reaches the current PhotoView.
        currentView.handleTouch(event);
        ret = super.onTouchEvent(event);
        return ret;
    }

    // Note:
    // MotionEvent
    // 0=MotionEvent.ACTION_DOWN  1=MotionEvent.ACTION_UP  2=MotionEvent.ACTION_MOVE  5=MotionEvent.ACTION_POINTER_DOWN

    //--------------------------------------------------------------------------

    class PhotoView extends ImageView {
        public Context context = null;

        public Bitmap bitmap = null;

        /**
         * baseMatrix is the live image matrix. savedMatrix is its snapshot at gesture start, and
         * each move rebuilds from that snapshot so changes do not stack up.
         */
        private Matrix baseMatrix = new Matrix();
        private Matrix savedMatrix = new Matrix();

        private int touchMode = 0; // 0=None, 1=Single, 2=Double
        private PointF startPoint = new PointF();
        private PointF midPoint = new PointF();
        /**
         * Finger spacing when the pinch began; zoom scale is measured against it.
         */
        private float oldDist = 1f;
        private float oldRotation = 0;

        public PhotoView(Context myContext, Bitmap bitmap) {
            super(myContext);
            this.context = myContext;

            fitBitmap(bitmap);
        }

        /**
         * Centers the bitmap on the screen, then shrinks it about the screen center only when it
         * is wider than the screen. Example: screen 1080x1920 and bitmap 2160x1440 give startX
         * -540 and startY 240. Rate 0.5 then maps the left edge to 0 and the right edge to 1080.
         */
        public void fitBitmap(Bitmap myBitmap) {
            bitmap = myBitmap;
            setScaleType(ScaleType.MATRIX);
            setImageBitmap(bitmap);

            int screenW = Meri_Main_Launcher_Activity.screenWidth;
            int screenH = Meri_Main_Launcher_Activity.screenHeight;

            // draw picture in center
            int startX = screenW / 2 - bitmap.getWidth() / 2;
            int startY = screenH / 2 - bitmap.getHeight() / 2;
            baseMatrix.postTranslate(startX, startY);

            if (bitmap.getWidth() > screenW) {
                float rate = (float) screenW / (float) bitmap.getWidth();
                baseMatrix.postScale(rate, rate, screenW / 2, screenH / 2);
            }

            setImageMatrix(baseMatrix);
        }

        /**
         * Fed by the activity's onTouchEvent; it tracks touch state and applies the pinch to
         * baseMatrix.
         */
        public void handleTouch(MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    savedMatrix.set(baseMatrix);
                    startPoint.set(event.getX(), event.getY());
                    touchMode = 1;
                } break;

                case MotionEvent.ACTION_POINTER_DOWN: {
                    oldDist = AppUtil.spacing(event);
                    // A pinch starts only when the fingers are more than 10 pixels apart, which
                    // also keeps the later division away from tiny spacing.
                    if (oldDist > 10f) {
                        savedMatrix.set(baseMatrix);
                        startPoint.set(event.getX(), event.getY());
                        setMidPoint(midPoint, event);
                        touchMode = 2;
                    }
                    oldRotation = AppUtil.rotation(event);
                } break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    touchMode = 0;
                } break;

                case MotionEvent.ACTION_MOVE: {
                    if (touchMode == 1) { // Single mode
                        baseMatrix.set(savedMatrix);
                        float dx = event.getX() - startPoint.x;
                        float dy = event.getY() - startPoint.y;
                    } else if (touchMode == 2) {
                        float newDist = AppUtil.spacing(event);
                        if (newDist > 10f) {
                            // Example: fingers 200 pixels apart at the start and 300 now give
                            // scale 1.5 about the starting midpoint.
                            float scale = newDist / oldDist;

                            baseMatrix.set(savedMatrix);
                            float dx = event.getX() - startPoint.x;
                            float dy = event.getY() - startPoint.y;
                            // The pan follows the first pointer's offset from where the pinch
                            // began, then the zoom is applied about the initial midpoint.
                            baseMatrix.postTranslate(dx, dy);

                            baseMatrix.postScale(scale, scale, midPoint.x, midPoint.y);

                            setImageMatrix(baseMatrix);
                        }
                    }
                    // Redraws the container after every move, whether or not the matrix changed.
                    container.invalidate();
                } break;

                default:
                    break;
            }
        }

        // Calculate the mid point of the first two fingers
        private void setMidPoint(PointF point, MotionEvent event) {
            // Only pointers 0 and 1 are used; any further fingers are ignored.
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }
    }
}
