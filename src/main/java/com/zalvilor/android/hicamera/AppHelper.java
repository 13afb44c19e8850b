/*
 * Shared constants and static state for the app: shot-mode numbers, limits, SharedPreferences key
 * names, the global photo list, collected paths and the storage root. It also provides helpers to
 * decode a raw resource into a bitmap and to format or parse dates with a caller-given pattern.
 * allPhotos, collectedPaths and storageRoot start as null and nothing here sets them or
 * synchronizes access to them, so other code must assign them before use.
 */
package com.zalvilor.android.hicamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.zalvilor.android.gallery.GalleryImage;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AppHelper {
    //拍照模式相关
    public static final int SHOT_MODE_SINGLE = 0;
    public static final int SHOT_MODE_RANDOM = 1;
    public static final int SHOT_MODE_FILTER = 2;
    public static final int SHOT_MODE_SHARE = 3;
    public static final int SHOT_MODE_SAVE = 4;
    public static final int TIMER_MAX_SECONDS = 20;//最大的延时拍照时间
    public static final int CAMERA_REQUEST_CODE = 118;//打开相机Activity时候的返回标识
    public static final int PADDING_DP = 16;//PagerMenu的间隔
    public static final int SPAN_COUNT = 2;//一行选择滤镜的效果
    public static final int MAX_SHOTS = 30;

    //用于从继承自BaseActivity的Activity判断权限的使用
    public static final String PREF_CAMERA_PERMISSION_ASKED = "permission_camera_is_first_request";
    public static final String PREF_SDCARD_PERMISSION_ASKED = "permission_sdcard_is_first_request";
    public static final String PREF_LOCATION_PERMISSION_ASKED = "permission_location_is_first_request";//是否是第一次请求

    public static final String PREF_GUIDE_SHOWN = "guidepricture_hasshowed";

    //连拍间隔
    public static final String PREF_CONTINUOUS_INTERVAL = "continuous_shooting_interval";
    //单击屏幕拍照
    public static final String PREF_SCREEN_TAP_CAPTURE = "screen_click_to_take_picture";
    //音量键拍照
    public static final String PREF_VOLUME_KEY_CAPTURE = "volume_key_to_take_picture";
    //已收藏的图片
    public static final String PREF_COLLECTED_PICS = "collected_pics";
    //已启动app的次数
    public static final String PREF_LAUNCH_COUNT = "launch_count";

    public static List<GalleryImage> allPhotos = null; //全局图片列表

    //当前收藏的图片列表
    public static CollectedPicPathArrayList<String> collectedPaths = null;

    public static String storageRoot = null; // 存储的根目录

    /**
     * Appends a fixed app-specific relative path to storageRoot. If storageRoot is still null,
     * string concatenation turns it into the text "null", so the result starts with
     * "null/Android/..." instead of throwing.
     */
    public static String getAppStorageDir(){
        return storageRoot+"/" +
                "Android/data/com.zalvilor.android.hicamera/Alice";
    }

    /**
     * Decodes the raw resource as ARGB_8888, which is 4 bytes per pixel, and returns null if
     * BitmapFactory cannot decode the stream. The stream is closed after decoding, and a failure
     * to close is ignored so the caller still gets the bitmap.
     */
    public static Bitmap decodeRawImage(Context context, int id) {
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inPurgeable = true;
        opts.inInputShareable = true;

        // Get bitmap
        InputStream stream = context.getResources().openRawResource(id);
        bitmap = BitmapFactory.decodeStream(stream, null, opts);
        try {
            stream.close();
        } catch (IOException ignored) {
        }
        return bitmap;
    }

    /**
     * A new SimpleDateFormat is built on every call, so no formatter instance is ever shared
     * between threads.
     */
    public static String formatDate(Date date, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);

        return dateFormat.format(date);
    }

    /**
     * Null or empty input throws ParseException with error offset 1 before any parsing. Otherwise
     * parse throws when the start of the text does not match the pattern, and any text left after
     * a match is ignored.
     */
    public static Date parseDate(String date, String pattern) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);

        if (TextUtils.isEmpty(date)) {
            throw new ParseException("解析错误", 1);
        }

        return dateFormat.parse(date);
    }
}
