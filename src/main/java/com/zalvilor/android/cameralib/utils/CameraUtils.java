/*
 * Collects stateless helpers used across screens, plus three shared static fields that screens
 * read and write directly: the handed-over bitmap, the language code and the crop ratio. Settings
 * go through PrefUtils as the strings "1"/"2" or as a float, with a default when nothing is
 * stored. The image helpers work in two steps, reading the bounds first and doing a sampled decode
 * second. The layout helpers size a preview frame or image from the image's aspect and the space
 * around it, and those that read measured sizes must run after measurement.
 */
package com.zalvilor.android.cameralib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvilor.android.hicamera.AppHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the camera, editor and gallery screens: units and screen size, the
 * storage folder, the camera settings kept in PrefUtils, bitmaps from assets and files, sizing of
 * the preview frames and the bottom panels. cachedBitmap hands the current picture from one
 * screen to the next.
 */
public class CameraUtils {
    /** The picture handed from one screen to the next. */
    public static Bitmap cachedBitmap = null;
    /** The device's language code, e.g. "en" or "ja". Never null. */
    public static String language = Locale.getDefault().getLanguage();
    /** Crop ratio of the current shot, "1/1" or "4/3"; set by the camera from the template. */
    public static String aspectRatio = "4/3";

    /** Told when slideUp has opened a panel. */
    public interface ViewListener {
        /**
         * Called by slideUp right after the slide starts, not when it ends.
         */
        void onPanelShown(View v);
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.625 is
        // 26.25, which gives 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int spToPx(Context context, float sp) {
        // Same rounding as dpToPx, but with scaledDensity, which follows the user's font size
        // setting.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /** Screen width (x) and height (y) in pixels. */
    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /**
     * The folder photos are saved in, ending with "/". SelectStorageActivity stores a chosen
     * folder in PrefUtils under the key "storage_path"; without one it is AppHelper's app folder
     * on external storage. The folder is created when missing.
     */
    public static String getStoragePath(Context context) {
        // An empty stored value means no folder was chosen, the same as no value at all.
        String path = PrefUtils.getString(context, "storage_path", "");
        if (TextUtils.isEmpty(path)) {
            // The root is filled in before getAppStorageDir is asked for the folder, and only when
            // it is still null.
            if (AppHelper.storageRoot == null) {
                AppHelper.storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            path = AppHelper.getAppStorageDir();
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Normalises to one trailing slash so callers can append a file name, e.g. "/sdcard/X"
        // becomes "/sdcard/X/".
        return path.endsWith("/") ? path : path + "/";
    }

    /** The current time as "yyyyMMdd_HHmmss", used as a file name. */
    public static String getTimestampString() {
        // Locale.US keeps the digits ASCII under any device locale, so the names sort by time.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /** Longest side a picture is decoded or drawn at for memory tier "1", "2" or "3". */
    public static int getScaledSizeForLevel(Context context, String memoryTier) {
        if ("1".equals(memoryTier)) {
            return 800;
        } else if ("2".equals(memoryTier)) {
            return 960;
        }
        // Tier "3", or any other value including null, gives 1280.
        return 1280;
    }

    /**
     * Power-of-two sample size for decoding a width x height picture so that its longest side
     * stays at least targetSize.
     */
    public static int calculateInSampleSize(Activity activity, int width, int height, int targetSize) {
        int longest = Math.max(width, height);
        int inSampleSize = 1;
        // Halves while the next halving still leaves at least targetSize: 4000 x 3000 with target
        // 1280 stops at 2, since 4000 / 4 = 1000 is too small.
        while (longest / (inSampleSize * 2) >= targetSize) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static boolean isMute(Context context) {
        // Nothing stored counts as "1", so the shutter sound is on by default.
        return "2".equals(PrefUtils.getString(context, "mute", "1"));
    }

    /** "2" turns the shutter sound off, "1" turns it on. */
    public static void setMute(Context context, String value) {
        PrefUtils.putString(context, "mute", value);
    }

    public static boolean isOriginalPhotoSave(Context context) {
        // Nothing stored counts as "1", so originals are not saved by default.
        return "2".equals(PrefUtils.getString(context, "original_photo_save", "1"));
    }

    /** "2" for on, "1" for off. */
    public static void setOriginalPhotoSave(Context context, String value) {
        PrefUtils.putString(context, "original_photo_save", value);
    }

    /** Stores the photo-size ratio: 1 (high), 0.8 (middle) or 0.5 (low). */
    public static void setPhotoRatio(Context context, float ratio) {
        PrefUtils.putFloat(context, "photo_ratio", ratio);
    }

    /** The stored photo-size ratio as "high", "middle" or "low"; high when none is stored. */
    public static String getPhotoQuality(Context context) {
        float ratio = PrefUtils.getFloat(context, "photo_ratio", 1f);
        // The thresholds put in-between values in the lower tier: 0.9 reads as middle and 0.7 as
        // low.
        if (ratio >= 1f) {
            return "high";
        } else if (ratio >= 0.8f) {
            return "middle";
        }
        return "low";
    }

    /** Opens the store page of packageName, on the web when no store app handles it. */
    public static void openAppInStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // When no installed app handles the store scheme, the same page opens through its web
        // address instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        context.startActivity(intent);
    }

    /** Shows assets/folder + name + ".png" in imageView. The last parameter is not used. */
    public static void loadImageFromAsset(Context context, String folder, String name, ImageView imageView, String unused) {
        imageView.setImageBitmap(loadAssetBitmap(context, folder, name));
    }

    /** Decodes assets/folder + name + ".png", e.g. "emoji/" + "12"; null if it can't be read. */
    public static Bitmap loadAssetBitmap(Context context, String folder, String name) {
        try {
            // A missing or unreadable asset throws IOException and yields null; a file that isn't
            // a picture makes decodeStream return null.
            InputStream in = context.getAssets().open(folder + name + ".png");
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Decodes the file with a power-of-two sample size so that its longest side is at most
     * maxSize. Null when the file can't be decoded. The bitmap is mutable, since PreviewActivity
     * draws the watermark into it.
     */
    public static Bitmap loadSampledBitmap(Context context, String path, int maxSize) {
        int[] bounds = getImageBounds(context, path);
        // Stops before decoding a file whose header can't be read.
        if (bounds[0] <= 0 || bounds[1] <= 0) {
            return null;
        }
        int inSampleSize = 1;
        // Doubles until the longest side fits: 4000 px with maxSize 1280 needs 4, which gives 1000
        // px.
        while (Math.max(bounds[0], bounds[1]) / inSampleSize > maxSize) {
            inSampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        options.inMutable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Width and height of the image file, {0, 0} when it can't be read. */
    public static int[] getImageBounds(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A failed decode leaves the out fields at -1, which the clamp turns into 0.
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    /**
     * The image size {w, h} scaled down, aspect kept, to fit inside viewSize. An image that
     * already fits keeps its size.
     */
    public static int[] computeScaledSize(int[] imageSize, int[] viewSize) {
        // The min with 1 stops upscaling: {4000, 3000} in {1080, 1200} scales by 0.27 to {1080,
        // 810}, while {500, 400} stays as it is.
        float scale = Math.min(1f, Math.min((float) viewSize[0] / imageSize[0], (float) viewSize[1] / imageSize[1]));
        return new int[]{(int) (imageSize[0] * scale), (int) (imageSize[1] * scale)};
    }

    /** Clockwise rotation from the file's EXIF orientation: 0, 90, 180 or 270. */
    public static int getExifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Flipped and transposed orientations are not rotations and, like a missing tag, give
            // 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file also counts as no rotation.
            return 0;
        }
    }

    /** File path of a file: or content: uri; null when it has none. */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // A provider without the DATA column reports -1, and an empty result fails
                // moveToFirst; both leave path null.
                if (column >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(column);
                }
                // Closed whether or not a row was read.
                cursor.close();
            }
        }
        // Other schemes skip both branches and also give null.
        return path;
    }

    /** Deletes the file and its MediaStore row. */
    public static void deleteImageByPath(Context context, String path) {
        // The file goes first, then the MediaStore row whose DATA column equals the exact path, so
        // a path written differently matches no row.
        new File(path).delete();
        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + " = ?", new String[]{path});
    }

    /** The launcher icon of an installed app, null when it isn't installed. */
    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Square-mode backgrounds: "square" (toggle), "blur", "mosaic", then colours (hex, no '#'). */
    public static String[] getColorPalette() {
        // Entries 0 to 2 are modes, not colours; from index 3 on, the values need a '#' prefix
        // before Color.parseColor accepts them.
        return new String[]{"square", "blur", "mosaic", "ffffff", "000000", "9e9e9e", "f44336",
                "e91e63", "ff4081", "9c27b0", "3f51b5", "2196f3", "00bcd4", "4caf50", "cddc39",
                "ffeb3b", "ff9800", "795548"};
    }

    /** Brush colours for scrawling (hex, no '#'). */
    public static String[] getAltColorPalette() {
        // Every entry is a colour, in the same hex form, with no mode entries.
        return new String[]{"ff4081", "ffffff", "000000", "9e9e9e", "f44336", "ff9800", "ffeb3b",
                "4caf50", "00bcd4", "2196f3", "3f51b5", "9c27b0", "795548"};
    }

    /**
     * Sizes target to the largest imageWidth x imageHeight rectangle (aspect kept) that fits in
     * availWidth x availHeight, centred in container.
     *
     * @return the fitted width. CropActivity derives the height from it with the image's aspect;
     * the others use it as the preview's size (PreviewActivity's watermark and EditImageActivity's
     * overlay are a fifth of it), for which width serves as well as any side, while the longest
     * side would break CropActivity for portrait images.
     */
    public static int fitAspectLayout(int availWidth, int availHeight, ViewGroup container, View target,
                                      int imageWidth, int imageHeight) {
        int width = availWidth;
        // Fits by width first: 1080 x 1500 for a 3000 x 4000 image gives 1080 x 1440. The long
        // product keeps large sizes from overflowing int. imageWidth and imageHeight must be
        // positive.
        int height = (int) ((long) availWidth * imageHeight / imageWidth);
        // An image that is too tall falls back to fitting by height: a 3000 x 5000 image gets 900
        // x 1500.
        if (height > availHeight) {
            height = availHeight;
            width = (int) ((long) availHeight * imageWidth / imageHeight);
        }
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        lp.width = width;
        lp.height = height;
        // Old margins would shift the target off centre, so they are cleared.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).setMargins(0, 0, 0, 0);
        }
        if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).gravity = Gravity.CENTER;
        }
        // A LinearLayout centres its children through its own gravity rather than through the
        // child's params.
        if (container instanceof LinearLayout) {
            ((LinearLayout) container).setGravity(Gravity.CENTER);
        }
        // setLayoutParams is needed to request a new layout with the changed size.
        target.setLayoutParams(lp);
        return width;
    }

    /** Makes frame the largest square that fits in container, centred; returns its side. */
    public static int fitSquareLayout(LinearLayout container, FrameLayout frame) {
        // Measured sizes are 0 until the container has been measured, which would give a side of
        // 0, so call this after layout.
        int side = Math.min(container.getMeasuredWidth(), container.getMeasuredHeight());
        ViewGroup.LayoutParams lp = frame.getLayoutParams();
        lp.width = side;
        lp.height = side;
        frame.setLayoutParams(lp);
        container.setGravity(Gravity.CENTER);
        return side;
    }

    /**
     * For a square image in the square frame sized by fitSquareLayout: fills the frame but for an
     * equal margin of a tenth of its side, so the square background shows around it.
     */
    public static void applyCenteredMargin(FrameLayout frame, ImageView image) {
        // Reads the pixel width that fitSquareLayout set: a side of 1000 gives a margin of 100 and
        // an 800 x 800 image, while a MATCH_PARENT width of -1 would give 0.
        int margin = frame.getLayoutParams().width / 10;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        lp.setMargins(margin, margin, margin, margin);
        image.setLayoutParams(lp);
    }

    /** Opens a bottom panel, sliding it in from below, and tells listener (when not null). */
    public static void slideUp(View panel, ViewListener listener) {
        panel.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(200);
        panel.startAnimation(animation);
        if (listener != null) {
            // Runs immediately, while the slide is still playing.
            listener.onPanelShown(panel);
        }
    }

    /** Closes a bottom panel. */
    public static void slideDown(View panel) {
        // Cancels a slide-up still in progress before the panel is hidden.
        panel.clearAnimation();
        panel.setVisibility(View.GONE);
    }

    /** Distance in pixels between the first two pointers. */
    public static float getPinchDistance(MotionEvent event) {
        // Needs at least two pointers down; pointers at (0, 0) and (30, 40) give 50.
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
