/*
 * Wraps the static queries of android.hardware.Camera. Every method reads Camera.CameraInfo afresh
 * for an id, so the class keeps no state and any instance gives the same answers. The rotation
 * methods combine the sensor's mounting angle with the display or device angle, and front cameras
 * turn the opposite way from back ones.
 */
package com.zalvilor.android.cameralib;

import android.hardware.Camera;
import android.view.Surface;

/**
 * Looks up the devices of android.hardware.Camera by facing, opens them and computes the
 * rotations of their preview and pictures.
 */
public class CameraInfo {

    /**
     * The part of Camera.CameraInfo the callers read.
     */
    public static class Info {
        public int facing;
    }

    /**
     * Returns the id of the first camera with the given Camera.CameraInfo facing, or -1.
     */
    public int getCameraId(int facing) {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Ids are scanned in ascending order, so the lowest matching id wins. One info object is
        // reused for every id.
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    public boolean hasFrontCamera() {
        return getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT) != -1;
    }

    public boolean hasBackCamera() {
        return getCameraId(Camera.CameraInfo.CAMERA_FACING_BACK) != -1;
    }

    /**
     * Rotation in degrees that turns the camera's frames upright on a display at displayRotation
     * (a Surface.ROTATION_* value, as Display.getRotation returns). The frames are drawn by
     * GPUImage, which flips front-camera frames itself, so the front camera is not compensated for
     * the mirror the way Camera.setDisplayOrientation needs.
     */
    public int getDisplayOrientation(int cameraId, int displayRotation) {
        // ROTATION_0 and any unknown value leave degrees at 0.
        int degrees = 0;
        switch (displayRotation) {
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
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front sensor mounted at 270 on a display at ROTATION_90 gives (270 + 90) % 360 =
            // 0.
            return (info.orientation + degrees) % 360;
        }
        // Adding 360 keeps the result non-negative. A back sensor at 90 with display rotation 270
        // gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Clockwise rotation in degrees that turns a picture upright, for a device held at
     * orientation degrees (as OrientationEventListener reports it), as in
     * Camera.Parameters.setRotation.
     */
    public int getPictureRotation(int cameraId, int orientation) {
        // Rounds to the nearest quarter turn: 44 becomes 0, 45 becomes 90 and 315 becomes 360,
        // which the % 360 below folds to 0. The unknown value -1 also becomes 0.
        orientation = (orientation + 45) / 90 * 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front sensor at 270 with the device at 90 gives (270 - 90 + 360) % 360 = 180.
            return (info.orientation - orientation + 360) % 360;
        }
        // A back sensor at 90 with the device at 270 gives 360 % 360 = 0.
        return (info.orientation + orientation) % 360;
    }

    /**
     * Only facing is copied into out. The caller allocates out and reads it afterwards.
     */
    public void getCameraInfo(int cameraId, Info out) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        out.facing = info.facing;
    }

    /**
     * Throws a RuntimeException when the device cannot be opened.
     */
    public Camera openCamera(int cameraId) {
        return Camera.open(cameraId);
    }
}
