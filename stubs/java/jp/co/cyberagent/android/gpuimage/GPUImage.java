package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import java.io.IOException;

/**
 * Stand-in for GPUImage, whose OpenGL renderer cannot run under Robolectric. It keeps its view,
 * camera set-up and filter, starts the camera preview, and renders a bitmap through the filter
 * as an unchanged copy.
 */
public class GPUImage {

    private GLSurfaceView glSurfaceView;
    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap image;
    private int rotation;
    private boolean flipHorizontal;
    private boolean flipVertical;

    /** The real renderer uses the context only to check for OpenGL ES 2. */
    public GPUImage(Context context) {
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        glSurfaceView = view;
    }

    /** Points the camera's preview at the view (when there is one) and starts it. */
    public void setUpCamera(Camera camera, int rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        if (glSurfaceView != null) {
            try {
                camera.setPreviewDisplay(glSurfaceView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        camera.startPreview();
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    /** The image set by setImage, through the filter. */
    public Bitmap getBitmapWithFilterApplied() {
        return getBitmapWithFilterApplied(image);
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
