/*
 * Opens a legacy android.hardware.Camera, preferring the first front-facing one, and prepares it
 * for preview: it works out the display rotation and front-camera mirroring, chooses preview and
 * picture sizes, and hands the open camera to a TexImage before starting preview. setUpCamera runs
 * the steps in order: open, set orientation, configureCameraSize (which calls
 * determinePreviewSize, then determinePictureSize), pass the camera to texImage, start preview.
 * releaseCamera hands the camera back through texImage and releases it, and switchCamera releases,
 * moves mCameraId to the next id and sets up again. Most methods catch exceptions and print them,
 * returning whatever default they had already set.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.Surface;

import com.texfilter.TexImage;

import java.util.List;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.Log;

@SuppressWarnings("deprecation")
public class CameraHelper {
    /**
     * Source of the configuration orientation, the window's display rotation and the package
     * manager.
     */
    private Activity activity;
    // Id of the camera in use; the first front facing camera when there is one
    public int mCameraId = 0;
    public Camera camera;

    /**
     * Filled by configureCameraSize; determinePreviewSize and determinePictureSize iterate this
     * and the next list, so they only work after it has run.
     */
    private List<Camera.Size> supportedPreviewSizes;
    private List<Camera.Size> supportedPictureSizes;
    public Camera.Size previewSize;
    public Camera.Size pictureSize;
    private TexImage texImage = null;

    /**
     * Picks the lowest-numbered front-facing camera id, leaving 0 when there is none or when
     * querying cameras throws.
     */
    public CameraHelper(Activity activity, TexImage texImage) {
        this.activity = activity;
        this.texImage = texImage;

        mCameraId = 0;
        try {
            CameraInfo info = new CameraInfo();
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    mCameraId = id;
                    break;
                }
            }

        } catch (Exception e) {
            mCameraId = 0;
            e.printStackTrace();
        }
    }

    // Check if device has at least 1 front camera
    public static boolean hasFrontCamera() {
        return hasCamera(CameraInfo.CAMERA_FACING_FRONT);
    }

    // Check if device has at least 1 back camera
    public static boolean hasBackCamera() {
        return hasCamera(CameraInfo.CAMERA_FACING_BACK);
    }

    // Check if device has at least a camera of a facing: front or back
    public static boolean hasCamera(int typeId) {
        return getCameraTypeId(typeId) != -1;
    }

    // Get ID of a facing: front or back.
    // @return -1: front or back camera is not existed
    private static int getCameraTypeId(int type) {
        // Returns the lowest id whose facing matches, so with cameras 0=back and 1=front, asking
        // for front gives 1.
        int nCamera = Camera.getNumberOfCameras();
        CameraInfo cameraInfo = new CameraInfo();
        for (int i = 0; i < nCamera; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == type)
                return i;
        }
        return -1;
    }

    /**
     * Order matters: parameters are applied in configureCameraSize before startPreview, and
     * texImage receives the camera before preview starts; an exception at any step is printed and
     * the later steps are skipped.
     */
    public void setUpCamera() {
        Log.d("CameraHelper", "## setUpCamera... mCameraId = " + mCameraId);

        try {
            // Tao doi tuong camera, set preview size ros properties
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                camera = Camera.open(mCameraId);
            else
                camera = Camera.open();

            // The angle depends on mCameraId and the current display rotation, so it is recomputed
            // on every setup, including after switchCamera.
            int cameraAngle = getCameraAngle();
            camera.setDisplayOrientation(cameraAngle);

            configureCameraSize();

            // Front-facing cameras report true, which is passed to texImage together with the
            // angle.
            boolean flipH = isFlipHorizontal();
            Log.d("CameraHelper", " Orientation = " + cameraAngle + ", flipH = " + flipH);
            texImage.setUpCamera(camera, cameraAngle, flipH, false);
            
            camera.startPreview();

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * texImage is told first, so its use of the camera is ended before the camera is released.
     */
    public void releaseCamera() {
        Log.d("CameraHelper", "## releaseCamera...");
        texImage.releaseCamera(camera);

        try {
            camera.release();
            camera = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPortrait() {
        return (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    public void switchCamera() {
        releaseCamera();
        // Wraps around the camera count: with two cameras, id 1 becomes 0 and id 0 becomes 1.
        mCameraId = (mCameraId + 1) % getCameraCount();
        setUpCamera();
    }

    /**
     * Returns true only for a front-facing camera; before Gingerbread it always returns false.
     */
    public boolean isFlipHorizontal() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                CameraInfo ci = new CameraInfo();
                Camera.getCameraInfo(mCameraId, ci);
                if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    return true;
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Before Gingerbread only the system camera feature is checked, so the count is 0 or 1.
     */
    public int getCameraCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            return Camera.getNumberOfCameras();
        else
            return (hasCameraFeature() ? 1 : 0);
    }

    private boolean hasCameraFeature() {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    // Tinh goc nghieng hinh tren preview
    public int getCameraAngle() {
        // Stays 0 if reading the rotation or camera info throws.
        int result = 0;
        try {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            // A rotation outside the four cases leaves degrees at 0.
            switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                CameraInfo info = new CameraInfo();
                Camera.getCameraInfo(mCameraId, info);

                // Front cameras add the display rotation and back cameras subtract it; adding 360
                // keeps the result non-negative. For example, a back camera with sensor
                // orientation 90 on a display rotated 90 gives (90 - 90 + 360) % 360 = 0, and a
                // front camera with orientation 270 at rotation 90 gives (270 + 90) % 360 = 0.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = (info.orientation + degrees) % 360;
                } else { // back-facing
                    result = (info.orientation - degrees + 360) % 360;
                }
            } else {
                // Without per-camera info, a sensor orientation of 90 is assumed, so rotation 0
                // gives 90.
                result = (90 - degrees + 360) % 360;
            }

            // The diagnostic message is shown only when isGold() is false.
            if (!Meri_Main_Launcher_Activity.isGold())
                Log.showMsg(String.format("Surface.ROTATION=%d, Camera angle=%d", degrees, result));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * When no preview size is chosen, the fallback takes the first supported preview size and the
     * last supported picture size.
     */
    protected void configureCameraSize() {
        Log.d("CameraHelper", "## configureCameraSize...");

        try {
            // Get the Camera.Parameters Object
            Camera.Parameters parameters = camera.getParameters();

            // Check supported Camera Preview sizes and pick the best size
            supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            supportedPictureSizes = parameters.getSupportedPictureSizes();

            if (!Meri_Main_Launcher_Activity.isGold()) {
                Log.d("CameraHelper", "* List of all supported preview sizes");
                for (Size size : supportedPreviewSizes) {
                    Log.d("CameraHelper", "  W: " + size.width + ", H: " + size.height);
                }

                Log.d("CameraHelper", "* List of all supported picture sizes");
                for (Size size : supportedPictureSizes) {
                    Log.d("CameraHelper", "  W: " + size.width + ", H: " + size.height);
                }
            }

            // Determine Preview and  Picture size
            previewSize = determinePreviewSize(Meri_Main_Launcher_Activity.screenWidth, Meri_Main_Launcher_Activity.screenHeight);

            if (previewSize != null)
                pictureSize = determinePictureSize(previewSize);
            else {
                Log.d("CameraHelper", "No detected Preview/Picture size!!! Set the first one!");
                previewSize = supportedPreviewSizes.get(0);
                int maxIdx = supportedPictureSizes.size();
                pictureSize = supportedPictureSizes.get(maxIdx - 1);
            }

            if (!Meri_Main_Launcher_Activity.isGold()) {
                Log.d("CameraHelper", "Selected Preview size - W: " + previewSize.width
                        + ", H: " + previewSize.height);
                Log.d("CameraHelper", "Selected Picture size - W: " + pictureSize.width
                        + ", H: " + pictureSize.height);

                Log.showMsg("Preview size - W: " + previewSize.width + ", H: " + previewSize.height);
            }

            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);

            // Determine Auto-Focus mode
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous-picture focus is set only when listed as supported; otherwise the
            // camera's current focus mode is left unchanged.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            // Apply the Camera Parameters
            camera.setParameters(parameters);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Scans preview sizes for the aspect ratio closest to the target. The first entry is always
     * accepted, and a later, closer one replaces it unless both its sides are below the target.
     * Example: portrait display 1080x1920 gives target 1920x1080, ratio 1.778; with entries
     * 640x480 then 1920x1080, 640x480 is taken first with diff 0.444, and 1920x1080 replaces it
     * with diff 0 because its width is not below 1920. Returns null when the scan throws before
     * any size is taken.
     */
    protected Size determinePreviewSize(int displayWidth, int displayHeight) {
        Log.d("CameraHelper", "## determinePreviewSize...");
        Size result = null;

        try {
            boolean isPortrait = isPortrait();
            float ratio = 1f;
            // Camera sizes are landscape, so the display sides are swapped in portrait
            int targetWidth;
            int targetHeight;

            if (isPortrait) {
                targetWidth = displayHeight;
                targetHeight = displayWidth;
            } else {
                targetWidth = displayWidth;
                targetHeight = displayHeight;
            }
            ratio = (float) targetWidth / targetHeight;
            
            float diff = Float.MAX_VALUE;
            Log.d("CameraHelper", " Aspect-ratio = " + ratio + ". Portrait = " + isPortrait);
            
            for (Size size : supportedPreviewSizes) {
                float newDiff = Math.abs(ratio - (float)size.width / (float)size.height);

                if (result == null) {
                    diff = newDiff;
                    result = size;

                } else if (newDiff < diff) {
                    // A closer ratio is taken unless both sides are smaller than the target
                    if (!(size.width < targetWidth && size.height < targetHeight)) {
                        diff = newDiff;
                        result = size;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * An exact width-and-height match with the preview size wins; only when none exists does the
     * aspect-ratio scan run, and it returns null if the list is empty.
     */
    protected Size determinePictureSize(Camera.Size previewSize) {
        Log.d("CameraHelper", "## determinePictureSize...");
        Size result = null;

        try {
            for (Size size : supportedPictureSizes) {
                if (size.equals(previewSize)) {
                    result = size;
                    break;
                }
            }

            // If the same size with preview doesn't exist
            if (result == null) {
                Log.d("CameraHelper", " - Same picture size not found!!!");

                // For example, a 1280x720 preview gives ratio 1.778, and each picture size is
                // compared against that, with the same rule of skipping sizes smaller on both
                // sides.
                float ratio = (float)previewSize.width / (float)previewSize.height;
                float diff = Float.MAX_VALUE;

                for (Size size : supportedPictureSizes) {
                    float newDiff = Math.abs(ratio - (float)size.width / (float)size.height);

                    if (result == null) {
                        diff = newDiff;
                        result = size;

                    } else if (newDiff < diff) {
                        // A closer ratio is taken unless both sides are smaller than the preview
                        if (!(size.width < previewSize.width && size.height < previewSize.height)) {
                            diff = newDiff;
                            result = size;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

}
