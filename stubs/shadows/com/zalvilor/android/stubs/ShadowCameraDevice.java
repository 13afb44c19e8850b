package com.zalvilor.android.stubs;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the phone's camera hardware under Robolectric: two cameras (0 back at 90
 * degrees, 1 front at 270), parameters that list preview and picture sizes (each camera its
 * own), focus, zoom and (back camera only) flash, and takePicture that delivers a real JPEG of the current picture size (one plain
 * colour) on the main thread, after the shutter, as a device does. Robolectric's own
 * ShadowCamera does the rest.
 */
@Implements(value = Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    /** The colour of every picture taken. */
    private static final int PICTURE_COLOR = 0xFF3080C0;

    @RealObject
    private Camera camera;

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        // Any id but 1, even one past the two cameras, is described as the back camera, where a
        // device's Camera throws a RuntimeException for an unknown id.
        if (cameraId == 1) {
            info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 270;
        } else {
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
        }
    }

    /** Robolectric's defaults, plus the sizes, modes and zoom a phone camera lists. */
    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("zoom-supported") == null) {
            parameters.set("preview-size-values", "1280x960,640x480,1920x1080");
            parameters.set("picture-size-values", "1280x960,640x480,1920x1080");
            parameters.set("focus-mode-values", "auto,continuous-picture");
            // ShadowCamera.open asks for the parameters of a newly opened camera id, so the last
            // opened id is this camera's. Like a phone's front camera, id 1 has no flash and
            // sizes of its own.
            if (getLastOpenedCameraId() == 1) {
                parameters.set("preview-size-values", "960x720,640x480");
                parameters.set("picture-size-values", "1600x1200,1920x1080");
                parameters.remove("flash-mode-values");
                parameters.remove("flash-mode");
            } else {
                parameters.set("flash-mode-values", "off,on,torch,auto");
            }
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "10");
            parameters.set("zoom", "0");
        }
        return parameters;
    }

    /**
     * The preview stops for the shot, as on a device; the caller restarts it. Only shutter and
     * jpeg are answered: the caller passes no raw callback.
     */
    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        stopPreview();
        Camera.Size size = getParameters().getPictureSize();
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(PICTURE_COLOR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        picture.recycle();
        final byte[] data = out.toByteArray();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                // jpeg is called without a null check, so a null jpeg callback throws here, where
                // a device's Camera skips a null callback.
                jpeg.onPictureTaken(data, camera);
            }
        });
    }
}
