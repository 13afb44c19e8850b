/*
 * Turns camera shots into template cells, assembles cells into one grid picture, and renders,
 * saves and blurs bitmaps. rotateAndCrop runs once per shot, and its equally sized cells feed
 * composeEmojiGrid, which writes the unfiltered grid before filtering it. The async methods each
 * start a plain Thread for the pixel work and hand the result to a Handler on the main looper, so
 * callbacks never run on the worker. recycleUnless frees intermediates but spares the returned
 * object, because Android's createBitmap and createScaledBitmap may return their source unchanged.
 */
package com.zalvilor.android.cameralib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.utils.PrefUtils;

import java.io.FileOutputStream;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Bitmap work for the camera and the editors: turning and cropping shots, composing template
 * grids, rendering filters, saving JPEGs, and the mosaic and blur backgrounds. The async methods
 * work on a background thread and deliver their callbacks on the UI thread.
 */
public class BitmapUtils {

    /** Preference key of the stored photo size ratio (1, 0.8 or 0.5), written by CameraUtils.setPhotoRatio. */
    private static final String KEY_PHOTO_RATIO = "photo_ratio";

    /** Receives the rendered (and possibly saved) bitmap, or null on failure. */
    public interface SaveFilteredCallback {
        void onResult(Bitmap bitmap);
    }

    /** Receives 0 when the file was written, -1 on failure. */
    public interface SaveResultCallback {
        void onResult(Integer status);
    }

    public interface MosaicCallback {
        void onResult(Bitmap bitmap);
    }

    public interface ThumbnailCallback {
        void onResult(Bitmap bitmap);
    }

    /**
     * Turns a shot upright (clockwise by orientation), mirrors a front-camera shot when the
     * "mirror" setting is on, crops it centred to one cell of the template and scales it. The
     * template's full picture has the ratio CameraUtils.aspectRatio ("1/1", or "4/3" meaning
     * width:height 3:4) and is split into rows x columns cells; its longest side is the memory
     * tier's size times the stored photo ratio. The input bitmap is recycled.
     */
    public static Bitmap rotateAndCrop(Activity activity, Bitmap bitmap, String memoryTier, int orientation, int cameraId, int rows, int columns) {
        // Rotation is added first and the mirror after it, so the flip acts on the already upright
        // picture and a selfie comes out left-right reversed as seen on screen.
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        CameraInfo.Info info = new CameraInfo.Info();
        new CameraInfo().getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && "Y".equals(PrefUtils.getString(activity, "mirror", "N"))) {
            matrix.postScale(-1, 1);
        }
        // Filtering smooths the rotation. When the matrix changes nothing, Android may hand back
        // bitmap itself, which recycleUnless later guards against.
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        float fullWidth = "1/1".equals(CameraUtils.aspectRatio) ? 1f : 3f;
        float fullHeight = "1/1".equals(CameraUtils.aspectRatio) ? 1f : 4f;
        // Width-to-height ratio of one cell. For "4/3" with 2 rows and 2 columns it is (3/2)/(4/2)
        // = 0.75. For "1/1" with 1 row and 3 columns it is (1/3)/1 ≈ 0.33.
        float cellAspect = (fullWidth / columns) / (fullHeight / rows);
        int cropWidth = upright.getWidth();
        int cropHeight = upright.getHeight();
        // Whichever side is too long gets trimmed. A 4000x3000 shot with cellAspect 0.75 has ratio
        // 1.33 > 0.75, so cropWidth = round(3000 * 0.75) = 2250, starting at x = 875. A 3000x4000
        // shot with cellAspect 1 takes the else branch and keeps 3000x3000, starting at y = 500.
        if ((float) cropWidth / cropHeight > cellAspect) {
            cropWidth = Math.max(1, Math.round(cropHeight * cellAspect));
        } else {
            cropHeight = Math.max(1, Math.round(cropWidth / cellAspect));
        }
        Bitmap cropped = Bitmap.createBitmap(upright, (upright.getWidth() - cropWidth) / 2, (upright.getHeight() - cropHeight) / 2, cropWidth, cropHeight);

        // If the tier gave 1600 and the stored ratio were 0.5, longest would be 800. For "4/3"
        // unit is then 800 / 4 = 200, so a 2x2 template gives cells of 300x400.
        float longest = CameraUtils.getScaledSizeForLevel(activity, memoryTier) * PrefUtils.getFloat(activity, KEY_PHOTO_RATIO, 1f);
        float unit = longest / Math.max(fullWidth, fullHeight);
        // Math.max keeps both sides at least 1, since createScaledBitmap rejects a zero size when
        // many rows or columns meet a small longest side.
        int cellWidth = Math.max(1, Math.round(fullWidth * unit / columns));
        int cellHeight = Math.max(1, Math.round(fullHeight * unit / rows));
        Bitmap cell = Bitmap.createScaledBitmap(cropped, cellWidth, cellHeight, true);

        // Any intermediate can be the same object as cell or as another intermediate.
        // recycleUnless skips the returned one, and its isRecycled check skips an object already
        // freed in an earlier line.
        recycleUnless(bitmap, cell);
        recycleUnless(upright, cell);
        recycleUnless(cropped, cell);
        return cell;
    }

    /**
     * Lays the cells out row by row in a rows x columns grid, draws the emoji of each shot in the
     * cell's lower left corner (emojiIds may be shorter than cells; an id names assets/emoji/),
     * saves this unfiltered picture as storage path + fileName when original photos are kept, and
     * returns it rendered with the filter chain. Runs on the calling (worker) thread.
     */
    public static Bitmap composeEmojiGrid(Activity activity, GPUImageFilter filter, List<Bitmap> cells, List<Integer> emojiIds, int rows, int columns, String fileName) {
        // cells must not be empty, and every cell is assumed to have the first cell's size. A cell
        // of another size is stretched into its slot by the destination rect.
        int cellWidth = cells.get(0).getWidth();
        int cellHeight = cells.get(0).getHeight();
        Bitmap grid = Bitmap.createBitmap(cellWidth * columns, cellHeight * rows, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(grid);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // Stops at the smaller of the cell count and the grid's capacity. Slots without a cell
        // stay transparent, and extra cells are ignored.
        for (int i = 0; i < cells.size() && i < rows * columns; i++) {
            // Cell i goes to column i % columns, row i / columns. With 2 columns, i = 3 lands at
            // column 1, row 1.
            int left = (i % columns) * cellWidth;
            int top = (i / columns) * cellHeight;
            canvas.drawBitmap(cells.get(i), null, new Rect(left, top, left + cellWidth, top + cellHeight), paint);
            if (i < emojiIds.size()) {
                // A missing asset gives null, and the cell is then drawn without an emoji.
                Bitmap emoji = CameraUtils.loadAssetBitmap(activity, "emoji/", String.valueOf(emojiIds.get(i)));
                if (emoji != null) {
                    // Same place and size as the emoji button over the preview: a sixth of the
                    // width, inset by a fiftieth.
                    int size = cellWidth / 6;
                    int margin = cellWidth / 50;
                    // With 300x400 cells the first cell's emoji is 50 px square and 6 px from the
                    // left and bottom edges, spanning (6, 344) to (56, 394). Its height also comes
                    // from cellWidth, so it stays square.
                    int bottom = top + cellHeight - margin;
                    canvas.drawBitmap(emoji, null, new Rect(left + margin, bottom - size, left + margin + size, bottom), paint);
                    // Drawing has already copied the pixels into grid, so the emoji bitmap can be
                    // freed at once.
                    emoji.recycle();
                }
            }
        }
        if (CameraUtils.isOriginalPhotoSave(activity)) {
            // The write result is ignored, so a failed save of the unfiltered copy still lets the
            // filtered picture be returned.
            writeJpeg(grid, CameraUtils.getStoragePath(activity) + fileName);
        }
        // With a null filter result is grid itself, and recycleUnless then leaves it alive.
        Bitmap result = applyFilter(activity, grid, filter);
        if (result != null) {
            recycleUnless(grid, result);
        }
        return result;
    }

    /**
     * Renders the filter (null means none, and the bitmap itself is the result) and, when dir and
     * fileName are not empty, writes the result as a JPEG to dir + fileName (dir ends with "/")
     * and has the media scanner add it. The callback gets the result, or null when the file could
     * not be written.
     */
    public static void saveFilteredBitmap(final Bitmap bitmap, final Context context, final String dir, final String fileName, final GPUImageFilter filter, final SaveFilteredCallback callback) {
        // Every call starts its own thread, so several saves can run at once and finish in any
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap result = applyFilter(context, bitmap, filter);
                // An empty dir or fileName means render only. The callback then gets the rendered
                // bitmap and nothing is written.
                if (!TextUtils.isEmpty(dir) && !TextUtils.isEmpty(fileName)) {
                    if (writeJpeg(result, dir + fileName)) {
                        new MediaScanNotifier(context, dir + fileName);
                    } else {
                        // Null tells the caller the write failed. The rendered bitmap is not
                        // recycled here.
                        result = null;
                    }
                }
                // The anonymous Runnable can only capture a final variable, and result is
                // reassigned above.
                final Bitmap delivered = result;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(delivered);
                    }
                });
            }
        }).start();
    }

    /**
     * Writes the bitmap as a JPEG to dir + fileName and reports 0, or -1 on failure.
     */
    public static void saveBitmap(Bitmap bitmap, Activity activity, String dir, String fileName, final SaveResultCallback callback) {
        // With a null filter the result is the input bitmap, so only the write decides between 0
        // and -1. An empty dir or fileName reports 0 without writing anything.
        saveFilteredBitmap(bitmap, activity, dir, fileName, null, new SaveFilteredCallback() {
            @Override
            public void onResult(Bitmap result) {
                callback.onResult(result != null ? 0 : -1);
            }
        });
    }

    /**
     * Scales to width x height, or, with keepAspect, to the largest size that fits inside it.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int width, int height, boolean keepAspect) {
        if (keepAspect) {
            // The smaller factor keeps both sides inside the box. 4000x3000 into 1000x1000 gives
            // min(0.25, 0.33) = 0.25, so 1000x750.
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            width = Math.round(bitmap.getWidth() * scale);
            height = Math.round(bitmap.getHeight() * scale);
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
    }

    /**
     * Scales the bitmap to targetWidth (keeping its aspect) and pixelates it into square blocks of
     * blockPx.
     */
    public static void applyMosaicAsync(final Bitmap bitmap, final int blockPx, final int targetWidth, final MosaicCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int width = Math.max(1, targetWidth);
                // Height follows the source aspect. A 4000x3000 source at targetWidth 1000 gives
                // 750.
                int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
                // One pixel per block. With blockPx 20 that is 50x37, since 750 / 20 rounds down.
                // blockPx must be positive: zero throws ArithmeticException on the worker, and the
                // callback never runs.
                Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / blockPx), Math.max(1, height / blockPx), true);
                // Scaling back up without filtering turns each small pixel into a hard-edged
                // block. The blocks are exactly square only when blockPx divides both sides: here
                // 20 px wide but about 20.3 px high.
                final Bitmap mosaic = Bitmap.createScaledBitmap(small, width, height, false);
                recycleUnless(small, mosaic);
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(mosaic);
                    }
                });
            }
        }).start();
    }

    /**
     * Makes the blurred background: a copy 1/factor of the size, smoothed by shrinking it eight
     * times more and scaling it back up with filtering.
     */
    public static void createThumbnailAsync(Activity activity, final Bitmap bitmap, final int factor, final ThumbnailCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // factor must be positive. A 1080x1920 source with factor 4 gives 270x480, and the
                // tiny copy is 33x60.
                int width = Math.max(1, bitmap.getWidth() / factor);
                int height = Math.max(1, bitmap.getHeight() / factor);
                Bitmap tiny = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / 8), Math.max(1, height / 8), true);
                // Filtered upscaling of the tiny copy spreads each pixel over about eight, which
                // gives the blur.
                final Bitmap thumbnail = Bitmap.createScaledBitmap(tiny, width, height, true);
                recycleUnless(tiny, thumbnail);
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(thumbnail);
                    }
                });
            }
        }).start();
    }

    /**
     * A null filter returns the same object, so callers must not recycle the input when they get
     * it back. Otherwise a new GPUImage renders a separate bitmap on every call.
     */
    private static Bitmap applyFilter(Context context, Bitmap bitmap, GPUImageFilter filter) {
        if (filter == null) {
            return bitmap;
        }
        GPUImage gpuImage = new GPUImage(context);
        gpuImage.setFilter(filter);
        return gpuImage.getBitmapWithFilterApplied(bitmap);
    }

    /**
     * Writes a JPEG of quality 100; false when the bitmap or the file cannot be written.
     */
    private static boolean writeJpeg(Bitmap bitmap, String path) {
        // Starts as null so finally can tell that opening the file failed and skip close.
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // compress reports false when encoding fails. That value, not the absence of an
            // exception, decides the result.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return written;
        } catch (Exception e) {
            // Any exception counts as failure, including a file that cannot be created or a null
            // bitmap.
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Both checks matter: the first spares the bitmap being kept, and the second avoids recycling
     * one that an earlier call already freed.
     */
    private static void recycleUnless(Bitmap bitmap, Bitmap kept) {
        if (bitmap != kept && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private static void postToMain(Runnable runnable) {
        // A Handler bound to the main looper makes this work from any thread. The runnable runs
        // later, never inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
