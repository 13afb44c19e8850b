/*
 * Runs the camera screen: onCreate builds the views, capture stays off until the camera permission
 * callback turns it on, and taps, swipes, pinches and volume keys become captures, filter changes
 * and zoom steps. A capture goes from startCapture through the main-thread handler to
 * captureFrame. Each non-null cell bitmap from the capture callback is collected until the current
 * template's rows × columns are held. A background thread then combines them with the recorded
 * emoji, and the handler saves the result, copies EXIF tags and opens PreviewActivity.
 * captureIndex, capturedBitmaps, emojiIds, continuousCapturing and paused are shared across these
 * steps, and onPause sets paused so a running multi-cell sequence stops until the next capture
 * request. Panels for filters, templates and adjustments slide over the bottom bar, while
 * location, settings and analytics events are handled alongside.
 */
package com.zalvilor.android.hicamera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zalvilor.android.cameralib.BitmapUtils;
import com.zalvilor.android.cameralib.CameraController;
import com.zalvilor.android.cameralib.FilterAdapterHelper;
import com.zalvilor.android.cameralib.FilterRecyclerView;
import com.zalvilor.android.cameralib.FilterType;
import com.zalvilor.android.cameralib.GridTypeAdapter;
import com.zalvilor.android.cameralib.TemplateInfo;
import com.zalvilor.android.cameralib.ButtonAnimator;
import com.zalvilor.android.cameralib.SensorHub;
import com.zalvilor.android.cameralib.ToastUtils;
import com.zalvilor.android.cameralib.callback.CaptureCallback;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.utils.CommonDialog;
import com.zalvilor.android.cameralib.utils.Logger;
import com.zalvilor.android.cameralib.utils.PrefUtils;
import com.zalvilor.android.hicamera.b.LocationSaver;
import com.zalvilor.android.hicamera.screenlock.ChargeLockService;
import com.zalvilor.android.hicamera.view.RectView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraActivity extends BaseActivity implements View.OnClickListener, CameraUtils.ViewListener {

    /**
     * Message code for taking the next frame; startCapture sends it at once when no delay is set,
     * and runContinuousShot sends it when the countdown ends.
     */
    private static final int MSG_CAPTURE_FRAME = 0x3;
    private CameraController cameraController;
    /**
     * Number of cells the current template needs, rows × columns, set in templateListener; it
     * starts at 1 to match the 1 × 1 default template, and handler case 0 starts composition once
     * capturedBitmaps reaches this size.
     */
    private int photoCount = 1;
    /**
     * Zero-based count of cells already captured in the running sequence. Handler case 0 adds one
     * per stored frame, and it goes back to 0 after composition, on a template pick, or when
     * startCapture begins a fresh capture. It also picks the cell that rectView highlights.
     */
    private int captureIndex = 0;
    /**
     * Filled with twelve entries by initTemplates before onCreate builds the template grid
     * adapter; the adapter's click position indexes straight into this array.
     */
    private TemplateInfo[] templates = null;
    /**
     * Starts as the 1 × 1, 3:4 template from initDefaultTemplate and is later replaced by an
     * element of templates; its rows and columns size every capture and the composed grid.
     */
    private TemplateInfo currentTemplate = null;
    // 存放当前各个位置的bitmap
    private List<Bitmap> capturedBitmaps = null;
    /**
     * Written by the composition thread in handler case 0, read by savePhotoAndPreview when
     * message 2 arrives on the main thread, and set back to null once the save callback runs.
     */
    private Bitmap resultBitmap = null;
    /**
     * True while a multi-cell template still has cells to fill; startCapture sets it, and it is
     * cleared when the last cell arrives or a template is picked. templateListener ignores picks
     * while it is true.
     */
    private boolean continuousCapturing = false;
    /**
     * Set by onPause only when a sequence is in progress; it blocks MSG_CAPTURE_FRAME and
     * automatic continuation, and startCapture or the camera permission callback clears it so the
     * same sequence can resume.
     */
    private boolean paused = false;
    /**
     * Both flags are reloaded from preferences each time the camera permission is granted:
     * tap-on-preview capture defaults to off, volume-key capture to on.
     */
    private boolean screenClickToTake = false;
    private boolean volumeKeyToTake = false;
    private CircleProgressBar circleProgress = null;
    /**
     * System touch slop in pixels; touchListener treats movement below it as a tap and movement
     * beyond it as a swipe.
     */
    private int touchSlop = 0;
    // 补光模式: 0 屏幕补光关, 1 屏幕补光开, 2 闪光灯关, 3 闪光灯开
    private int flashMode = 0;
    /**
     * Whether the emoji button is shown; while true, captureFrame records currentEmoji in emojiIds
     * for every cell so the composition can draw it.
     */
    private boolean emojiVisible = false;
    // 连拍时间间隔,0,2,5
    private int continuousInterval = 0;
    /**
     * Cell indicator for the current template; updateLayoutForTemplate shows it only when the
     * template has more than one cell.
     */
    private RectView rectView = null;
    private LinearLayout actionBar;
    /**
     * Tracks whether the five top-menu buttons are slid out; it flips only when a menu tap is
     * accepted.
     */
    private boolean menuExpanded = false;
    /**
     * Follows setCaptureEnabled and the 200 ms re-enable in captureFrame; onKeyDown checks it so
     * volume keys cannot start a capture while one is still running.
     */
    private boolean captureEnabled = true;
    private View menuBar;
    private GLSurfaceView previewSurface;
    private LocationClient locationClient = null;
    /**
     * Timestamped name handed to composeEmojiGrid and forwarded to PreviewActivity as
     * "orginFileName"; it is separate from the name savePhotoAndPreview gives the saved file.
     */
    private String savedFileName = "";
    /**
     * Passed to takePicture; captureFrame sets it when the template has more than one cell or the
     * NUM102 filter is selected.
     */
    private boolean needsMerge = false;

    /**
     * Reacts to a panel being shown: the filter and template panels hide the bottom bar, and the
     * range panel also hides the other two panels so only one covers the preview. Other ids are
     * ignored.
     */
    @Override
    public void onPanelShown(View v) {
        switch (v.getId()) {
            case R.id.layout_filter:
            case R.id.layout_template:
                setBottomBarVisibility(View.GONE);
                break;
            case R.id.layout_range:
                setBottomBarVisibility(View.GONE);
                templateLayout.setVisibility(View.GONE);
                filterLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Bands over the top and bottom of the preview, each one sixth of the screen width tall (see
     * layoutPreviewSizes); updateTemplateRatio shows them only for 1:1 templates.
     */
    private View topOverlay;
    private View bottomOverlay;
    /**
     * Its enabled state follows setCaptureEnabled.
     */
    private LinearLayout menuLayout;

    /**
     * Created with the activity on the main thread, so every message runs there. 0: a cell was
     * captured; 2: composition finished; MSG_CAPTURE_FRAME (3): take the next frame.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Runs after the capture callback has appended a bitmap. The completion test uses
                // the list size, not captureIndex: for a 2 × 2 template the fourth stored frame
                // makes the size 4 and starts composition.
                case 0:
                    // 一张照片拍摄完成
                    captureIndex++;
                    if (capturedBitmaps.size() == photoCount) {
                        continuousCapturing = false;
                        // Composition runs off the main thread and reads capturedBitmaps and
                        // emojiIds. Case 2 clears them only after this thread posts its result, so
                        // neither list may be changed or cleared while it runs.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                savedFileName = CameraUtils.getTimestampString() + ".jpg";

                                // Combines the cell bitmaps, the current filters and the recorded
                                // emoji ids into one grid of the template's rows and columns,
                                // tagged with savedFileName.
                                resultBitmap = BitmapUtils.composeEmojiGrid(CameraActivity.this, filterSelector.getFilters(), capturedBitmaps, emojiIds, currentTemplate.rows, currentTemplate.columns, savedFileName);
                                handler.sendEmptyMessage(2);
                            }
                        }).start();
                    }
                    // Continues by itself only while the sequence is live, not paused and short of
                    // photoCount, and each new cell gets a fresh random emoji. With no delay,
                    // runContinuousShot only moves the highlight, so the next cell waits for
                    // another tap.
                    if (continuousCapturing && !paused && captureIndex < photoCount) {
                        pickRandomEmoji();
                        runContinuousShot();
                    }
                    break;
                // Back on the main thread after composition. The sequence state is reset before
                // saving, so the next tap starts again at cell 0.
                case 2:
                    // 合成完成
                    capturedBitmaps.clear();
                    emojiIds.clear();
                    captureIndex = 0;
                    savePhotoAndPreview();
                    // 合成完成下一次拍照设置为0
                    circleProgress.setProgress(0);
                    rectView.highlightItem(0, true);
                    break;
                // Analytics fire only when captureIndex is 0, which counts each sequence once; an
                // unmatched clickSource keeps the default "btn_takephoto".
                case MSG_CAPTURE_FRAME:
                    // Skipped while paused, so a frame request queued before onPause takes no
                    // picture.
                    if (!paused) {
                        captureFrame();
                        if (captureIndex == 0) {
                            String eventName = "btn_takephoto";
                            switch (clickSource) {
                                case "btn_takephoto":
                                    eventName = "btn_takephoto";
                                    break;
                                case "camera_btn_takephoto":
                                    eventName = "camera_btn_takephoto";
                                    break;
                                case "camera_volume_takephoto":
                                    eventName = "camera_volume_takephoto";
                                    break;
                            }

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("filterType", filterSelector.getCurrentFilterType().toString());
                            map.put("mosaicPosition", mosaicPosition);
                            MobclickAgent.onEvent(CameraActivity.this, eventName, map);
                            Bundle bundle = new Bundle();
                            bundle.putString("filterType", filterSelector.getCurrentFilterType().toString());
                            bundle.putString("mosaicPosition", mosaicPosition);
                            analytics.logEvent(eventName, bundle);
                        }
                    }
                    break;
            }
            // Returning false passes the message on to Handler.handleMessage, which does nothing
            // for this plain Handler.
            return false;
        }
    });
    /**
     * Used as a permission request code in onPermissionGranted, not as an activity request code.
     */
    private static final int REQUEST_PREVIEW = 11;
    /**
     * Activity request code for PreviewActivity, used by both places that launch it.
     */
    private static final int REQUEST_PREVIEW_RESULT = 4;
    private static final int MODE_NORMAL = 0;
    private static final int MODE_CONTINUOUS = 2;
    private TextView filterNameText;
    private RelativeLayout rangeLayout;
    private LinearLayout filterLayout;
    private View templateLayout;
    private View templateContainer;
    private View filterSelectorContainer;
    private RecyclerView templateRecycler;
    private GridTypeAdapter templateAdapter;
    private FilterRecyclerView filterSelector;
    private SeekBar intensitySeekBar;
    private ImageView settingButton, continuousIntervalButton, flashButton,
            emojiButton, emojiSwitchButton, gotoFirstButton, gotoLastButton, menuButton,
            vignetteIcon, virtualIcon, exposureIcon, saturationIcon, contrastIcon;
    private View rangeButton, galleryButton, mosaicButton, takePictureButton, randomFilterButton, filterButton;

    private RelativeLayout previewLayout;
    /**
     * Registered with the location client when onResume first creates it, and unregistered in
     * onDestroy.
     */
    public com.baidu.location.BDLocationListener locationCallback = new LocationSaver(this);
    /**
     * Distance in pixels between neighbouring top-menu button slots, computed in onCreate;
     * expandMenu and collapseMenu use multiples of it as the slide offsets.
     */
    private float menuStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        com.appsflyer.AppsFlyerLib.getInstance().trackAppLaunch(this, "YOUR_APPSFLYER_DEV_KEY");

        initActivity(this);

        pageName = "CameraActivity";
        setContentView(R.layout.activity_camera);
        // emojiIds must exist before any capture adds to it; its field declaration further down
        // starts it as null.
        emojiIds = new ArrayList<Integer>();
        getWindow().setBackgroundDrawable(null);

        menuBar = findViewById(R.id.rl_menu);

        // 从SharedPreference获取上次的设置:连拍时间间隔,以毫秒为单位
        continuousInterval = Integer.parseInt(PrefUtils.getString(this, "continuous_shooting_interval", "0"));

        // Created here for the same reason as emojiIds; the handler, captureFrame and startCapture
        // all use it without a null check.
        capturedBitmaps = new ArrayList<Bitmap>();
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        // Must run before the GridLayoutManager below, which derives its span count from
        // templates.length.
        initTemplates();
        continuousIntervalButton = ((ImageView) findViewById(R.id.iv_continuous_interval));

        // 是否显示新滤镜标识
        newFilterBadge = (ImageView) findViewById(R.id.iv_has_new_filter);
        // The default "Y" shows the new-filter badge until the filter panel is opened once, which
        // writes "N".
        if ("Y".equals(PrefUtils.getString(this, "hasNewFilter", "Y"))) {
            newFilterBadge.setVisibility(View.VISIBLE);
        }

        rectView = (RectView) findViewById(R.id.rect_view);
        // 设置连拍间隔的事件监听
        continuousIntervalButton.setOnClickListener(this);
        // 设置相册按钮事件
        galleryButton = findViewById(R.id.ll_gallery);
        galleryButton.setOnClickListener(this);
        // 调色器按钮的监听
        rangeButton = findViewById(R.id.iv_range);
        rangeButton.setOnClickListener(this);
        takePictureButton = findViewById(R.id.iv_take_picture);
        takePictureButton.setOnClickListener(this);
        // 设置闪光灯监听
        flashButton = ((ImageView) findViewById(R.id.iv_flash));
        flashButton.setOnClickListener(this);
        // 设置的监听
        settingButton = ((ImageView) findViewById(R.id.iv_setting));
        settingButton.setOnClickListener(this);
        // 表情按钮监听
        emojiButton = ((ImageView) findViewById(R.id.iv_emoji));
        emojiButton.setOnClickListener(this);
        // 表情开关按钮
        emojiSwitchButton = ((ImageView) findViewById(R.id.iv_emoji_switch));
        emojiSwitchButton.setOnClickListener(this);
        // 挑选filter按钮
        findViewById(R.id.ll_filter).setOnClickListener(this);
        findViewById(R.id.btn_camera_closefilter).setOnClickListener(this);
        // 随机挑选filter
        findViewById(R.id.iv_random_filter).setOnClickListener(this);
        // 挑选模板按钮
        findViewById(R.id.ll_mosaic).setOnClickListener(this);
        // filter进度，透明度
        intensitySeekBar = (SeekBar) findViewById(R.id.seekbar_filter_intensity);
        // Progress 100 becomes setIntensity(1.0f) through intensityListener. The progress is set
        // before the listener is attached, so no callback runs here; the adjust bars below follow
        // the same order.
        intensitySeekBar.setProgress(100);
        intensitySeekBar.setOnSeekBarChangeListener(intensityListener);

        // 模板布局的关闭按钮
        findViewById(R.id.btn_template_close).setOnClickListener(this);
        findViewById(R.id.ll_filter_progress).setOnClickListener(this);

        // virtual
        ((SeekBar) findViewById(R.id.virtual_seekBar)).setProgress(50);
        ((SeekBar) findViewById(R.id.virtual_seekBar)).setOnSeekBarChangeListener(null);
        // vignette的进度条
        ((SeekBar) findViewById(R.id.vignette_seekBar)).setProgress(100);
        ((SeekBar) findViewById(R.id.vignette_seekBar)).setOnSeekBarChangeListener(vignetteListener);
        // exposure的进度条
        ((SeekBar) findViewById(R.id.exposure_seekBar)).setProgress(50);
        ((SeekBar) findViewById(R.id.exposure_seekBar)).setOnSeekBarChangeListener(exposureListener);
        // saturation的的进度条
        ((SeekBar) findViewById(R.id.saturation_seekBar)).setProgress(50);
        ((SeekBar) findViewById(R.id.saturation_seekBar)).setOnSeekBarChangeListener(saturationListener);
        // contrast的进度条
        ((SeekBar) findViewById(R.id.contrast_seekBar)).setProgress(50);
        ((SeekBar) findViewById(R.id.contrast_seekBar)).setOnSeekBarChangeListener(contrastListener);
        // gotofirst的布局
        gotoFirstButton = ((ImageView) findViewById(R.id.iv_gotoFirst));
        gotoFirstButton.setOnClickListener(this);
        gotoLastButton = ((ImageView) findViewById(R.id.iv_gotoLast));
        gotoLastButton.setOnClickListener(this);

        menuLayout = ((LinearLayout) findViewById(R.id.layout_menu));
        menuButton = ((ImageView) findViewById(R.id.iv_menu));
        menuButton.setOnClickListener(this);

        // Must come before updateLayoutForTemplate and any capture, which read currentTemplate's
        // rows and columns.
        initDefaultTemplate();
        mosaicButton = findViewById(R.id.ll_mosaic);
        randomFilterButton = findViewById(R.id.iv_random_filter);
        filterButton = findViewById(R.id.ll_filter);
        filterNameText = ((TextView) findViewById(R.id.tv_filterName));
        cameraController = new CameraController(this, HiApplication.memoryTier);

        previewLayout = (RelativeLayout) findViewById(R.id.rl_preView);
        actionBar = ((LinearLayout) findViewById(R.id.action_bar));

        topOverlay = findViewById(R.id.overlay_top);
        bottomOverlay = findViewById(R.id.overlay_bottom);
        topOverlay.setOnClickListener(this);
        bottomOverlay.setOnClickListener(this);

        rangeLayout = (RelativeLayout) findViewById(R.id.layout_range);
        findViewById(R.id.btn_range_close).setOnClickListener(this);

        // 设置camera preview
        previewSurface = (GLSurfaceView) findViewById(R.id.surfaceView);
        cameraController.setPreviewDisplay(previewSurface);
        // The same listener drives filter swipes, tap-to-capture and pinch zoom on the preview.
        previewSurface.setOnTouchListener(touchListener);
        ImageView imgSwitchCamera = ((ImageView) findViewById(R.id.img_switch_camera));
        // Without both cameras the switch button keeps its layout visibility and gets no click
        // listener.
        if (cameraController.hasBothCameras()) {
            imgSwitchCamera.setVisibility(View.VISIBLE);
            imgSwitchCamera.setOnClickListener(this);
        }

        circleProgress = (CircleProgressBar) findViewById(R.id.circle_progressbar);
        // The countdown ring runs for continuousInterval milliseconds. The stored value is 0, 2000
        // or 5000, as cycled by toggleContinuousInterval, and is read above from a preference
        // string that Integer.parseInt would reject if it were not numeric.
        circleProgress.setAnimationTime(continuousInterval);
        // 模板选择集合
        templateRecycler = ((RecyclerView) findViewById(R.id.rcy_template));
        // The span count is half the template count rounded up: (12 + 1) / 2 = 6, so the twelve
        // templates fill two rows of six.
        GridLayoutManager layoutManager = new GridLayoutManager(this, (templates.length + 1) / 2);
        templateRecycler.setLayoutManager(layoutManager);
        templateAdapter = new GridTypeAdapter(this, templates);
        templateRecycler.setAdapter(templateAdapter);
        templateAdapter.setOnItemClickListener(templateListener);
        templateLayout = findViewById(R.id.layout_template);
        templateContainer = findViewById(R.id.rl_rcy_template);
        filterSelectorContainer = findViewById(R.id.rl_rcy_filter_selector);
        // 样式选择
        filterLayout = ((LinearLayout) findViewById(R.id.layout_filter));
        // preview下的filter选择集合
        filterSelector = ((FilterRecyclerView) findViewById(R.id.rcy_filter_selector));
        // The filter-name text view also serves as the value readout for the adjust seek bars,
        // through ToastUtils.
        ToastUtils.bind((TextView) findViewById(R.id.tv_filterName));
        // filterListener is handed over here so that filter changes update the intensity bar and
        // log analytics.
        filterSelector.setUp(this, cameraController.getGpuImage(), filterListener);

        vignetteIcon = (ImageView) findViewById(R.id.iv_vignette);
        findViewById(R.id.rl_range_vignette).setOnClickListener(this);

        virtualIcon = (ImageView) findViewById(R.id.iv_virtual);
        findViewById(R.id.rl_range_virtual).setOnClickListener(this);

        exposureIcon = (ImageView) findViewById(R.id.iv_exposure);
        findViewById(R.id.rl_range_exposure).setOnClickListener(this);

        saturationIcon = (ImageView) findViewById(R.id.iv_saturation);
        findViewById(R.id.rl_range_saturation).setOnClickListener(this);

        contrastIcon = (ImageView) findViewById(R.id.iv_contrast);
        findViewById(R.id.rl_range_contrast).setOnClickListener(this);
        findViewById(R.id.rl_range_reset).setOnClickListener(this);

        // Needs the preview, action bar, overlays, panel containers and emoji button found above.
        // It also sets screenWidth, which layoutEmojiButton and showRateDialog read later.
        layoutPreviewSizes();

        // Posted because actionBar.getHeight() is 0 until the first layout pass, and
        // adjustFilterNameMargin uses that height as its minimum.
        actionBar.post(new Runnable() {
            @Override
            public void run() {
                adjustFilterNameMargin(0);
            }
        });

        // 选择默认filter
        filterSelector.scrollToPosition(filterSelector.getFilterPosition(63, false));
        filterSelector.setTextShow(true);
        filterSelector.setOnScrollListener(scrollListener);

        // 更新连拍选项
        updateContinuousIcon();
        // Shows or hides the countdown ring and the cell indicator for the stored interval and the
        // default 1 × 1 template.
        updateLayoutForTemplate();

        // 菜单按钮动画的步长
        menuStep = (CameraUtils.getScreenSize(this).x - CameraUtils.dpToPx(this, 56)) / 5.0f;

        // 默认进入调色器vignette
        hideAdjustControls();
        // The adjust panel opens with vignette selected; hideAdjustControls has just reset all
        // five icons and hidden all bars.
        vignetteIcon.setImageResource(R.drawable.icon_vignette_changed);
        findViewById(R.id.vignette_seekBar).setVisibility(View.VISIBLE);

        // Capture stays disabled until onPermissionGranted handles request code 1, which enables
        // it together with the filter button.
        setCaptureEnabled(false);
        filterButton.setEnabled(false);
        beautyButton = ((ImageView) findViewById(R.id.iv_camera_beauty));
        beautyButton.setOnClickListener(this);

        beautyLayout = (LinearLayout) findViewById(R.id.layout_beauty);
        beautyOne = ((TextView) findViewById(R.id.tv_beauty_one));
        beautyTwo = ((TextView) findViewById(R.id.tv_beauty_two));
        beautyThree = ((TextView) findViewById(R.id.tv_beauty_three));
        beautyFour = ((TextView) findViewById(R.id.tv_beauty_four));
        findViewById(R.id.fl_beauty_four).setOnClickListener(this);
        findViewById(R.id.fl_beauty_three).setOnClickListener(this);
        findViewById(R.id.fl_beauty_two).setOnClickListener(this);
        findViewById(R.id.fl_beauty_one).setOnClickListener(this);

        // No beauty level is selected yet, so this applies step 0 and marks the first label
        // without logging a beauty event.
        selectBeautyLevel(0, beautyOne);
        checkLaunchPrompt();
    }

    /**
     * Steps the "launch_count" preference on each onCreate. "0" becomes "1". At "1" with the
     * charge lock setting off, the dialog is shown once and the count becomes "2". At "1" with the
     * lock already on, the count stays "1" and nothing is shown, and at "2" nothing happens.
     */
    private void checkLaunchPrompt() {
        String launchCount = PrefUtils.getString(this, "launch_count", "0");
        if ("1".equals(launchCount) && !PrefUtils.getBoolean(this, "charge_lock_screen", false)) {
            showChargeLockDialog();
            PrefUtils.putString(this, "launch_count", "2");
        } else if ("0".equals(launchCount)) {
            PrefUtils.putString(this, "launch_count", "1");
        }
    }

    /**
     * Only the positive button stores the setting, starts ChargeLockService and logs the event;
     * both buttons dismiss the dialog.
     */
    private void showChargeLockDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setTitleText(getString(R.string.dialog_charging_title));
        dialog.setMessageText(getString(R.string.dialog_charging_content));
        dialog.setNegativeButton(getString(R.string.notopen), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(getString(R.string.open), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrefUtils.putBoolean(CameraActivity.this, "charge_lock_screen", true);
                ChargeLockService.startLockService(CameraActivity.this.getApplication());
                MobclickAgent.onEvent(CameraActivity.this, "camera_charge_lock_screen");
                analytics.logEvent("camera_charge_lock_screen", null);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Options for the location client; onResume calls this only once, right after creating the
     * client.
     */
    private void configureLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // The scan span is in milliseconds, so 300000 asks for a new fix every five minutes.
        option.setScanSpan(300000);
        option.b(true);
        option.j(false);
        option.i(false);
        option.k(false);

        locationClient.setLocOption(option);
    }

    /**
     * Matches the interval icon to the stored value; any value other than 0, 2000 or 5000 leaves
     * the icon set in the layout.
     */
    private void updateContinuousIcon() {
        switch (continuousInterval) {
            case 0:
                continuousIntervalButton.setImageResource(R.drawable.icon_continuous_interval_default);
                break;
            case 2000:
                continuousIntervalButton.setImageResource(R.drawable.icon_continuous_interval2_selected);
                break;
            case 5000:
                continuousIntervalButton.setImageResource(R.drawable.icon_continuous_interval5_selected);
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Template in use before any pick: a single 3:4 cell, the same shape as templates[6], which is
     * the position mosaicPosition starts at.
     */
    private void initDefaultTemplate() {
        // 设置默认的模版为1行1列,ratioWidth:3,ratioHeight:4
        currentTemplate = new TemplateInfo();
        currentTemplate.rows = 1;
        currentTemplate.columns = 1;
        currentTemplate.ratioWidth = 3;
        currentTemplate.ratioHeight = 4;
        // "4/3" selects the tall preview in CameraUtils; updateTemplateRatio switches between this
        // and "1/1".
        CameraUtils.aspectRatio = "4/3";
    }

    /**
     * captureFrame shows this in place of a capture while the NUM102 filter is selected and
     * "hasUsedMirrorFilter" is still "N".
     */
    private void showRateDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog_no_shaow);
        dialog.setCanceledOnTouchOutside(false);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_rate_to_filter, null);
        // The dialog is 80% of the screen width, e.g. 864 px on a 1080 px screen.
        int dialog_w = screenWidth * 80 / 100;
        dialog.setContentView(v, new ViewGroup.LayoutParams(dialog_w, ViewGroup.LayoutParams.WRAP_CONTENT));
        v.findViewById(R.id.tv_cancle).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.tv_confirm).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // Confirming writes "Y", so later NUM102 captures no longer stop for this dialog.
                PrefUtils.putString(CameraActivity.this, "hasUsedMirrorFilter", "Y");
                rateClicked = true;
                CameraUtils.openAppInStore(CameraActivity.this, getPackageName());
            }
        });
        View decor = getWindow().getDecorView().findViewById(android.R.id.content);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // With bottom gravity, y is measured up from the bottom. It is the content height minus
        // the 4:3 preview height, plus 10 dp: with 1920 px of content, a 1080 px width and 3×
        // density, that is 1920 − 1440 + 30 = 510 px.
        lp.y = decor.getHeight() - screenWidth * 4 / 3 + CameraUtils.dpToPx(this, 10);
        lp.x = 0;
        dialogWindow.setAttributes(lp);
        dialog.show();
    }

    /**
     * Saves resultBitmap under a fresh timestamped name in the storage directory. The save
     * callback then copies EXIF tags, reports a null or recycled result and opens PreviewActivity
     * with both the saved and the composition file names.
     */
    private void savePhotoAndPreview() {
        final String dirName = CameraUtils.getStoragePath(this);
        final String fileName = CameraUtils.getTimestampString() + ".jpg";
        BitmapUtils.saveFilteredBitmap(resultBitmap, this, dirName, fileName, null, new BitmapUtils.SaveFilteredCallback() {
            @Override
            public void onResult(Bitmap result) {
                // Runs before PreviewActivity starts, so the saved file already carries the copied
                // tags when it is opened.
                copyExifToPicture(dirName, fileName);
                // Drops this activity's reference to the composed bitmap; the callback's own
                // result is recycled below.
                resultBitmap = null;
                if (null == result) {
                    Logger.logError("cameraActivity's picture is null");
                    MobclickAgent.reportError(CameraActivity.this, "cameraActivity's picture is null");
                }
                if (null != result && result.isRecycled()) {
                    Logger.logError("cameraActivity's picture is recycled");
                    MobclickAgent.reportError(CameraActivity.this, "cameraActivity's picture is recycled");
                }
                Intent intent = new Intent(CameraActivity.this, PreviewActivity.class);
                intent.putExtra("dirName", dirName);
                intent.putExtra("fileName", fileName);
                intent.putExtra("orginFileName", savedFileName);
                startActivityForResult(intent, REQUEST_PREVIEW_RESULT);
                // Recycling happens after startActivityForResult, and only when the bitmap exists
                // and is not already recycled.
                if (null != result && result.isRecycled() == false) {
                    result.recycle();
                }
            }
        });
    }

    /**
     * Sizes every region from the screen size. On a 1080 × 1920 screen at 3× density this gives a
     * 1080 × 1440 preview, a 480 px action bar, 360 px for the panel lists and 180 px overlays.
     */
    private void layoutPreviewSizes() {
        // 设置preview,宽高比例
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) previewLayout.getLayoutParams();
        Point size = CameraUtils.getScreenSize(this);
        screenWidth = size.x;
        rlParams.width = size.x;
        // The preview is always width × 4/3. 1:1 templates are made by covering its ends with the
        // overlays, not by resizing it.
        rlParams.height = size.x * 4 / 3;
        previewLayout.setLayoutParams(rlParams);

        // 设置底部布局的高度
        RelativeLayout.LayoutParams acParams = (RelativeLayout.LayoutParams) actionBar.getLayoutParams();
        acParams.width = size.x;
        // The action bar takes whatever height is left under the preview.
        acParams.height = size.y - size.x * 4 / 3;
        actionBar.setLayoutParams(acParams);

        // 模板布局的高度
        LinearLayout.LayoutParams ltParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ltParams.width = size.x;
        ltParams.height = size.y - size.x * 4 / 3 - CameraUtils.dpToPx(this, 40);
        // Panel heights apply only above a minimum. In the 360 px example the template container
        // (needs over 126 dp, 378 px) keeps its layout height, while the filter strip (needs over
        // 112 dp, 336 px) takes 360 px.
        if (ltParams.height > CameraUtils.dpToPx(this, 126)) {
            templateContainer.setLayoutParams(ltParams);
        }
        if (ltParams.height > CameraUtils.dpToPx(this, 112)) {
            filterSelectorContainer.setLayoutParams(ltParams);
        }
        // 调色器布局
        RelativeLayout.LayoutParams ldParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ldParams.width = size.x;
        ldParams.height = size.y - size.x * 4 / 3;
        ldParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // In the example the range panel takes the full 480 px, since that is more than 152 dp
        // (456 px).
        if (ldParams.height > CameraUtils.dpToPx(this, 152)) {
            rangeLayout.setLayoutParams(ldParams);
        }

        // preview上下两个透明布局高度
        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topOverlay.getLayoutParams();
        topParams.width = size.x;
        // Each overlay is width/6 tall, so together they hide width/3 of the width × 4/3 preview
        // and leave a square: 1440 − 2 × 180 = 1080.
        topParams.height = size.x / 6;
        topOverlay.setLayoutParams(topParams);
        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomOverlay.getLayoutParams();
        bottomParams.width = size.x;
        bottomParams.height = size.x / 6;
        bottomOverlay.setLayoutParams(bottomParams);

        // 0.75 is the ratio of the default 3:4 template.
        layoutEmojiButton(0.75f);
    }

    /**
     * Makes the emoji button one sixth of the screen width square and sets its margins from the
     * template ratio. It relies on screenWidth already being set by layoutPreviewSizes.
     */
    private void layoutEmojiButton(float ratio) {
        // emoji按钮
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) emojiButton.getLayoutParams();
        rlParams.width = screenWidth / 6;
        rlParams.height = screenWidth / 6;
        // For 3:4 the margins are width/50, e.g. 21 px at 1080 px. For 1:1 the bottom margin also
        // adds half the gap between preview and square, (1440 − 1080) / 2 + 21 = 201 px, which
        // lifts the button above the bottom overlay. The onCreate call passes 0.75, so it never
        // reads the measured height, which is 0 before layout.
        if (ratio != 1.0f) {
            rlParams.setMargins(screenWidth / 50, 0, 0, screenWidth / 50);
        } else {
            rlParams.setMargins(screenWidth / 50, 0, 0, (previewSurface.getMeasuredHeight() - screenWidth) / 2 + screenWidth / 50);
        }
        emojiButton.setLayoutParams(rlParams);
    }

    private void updateTemplateRatio(float ratio) {
        // An exact float comparison is enough, because template ratios come from 1/1 or 3/4 and
        // are exactly 1.0f or 0.75f.
        if (ratio == 1.0f) {
            CameraUtils.aspectRatio = "1/1";
            topOverlay.setVisibility(View.VISIBLE);
            bottomOverlay.setVisibility(View.VISIBLE);
        } else {
            CameraUtils.aspectRatio = "4/3";
            topOverlay.setVisibility(View.GONE);
            bottomOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the fixed template list. Indexes 0–5 are 1:1 and 6–11 are 3:4, and each run holds the
     * rows × columns grids 1 × 1, 1 × 2, 2 × 1, 2 × 2, 4 × 1 and 3 × 3, so a sequence needs at
     * most nine cells.
     */
    private void initTemplates() {
        // 12个模板
        templates = new TemplateInfo[12];
        TemplateInfo t0 = new TemplateInfo();
        t0.ratioWidth = 1;
        t0.ratioHeight = 1;
        t0.rows = 1;
        t0.columns = 1;
        t0.iconRes = R.drawable.icon_template_1_1_1_1;
        t0.selectedIconRes = R.drawable.icon_template_1_1_1_1_selected;
        templates[0] = t0;

        TemplateInfo t1 = new TemplateInfo();
        t1.ratioWidth = 1;
        t1.ratioHeight = 1;
        t1.rows = 1;
        t1.columns = 2;
        t1.iconRes = R.drawable.icon_template_1_1_1_2;
        t1.selectedIconRes = R.drawable.icon_template_1_1_1_2_selected;
        templates[1] = t1;

        TemplateInfo t2 = new TemplateInfo();
        t2.ratioWidth = 1;
        t2.ratioHeight = 1;
        t2.rows = 2;
        t2.columns = 1;
        t2.iconRes = R.drawable.icon_template_1_1_2_1;
        t2.selectedIconRes = R.drawable.icon_template_1_1_2_1_selected;
        templates[2] = t2;

        TemplateInfo t3 = new TemplateInfo();
        t3.ratioWidth = 1;
        t3.ratioHeight = 1;
        t3.rows = 2;
        t3.columns = 2;
        t3.iconRes = R.drawable.icon_template_1_1_2_2;
        t3.selectedIconRes = R.drawable.icon_template_1_1_2_2_selected;
        templates[3] = t3;

        TemplateInfo t4 = new TemplateInfo();
        t4.ratioWidth = 1;
        t4.ratioHeight = 1;
        t4.rows = 4;
        t4.columns = 1;
        t4.iconRes = R.drawable.icon_template_1_1_4_1;
        t4.selectedIconRes = R.drawable.icon_template_1_1_4_1_selected;
        templates[4] = t4;

        TemplateInfo t5 = new TemplateInfo();
        t5.ratioWidth = 1;
        t5.ratioHeight = 1;
        t5.rows = 3;
        t5.columns = 3;
        t5.iconRes = R.drawable.icon_template_1_1_3_3;
        t5.selectedIconRes = R.drawable.icon_template_1_1_3_3_selected;
        templates[5] = t5;

        // From here the same six grids repeat with a 3:4 ratio.
        TemplateInfo t6 = new TemplateInfo();
        t6.ratioWidth = 3;
        t6.ratioHeight = 4;
        t6.rows = 1;
        t6.columns = 1;
        t6.iconRes = R.drawable.icon_template_3_4_1_1;
        t6.selectedIconRes = R.drawable.icon_template_3_4_1_1_selected;
        templates[6] = t6;

        TemplateInfo t7 = new TemplateInfo();
        t7.ratioWidth = 3;
        t7.ratioHeight = 4;
        t7.rows = 1;
        t7.columns = 2;
        t7.iconRes = R.drawable.icon_template_3_4_1_2;
        t7.selectedIconRes = R.drawable.icon_template_3_4_1_2_selected;
        templates[7] = t7;

        TemplateInfo t8 = new TemplateInfo();
        t8.ratioWidth = 3;
        t8.ratioHeight = 4;
        t8.rows = 2;
        t8.columns = 1;
        t8.iconRes = R.drawable.icon_template_3_4_2_1;
        t8.selectedIconRes = R.drawable.icon_template_3_4_2_1_selected;
        templates[8] = t8;

        TemplateInfo t9 = new TemplateInfo();
        t9.ratioWidth = 3;
        t9.ratioHeight = 4;
        t9.rows = 2;
        t9.columns = 2;
        t9.iconRes = R.drawable.icon_template_3_4_2_2;
        t9.selectedIconRes = R.drawable.icon_template_3_4_2_2_selected;
        templates[9] = t9;

        TemplateInfo t10 = new TemplateInfo();
        t10.ratioWidth = 3;
        t10.ratioHeight = 4;
        t10.rows = 4;
        t10.columns = 1;
        t10.iconRes = R.drawable.icon_template_3_4_4_1;
        t10.selectedIconRes = R.drawable.icon_template_3_4_4_1_selected;
        templates[10] = t10;

        TemplateInfo t11 = new TemplateInfo();
        t11.ratioWidth = 3;
        t11.ratioHeight = 4;
        t11.rows = 3;
        t11.columns = 3;
        t11.iconRes = R.drawable.icon_template_3_4_3_3;
        t11.selectedIconRes = R.drawable.icon_template_3_4_3_3_selected;
        templates[11] = t11;
    }

    @Override
    public void onClick(final View v) {
        // Dispatches each view click registered in onCreate by its id; ids without a case do
        // nothing.
        switch (v.getId()) {
            // Opening the adjust panel lifts the filter name above it and hides the top menu. It
            // logs position "0" for the panel button; the seek bars log 1 to 4 under the same
            // event.
            case R.id.iv_range:
                trackLoyalClick(this);

                adjustFilterNameMargin(rangeLayout.getHeight());
                // 隐藏横向的menu
                setMenuVisibility(View.GONE);
                CameraUtils.slideUp(rangeLayout, this);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("position", "0");
                MobclickAgent.onEvent(this, "btn_adjust", map);
                Bundle bundle = new Bundle();
                bundle.putString("position", "0");
                analytics.logEvent("btn_adjust", bundle);
                break;
            case R.id.ll_gallery:
                startActivity(new Intent(this, PhotoPickActivity.class));
                MobclickAgent.onEvent(this, "btn_gallery");
                analytics.logEvent("btn_gallery", null);
                break;
            case R.id.ll_mosaic:
                trackLoyalClick(this);
                setMenuVisibility(View.GONE);
                analytics.logEvent("btn_mosaic", null);
                MobclickAgent.onEvent(this, "btn_mosaic");
                CameraUtils.slideUp(templateLayout, this);
                // Opening the template picker also closes the beauty panel and resets its icon.
                if (beautyLayout.getVisibility() == View.VISIBLE) {
                    beautyLayout.setVisibility(View.GONE);
                    beautyButton.setImageResource(R.drawable.icon_beauty_normal);
                }
                break;
            // clickSource tells the handler's first-cell analytics which control started the
            // capture.
            case R.id.iv_take_picture:
                clickSource = "camera_btn_takephoto";
                startCapture();
                break;
            case R.id.iv_camera_beauty:
                trackLoyalClick(this);
                if (beautyLayout.getVisibility() == View.GONE) {
                    beautyLayout.setVisibility(View.VISIBLE);
                    beautyButton.setImageResource(R.drawable.icon_beauty_pressed);
                } else {
                    beautyLayout.setVisibility(View.GONE);
                    beautyButton.setImageResource(R.drawable.icon_beauty_normal);
                }
                break;
            case R.id.ll_filter:
                newFilterBadge.setVisibility(View.GONE);
                PrefUtils.putString(this, "hasNewFilter", "N");
                trackLoyalClick(this);
                adjustFilterNameMargin(filterLayout.getHeight());
                setMenuVisibility(View.GONE);
                analytics.logEvent("btn_filter", null);
                MobclickAgent.onEvent(this, "btn_filter");
                CameraUtils.slideUp(filterLayout, this);
                if (beautyLayout.getVisibility() == View.VISIBLE) {
                    beautyLayout.setVisibility(View.GONE);
                    beautyButton.setImageResource(R.drawable.icon_beauty_normal);
                }
                break;
            case R.id.iv_emoji:
                pickRandomEmoji();
                trackLoyalClick(this);
                break;
            case R.id.img_switch_camera:
                cameraController.switchCamera();
                refreshFlashMode();
                trackLoyalClick(this);
                MobclickAgent.onEvent(this, "btn_switch_camera");
                analytics.logEvent("btn_switch_camera", null);
                break;
            case R.id.iv_menu:
                // A tap is accepted only when menuAnimCount is 5, meaning all five slide
                // animations from the last toggle have ended. It is reset to 0 here, and each
                // animation end adds one back.
                if (menuAnimCount == 5) {
                    menuAnimCount = 0;
                    if (menuExpanded) {
                        menuExpanded = false;
                        collapseMenu();
                    } else {
                        // The menu bar gets its background colour on expand; collapseMenu clears
                        // it when its longest animation ends.
                        menuBar.setBackgroundColor(getResources().getColor(R.color.menu_color));
                        menuExpanded = true;
                        expandMenu();
                        MobclickAgent.onEvent(this, "camera_menu");
                        analytics.logEvent("camera_menu", null);
                    }
                }
                break;
            case R.id.iv_random_filter:
                trackLoyalClick(this);
                analytics.logEvent("btn_random", null);
                MobclickAgent.onEvent(this, "btn_random");
                randomFilter();
                break;
            case R.id.fl_beauty_one:
                trackLoyalClick(this);
                selectBeautyLevel(0, beautyOne);
                break;
            case R.id.fl_beauty_two:
                trackLoyalClick(this);
                selectBeautyLevel(1, beautyTwo);
                break;
            case R.id.fl_beauty_three:
                trackLoyalClick(this);
                selectBeautyLevel(3, beautyThree);
                break;
            case R.id.fl_beauty_four:
                trackLoyalClick(this);
                selectBeautyLevel(5, beautyFour);
                break;
            case R.id.iv_gotoFirst:
                filterSelector.scrollToPosition(0);
                break;
            case R.id.iv_gotoLast:
                filterSelector.scrollToPosition(filterSelector.getItemCount() - 2);
                break;
            case R.id.btn_camera_closefilter:
                setMenuVisibility(View.VISIBLE);
                setBottomBarVisibility(View.VISIBLE);
                CameraUtils.slideDown(filterLayout);
                break;

            case R.id.iv_flash:
                trackLoyalClick(this);
                // flashMode 2 or 3 means refreshFlashMode found on/off flash support, so the
                // camera's own mode is toggled: "off" becomes "on", the icon opens and flashMode
                // becomes 3. A mode other than "on" or "off" is written back unchanged.
                if (flashMode == 3 || flashMode == 2) {
                    // 支持闪光灯时切换闪光灯开关
                    String mode = cameraController.getFlashMode();
                    if (mode.equals("on")) {
                        mode = "off";
                        flashButton.setImageResource(R.drawable.icon_flash_close);
                        flashMode = 2;
                    } else if (mode.equals("off")) {
                        mode = "on";
                        flashButton.setImageResource(R.drawable.icon_flash_open);
                        flashMode = 3;
                        MobclickAgent.onEvent(this, "btn_flash");
                        analytics.logEvent("btn_flash", null);
                    }
                    cameraController.setFlashMode(mode);
                } else if (flashMode == 1) {
                    flashMode = 0;
                    flashButton.setImageResource(R.drawable.icon_flash_close);
                } else {
                    MobclickAgent.onEvent(this, "btn_flash");
                    analytics.logEvent("btn_flash", null);
                    flashMode = 1;
                    flashButton.setImageResource(R.drawable.icon_flash_open);
                }
                break;
            // Turning emoji on shows the button and picks an emoji at once, so currentEmoji is set
            // before the next capture records it.
            case R.id.iv_emoji_switch:
                trackLoyalClick(this);
                if (emojiVisible) {
                    emojiSwitchButton.setImageResource(R.drawable.icon_menu_emoji);
                    emojiVisible = false;
                    emojiButton.setVisibility(View.GONE);
                } else {
                    emojiSwitchButton.setImageResource(R.drawable.icon_menu_emoji_selected);
                    emojiVisible = true;
                    emojiButton.setVisibility(View.VISIBLE);
                    pickRandomEmoji();
                    MobclickAgent.onEvent(this, "camera_emoji");
                    analytics.logEvent("camera_emoji", null);
                }
                break;
            case R.id.iv_continuous_interval:
                trackLoyalClick(this);
                toggleContinuousInterval();
                break;
            case R.id.iv_setting:
                startActivity(new Intent(this, SettingActivity.class));
                MobclickAgent.onEvent(this, "btn_setting");
                analytics.logEvent("btn_setting", null);
                break;
            case R.id.btn_template_close:
                setMenuVisibility(View.VISIBLE);
                setBottomBarVisibility(View.VISIBLE);
                CameraUtils.slideDown(templateLayout);
                break;
            case R.id.btn_range_close:
                setMenuVisibility(View.VISIBLE);
                CameraUtils.slideDown(rangeLayout);
                setBottomBarVisibility(View.VISIBLE);
                break;
            case R.id.rl_range_virtual:
                trackLoyalClick(this);
                hideAdjustControls();
                virtualIcon.setImageResource(R.drawable.icon_virtual_changed);
                findViewById(R.id.virtual_seekBar).setVisibility(View.VISIBLE);
                break;
            case R.id.rl_range_vignette:
                trackLoyalClick(this);
                hideAdjustControls();
                vignetteIcon.setImageResource(R.drawable.icon_vignette_changed);
                findViewById(R.id.vignette_seekBar).setVisibility(View.VISIBLE);
                break;
            case R.id.rl_range_saturation:
                trackLoyalClick(this);
                hideAdjustControls();
                saturationIcon.setImageResource(R.drawable.icon_saturation_changed);
                findViewById(R.id.saturation_seekBar).setVisibility(View.VISIBLE);
                break;
            case R.id.rl_range_exposure:
                trackLoyalClick(this);
                hideAdjustControls();
                exposureIcon.setImageResource(R.drawable.icon_exposure_changed);
                findViewById(R.id.exposure_seekBar).setVisibility(View.VISIBLE);
                break;
            case R.id.rl_range_contrast:
                trackLoyalClick(this);
                hideAdjustControls();
                contrastIcon.setImageResource(R.drawable.icon_contrast_changed);
                findViewById(R.id.contrast_seekBar).setVisibility(View.VISIBLE);
                break;
            // Reset spins the button, reselects vignette, puts every bar back to its default,
            // clears the filter selector's adjust flags and reapplies the filters.
            case R.id.rl_range_reset:
                trackLoyalClick(this);
                playResetAnimation();

                hideAdjustControls();
                vignetteIcon.setImageResource(R.drawable.icon_vignette_changed);
                findViewById(R.id.vignette_seekBar).setVisibility(View.VISIBLE);

                // Runs before applyFilters, so the filters are rebuilt from the reset values.
                resetSeekBars();
                filterSelector.applyFilters();
                break;
        }
    }

    /**
     * Beauty panel views. selectedBeautyView holds the label currently styled as selected and is
     * null until onCreate selects the first one.
     */
    private ImageView beautyButton;
    private LinearLayout beautyLayout;
    private TextView beautyOne;
    private TextView beautyTwo;
    private TextView beautyThree;
    private TextView beautyFour;
    private TextView selectedBeautyView = null;

    /**
     * Selecting the label that is already selected does nothing. Otherwise the change is logged
     * (except for the very first selection), level goes to setBeautyFilterStep, and the selected
     * styling moves from the old label to the new one.
     */
    private void selectBeautyLevel(int level, TextView textView) {
        if (selectedBeautyView == null || !textView.equals(selectedBeautyView)) {
            if (selectedBeautyView != null) {
                HashMap<String, String> map = new HashMap<String, String>();
                Bundle bundle = new Bundle();
                // onClick passes levels 0, 1, 3 and 5; 5 falls to the default case and is logged
                // as "camera_beauty_three".
                switch (level) {
                    case 0:
                        map.put("camera_beauty_filter", "camera_beauty_zero");
                        bundle.putString("camera_beauty_filter", "camera_beauty_zero");
                        break;
                    case 1:
                        map.put("camera_beauty_filter", "camera_beauty_one");
                        bundle.putString("camera_beauty_filter", "camera_beauty_one");
                        break;
                    case 3:
                        map.put("camera_beauty_filter", "camera_beauty_two");
                        bundle.putString("camera_beauty_filter", "camera_beauty_two");
                        break;
                    default:
                        map.put("camera_beauty_filter", "camera_beauty_three");
                        bundle.putString("camera_beauty_filter", "camera_beauty_three");
                        break;
                }
                MobclickAgent.onEvent(this, "camera_beauty_filter", map);
                analytics.logEvent("camera_beauty_filter", bundle);
            }

            filterSelector.setBeautyFilterStep(level);

            textView.setTextColor(getResources().getColor(R.color.beauty_selected));
            textView.setBackgroundResource(R.drawable.selected_beauty);
            if (selectedBeautyView != null) {
                selectedBeautyView.setTextColor(Color.WHITE);
                selectedBeautyView.setBackgroundColor(Color.TRANSPARENT);
            }
            selectedBeautyView = textView;
        }
    }

    /**
     * Disables the reset button for its 500 ms spin around its centre and re-enables it in
     * onAnimationEnd, so taps during the spin are ignored.
     */
    private void playResetAnimation() {
        findViewById(R.id.rl_range_reset).setEnabled(false);
        RotateAnimation anim = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.rl_range_reset).setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        findViewById(R.id.rl_range_reset).startAnimation(anim);
    }

    /**
     * For the four bars that have listeners, a changed progress fires onProgressChanged, which
     * passes the value on to filterSelector; the four enabled flags are cleared only after that.
     */
    private void resetSeekBars() {
        // 重置vignette
        ((SeekBar) findViewById(R.id.vignette_seekBar)).setProgress(100);
        ((SeekBar) findViewById(R.id.virtual_seekBar)).setProgress(50);
        ((SeekBar) findViewById(R.id.exposure_seekBar)).setProgress(50);
        ((SeekBar) findViewById(R.id.saturation_seekBar)).setProgress(50);
        ((SeekBar) findViewById(R.id.contrast_seekBar)).setProgress(50);

        // reset
        filterSelector.vignetteEnabled = false;
        filterSelector.exposureEnabled = false;
        filterSelector.saturationEnabled = false;
        filterSelector.contrastEnabled = false;
    }

    /**
     * Deselects every adjust control; each caller then highlights one icon and shows its bar.
     */
    private void hideAdjustControls() {
        virtualIcon.setImageResource(R.drawable.icon_virtual);
        vignetteIcon.setImageResource(R.drawable.icon_vignette);
        exposureIcon.setImageResource(R.drawable.icon_exposure);
        saturationIcon.setImageResource(R.drawable.icon_saturation);
        contrastIcon.setImageResource(R.drawable.icon_contrast);
        findViewById(R.id.vignette_seekBar).setVisibility(View.GONE);
        findViewById(R.id.virtual_seekBar).setVisibility(View.GONE);
        findViewById(R.id.exposure_seekBar).setVisibility(View.GONE);
        findViewById(R.id.saturation_seekBar).setVisibility(View.GONE);
        findViewById(R.id.contrast_seekBar).setVisibility(View.GONE);
    }

    /**
     * The five bottom-bar controls, hidden while a slide-up panel covers them.
     */
    private void setBottomBarVisibility(int visbility) {
        galleryButton.setVisibility(visbility);
        mosaicButton.setVisibility(visbility);
        takePictureButton.setVisibility(visbility);
        randomFilterButton.setVisibility(visbility);
        filterButton.setVisibility(visbility);
    }

    private void setBottomBarEnabled(boolean enabled) {
        galleryButton.setEnabled(enabled);
        mosaicButton.setEnabled(enabled);
        takePictureButton.setEnabled(enabled);
        randomFilterButton.setEnabled(enabled);
        filterButton.setEnabled(enabled);
    }

    private void setMenuVisibility(int visbility) {
        menuBar.setVisibility(visbility);
    }

    /**
     * The five top-menu buttons that expandMenu and collapseMenu slide.
     */
    private void setControlsEnabled(boolean enabled) {
        settingButton.setEnabled(enabled);
        rangeButton.setEnabled(enabled);
        continuousIntervalButton.setEnabled(enabled);
        emojiSwitchButton.setEnabled(enabled);
        flashButton.setEnabled(enabled);
    }

    private int pickRandomEmoji() {
        int totalEmojiNum = 118;
        // Math.random() returns values in [0, 1), so the id runs from 1 to 118: 0.5 gives (int)
        // 59.0 + 1 = 60.
        int emojiId = (int) (Math.random() * totalEmojiNum) + 1;
        currentEmoji = emojiId;
        // The id names the asset under "emoji/" shown on the emoji button, and captureFrame
        // records currentEmoji per cell.
        CameraUtils.loadImageFromAsset(this, "emoji/", emojiId + "", emojiButton, "");
        return emojiId;
    }

    /**
     * Chooses the flashMode pair for the open camera: 2/3 when it lists both FLASH_MODE_ON and
     * FLASH_MODE_OFF, otherwise 0/1. A value from the other pair maps to this pair's off state, so
     * after switching to a camera without flash, 3 becomes 0. Nothing happens when camera is null.
     */
    private void refreshFlashMode() {
        List<String> supportFlashList = null;
        if (cameraController.camera != null) {
            // getParameters can throw a RuntimeException; supportFlashList then stays null and the
            // camera is treated as having no flash.
            try {
                Camera.Parameters parameters = cameraController.camera.getParameters();
                if (parameters != null) {
                    supportFlashList = parameters.getSupportedFlashModes();
                }
            } catch (RuntimeException e) {
                // 读取参数失败时按不支持闪光灯处理
            }
            if (supportFlashList != null && supportFlashList.contains(Camera.Parameters.FLASH_MODE_ON) && supportFlashList.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                // 这些机型支持on,off
                if (flashMode == 3) {
                    flashButton.setImageResource(R.drawable.icon_flash_open);
                } else {
                    flashMode = 2;
                    flashButton.setImageResource(R.drawable.icon_flash_close);
                }
            } else {
                if (flashMode == 1) {
                    flashButton.setImageResource(R.drawable.icon_flash_open);
                } else {
                    flashMode = 0;
                    flashButton.setImageResource(R.drawable.icon_flash_close);
                }
            }
            if (supportFlashList != null) {
                supportFlashList.clear();
            }
        }
    }

    /**
     * Cycles the delay 0 → 2000 → 5000 → 0 ms. The logged "interval" is the old value in seconds,
     * recorded before the change.
     */
    private void toggleContinuousInterval() {
        HashMap<String, String> map = new HashMap<String, String>();
        Bundle bundle = new Bundle();

        switch (continuousInterval) {
            case 0:
                map.put("interval", "0");
                bundle.putString("interval", "0");
                continuousInterval = 2000;
                continuousIntervalButton.setImageResource(R.drawable.icon_continuous_interval2_selected);
                break;
            case 2000:
                map.put("interval", "2");
                bundle.putString("interval", "2");
                continuousIntervalButton.setImageResource(R.drawable.icon_continuous_interval5_selected);
                continuousInterval = 5000;
                break;
            case 5000:
                map.put("interval", "5");
                bundle.putString("interval", "5");
                continuousIntervalButton.setImageResource(R.drawable.icon_continuous_interval_default);
                continuousInterval = 0;
                break;
        }
        // The ring is visible only when a delay is set, and its animation time follows the new
        // value.
        if (continuousInterval == 0) {
            circleProgress.setVisibility(View.GONE);
        } else {
            circleProgress.setVisibility(View.VISIBLE);
        }
        circleProgress.setAnimationTime(continuousInterval);

        // Stored as a string, the form onCreate parses on the next launch.
        PrefUtils.putString(this, "continuous_shooting_interval", "" + continuousInterval);
        MobclickAgent.onEvent(this, "btn_photosize", map);
        analytics.logEvent("btn_photosize", bundle);
    }

    /**
     * Resets intensity to full and lowers the filter name, then picks a filter type from 0 to 19
     * ((int) of Math.random() × 20) and scrolls the selector to it.
     */
    private void randomFilter() {
        intensitySeekBar.setProgress(100);
        adjustFilterNameMargin(0);
        int filterType = (int) (Math.random() * 20);
        filterSelector.scrollToPosition(filterSelector.getFilterPosition(filterType, true));

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (rateClicked) {
        }
        // The location client is built once, on the first resume with coarse location granted,
        // then started and asked for a fix on every such resume. Without the permission the
        // reference is dropped, so onPause and onDestroy skip it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (null == locationClient) {
                locationClient = new LocationClient(this.getApplicationContext());
                locationClient.registerLocationListener(locationCallback);
                configureLocation();
            }
            locationClient.start();
            locationClient.requestLocation();
        } else {
            locationClient = null;
        }
        // When permissionDenied is set, this resume skips the camera and storage request once and
        // clears the flag, so the following resume asks again.
        if (!permissionDenied) {
            requestPermissionsIfNeeded(this, 1, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, "permission_camera_is_first_request", getString(R.string.request_permission_title), getString(R.string.request_camera_permission));
        } else {
            permissionDenied = false;
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        switch (requestCode) {
            // Request code 1 is the camera and storage request made in onResume.
            case 1:
                // Sensors are registered here and unregistered in onPause, so they run only while
                // the camera screen is active.
                SensorHub.getInstance().register(this);
                filterSelector.reloadFilters();
                paused = false;
                // This is where capture first becomes possible after onCreate disabled it.
                setCaptureEnabled(true);
                filterButton.setEnabled(true);
                if (PrefUtils.getBoolean(this, "screen_click_to_take_picture", false)) {
                    screenClickToTake = true;
                } else {
                    screenClickToTake = false;
                }
                if (PrefUtils.getBoolean(this, "volume_key_to_take_picture", true)) {
                    volumeKeyToTake = true;
                } else {
                    volumeKeyToTake = false;
                }
                // While permissionRequested is set, the flag is only cleared and the preview is
                // not restarted. Otherwise the preview restarts and the flash icon is recomputed
                // for the reopened camera.
                if (permissionRequested) {
                    permissionRequested = false;
                } else {
                    cameraController.restartPreview();
                    refreshFlashMode();
                }
                break;
            case 2:
                startActivity(new Intent(this, PhotoPickActivity.class));
                MobclickAgent.onEvent(this, "btn_gallery");
                analytics.logEvent("btn_gallery", null);
                break;
            case 3:
                cameraController.switchCamera();
                refreshFlashMode();
                MobclickAgent.onEvent(this, "btn_switch_camera");
                analytics.logEvent("btn_switch_camera", null);
                break;
            case REQUEST_PREVIEW:
                // The composed bitmap reaches PreviewActivity through the static
                // CameraUtils.cachedBitmap rather than through the intent.
                CameraUtils.cachedBitmap = resultBitmap;
                startActivityForResult(new Intent(this, PreviewActivity.class), REQUEST_PREVIEW_RESULT);
                break;
        }
    }

    /**
     * Copies capture metadata from the temporary picture into the saved file and adds GPS tags
     * when allowed. It does nothing if the saved file is missing, and an IOException from either
     * file is logged and leaves the tags unsaved.
     */
    private void copyExifToPicture(String dirName, String fileName) {
        boolean isSucceed = new File(dirName, fileName).exists();
        if (isSucceed) {
            try {
                // The tag source is the temporary picture kept in the same storage directory.
                ExifInterface oldExif = new ExifInterface(dirName + ".alice_tmp_picture.jpg");
                ExifInterface newExif = new ExifInterface(dirName + fileName);
                String lat = PrefUtils.getString(this, "location_latitude", "");
                String lng = PrefUtils.getString(this, "location_longitude", "");
                boolean isEnabledExif = PrefUtils.getBoolean(this, "exif_info_saved_in_picture", false);
                // GPS is written only when the setting is on, storage is granted and both stored
                // coordinates are non-empty. The hemisphere comes from a leading minus: "-33.8"
                // gives S, "151.2" gives E. The GPS tags are unsigned, so the minus is dropped there.
                if (isEnabledExif && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && !"".equals(lat) && !"".equals(lng)) {
                    newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat.replace("-", ""));
                    if (lat.startsWith("-")) {
                        newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
                    } else {
                        newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
                    }
                    newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lng.replace("-", ""));
                    if (lng.startsWith("-")) {
                        newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
                    } else {
                        newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
                    }
                }
                if (null != oldExif) {
                    // Each tag is copied only when non-empty, so a missing value never overwrites
                    // what the saved file already holds.
                    if (!TextUtils.isEmpty(oldExif.getAttribute(ExifInterface.TAG_DATETIME))) {
                        newExif.setAttribute(ExifInterface.TAG_DATETIME, oldExif.getAttribute(ExifInterface.TAG_DATETIME));
                    }
                    if (!TextUtils.isEmpty(oldExif.getAttribute(ExifInterface.TAG_F_NUMBER))) {
                        newExif.setAttribute(ExifInterface.TAG_F_NUMBER, oldExif.getAttribute(ExifInterface.TAG_F_NUMBER));
                    }

                    if (!TextUtils.isEmpty(oldExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME))) {
                        newExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, oldExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                    }

                    if (!TextUtils.isEmpty(oldExif.getAttribute(ExifInterface.TAG_ISO))) {
                        newExif.setAttribute(ExifInterface.TAG_ISO, oldExif.getAttribute(ExifInterface.TAG_ISO));
                    }

                    if (!TextUtils.isEmpty(oldExif.getAttribute(ExifInterface.TAG_MODEL))) {
                        newExif.setAttribute(ExifInterface.TAG_MODEL, oldExif.getAttribute(ExifInterface.TAG_MODEL));
                    }

                    if (!TextUtils.isEmpty(oldExif.getAttribute(ExifInterface.TAG_MAKE))) {
                        newExif.setAttribute(ExifInterface.TAG_MAKE, oldExif.getAttribute(ExifInterface.TAG_MAKE));
                    }

                    if (!TextUtils.isEmpty(oldExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH))) {
                        newExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, oldExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
                    }

                    if (!TextUtils.isEmpty(oldExif.getAttribute(ExifInterface.TAG_FLASH))) {
                        newExif.setAttribute(ExifInterface.TAG_FLASH, oldExif.getAttribute(ExifInterface.TAG_FLASH));
                    }
                }

                // Writes every attribute set above back to the saved file in one step.
                newExif.saveAttributes();
            } catch (IOException e) {
                Logger.logError(e.getMessage());
            }
        }
    }

    // 拍摄一帧，结果通过回调加入列表并通知handler
    private void captureFrame() {
        // default is listed first but still applies only to languages not named as cases. With no
        // break after its check, it falls through into the shared capture code, so "in", "fr",
        // "pt" and "th" never see the rate dialog.
        switch (CameraUtils.language) {
            default:
                // With NUM102 selected and rating not yet confirmed, the dialog replaces the
                // capture and the controls are re-enabled; no frame is taken and captureIndex does
                // not move.
                if (filterSelector.getCurrentFilterType() == FilterType.NUM102 && "N".equals(PrefUtils.getString(this, "hasUsedMirrorFilter", "N"))) {
                    showRateDialog();
                    setCaptureEnabled(true);
                    break;
                }
                // 其余情况继续拍照
            case "in":
            case "fr":
            case "pt":
            case "th":
                // 这些语言不弹出评分对话框
                if (flashMode == 1) {
                    // Screen fill light: a white view flashes over the screen while the frame is
                    // taken.
                    showGuideBackground();
                }
                // Records one emoji id per cell, and only when the emoji button is shown and an
                // emoji has been picked.
                if (emojiVisible && currentEmoji != -1) {
                    emojiIds.add(currentEmoji);
                }
                if (photoCount > 1 || filterSelector.getCurrentFilterType() == FilterType.NUM102) {
                    needsMerge = true;
                }
                // The first argument says whether more cells follow: for a 2 × 2 template it is
                // true at captureIndex 0 to 2 and false at 3, and for 1 × 1 it is always false.
                cameraController.takePicture(captureIndex < photoCount - 1 ? true : false, needsMerge, new CaptureCallback() {
                    @Override
                    public void onCaptured(Bitmap bitmap) {
                        filterSelector.applyFilters();

                        // With no delay and cells still to fill, the preview and shutter are
                        // re-enabled after 200 ms so the user can tap for the next cell; with a
                        // delay the countdown moves the sequence on instead.
                        if (continuousInterval == 0 && captureIndex < photoCount - 1) {

                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    previewSurface.setEnabled(true);
                                    captureEnabled = true;
                                    takePictureButton.setEnabled(true);
                                }
                            }, 200);
                        }
                        // A null bitmap adds nothing and sends no message, so the sequence does
                        // not advance.
                        if (null != bitmap) {
                            capturedBitmaps.add(bitmap);
                            handler.sendEmptyMessage(0);
                        }
                    }
                }, currentTemplate.rows, currentTemplate.columns);
                break;
        }
    }

    /**
     * Shows the guide view in white, and fadeOutView then fades it and hides it.
     */
    private void showGuideBackground() {
        ImageView guideIcon = (ImageView) findViewById(R.id.guide_background);
        guideIcon.setVisibility(View.VISIBLE);
        guideIcon.setBackgroundColor(getResources().getColor(R.color.white));
        fadeOutView(guideIcon);
    }

    /**
     * fadeOutView replaces this with a new set on every call.
     */
    private AnimatorSet animatorSet = new AnimatorSet();

    /**
     * A running AnimatorSet is cancelled first, and each call builds a new one. Alpha goes 0.9 to
     * 1, then 1 to 0.8, 200 ms each, and the view is then hidden.
     */
    public void fadeOutView(final ImageView view) {

        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        animatorSet = new AnimatorSet();

        ObjectAnimator showTipsAnimation = ObjectAnimator.ofFloat(view, "alpha", 0.9f, 1);
        ObjectAnimator hideTipsAnimation = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.8f);

        animatorSet.play(showTipsAnimation).before(hideTipsAnimation);
        animatorSet.setDuration(200);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }
        });
        animatorSet.start();
    }

    /**
     * Slides each menu button in from its slot offset, from five steps for flash down to one step
     * for settings, each over 200 ms. The buttons are made visible before the animations start so
     * they are drawn during the slide.
     */
    public void expandMenu() {
        menuButton.setImageResource(R.drawable.menu_more_close);
        TranslateAnimation flashAnim = new TranslateAnimation(menuStep * 5, 0, 0, 0);
        flashAnim.setDuration(200);
        TranslateAnimation smileAnim = new TranslateAnimation(menuStep * 4, 0, 0, 0);
        smileAnim.setDuration(200);
        TranslateAnimation continuousAnim = new TranslateAnimation(menuStep * 3, 0, 0, 0);
        continuousAnim.setDuration(200);
        TranslateAnimation rangeAnim = new TranslateAnimation(menuStep * 2, 0, 0, 0);
        rangeAnim.setDuration(200);
        TranslateAnimation settingAnim = new TranslateAnimation(menuStep, 0, 0, 0);
        settingAnim.setDuration(200);
        flashAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each of the five ends adds one, bringing menuAnimCount back to 5 and unlocking
                // the menu button.
                menuAnimCount++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        smileAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuAnimCount++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        continuousAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuAnimCount++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rangeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuAnimCount++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        settingAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuAnimCount++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        flashButton.setVisibility(View.VISIBLE);
        emojiSwitchButton.setVisibility(View.VISIBLE);
        continuousIntervalButton.setVisibility(View.VISIBLE);
        rangeButton.setVisibility(View.VISIBLE);
        settingButton.setVisibility(View.VISIBLE);
        flashButton.startAnimation(flashAnim);
        emojiSwitchButton.startAnimation(smileAnim);
        continuousIntervalButton.startAnimation(continuousAnim);
        rangeButton.startAnimation(rangeAnim);
        settingButton.startAnimation(settingAnim);
    }

    /**
     * Starts at 5 so the first menu tap is accepted.
     */
    private int menuAnimCount = 5;

    /**
     * Slides the buttons back out with durations that shrink by 50 ms per button nearer the menu
     * icon: settings ends after 50 ms and flash last after 250 ms. The menu background is
     * therefore cleared in the flash listener, when the final slide ends.
     */
    public void collapseMenu() {
        menuButton.setImageResource(R.drawable.menu_more_open);
        TranslateAnimation flashAnim = new TranslateAnimation(0, menuStep * 5, 0, 0);
        flashAnim.setDuration(250);
        TranslateAnimation smileAnim = new TranslateAnimation(0, menuStep * 4, 0, 0);
        smileAnim.setDuration(200);
        TranslateAnimation continuousAnim = new TranslateAnimation(0, menuStep * 3, 0, 0);
        continuousAnim.setDuration(150);
        TranslateAnimation rangeAnim = new TranslateAnimation(0, menuStep * 2, 0, 0);
        rangeAnim.setDuration(100);
        TranslateAnimation settingAnim = new TranslateAnimation(0, menuStep, 0, 0);
        settingAnim.setDuration(50);

        Animation.AnimationListener flashListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuAnimCount++;
                // A TranslateAnimation without fillAfter puts the view back in its laid-out place
                // when it ends, so each button is hidden at that moment instead.
                flashButton.setVisibility(View.GONE);
                menuBar.setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        flashAnim.setAnimationListener(flashListener);
        Animation.AnimationListener smileListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuAnimCount++;
                emojiSwitchButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        smileAnim.setAnimationListener(smileListener);
        Animation.AnimationListener continuousListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuAnimCount++;
                continuousIntervalButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        continuousAnim.setAnimationListener(continuousListener);
        Animation.AnimationListener rangeListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuAnimCount++;
                rangeButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        rangeAnim.setAnimationListener(rangeListener);
        Animation.AnimationListener settingListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuAnimCount++;
                settingButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        settingAnim.setAnimationListener(settingListener);
        flashButton.startAnimation(flashAnim);
        emojiSwitchButton.startAnimation(smileAnim);
        continuousIntervalButton.startAnimation(continuousAnim);
        rangeButton.startAnimation(rangeAnim);
        settingButton.startAnimation(settingAnim);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 注销监听
        SensorHub.getInstance().unregister();
        if (null != locationClient) {
            locationClient.stop();
            locationClient.i();
        }
        // While a permission request is pending, the camera stays open. Otherwise it is released,
        // and a running multi-cell sequence is marked paused so that no further frame is taken.
        if (!permissionRequested) {
            // 关闭相机
            if (continuousCapturing) {
                paused = true;
            }
            cameraController.release();
        }
    }

    /**
     * Steps the zoom by one unit per call, kept within 0 and getMaxZoom(). It does nothing for a
     * null camera, null parameters or a camera without zoom, and setParameters failures are
     * reported instead of thrown.
     */
    private void adjustZoom(boolean enlarge, Camera camera) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            return;
        }
        if (parameters.isZoomSupported()) {
            int maxZoom = parameters.getMaxZoom();
            int zoom = parameters.getZoom();
            if (enlarge) {
                if (zoom < maxZoom) {
                    zoom++;
                }
            } else {
                if (zoom > 0) {
                    zoom--;
                }
            }
            try {
                parameters.setZoom(zoom);
                camera.setParameters(parameters);
            } catch (Exception e) {
                MobclickAgent.reportError(this, "camera setZoom failed" + e.getMessage());
            }

        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Single-finger gestures are classified on ACTION_UP against the ACTION_DOWN point;
            // two-finger moves drive zoom.
            if (event.getPointerCount() == 1) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 按下
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A move mainly sideways and beyond touchSlop selects a neighbour filter.
                        // A move mainly vertical and beyond it clears the filter. A move within
                        // touchSlop on both axes is a tap. With a slop of 24, down (100, 500) and
                        // up (300, 520) give |dy| 20 < |dx| 200 and dx 200 > 24: a right swipe
                        // that selects the previous filter.
                        upX = event.getX();
                        upY = event.getY();
                        // 向右滑
                        if (Math.abs(upY - downY) < Math.abs(upX - downX) && upX - downX > touchSlop) {
                            // -1 asks for the previous neighbour. A returned position of -1 means
                            // there is none, and the analytics below are then skipped.
                            int position = filterSelector.selectNeighbourFilter(-1);

                            FilterType filterType = filterSelector.getCurrentFilterType();
                            // NUM101 and NUM102 take no intensity, so the bar is hidden for them;
                            // other filters start again at 100.
                            if (filterType == FilterType.NUM101 || filterType == FilterType.NUM102) {
                                intensitySeekBar.setVisibility(View.GONE);
                            } else {
                                intensitySeekBar.setProgress(100);
                                intensitySeekBar.setVisibility(View.VISIBLE);
                            }
                            // 选择此filter
                            filterSelector.scrollToPosition(position);
                            if (position != -1) {
                                MobclickAgent.onEvent(CameraActivity.this, "switch_filter");
                                analytics.logEvent("switch_filter", null);
                            }
                        } else if (Math.abs(upY - downY) < Math.abs(upX - downX) && downX - upX > touchSlop) {
                            // 向左滑
                            int position = filterSelector.selectNeighbourFilter(1);

                            // The left swipe mirrors the right-swipe branch, using the next
                            // neighbour (+1).
                            FilterType filterType = filterSelector.getCurrentFilterType();
                            if (filterType == FilterType.NUM101 || filterType == FilterType.NUM102) {
                                intensitySeekBar.setVisibility(View.GONE);
                            } else {
                                intensitySeekBar.setProgress(100);
                                intensitySeekBar.setVisibility(View.VISIBLE);
                            }
                            // 选择此filter
                            filterSelector.scrollToPosition(position);
                            if (position != -1) {
                                MobclickAgent.onEvent(CameraActivity.this, "switch_filter");
                                analytics.logEvent("switch_filter", null);
                            }
                        } else if (Math.abs(upY - downY) > Math.abs(downX - upX) && (Math.abs(upY - downY) > touchSlop)) {
                            // A vertical swipe removes the filter, and the intensity bar is hidden
                            // with it.
                            filterSelector.setNoFilter(CameraActivity.this);
                            intensitySeekBar.setVisibility(View.GONE);

                            MobclickAgent.onEvent(CameraActivity.this, "cancel_filter");
                            analytics.logEvent("cancel_filter", null);
                        } else if (Math.abs(upY - downY) < touchSlop && Math.abs(upX - downX) < touchSlop && screenClickToTake) {
                            // A tap captures only when screenClickToTake is on.
                            clickSource = "btn_takephoto";
                            startCapture();
                        }
                        break;
                }
            } else {
                // Masking the action exposes ACTION_POINTER_DOWN when the second finger lands.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Baseline distance taken when the second finger touches down.
                        lastPinchDistance = CameraUtils.getPinchDistance(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        try {
                            float disNow = CameraUtils.getPinchDistance(event);
                            // Only the direction counts: each move event zooms at most one step in
                            // or out, however large the change.
                            if (disNow > lastPinchDistance) {
                                // 放大
                                adjustZoom(true, cameraController.camera);
                            } else if (disNow < lastPinchDistance) {
                                // 缩小
                                adjustZoom(false, cameraController.camera);
                            }
                            // Updated on every move so the next event compares against the latest
                            // spread.
                            lastPinchDistance = disNow;
                        } catch (RuntimeException re) {
                            MobclickAgent.reportError(CameraActivity.this, re);
                        }
                        break;
                }
            }
            // Returning true for every event, ACTION_DOWN included, keeps the later move and
            // ACTION_UP events of the gesture coming to this listener.
            return true;
        }
    };
    /**
     * Placeholder distance until a second finger sets a real one.
     */
    private float lastPinchDistance = 1.0f;

    private List<Integer> emojiIds = null;
    /**
     * -1 means no emoji has been picked yet; captureFrame then records nothing.
     */
    private int currentEmoji = -1;
    /**
     * Keeps the intensity bar in step with the selected filter, resetting it to 100 on each
     * change, and logs filter selections and favourites.
     */
    FilterAdapterHelper.FilterChangeListener filterListener = new FilterAdapterHelper.FilterChangeListener() {
        @Override
        public void onFilterChanged(FilterType filterType) {
            if (filterType == FilterType.NUM101 || filterType == FilterType.NUM102) {
                intensitySeekBar.setVisibility(View.GONE);
            } else {
                intensitySeekBar.setProgress(100);
                intensitySeekBar.setVisibility(View.VISIBLE);
            }

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("filterType", filterType.toString());
            MobclickAgent.onEvent(CameraActivity.this, "btn_filter_item", map);
            Bundle bundle = new Bundle();
            bundle.putString("filterType", filterType.toString());
            analytics.logEvent("btn_filter_item", bundle);
        }

        @Override
        public void onFilterFavorite(FilterType filterType) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("filterType", filterType.toString());
            MobclickAgent.onEvent(CameraActivity.this, "btn_filter_item_favriote", map);
            Bundle bundle = new Bundle();
            bundle.putString("filterType", filterType.toString());
            analytics.logEvent("btn_filter_item_favriote", bundle);
        }
    };

    /**
     * Applies a picked template, unless a sequence is running. For example, position 3 is the 1:1
     * 2 × 2 template: ratio 1.0, overlays shown, 15 dp indicator rows and photoCount 4.
     */
    GridTypeAdapter.OnItemClickListener templateListener = new GridTypeAdapter.OnItemClickListener() {
        @Override
        public void onItemSelected(int position) {
            if (continuousCapturing) {
                return;
            }
            // 挑选相应的模板
            mosaicPosition = position + "";
            currentTemplate = templates[position];
            // 根据模板比例设置预览布局
            float templateRatio = (float) currentTemplate.ratioWidth / (float) currentTemplate.ratioHeight;
            // The ratio width/height is 1.0 or 0.75 and switches both the aspect setting and the
            // overlays.
            updateTemplateRatio(templateRatio);

            layoutEmojiButton(templateRatio);

            rectView.setRow(currentTemplate.rows);
            rectView.setCol(currentTemplate.columns);
            updateLayoutForTemplate();
            // ratioHeight 1 marks the 1:1 templates (positions 0–5); the 3:4 ones get 20 dp
            // indicator items instead.
            if (currentTemplate.ratioHeight == 1) {
                rectView.setRectItemHeight(CameraUtils.dpToPx(CameraActivity.this, 15));
            } else {
                rectView.setRectItemHeight(CameraUtils.dpToPx(CameraActivity.this, 20));
            }
            // 选取完模板重新做连拍
            circleProgress.setProgress(0);
            // The old captureIndex is passed with false before the index is reset, then cell 0 is
            // highlighted with true.
            rectView.highlightItem(captureIndex, false);
            rectView.setShowAnimation(true);
            rectView.highlightItem(0, true);
            continuousCapturing = false;
            captureIndex = 0;
            // Cells needed per sequence, e.g. 3 × 3 gives 9.
            photoCount = currentTemplate.rows * currentTemplate.columns;
            CameraUtils.slideDown(templateLayout);
            // 显示横向菜单布局
            setMenuVisibility(View.VISIBLE);
            setBottomBarVisibility(View.VISIBLE);

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("position", mosaicPosition);
            MobclickAgent.onEvent(CameraActivity.this, "btn_mosaic_item", map);
            Bundle bundle = new Bundle();
            bundle.putString("position", mosaicPosition);
            analytics.logEvent("btn_mosaic_item", bundle);
        }
    };
    /**
     * Position of the last picked template as a string, used in capture and template analytics;
     * "6" matches the default 3:4 single cell.
     */
    private String mosaicPosition = "6";

    /**
     * Starts or resumes a capture, and only when a camera is open. A 1 × 1 template always starts
     * fresh, and a multi-cell template with cells missing continues the current sequence. Example,
     * 2 × 1 with no delay: the first tap takes cell 0 and case 0 only moves the highlight; the
     * second tap keeps captureIndex 1 and the stored bitmap, takes cell 1, and the second bitmap
     * starts composition.
     */
    private void startCapture() {
        if (cameraController.camera != null) {
            trackLoyalClick(this);
            // All controls stay disabled until the capture callback or the rate dialog path
            // re-enables them.
            setCaptureEnabled(false);
            if (currentTemplate.rows == 1 && currentTemplate.columns == 1) {
                // 1种模版时就不用使用完成分屏照片合成jpg
                continuousCapturing = false;
            } else {
                if (capturedBitmaps.size() < currentTemplate.rows * currentTemplate.columns) {
                    continuousCapturing = true;
                }
            }
            // A paused sequence resumes from its stored cells instead of starting over.
            if (continuousCapturing) {
                if (paused) {
                    paused = false;
                }
            } else {
                // A fresh capture discards any cells and emoji ids left from before.
                captureIndex = 0;
                capturedBitmaps.clear();
                emojiIds.clear();
            }
            if (!paused) {
                updateLayoutForTemplate();
                // 没有延时的情况就触发消息，有延时就先开始倒计时
                if (continuousInterval != 0) {
                    // With a delay, the countdown sends MSG_CAPTURE_FRAME when it ends; without
                    // one the message goes out at once.
                    runContinuousShot();
                } else {
                    handler.sendEmptyMessage(MSG_CAPTURE_FRAME);
                }
            }
        }
    }

    /**
     * The countdown ring shows only when a delay is set, and the cell indicator only for templates
     * with more than one cell.
     */
    private void updateLayoutForTemplate() {
        if (continuousInterval == 0) {
            circleProgress.setVisibility(View.GONE);
        } else {
            circleProgress.setVisibility(View.VISIBLE);
        }
        if (currentTemplate.rows == 1 && currentTemplate.columns == 1) {
            rectView.setVisibility(View.GONE);
        } else {
            rectView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prepares the cell at captureIndex. With a delay it plays the countdown, setting the finish
     * listener anew on each call. Without one it only resets the ring and the highlight, leaving
     * the next frame to a user tap.
     */
    private void runContinuousShot() {

        // index为0时显示第一个框
        rectView.highlightItem(captureIndex, true);
        // 如果不需要连拍的话，就不用有动画播放了
        if (continuousInterval != 0) {
            circleProgress.animateProgress();
            circleProgress.setOnAnimationFinishedListener(new CircleProgressBar.OnAnimationFinishedListener() {
                @Override
                public void onAnimationFinished() {

                    // 下一个间隔时间结束就点亮下一个框
                    rectView.highlightItem(captureIndex + 1, false);
                    // When the countdown ends, highlightItem is called with captureIndex + 1
                    // before the frame request.
                    rectView.setShowAnimation(true);
                    // A countdown that ends after onPause takes no frame.
                    if (!paused) {
                        handler.sendEmptyMessage(MSG_CAPTURE_FRAME);
                    }
                }
            });
        } else {
            // 无延时时直接重置进度
            circleProgress.setProgress(0);
            rectView.highlightItem(captureIndex, false);
            rectView.setShowAnimation(true);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the first open panel, checked in the order filter, template, range, and
        // restores the bottom bar and menu; it finishes the activity only when no panel is open.
        boolean result = true;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (filterLayout.getVisibility() == View.VISIBLE) {
                CameraUtils.slideDown(filterLayout);
                setBottomBarVisibility(View.VISIBLE);
                setMenuVisibility(View.VISIBLE);
            } else if (templateLayout.getVisibility() == View.VISIBLE) {
                CameraUtils.slideDown(templateLayout);
                setBottomBarVisibility(View.VISIBLE);
                setMenuVisibility(View.VISIBLE);
            } else if (rangeLayout.getVisibility() == View.VISIBLE) {
                CameraUtils.slideDown(rangeLayout);
                setBottomBarVisibility(View.VISIBLE);
                setMenuVisibility(View.VISIBLE);
            } else {
                finish();
            }
        } else if ((KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) && volumeKeyToTake) {
            // 未在拍摄中时
            if (captureEnabled) {
                // Volume keys start a capture only when capture is enabled, yet the event is
                // consumed either way whenever volume capture is on.
                clickSource = "camera_volume_takephoto";
                startCapture();
            }
        } else {
            // All other keys go to the default handling.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The matching key-up is consumed too, so volume keys used for capture are not passed to
        // the default handling.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            // 音量键拍照时拦截按键
            if (volumeKeyToTake) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (null != locationClient) {
            // The listener is unregistered only if a client was created; the client itself is
            // stopped in onPause.
            locationClient.unRegisterLocationListener(locationCallback);
        }
        super.onDestroy();
    }

    /**
     * The four adjust listeners share one pattern. Touch start shows the readout and logs the
     * bar's position, touch stop hides it, and each change passes the raw progress to
     * filterSelector and shows its signed distance from 50: 70 shows " +20", 30 shows " -20", 50
     * shows " 0".
     */
    SeekBar.OnSeekBarChangeListener vignetteListener = new SeekBar.OnSeekBarChangeListener() {
        String sign;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            ToastUtils.hide();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            ToastUtils.show();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("position", "1");
            MobclickAgent.onEvent(CameraActivity.this, "btn_adjust", map);
            Bundle bundle = new Bundle();
            bundle.putString("position", "1");
            analytics.logEvent("btn_adjust", bundle);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            filterSelector.setVignette(progress);
            sign = " ";
            // Vignette starts at 100, so its readout begins at " +50"; it logs position "1".
            if (progress > 50) {
                sign = " +";
            } else if (progress < 50) {
                sign = " -";
            }
            ToastUtils.setText(getResources().getString(R.string.vignette) + sign + Math.abs(progress - 50));
        }
    };
    /**
     * Turns progress into a 0–1 intensity, so 75 gives 0.75. It is skipped for NUM101 and NUM102
     * and while filterSelector is still null.
     */
    SeekBar.OnSeekBarChangeListener intensityListener = new SeekBar.OnSeekBarChangeListener() {
        String sign;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (null != filterSelector && FilterType.NUM101 != filterSelector.getCurrentFilterType() && FilterType.NUM102 != filterSelector.getCurrentFilterType()) {
                filterSelector.setIntensity(progress / 100f);
            }
        }
    };
    /**
     * Exposure logs position "3".
     */
    SeekBar.OnSeekBarChangeListener exposureListener = new SeekBar.OnSeekBarChangeListener() {
        String sign;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            ToastUtils.hide();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            ToastUtils.show();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("position", "3");
            MobclickAgent.onEvent(CameraActivity.this, "btn_adjust", map);
            Bundle bundle = new Bundle();
            bundle.putString("position", "3");
            analytics.logEvent("btn_adjust", bundle);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            filterSelector.setExposure(progress);
            sign = " ";
            if (progress > 50) {
                sign = " +";
            } else if (progress < 50) {
                sign = " -";
            }
            ToastUtils.setText(getResources().getString(R.string.exposure) + sign + Math.abs(progress - 50));
        }
    };
    /**
     * Saturation logs position "2".
     */
    SeekBar.OnSeekBarChangeListener saturationListener = new SeekBar.OnSeekBarChangeListener() {
        String sign;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            ToastUtils.hide();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            ToastUtils.show();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("position", "2");
            MobclickAgent.onEvent(CameraActivity.this, "btn_adjust", map);
            Bundle bundle = new Bundle();
            bundle.putString("position", "2");
            analytics.logEvent("btn_adjust", bundle);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            filterSelector.setSaturation(progress);
            sign = " ";
            if (progress > 50) {
                sign = " +";
            } else if (progress < 50) {
                sign = " -";
            }
            ToastUtils.setText(getResources().getString(R.string.saturation) + sign + Math.abs(progress - 50));
        }
    };
    /**
     * Contrast logs position "4".
     */
    SeekBar.OnSeekBarChangeListener contrastListener = new SeekBar.OnSeekBarChangeListener() {
        String sign;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            ToastUtils.hide();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            ToastUtils.show();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("position", "4");
            MobclickAgent.onEvent(CameraActivity.this, "btn_adjust", map);
            Bundle bundle = new Bundle();
            bundle.putString("position", "4");
            analytics.logEvent("btn_adjust", bundle);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            filterSelector.setContrast(progress);
            sign = " ";
            if (progress > 50) {
                sign = " +";
            } else if (progress < 50) {
                sign = " -";
            }
            ToastUtils.setText(getResources().getString(R.string.contrast) + sign + Math.abs(progress - 50));
        }
    };
    /**
     * Finger positions at ACTION_DOWN and ACTION_UP, compared in touchListener.
     */
    private float downX;
    private float downY;
    private float upX;
    private float upY;
    /**
     * Source tag for capture analytics, set right before each startCapture call.
     */
    private String clickSource;

    /**
     * One switch for preview touches, the camera switch, the menu, the bottom bar and the top
     * buttons; captureEnabled keeps the value for the volume-key check.
     */
    private void setCaptureEnabled(boolean enabled) {
        captureEnabled = enabled;
        previewSurface.setEnabled(enabled);
        findViewById(R.id.img_switch_camera).setEnabled(enabled);
        menuLayout.setEnabled(enabled);
        setBottomBarEnabled(enabled);
        setControlsEnabled(enabled);
    }

    /**
     * Keeps the filter name above whatever covers the bottom. The margin is raised to at least the
     * action bar height plus 40 dp, then 3 dp are added: at 3× with a 480 px bar, 0 becomes 600
     * and ends at 609, and a 700 px panel gives 709.
     */
    private void adjustFilterNameMargin(int margin) {
        RelativeLayout.LayoutParams filterNameParams = (RelativeLayout.LayoutParams) findViewById(R.id.tv_filterName).getLayoutParams();
        if (margin < actionBar.getHeight() + CameraUtils.dpToPx(this, 40)) {
            margin = actionBar.getHeight() + CameraUtils.dpToPx(this, 40);
        }
        filterNameParams.setMargins(0, 0, 0, margin + CameraUtils.dpToPx(this, 3));
        findViewById(R.id.tv_filterName).setLayoutParams(filterNameParams);
    }

    private ImageView newFilterBadge;
    /**
     * Set when the rate dialog is confirmed.
     */
    private boolean rateClicked = false;
    /**
     * Set by layoutPreviewSizes and read by layoutEmojiButton and showRateDialog.
     */
    private int screenWidth;

    /**
     * Shows a jump button when a fling starts and hides it when scrolling stops.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        private int lastDx = 0;
        private boolean isDragged = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // SCROLL_STATE_SETTLING sets isDragged, and the next onScrolled shows the last-item
            // button for dx > 0 or the first-item button otherwise, once per fling.
            if (isDragged) {
                lastDx = dx;
                if (dx > 0) {
                    gotoLastButton.setVisibility(View.VISIBLE);
                    ButtonAnimator.showRight(gotoLastButton);
                } else {
                    gotoFirstButton.setVisibility(View.VISIBLE);
                    ButtonAnimator.showLeft(gotoFirstButton);
                }
                isDragged = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            super.onScrollStateChanged(recyclerView, state);
            if (state == RecyclerView.SCROLL_STATE_IDLE) {
                // At idle, the button matching the last dx is hidden; before any fling lastDx is
                // 0, so the first-item button is the one hidden.
                if (lastDx > 0) {
                    ButtonAnimator.hideRight(gotoLastButton);
                } else {
                    ButtonAnimator.hideLeft(gotoFirstButton);
                }
            } else if (state == RecyclerView.SCROLL_STATE_SETTLING) {
                isDragged = true;
            }
        }
    };
}
