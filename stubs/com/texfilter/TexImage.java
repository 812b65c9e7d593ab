/*
 * Stand-in for the com.texfilter GL filter renderer, which can't be had. TexImage shows the camera's
 * preview in its GLSurfaceView, plainly: the view's GL plumbing is detached (no GL renderer runs)
 * and the camera draws its preview into the view's surface holder.
 */
package com.texfilter;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

public class TexImage {
    private GLSurfaceView view;

    public TexImage(Context context) {
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        this.view = view;
        // Without a renderer the view has no GL thread, so it must not get its surface callbacks.
        view.getHolder().removeCallback(view);
    }

    /** The caller starts the preview; rotation and flips are the preview's (the camera applies them itself). */
    public void setUpCamera(Camera camera, int rotation, boolean flipHorizontal, boolean flipVertical) {
        try {
            camera.setPreviewDisplay(view.getHolder());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseCamera(Camera camera) {
        try {
            if (camera == null) return;
            camera.stopPreview();
            camera.setPreviewDisplay(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
