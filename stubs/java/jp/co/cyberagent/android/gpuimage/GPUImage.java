package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import java.io.IOException;

/**
 * Stand-in for GPUImage, whose OpenGL renderer cannot run under Robolectric. It shows the camera
 * preview in its view, keeps its filter, and renders a bitmap as an unchanged copy, whatever the
 * filter.
 */
public class GPUImage {

    private GLSurfaceView glSurfaceView;
    private GPUImageFilter filter;

    /**
     * The context is ignored; GPUImage's own constructor throws IllegalStateException on a device
     * without OpenGL ES 2.0.
     */
    public GPUImage(Context context) {
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        glSurfaceView = view;
    }

    /** Points the camera's preview at the view and starts it; the rotation and flips are not drawn. */
    public void setUpCamera(Camera camera, int rotation, boolean flipHorizontal, boolean flipVertical) {
        try {
            camera.setPreviewDisplay(glSurfaceView.getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
