/*
 * Owns one android.hardware.Camera device at a time and connects it to a GPUImage renderer for
 * preview and capture. The constructor picks a front or back id. restartPreview or switchCamera
 * then opens the device through openCamera, which computes the display rotation, applies
 * parameters from configureParameters and hands the device to GPUImage, flipped horizontally for
 * front-facing cameras. chooseSize, helped by SizeComparator, picks preview and picture sizes by
 * short side and a 4:3 ratio. takePicture saves the JPEG, then decodes and rotates it on a worker
 * thread and delivers the bitmap on the caller's thread. release or switchCamera frees the device.
 */
package com.zalvilor.android.cameralib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.Display;

import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import com.zalvilor.android.cameralib.callback.CaptureCallback;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.utils.Logger;

public class CameraController {

    /**
     * Null whenever no device is open. Every method that uses it checks for null first, and
     * releaseCamera resets it even when closing throws.
     */
    public Camera camera;
    private int cameraId = 0;

    private CameraInfo cameraInfo;
    private GPUImage gpuImage;
    private int frontCameraId = -1, backCameraId = -1;
    private String flashMode = "off";
    private Activity activity;
    String memoryTier;
    /**
     * Static, so each new controller overwrites the width that every instance uses when it picks a
     * preview size.
     */
    private static int screenWidth;
    private Camera.Size previewSize;
    private Camera.Size pictureSize;


    public int getCameraId() {
        return this.cameraId;
    }

    /**
     * Reads the screen width and the facing ids but opens no device; restartPreview or
     * switchCamera opens it later.
     */
    public CameraController(Activity activity, final String memoryTier) {
        this.activity = activity;
        this.memoryTier = memoryTier;
        this.cameraInfo = new CameraInfo();
        this.gpuImage = new GPUImage(activity);
        screenWidth = CameraUtils.getScreenSize(activity).x;

        // A lookup that finds no camera facing that way returns -1. The id then falls back to the
        // value of the facing constant itself, 1 for front and 0 for back.
        frontCameraId = cameraInfo.getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        backCameraId = cameraInfo.getCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        frontCameraId = frontCameraId == -1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : frontCameraId;
        backCameraId = backCameraId == -1 ? Camera.CameraInfo.CAMERA_FACING_BACK : backCameraId;

        if (hasBothCameras()) {
            // default to front camera
            cameraId = frontCameraId;
        } else {
            // otherwise use the back camera
            cameraId = backCameraId;
        }
    }

    /**
     * Opens the current id. If a device is already open, it only re-applies rotation and
     * parameters to that device.
     */
    public void restartPreview() {
        openCamera(cameraId);
    }

    public void release() {
        releaseCamera();
    }

    public void setPreviewDisplay(GLSurfaceView displayView) {
        this.gpuImage.setGLSurfaceView(displayView);
    }

    public GPUImage getGpuImage() {
        return gpuImage;
    }

    public boolean hasBothCameras() {
        return cameraInfo.hasFrontCamera() && cameraInfo.hasBackCamera();
    }

    /**
     * Toggles between the two ids chosen in the constructor, releasing the current device first.
     * The new device chooses its own preview size from its own list.
     */
    public void switchCamera() {
        this.releaseCamera();
        previewSize = null;
        cameraId = cameraId == frontCameraId ? backCameraId : frontCameraId;
        openCamera(cameraId);
    }

    public String getFlashMode() {
        return flashMode;
    }

    /**
     * Set on every openCamera. takePicture uses it as the photo orientation when curOrientation is
     * true.
     */
    int rotation = 0;
    private void openCamera(int cameraId) {
        // An open device is kept, because only a null field leads to a new open. Calling this
        // twice therefore configures the same device twice.
        if (this.camera == null) {
            // tryOpenCamera returns null on failure; then nothing below runs and the field stays
            // null.
            this.camera = tryOpenCamera(cameraId);
        }
        if (this.camera != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            int displayRotation = display.getRotation();
            // Reads the field this.cameraId rather than the parameter. Both callers pass the
            // field, so the two values agree.
            rotation = cameraInfo.getDisplayOrientation(this.cameraId, displayRotation);
            configureParameters();
            CameraInfo.Info info = new CameraInfo.Info();
            cameraInfo.getCameraInfo(this.cameraId, info);
            boolean flipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            this.gpuImage.setUpCamera(this.camera, rotation, flipHorizontal, false);
        }
    }

    /**
     * Any exception from opening is reported to the analytics agent and turned into a null return.
     */
    private Camera tryOpenCamera(int cameraId) {
        Camera camera = null;
        try {
            camera = cameraInfo.openCamera(cameraId);
        } catch (Exception e) {
            MobclickAgent.reportError(activity, e);
        }
        return camera;
    }

    /**
     * Stops the preview and clears the preview callback before release. If any of these throws,
     * the exception is reported and the field is still cleared, so the next open starts fresh.
     */
    private void releaseCamera() {
        if (this.camera != null) {
            try {
                this.camera.stopPreview();
                this.camera.setPreviewCallback(null);
                this.camera.release();
            } catch (Exception e) {
                MobclickAgent.reportError(activity,e);
            }
        }
        this.camera = null;
    }

    /**
     * previewSize is chosen once per device and kept across restarts. pictureSize is chosen again
     * on every call.
     */
    private void configureParameters() {
        Camera.Parameters parameters;
        try {
            parameters = this.camera.getParameters();
            if (parameters == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        // The minimum short side is screenWidth - 300 when that exceeds 600, otherwise 600. A
        // 1080-pixel-wide screen gives 780; a 720-pixel one gives 420 and so uses 600.
        if (previewSize == null) {
            if (screenWidth - 300 > 600) {
                previewSize = chooseSize(parameters.getSupportedPreviewSizes(), 1.33f, screenWidth - 300);
            } else {
                previewSize = chooseSize(parameters.getSupportedPreviewSizes(), 1.33f, 600);
            }
        }

        // A 4:3 preview (ratio within 0.1 of 1.33) makes the picture size require a short side of
        // at least 960. Otherwise the threshold is 0, so chooseSize takes the smallest 4:3 entry,
        // or the largest size if none is 4:3.
        float previewRatio = previewSize != null ? (float) previewSize.width / previewSize.height : 0;
        if (Math.abs(1.33f - previewRatio) <= 0.1f) { // 4:3
            pictureSize = chooseSize(parameters.getSupportedPictureSizes(), 1.33f, 960);
        } else {
            pictureSize = chooseSize(parameters.getSupportedPictureSizes(), 1.33f, 0);
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);

        {
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous-picture focus is set only when listed; otherwise the device default
            // stays.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
        }

        // Flash mode, antibanding and white balance are each applied only if the device lists the
        // value, since Camera.setParameters throws on values it rejects.
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (supportedFlashModes != null && supportedFlashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        List<String> supportedAntibanding = parameters.getSupportedAntibanding();
        if (supportedAntibanding != null && supportedAntibanding.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
            parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
        }
        List<String> supportedWhiteBalance = parameters.getSupportedWhiteBalance();
        if (supportedWhiteBalance != null && supportedWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }

        // A rejected parameter set is reported and does not stop the GPUImage setup that follows
        // in openCamera.
        try {
            this.camera.setParameters(parameters);
        } catch (Exception e) {
            MobclickAgent.reportError(activity,e);
        }
    }

    /**
     * Orders sizes by their shorter side, largest first. Sizes with equal short sides compare as
     * equal and keep their list order, because Collections.sort is stable. For example, 1920x1080
     * and 1440x1080 tie, and both come before 1280x960.
     */
    public class SizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size first, Camera.Size second) {
            return compareSizes(first, second);
        }

        public int compareSizes(Camera.Size first, Camera.Size second) {
            int min1 = (first.width > first.height) ? first.height : first.width;
            int min2 = (second.width > second.height) ? second.height : second.width;

            if (min1 == min2) {
                return 0;
            }
            return min1 > min2 ? -1 : 1;
        }
    }

    private SizeComparator sizeComparator = new SizeComparator();

    /**
     * Sorts choices in place by short side, descending, then picks one. If even the largest size's
     * short side is below minPixels, it takes the first size within 0.1 of aspect, or the last
     * size if none matches. Otherwise it takes the smallest aspect-matching size whose short side
     * reaches minPixels, or the largest size when none matches. A one-element list returns that
     * element without checks; an empty list returns null.
     */
    private Camera.Size chooseSize(List<Camera.Size> choices, float aspect, int minPixels) {
        int cnt = 0;
        Collections.sort(choices, sizeComparator);
        Camera.Size aspectSize;

        if (null == choices || choices.size() == 0) {
            aspectSize = null;
        } else if (choices.size() == 1) {
            aspectSize = choices.get(0);
        } else {
            Camera.Size largestSize = choices.get(0);

            // 最大尺寸的短边已小于最小值时，取第一个比例相符的尺寸
            boolean need2Adjust = largestSize.height >= largestSize.width && largestSize.width < minPixels || largestSize.height < largestSize.width && largestSize.height < minPixels;

            if (need2Adjust) {
                Iterator<Camera.Size> iterator = choices.iterator();
                // cnt counts the leading non-matching sizes. If no size matches, cnt ends equal to
                // the list size, and the index step below clamps it to the last element.
                while (iterator.hasNext() && !isAspectMatch(iterator.next(), aspect)) {
                    ++cnt;
                }
            } else {
                // 记录短边不小于最小值且比例相符的最后一个位置
                int lastMatch = 0;
                // Worked case with minPixels 780 and aspect 1.33, sorted list: 1440x1080 matches
                // (lastMatch 0), 1920x1080 has ratio 1.78 and is skipped, 1280x960 matches
                // (lastMatch 2), and 1280x720 has short side 720, which stops the walk. The result
                // is 1280x960.
                for (Camera.Size size : choices) {
                    if (size.height > size.width) {
                        if (size.width >= minPixels && isAspectMatch(size, aspect)) {
                            lastMatch = cnt;
                        } else if (size.width < minPixels) {
                            cnt = lastMatch;
                            break;
                        }
                    } else if (size.height >= minPixels && isAspectMatch(size, aspect)) {
                        lastMatch = cnt;
                    } else if (size.height < minPixels) {
                        cnt = lastMatch;
                        break;
                    }
                    ++cnt;
                }
                // A walk that meets no size below the threshold also ends on the last match.
                cnt = lastMatch;
            }

            aspectSize = choices.get(cnt == choices.size() ? cnt - 1 : cnt);
        }
        return aspectSize;
    }

    /**
     * A portrait size (height greater than width) gives a ratio below 1 and never matches 1.33. A
     * 4:3 size gives 1.333 and matches; 16:9 gives 1.778 and does not.
     */
    private boolean isAspectMatch(Camera.Size size, float aspect) {
        float ratio = (float) size.width / size.height;
        if (Math.abs(ratio - aspect) <= 0.1f) {
            return true;
        }
        return false;
    }

    /**
     * Applied at once when a device is open and lists the mode, as configureParameters checks.
     * Otherwise it is used at the next open.
     */
    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
        if (this.camera != null) {
            Camera.Parameters parameters = this.camera.getParameters();
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if (supportedFlashModes == null || !supportedFlashModes.contains(this.flashMode)) {
                return;
            }
            parameters.setFlashMode(this.flashMode);
            this.camera.setParameters(parameters);
        }
    }


    /**
     * 拍照
     *
     * @param reStartPreview 拍照后是否继续预览
     */
    public void takePicture(final boolean reStartPreview, final boolean curOrientation, final CaptureCallback captureCallback, final int rows, final int columns) {
        // With no open device nothing happens, and captureCallback is never called.
        if (this.camera == null) {
            return;
        }
        Camera.ShutterCallback shutterCallback = null;
        // 设置快门回调时会播放快门声
        if ("ko".equals(CameraUtils.language)
                || "ja".equals(CameraUtils.language)
                || !CameraUtils.isMute(activity)) {
            // The empty body exists only so the callback is non-null. Korean and Japanese language
            // settings get it even when the device is muted.
            shutterCallback = new Camera.ShutterCallback() {
                @Override
                public void onShutter() {

                }
            };
        }

        // Created on the calling thread, which must have a Looper. The worker thread posts the
        // finished bitmap back through it, so captureCallback runs on the thread that called
        // takePicture.
        final Handler handler = new Handler();
        camera.takePicture(shutterCallback, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {
                if (data == null) {
                    return;
                }
                // Writes the raw JPEG to a fixed temporary file under the storage path, replacing
                // the previous capture. Write errors are only logged, and decoding below still
                // uses the in-memory bytes.
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(CameraUtils.getStoragePath(activity) + ".alice_tmp_picture.jpg");
                    fos.write(data);
                    fos.flush();
                } catch (FileNotFoundException e) {
                    Logger.logError(e.getMessage());
                } catch (IOException e) {
                    Logger.logError(e.getMessage());
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        Logger.logError(e.getMessage());
                    }
                }
                // Orientation from the device sensor, replaced below by the display rotation when
                // curOrientation is true.
                photoOrientation = cameraInfo.getPictureRotation(cameraId, SensorHub.getInstance().getOrientation());

                if (CameraController.this.camera != null && reStartPreview) {
                    // Preview restarts 100 ms later, and only if the device is open both now and
                    // then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (CameraController.this.camera != null) {
                                CameraController.this.camera.startPreview();
                            }
                        }
                    }, 100);
                }

                if (curOrientation) {
                    photoOrientation = rotation;
                }

                // Decoding and rotation run off the callback thread. captureCallback is called
                // only if a bitmap was produced, so a failed decode calls nothing.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap mergeBitmap = null;
                        if (data != null) {
                            Camera.Parameters params = null;
                            try {
                                // The device may have been released since the shot. Then params
                                // stays null and the full-size decode in the else branch is used.
                                if (CameraController.this.camera != null) {
                                    params = CameraController.this.camera.getParameters();
                                }
                            } catch (RuntimeException ignored) {
                            }

                            if (params != null) {
                                Camera.Size size = params.getPictureSize();
                                if (size != null) {
                                    // inSampleSize comes from the configured picture size and the
                                    // size level for memoryTier, so a downscaled bitmap is
                                    // decoded. A decode exception leaves mergeBitmap null.
                                    int levelSize = CameraUtils.getScaledSizeForLevel(activity, memoryTier);
                                    int inSampleSize = CameraUtils.calculateInSampleSize(activity, size.width, size.height, levelSize);

                                    final BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inSampleSize = inSampleSize;
                                    options.inPurgeable = true;
                                    options.inInputShareable = true;
                                    InputStream input = null;

                                    try {
                                        input = new ByteArrayInputStream(data);
                                        mergeBitmap = BitmapFactory.decodeStream(input, null, options);
                                        input.close();
                                    } catch (Exception e) {
                                        if (input != null) {
                                            try {
                                                input.close();
                                            } catch (IOException ignored) {
                                            }
                                        }
                                    }
                                }
                            } else {
                                mergeBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            }

                            if (mergeBitmap != null) {

                                // Passes the orientation, camera id and the rows-by-columns grid
                                // to BitmapUtils.rotateAndCrop, whose result replaces the decoded
                                // bitmap.
                                mergeBitmap = BitmapUtils.rotateAndCrop(activity, mergeBitmap, memoryTier, photoOrientation, cameraId, rows, columns);

                                // The bitmap also goes into a static field, but the posted runnable
                                // hands on its own capture, which a later one can't overwrite.
                                CameraUtils.cachedBitmap = mergeBitmap;
                                final Bitmap captured = mergeBitmap;

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        captureCallback.onCaptured(captured);
                                    }
                                });
                            }
                        }
                    }
                }).start();
            }
        });

    }

    /**
     * Written in onPictureTaken and read later by that capture's worker thread.
     */
    int photoOrientation = 0;

}
