/*
 * Holds the string names that screens pass to the Umeng MobclickAgent and to FirebaseAnalytics.
 * The event constants go in as the event-name argument of MobclickAgent.onEvent and
 * FirebaseAnalytics.logEvent, so one tap is counted under the same name in both services. A few
 * keys such as POSITION instead name a value inside an event's HashMap or Bundle. The class keeps
 * no state and checks none of the strings, so editing a value quietly starts a new event series in
 * both services while old counts stay under the old name.
 */
package com.zalvilor.android.hicamera;

/**
 * All members are static final String fields with constant initializers, so the compiler copies
 * each value into every class that reads it; a changed value takes effect only in callers that are
 * recompiled.
 */
public class AnalyticsEvents
{
    /**
     * For most event names here the value is the constant's name in lowercase, so an event seen in
     * a report can be matched to its constant by upper-casing it.
     */
    public static final String BTN_MOSAIC = "btn_mosaic";
    public static final String BTN_RANDOM = "btn_random";
    //滤镜
    public static final String BTN_FILTER = "btn_filter";
    //分享按钮
    public static final String BTN_SHARE = "btn_share";
    //保存按钮
    public static final String BTN_SAVE  ="btn_save";
    //切换前后置摄像头
    public static final String BTN_SWITCH_CAMERA = "btn_switch_camera";
    //取消滤镜
    public static final String CANCEL_FILTER = "cancel_filter";
    //切换滤镜
    public static final String SWITCH_FILTER = "switch_filter";
    public static final String BTN_SETTING = "btn_setting";
    //闪光灯开关
    public static final String BTN_FLASH = "btn_flash";
    public static final String BTN_TAKEPHOTO_INTERVAL = "btn_takephoto_interval";
    //暗角滤镜
    public static final String BTN_VIGNETTE = "btn_vignette";
    // 拍照按钮统计
    public static final String BTN_TAKEPHOTO = "btn_takephoto";
    // 点击屏幕按钮拍照的次数
    public static final String CAMERA_BTN_TAKEPHOTO = "camera_btn_takephoto";
    //点击音量键拍照次数
    public static final String CAMERA_VOLUME_TAKEPHOTO = "camera_volume_takephoto";
    //相机界面下操作菜单滑出
    public static final String CAMERA_MENU = "camera_menu";
    public static final String CAMERA_EMOJI = "camera_emoji";
    //美化操作
    public static final String EDITOR_BTN_ADJUST = "editor_btn_adjust";
    // 点击相册按钮次数
    public static final String BTN_GALLERY = "btn_gallery";
    // 点击模式按钮次数
    public static final String BTN_MOSAIC_ITEM = "btn_mosaic_item";
    //点击滤镜按钮次数
    public static final String BTN_FILTER_ITEM = "btn_filter_item";
    //收藏界面点击收藏按钮次数
    public static final String BTN_FILTER_ITEM_FAVRIOTE = "btn_filter_item_favriote";
    // 文件夹进入次数
    public static final String GALLERY_BTN_FOLDER_ITEM = "gallery_btn_folder_item";
    //删除点击次数
    public static final String GALLERY_BTN_DEL = "gallery_btn_del";
    //多选删除进入次数
    public static final String GALLERY_BTN_MULTISELECT = "gallery_btn_multiselect";
    //长按多选生效次数
    public static final String GALLERY_BTN_LC_MULTISELECT = "gallery_btn_lc_multiselect";
    // 设置界面：给予评价，不再询问
    public static final String SETTING_RATE_BTN_LATER = "setting_rate_btn_later";
    // 设置界面：给予评价，立即评分
    public static final String SETTING_RATE_BTN_RATE = "setting_rate_btn_rate";
    // 相机界面：给予评价，不再询问
    public static final String RATE_BTN_LATER  = "rate_btn_later";
    // 相机界面：给予评价，立即评分
    public static final String RATE_BTN_RATE = "rate_btn_rate";
    //原图开关(原图打开的次数)
    public static final String BTN_ORIGINALPHOTO_OPEN = "btn_originalphoto_open";
    // 调整拍照分辨率
    public static final String BTN_PHOTOSIZE = "btn_photosize";
    // 评级页面的开启次数
    public static final String BTN_RATE = "btn_rate";
    // 讨论爱丽丝按钮
    public static final String BTN_CONTACTUS = "btn_contactus";
    //点击贴纸图标
    public static final String EDIT_BTN_STICKER_ADD = "edit_btn_sticker_add";
    /**
     * WatermarkActivity logs this when a watermark cell is clicked, with the clicked grid position
     * attached under POSITION in both the Umeng parameter map and the Firebase Bundle.
     */
    public static final String BTN_WATERMARK_ADD = "btn_watermark_add";

    //慧说图标
    public static final String EDIT_BTN_SNAPWORD_ADD = "edit_btn_snapword_add";
    /**
     * The remove names are separate strings from the matching add names, so adds and removes are
     * counted apart and never cancel each other out.
     */
    public static final String BTN_WATERMARK_REMOVE = "btn_watermark_remove";
    public static final String BTN_SNAPWORD_REMOVE = "btn_snapword_remove";


    //_____________________点击后次数（number）文件夹内
    public static final String GALLERY_BTN_SHARE = "gallery_btn_share";
    //_____________________点击后次数（number）文件夹内
    public static final String GALLERY_BTN_SNAPWORD_ADD = "gallery_btn_snapword_add";
    //_____________________点击后次数（number）文件夹内
    public static final String GALLERY_BTN_STICKER_ADD = "gallery_btn_sticker_add";
    //_____________________点击后次数（number）文件夹内
    public static final String GALLERY_BTN_WATERMARK_ADD = "gallery_btn_watermark_add";
    //_____________________图标点击保存次数(number)文件夹内
    public static final String GALLERY_BTN_SAVE = "gallery_btn_save";
    //_____________________点击后次数（number）全屏界面
    public static final String BTN_DELETE = "btn_delete";
    //_____________________长按点击删除次数（number）文件夹内
    public static final String GALLERY_BTN_DELETE = "gallery_btn_delete";
    public static final String BTN_EDIT = "btn_edit";
    //_____________________点击次数（number）文件夹内
    public static final String GALLERY_BTN_WATERMARK_REMOVE = "gallery_btn_watermark_remove";
    /**
     * GALLERY_-prefixed names are distinct strings from their BTN_ or EDIT_ counterparts, so the
     * same kind of action in the gallery and elsewhere ends up in two separate counts.
     */
    public static final String GALLERY_BTN_VIGNETTE = "gallery_btn_vignette";

    public static final String GALLERY_BTN_SNAPWORD_REMOVE = "gallery_btn_snapword_remove";

    public static final String EDIT_SQUARE = "edit_square";
    public static final String BTN_BLUR = "btn_blur";
    public static final String BTN_MASAIKE = "btn_masaike";
    public static final String BTN_COLOR = "btn_color";

    /**
     * Adding and removing the square each get their own name, and GALLERY_BTN_SQUARE is a third,
     * independent name.
     */
    public static final String BTN_SQUARE_REMOVE = "btn_square_remove";
    public static final String BTN_SQUARE_ADD = "btn_square_add";
    public static final String GALLERY_BTN_SQUARE = "gallery_btn_square";
    //_____________________点击后次数（number）全屏界面
    public static final String EDIT_BTN_BLUR  = "edit_btn_blur";
    //_____________________点击后次数（number）全屏界面
    public static final String EDIT_BTN_MASAIKE = "edit_btn_masaike";
    //点击颜色按钮次数(number)--全屏
    public static final String GALLERY_BTN_COLOR = "gallery_btn_color";
    //图标点击保存次数(number)--全屏
    public static final String GALLERY_SQUARE_BTN_SAVE = "gallery_square_btn_save";

    /**
     * BTN_ADJUST and the three value buttons under it are four separate event names, each counted
     * on its own.
     */
    public static final String BTN_ADJUST = "btn_adjust";
    public static final String BTN_SATURATION = "btn_saturation";
    public static final String BTN_EXPOSURE = "btn_exposure";
    public static final String BTN_CONTRAST = "btn_contrast" ;

    //_____________________图标点击次数(number)文件夹内
    public static final String GALLERY_BTN_ADJUST  = "gallery_btn_adjust";
    /**
     * Gallery counterparts of the three value names above: same suffixes with a gallery_ prefix,
     * so they never merge with the BTN_ counts.
     */
    public static final String GALLERY_BTN_SATURATION  = "gallery_btn_saturation";
    public static final String GALLERY_BTN_EXPOSURE = "gallery_btn_exposure";
    public static final String GALLERY_BTN_CONTRAST = "gallery_btn_contrast";

    //_____________________点击翻转图标开关时各自的次数(number)
    public static final String SWITCH_MIRROR = "switch_mirror";

    //_____________________打开静音开关的次数(number)
    public static final String SWITCH_MUTE = "switch_mute";
    //_____________________打开拍照的开关的次数(number)
    public static final String SWITCH_CLICK_SCREEN_TAKE_PHOTO = "switch_click_screen_take_photo";
    //_____________________打开音量键拍照开关的次数(number)
    public static final String SWITCH_VOLUME_TAKE_PHOTO = "switch_volume_take_photo";

    //调起分享界面次数，
    public static final String BTN_SHARE_ALICE = "btn_share_alice";
    //开启水印
    public static final String SWITCH_STAMP = "switch_stamp";
    //点击水印次数
    public static final String BTN_STAMP = "btn_stamp";
    //全屏滤镜
    public static final String EDIT_FILTER = "edit_filter";
    /**
     * 分享时各个渠道的次数
     */
    public static final String SHARE_CHANNEL = "share_channel";
    public static final String LIKE_ALICE = "like_alice";
    //_____________________点击收藏按钮次数(number)全屏界面
    public static final String BTN_COLLECTED = "btn_collected";
    // 更改图片存储路径
    public static final String GALLERY_BTN_PIC_STORAGE = "gallery_btn_pic_storage";

    /**
     * The _pvw name, GALLERY_BTN_PIC_STORAGE and CHANGE_STORAGE_PATH are three distinct strings,
     * each counted separately.
     */
    public static final String GALLERY_BTN_PIC_STORAGE_PVW ="gallery_btn_pic_storage_pvw";
    public static final String CHANGE_STORAGE_PATH = "change_storage_path";
    //弹出apk升级提示
    public static final String UPDATE_APK = "update_apk";
    //编辑界面：点击旋转图标
    public static final String EIDT_BTN_ROTATE = "eidt_btn_rotate";
    //编辑界面：点击剪裁图标
    public static final String EIDT_BTN_CROP = "eidt_btn_crop";
    //编辑界面：点击涂鸦图标
    public static final String EIDT_BTN_SCRAWL = "eidt_btn_scrawl";
    public static final String PREVIEW_PHOTO_INFO = "preview_photo_info";
    //_____________________其中展示照片信息的次数(number)文件夹内
    public static final String ALBUM_PHOTO_INFO = "album_photo_info";
    //去水印开关的次数
    public static final String REMOVE_WATER_MARK = "remove_water_mark";
    //相机美颜
    public static final String CAMERA_BEAUTY_FILTER = "camera_beauty_filter";
    public static final String SET_WALL_PAPER = "set_wall_paper";
    //充电锁屏使用的次数（充电多少次）
    public static final String CHARGE_LOCK_SCREEN = "charge_lock_screen";
    /**
     * Differs from CHARGE_LOCK_SCREEN only by the camera_ prefix, which is enough to make it a
     * separate event.
     */
    public static final String CAMERA_CHARGE_LOCK_SCREEN = "camera_charge_lock_screen";
    // 分享时间
    public static final String SHARE_TIME = "share_time";
    // 分享类型
    public static final String SHARE_TYPE = "share_type";
    /**
     * This is a parameter key, not an event name. WatermarkActivity stores the clicked 0-based
     * position under it as a decimal string, for example "0" for the first cell, in both the Umeng
     * map and the Firebase Bundle.
     */
    public static final String POSITION = "position";

    /**
     * The value is the camelCase "filterType", unlike the snake_case strings around it, so
     * anything that reads this parameter must use exactly that spelling.
     */
    public static final String FILTER_TYPE = "filterType";

    /**
     * CHANNEL_NAME and CHANNEL_NAME_CAMEL hold the same words in snake_case and in camelCase. They
     * are different keys, and data logged under one is not found under the other.
     */
    public static final String CHANNEL_NAME = "channel_name";

    /**
     * INTERVAL and COLORVALUE are bare lowercase keys without a btn_ or screen prefix, the same
     * form as POSITION.
     */
    public static  final String INTERVAL = "interval";
    public static  final String COLORVALUE = "colorvalue";
    public static  final String CHANNEL_NAME_CAMEL = "channelName";
    //商店地址
    public static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.zalvilor.android.hicamera";

    /**
     * Beauty levels zero through three each have their own event name rather than one event with a
     * level parameter, so each level is counted separately.
     */
    public static final String CAMERA_BEAUTY_ZERO = "camera_beauty_zero";
    //相机美颜程度1开启次数
    public static final String CAMERA_BEAUTY_ONE = "camera_beauty_one" ;
    //相机美颜程度2开启次数
    public static final String CAMERA_BEAUTY_TWO = "camera_beauty_two";
    //相机美颜程度3开启次数
    public static final String CAMERA_BEAUTY_THREE = "camera_beauty_three";
}
