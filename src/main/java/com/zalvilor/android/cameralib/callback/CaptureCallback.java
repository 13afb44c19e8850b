/*
 * Single-method callback that hands one finished shot's Bitmap to the caller.
 */
package com.zalvilor.android.cameralib.callback;

import android.graphics.Bitmap;

/**
 * Receives the picture of one shot from CameraController.takePicture, already turned upright and
 * cropped to its template cell.
 */
public interface CaptureCallback {

    void onCaptured(Bitmap bitmap);
}
