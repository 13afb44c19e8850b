/*
 * Runs a photo editor for one bitmap. The bitmap arrives through CameraUtils.cachedBitmap, or is
 * decoded from the photoPath extra once read permission is granted. The editor shows it in a
 * preview frame and layers edits on top: GPU filters and adjustment sliders, a square canvas with
 * a colour, blur or mosaic backdrop, text captions with inline emoji, and movable stickers. Filter
 * changes render the source through BitmapUtils.saveFilteredBitmap into resultBitmap. That result
 * is handed through the same static cache to the crop, rotate and graffiti screens, whose output
 * replaces the source. Saving draws the whole preview frame at image size, writes it next to the
 * photo and opens the share screen. exitEditor frees the shared bitmaps after a short delay, and
 * reference checks keep each recycle from freeing one still in use.
 */
package com.zalvilor.android.hicamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.android.cameralib.BitmapUtils;
import com.zalvilor.android.cameralib.ButtonAnimator;
import com.zalvilor.android.cameralib.ColorAdapter;
import com.zalvilor.android.cameralib.EmojiAdapter;
import com.zalvilor.android.cameralib.FilterAdapterHelper;
import com.zalvilor.android.cameralib.FilterRecyclerView;
import com.zalvilor.android.cameralib.FilterType;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.utils.EmojiSpan;
import com.zalvilor.android.hicamera.a.TabPagerAdapter;
import com.zalvilor.android.hicamera.view.SnapBitmapView;
import com.zalvilor.android.hicamera.view.SnapWordsView;
import com.zalvilor.android.hicamera.view.StickerCallBack;
import com.zalvilor.android.hicamera.view.SnapWordItemView;
import com.zalvilor.android.hicamera.view.StickerView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Acts as its own click, editor-action and sticker callback listener, so a single onClick switch
 * dispatches every toolbar, panel and adjust button by view id.
 */
public class EditImageActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener, StickerCallBack {

    /**
     * Set by edits such as filters, square mode, captions and stickers, and cleared when a save
     * starts. While true, the back key and the title bar's left button show the exit dialog
     * instead of leaving at once.
     */
    private boolean modified = false;
    /**
     * The bitmap that every filter render starts from. It is replaced by whatever bitmap a crop,
     * rotate or graffiti screen hands back.
     */
    private Bitmap sourceBitmap = null;

    /**
     * Path taken from the launching intent. It is decoded when no cached bitmap was passed in, and
     * its directory part becomes the save directory.
     */
    private String photoPath;
    /**
     * Origin tag taken from the intent. It is forwarded to the share screen, and the value
     * "camera" lets the save result recycle the source bitmap.
     */
    private String source;

    //save
    private final int saveRequestCode = 2;
    /**
     * Request code for the read permission. Granting it decodes the image from photoPath; denying
     * it closes the editor.
     */
    private final int readPermissionCode = 3;
    /**
     * Timestamped .jpg name chosen at each save. The share intent joins it to the save directory
     * to form the file path.
     */
    private String outputFileName = "";
    //text
    private RecyclerView emojiRecyclerView; //表情列表
    /**
     * Its icon switches between selected and unselected as the emoji grid opens or the keyboard
     * appears.
     */
    private ImageView emojiButton;  //表情按钮
    private ImageView keyboardButton;   //键盘按钮
    /**
     * Soft keyboard height, captured the first time the keyboard shows and then kept. It sizes the
     * emoji grid so the grid fills exactly the keyboard's space. It stays 0 until the keyboard has
     * shown once.
     */
    private int keyboardHeight = 0;
    private EditText snapEditText;
    /**
     * Set in onPause when the keyboard was up, so that onResume reopens it.
     */
    private boolean resumeKeyboard = false;
    /**
     * Last visibility reported by the keyboard listener. The emoji and keyboard buttons branch on
     * it.
     */
    private boolean keyboardVisible;
    /**
     * Together with snapWordEditing, decides what happens when the keyboard hides. After a commit
     * the text panel is hidden; while an existing caption is being edited, the panel stays lifted
     * above the keyboard space.
     */
    private boolean snapWordAdded;
    /**
     * True while an existing caption has been pulled back into the edit box. commitSnapWord clears
     * it.
     */
    private boolean snapWordEditing;
    private InputMethodManager inputMethodManager;
    /**
     * Its bottom margin is set to the keyboard height while typing. It returns to zero when the
     * emoji grid takes the keyboard's place or a caption is committed.
     */
    private LinearLayout actionBarLayout = null;    //底部按钮父布局
    private LinearLayout emojiTemplateLayout = null;
    /**
     * True once the user has asked for the emoji grid. When the keyboard then hides, the listener
     * shows the grid instead of collapsing the panel.
     */
    private boolean emojiShown; //是否显示表情列表
    /**
     * The text-entry panel. While it is visible, the save button and the title bar's left button
     * do nothing, and back closes it first.
     */
    private View emojiContainer = null;
    private SnapWordsView snapWordsView;
    private int selectedSticker = 0;
    private EmojiAdapter emojiAdapter = null;
    /**
     * Asset names for the emoji grid, filled by initEmojiIds. The adapter position indexes this
     * array.
     */
    private int[] emojiIds;
    //square mode
    private Bitmap mosaicBitmap = null; //马赛克/模糊背景Bitmap
    /**
     * Palette entries. The click listener treats "square", "blur" and "mosaic" as actions; any
     * other entry is prefixed with # and parsed as a colour.
     */
    private String[] colorValues = null;    //色值
    private View stickerContainer = null; //贴纸view
    private View colorLayout;
    /**
     * Frame holding the photo, the captions and the stickers. saveAndShare draws this whole frame,
     * so everything inside it ends up in the saved image.
     */
    private FrameLayout previewFrame = null;    //预览view
    /**
     * When set, it is resized to a fifth of the square side and pinned bottom-right each time
     * square mode is laid out.
     */
    private ImageView squareOverlay = null;
    private RecyclerView colorRecyclerView = null;
    private ColorAdapter colorAdapter = null;
    /**
     * Pixel width of the current source. Together with imageHeight it drives the aspect-fit layout
     * and the size of the saved output.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Outer area whose measured size bounds the aspect fit; its measured width is also passed to
     * the mosaic builder.
     */
    private LinearLayout previewContainer = null;
    private ImageView previewImage;
    private ImageView squareButton;
    /**
     * True while the preview is a square canvas with the photo fitted inside it and a backdrop
     * behind.
     */
    private boolean squareMode = false;
    /**
     * Width over height of the source, taken in showPreview. Exactly 1.0 selects centred margins
     * instead of an aspect fit inside the square.
     */
    private float imageAspectRatio = 1.0f;
    private com.zalvilor.android.cameralib.view.TitleBar titleBar = null;
    private SnapBitmapView snapBitmapView; //贴纸view
    /**
     * Size in pixels returned by the last CameraUtils layout fit. In square mode it is the side of
     * the square, and the overlay is a fifth of it.
     */
    private int previewSize = 0;
    /**
     * Latest filtered render, or the bitmap returned by crop, rotate or graffiti. It is null until
     * the first of these. When present, it rather than the source feeds the backdrop effects and
     * the other editing screens.
     */
    private Bitmap resultBitmap = null;
    private Context context = null;
    /**
     * Sits behind the photo in square mode. A colour backdrop is set as its background colour; a
     * blur or mosaic backdrop is set as its image.
     */
    private ImageView squareBackground;
    /**
     * Last backdrop choice: "blur", "mosaic", a colour value, or empty before any choice. It is
     * reapplied when square mode is turned back on.
     */
    private String currentEffect = "";
    /**
     * The bitmap received through the static cache at launch, or null when the source was decoded
     * from photoPath. The recycle checks in onActivityResult and exitEditor compare against it
     * before freeing the source.
     */
    private Bitmap originalBitmap = null;
    //filter
    private FilterRecyclerView filterSelector;
    /**
     * GPU filter engine created in initData and handed to the filter list in setUp.
     */
    private GPUImage gpuImage;
    private LinearLayout filterLayout;
    /**
     * Hidden while the NUM101 type is selected. It is set back to 100 each time a different filter
     * is picked.
     */
    private SeekBar filterIntensitySeekBar;
    /**
     * Together with gotoLastButton, shown by the scroll listener when a fling begins, on the side
     * it is moving toward, and hidden when scrolling stops.
     */
    private ImageView gotoFirstButton;
    private ImageView gotoLastButton;
    //adjust
    private RelativeLayout rangeLayout;
    private ImageView vignetteIcon;
    private ImageView virtualIcon;
    private ImageView exposureIcon;
    private ImageView saturationIcon;
    private ImageView contrastIcon;
    //Rotate
    private static final int rotateRequestCode = 4;
    //Crop
    private static final int cropRequestCode = 5;
    //涂鸦
    private static final int graffitiRequestCode = 6;
    /**
     * Palette position picked last, starting at 1. Picking the same position again is ignored,
     * except for position 0.
     */
    private int selectedColorIndex = 1;
    /**
     * Holds the sticker being removed only for the duration of onStickerRemoved.
     */
    StickerView currentSticker;
    /**
     * Tracks the bar's value during a drag and applies it only when the drag ends, so one drag
     * causes one render instead of one per step. Progress is divided by 100 to give the intensity,
     * so 75 becomes 0.75.
     */
    SeekBar.OnSeekBarChangeListener filterIntensityListener = new SeekBar.OnSeekBarChangeListener() {
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            this.progress = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // No intensity is applied while NUM101 is selected, which is also when this bar is
            // hidden.
            if (filterSelector != null && (filterSelector.getCurrentFilterType() != FilterType.NUM101)) {
                filterSelector.setIntensity(progress / 100f);
                applyFilters();
            }
        }
    };
    /**
     * Vignette bar handler. Starting a drag logs an adjust event with position 1; ending it stores
     * the value on the filter list and renders again.
     */
    SeekBar.OnSeekBarChangeListener vignetteListener = new SeekBar.OnSeekBarChangeListener() {
        int progress = 50;

        @Override
        public void onProgressChanged(SeekBar seekBar, int val, boolean fromUser) {
            progress = val;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The same position goes to both analytics calls, as a map for MobclickAgent and as a
            // Bundle for the analytics field.
            HashMap<String, String> umengparams = new HashMap<String, String>();
            umengparams.put("position", "1");
            Bundle params = new Bundle();
            params.putString("position", "1");
            MobclickAgent.onEvent(EditImageActivity.this, "editor_btn_adjust", umengparams);
            analytics.logEvent("editor_btn_adjust", params);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Only the value is stored. applyFilters then renders whatever getFilters builds from
            // the list's current settings.
            filterSelector.setVignette(progress);
            applyFilters();
        }
    };
    /**
     * Exposure bar handler, same pattern as the vignette bar but logged as position 3.
     */
    SeekBar.OnSeekBarChangeListener exposureListener = new SeekBar.OnSeekBarChangeListener() {
        int progress = 50;

        @Override
        public void onProgressChanged(SeekBar seekBar, int val, boolean fromUser) {
            progress = val;

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            HashMap<String, String> umengparams = new HashMap<String, String>();
            umengparams.put("position", "3");
            Bundle params = new Bundle();
            params.putString("position", "3");
            MobclickAgent.onEvent(EditImageActivity.this, "editor_btn_adjust", umengparams);
            analytics.logEvent("editor_btn_adjust", params);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            filterSelector.setExposure(progress);
            applyFilters();
        }
    };
    /**
     * Saturation bar handler, same pattern, logged as position 2.
     */
    SeekBar.OnSeekBarChangeListener saturationListener = new SeekBar.OnSeekBarChangeListener() {
        int progress = 50;

        @Override
        public void onProgressChanged(SeekBar seekBar, int val, boolean fromUser) {
            progress = val;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            HashMap<String, String> umengparams = new HashMap<String, String>();
            umengparams.put("position", "2");
            Bundle params = new Bundle();
            params.putString("position", "2");
            MobclickAgent.onEvent(EditImageActivity.this, "editor_btn_adjust", umengparams);
            analytics.logEvent("editor_btn_adjust", params);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            filterSelector.setSaturation(progress);
            applyFilters();
        }
    };
    /**
     * Contrast bar handler, same pattern, logged as position 4.
     */
    SeekBar.OnSeekBarChangeListener contrastListener = new SeekBar.OnSeekBarChangeListener() {
        int progress = 50;

        @Override
        public void onProgressChanged(SeekBar seekBar, int val, boolean fromUser) {
            progress = val;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            HashMap<String, String> umengparams = new HashMap<String, String>();
            umengparams.put("position", "4");
            Bundle params = new Bundle();
            params.putString("position", "4");
            MobclickAgent.onEvent(EditImageActivity.this, "editor_btn_adjust", umengparams);
            analytics.logEvent("editor_btn_adjust", params);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            filterSelector.setContrast(progress);
            applyFilters();
        }
    };
    /**
     * Guards applyFilters so only one render runs at a time. A slider release during a render is
     * dropped, not queued.
     */
    private boolean renderReady = true;
    /**
     * Reveals a jump button at the start of each fling. The first onScrolled after the state turns
     * SETTLING picks the right-hand button for positive dx, which means moving toward later items,
     * and the left-hand one otherwise. When scrolling goes idle, the button for the last recorded
     * direction is hidden.
     */
    RecyclerView.OnScrollListener gridScrollListener = new RecyclerView.OnScrollListener() {
        // Direction of the last fling. It is written only while settling, so plain drags keep the
        // previous value.
        private int lastDx = 0;
        private boolean settling = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (settling) {
                lastDx = dx;
                if (dx > 0) {
                    gotoLastButton.setVisibility(View.VISIBLE);
                    ButtonAnimator.showRight(gotoLastButton);
                } else {
                    gotoFirstButton.setVisibility(View.VISIBLE);
                    ButtonAnimator.showLeft(gotoFirstButton);
                }
                settling = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (lastDx > 0) {
                    ButtonAnimator.hideRight(gotoLastButton);
                } else {
                    ButtonAnimator.hideLeft(gotoFirstButton);
                }
            } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                settling = true;
            }
        }
    };
    private boolean renderReady2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field is already set for anything that call
        // triggers.
        context = this;
        super.onCreate(savedInstanceState);
    }

    /**
     * Fills ids 1 to 118 in order, so adapter position p maps to asset name p + 1. It must run
     * before the EmojiAdapter is built in initData.
     */
    private void initEmojiIds() {
        emojiIds = new int[118];
        int i = 0;
        for (int length = emojiIds.length; i < length; i++) {
            emojiIds[i] = i + 1;
        }
    }


    @Override
    protected void initLayout() {
        super.initLayout();
        pageName = "EditImageActivity";
        setContentView(R.layout.activity_preview_pic);
        // With no window background drawable, only the layout's own backgrounds are drawn.
        getWindow().setBackgroundDrawable(null);

    }

    /**
     * Looks up the views and sets the initial slider state. Most tool buttons are bound later, in
     * showPreview, once an image exists.
     */
    @Override
    protected void initViews() {
        super.initViews();

        filterIntensitySeekBar = (SeekBar) findViewById(R.id.seekbar_filter_intensity);
        previewContainer = (LinearLayout) findViewById(R.id.ll_preView);
        colorRecyclerView = (RecyclerView) findViewById(R.id.rcy_color);
        colorLayout = findViewById(R.id.ll_color);
        emojiButton = (ImageView) findViewById(R.id.iv_emoji);
        keyboardButton = (ImageView) findViewById(R.id.iv_keybord);
        previewFrame = (FrameLayout) findViewById(R.id.rl_preView);
        stickerContainer = findViewById(R.id.ll_sticker);
        actionBarLayout = (LinearLayout) findViewById(R.id.ll_action_bar1);
        emojiRecyclerView = (RecyclerView) findViewById(R.id.emoji_recyclerview);
        emojiTemplateLayout = (LinearLayout) findViewById(R.id.ll_emoji_templte);
        previewImage = (ImageView) findViewById(R.id.iv_preview);
        emojiContainer = findViewById(R.id.ll_emoji);
        squareButton = (ImageView) findViewById(R.id.iv_square);
        // All eight tool buttons share one layout params with width equal to display width / 5.5,
        // so about five and a half buttons fit across. On a 1080 px display each button is 196 px
        // wide.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (getWindowManager().getDefaultDisplay().getWidth() / 5.5), ViewGroup.LayoutParams.WRAP_CONTENT);
        squareButton.setLayoutParams(lp);
        findViewById(R.id.iv_text).setLayoutParams(lp);
        findViewById(R.id.iv_sticker).setLayoutParams(lp);
        findViewById(R.id.iv_filter).setLayoutParams(lp);
        findViewById(R.id.iv_range).setLayoutParams(lp);
        findViewById(R.id.iv_rotate).setLayoutParams(lp);
        findViewById(R.id.iv_crop).setLayoutParams(lp);
        findViewById(R.id.iv_scrawl).setLayoutParams(lp);
        squareBackground = (ImageView) findViewById(R.id.iv_square_background);
        snapEditText = (EditText) findViewById(R.id.ed_snap);
        snapWordsView = (SnapWordsView) findViewById(R.id.rl_snap);
        snapBitmapView = (SnapBitmapView) findViewById(R.id.rl_snapBitmap);
        filterSelector = (FilterRecyclerView) findViewById(R.id.rcy_filter_selector);
        filterLayout = (LinearLayout) findViewById(R.id.layout_filter);
        gotoFirstButton = (ImageView) findViewById(R.id.iv_gotoFirst);
        gotoLastButton = (ImageView) findViewById(R.id.iv_gotoLast);
        rangeLayout = (RelativeLayout) findViewById(R.id.layout_range);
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
        findViewById(R.id.layout_range).setOnClickListener(this);
        ((SeekBar) findViewById(R.id.virtual_seekBar)).setProgress(50);
        ((SeekBar) findViewById(R.id.virtual_seekBar)).setOnSeekBarChangeListener(null);
        ((SeekBar) findViewById(R.id.vignette_seekBar)).setProgress(100);
        ((SeekBar) findViewById(R.id.vignette_seekBar)).setOnSeekBarChangeListener(vignetteListener);
        ((SeekBar) findViewById(R.id.exposure_seekBar)).setProgress(50);
        ((SeekBar) findViewById(R.id.exposure_seekBar)).setOnSeekBarChangeListener(exposureListener);
        ((SeekBar) findViewById(R.id.saturation_seekBar)).setProgress(50);
        ((SeekBar) findViewById(R.id.saturation_seekBar)).setOnSeekBarChangeListener(saturationListener);
        ((SeekBar) findViewById(R.id.contrast_seekBar)).setProgress(50);
        ((SeekBar) findViewById(R.id.contrast_seekBar)).setOnSeekBarChangeListener(contrastListener);
        // Starts with only the vignette bar shown and its icon highlighted, the same state the
        // reset button returns to.
        hideAdjustSeekBars();
        findViewById(R.id.vignette_seekBar).setVisibility(View.VISIBLE);
        vignetteIcon.setImageResource(R.drawable.icon_vignette_changed);
    }

    /**
     * Wires listeners and adapters and reads the bitmap and extras. It then shows the preview,
     * asks for read permission to decode photoPath, or finishes when there is neither. emojiIds
     * must be filled before the emoji adapter is created here.
     */
    @Override
    protected void initData() {
        super.initData();
        titleBar = getToolbarHelper();
        // Ignored while the text panel is open. Otherwise it leaves at once, or through the exit
        // dialog when there are unsaved edits.
        titleBar.setLeftButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emojiContainer.getVisibility() != View.VISIBLE) {
                    if (modified) {
                        showExitDialog();
                    } else {
                        exitEditor();
                    }
                }
            }
        }, R.drawable.selector_unsaved);

        photoPath = getIntent().getStringExtra("photoPath");
        source = getIntent().getStringExtra("source");
        // Both fields start as the same cached bitmap; originalBitmap keeps that reference so
        // later recycle checks can tell it apart from bitmaps made in this activity.
        sourceBitmap = com.zalvilor.android.cameralib.utils.CameraUtils.cachedBitmap;
        originalBitmap = com.zalvilor.android.cameralib.utils.CameraUtils.cachedBitmap;
        initEmojiIds();
        filterIntensitySeekBar.setVisibility(View.GONE);
        // Starts hidden at full value, ready for the first filter pick.
        filterIntensitySeekBar.setProgress(100);
        filterIntensitySeekBar.setOnSeekBarChangeListener(filterIntensityListener);
        colorValues = com.zalvilor.android.cameralib.utils.CameraUtils.getColorPalette();
        colorAdapter = new ColorAdapter(EditImageActivity.this, colorValues);
        LinearLayoutManager colorLayoutManager = new LinearLayoutManager(EditImageActivity.this);
        colorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecyclerView.setLayoutManager(colorLayoutManager);
        colorRecyclerView.setAdapter(colorAdapter);
        emojiContainer.setOnClickListener(this);
        // Handles a palette pick. Any previous blur or mosaic backdrop is freed first. "square"
        // then toggles square mode, "blur" and "mosaic" build that backdrop, and any other value
        // becomes a solid backdrop colour. Every branch except "square" switches square mode on
        // first if it is off.
        colorAdapter.setOnItemClickListener(new ColorAdapter.OnColorClickListener() {
            @Override
            public void onColorSelected(int position) {
                if (position != 0) {
                    if (selectedColorIndex == position) {
                        return;
                    }
                }
                selectedColorIndex = position;
                String value = colorValues[position];
                // The backdrop view is cleared before the recycle, so it never tries to draw a
                // recycled bitmap.
                if (mosaicBitmap != null && !mosaicBitmap.isRecycled()) {
                    squareBackground.setImageBitmap(null);
                    mosaicBitmap.recycle();
                    mosaicBitmap = null;
                    System.gc();
                }
                if (value.equals("square")) {
                    colorAdapter.setSelectedColor(value);
                    toggleSquareMode();
                } else {
                    // Same square layout steps as enableSquareMode, without the overlay sizing.
                    if (!squareMode) {
                        squareMode = true;
                        colorAdapter.setShowCloseIcon(true);
                        previewSize = com.zalvilor.android.cameralib.utils.CameraUtils.fitSquareLayout(previewContainer, previewFrame);
                        if (imageAspectRatio != 1.0f) {
                            com.zalvilor.android.cameralib.utils.CameraUtils.fitAspectLayout(previewSize, previewSize, previewFrame, previewImage, imageWidth, imageHeight);
                        } else {
                            com.zalvilor.android.cameralib.utils.CameraUtils.applyCenteredMargin(previewFrame, previewImage);
                        }
                    }
                    colorAdapter.setSelectedColor(value);
                    if (value.equals("blur")) {
                        applyBlur();
                    } else if (value.equals("mosaic")) {
                        applyMosaic();
                    } else {
                        currentEffect = value;
                        HashMap<String, String> params = new HashMap<String, String>();
                        Bundle bundle = new Bundle();
                        params.put("position", "" + position);
                        bundle.putString("position", "" + position);
                        params.put("colorvalue", "#" + colorValues[position]);
                        bundle.putString("colorvalue", "#" + colorValues[position]);
                        MobclickAgent.onEvent(context, "btn_color", params);
                        analytics.logEvent("btn_color", bundle);
                        squareBackground.setImageBitmap(null);
                        // The palette stores colours without a leading #, so it is added before
                        // parsing; an entry ff0000 becomes #ff0000. Clearing the image first lets
                        // the colour show through.
                        squareBackground.setBackgroundColor(Color.parseColor("#" + colorValues[position]));
                    }
                }
            }
        });
        // Makes the window resize rather than pan when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Keeps the text panel laid out around the keyboard. When the keyboard shows, the action
        // bar is lifted by its height and the emoji grid is hidden. When it hides, the grid takes
        // its place at the same height if the grid was requested. Otherwise the panel is hidden
        // after a commit, or stays lifted while an existing caption is still being edited.
        com.zalvilor.android.cameralib.utils.KeyboardUtils.addKeyboardListener(this, new com.zalvilor.android.cameralib.utils.KeyboardUtils.KeyboardListener() {
            @Override
            public void onKeyboardChanged(int height, boolean visible) {
                keyboardVisible = visible;
                if (visible) {
                    // Only the first reported height is kept; later reports do not change the grid
                    // height.
                    if (keyboardHeight == 0) {
                        keyboardHeight = height;
                    }
                    emojiContainer.setVisibility(View.VISIBLE);
                    keyboardButton.setImageResource(R.drawable.icon_keybord_selected);
                    emojiButton.setImageResource(R.drawable.icon_emoji_unselected);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) actionBarLayout.getLayoutParams();
                    lp.setMargins(0, 0, 0, keyboardHeight);
                    actionBarLayout.setLayoutParams(lp);
                    emojiTemplateLayout.setVisibility(View.GONE);
                } else {
                    keyboardButton.setImageResource(R.drawable.icon_keybord_unselected);
                    emojiButton.setImageResource(R.drawable.icon_emoji_unselected);
                    if (emojiShown) {
                        emojiTemplateLayout.setVisibility(View.VISIBLE);
                        emojiButton.setImageResource(R.drawable.icon_emoji_selected);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) actionBarLayout.getLayoutParams();
                        lp.setMargins(0, 0, 0, 0);
                        actionBarLayout.setLayoutParams(lp);
                        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) emojiTemplateLayout.getLayoutParams();
                        lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        lp2.height = keyboardHeight;
                        emojiTemplateLayout.setLayoutParams(lp2);
                        emojiContainer.setVisibility(View.VISIBLE);
                    } else {
                        // 255 is fully opaque on ImageView's integer alpha scale.
                        emojiButton.setAlpha(255);
                        if (snapWordAdded) {
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) actionBarLayout.getLayoutParams();
                            lp.setMargins(0, 0, 0, 0);
                            actionBarLayout.setLayoutParams(lp);
                            emojiTemplateLayout.setVisibility(View.GONE);
                            emojiContainer.setVisibility(View.INVISIBLE);
                        } else if (snapWordEditing && !snapWordAdded) {
                            emojiContainer.setVisibility(View.VISIBLE);
                            emojiTemplateLayout.setVisibility(View.GONE);
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) actionBarLayout.getLayoutParams();
                            lp.setMargins(0, 0, 0, keyboardHeight);
                            actionBarLayout.setLayoutParams(lp);
                        }
                    }
                }
            }
        });

        // Removing a caption counts as an unsaved edit.
        snapWordsView.setRemoveSnapListener(new SnapWordsView.OnRemoveSnapListener() {
            @Override
            public void onRemoveSnap() {
                modified = true;
                MobclickAgent.onEvent(context, "gallery_btn_snapword_remove");
                analytics.logEvent("gallery_btn_snapword_remove", null);
            }
        });
        // Stickers are initialised before this activity registers as their callback.
        snapBitmapView.initStickers();
        snapBitmapView.setStickerCallBack(this);
        snapEditText.setOnEditorActionListener(this);
        inputMethodManager = (InputMethodManager) snapEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The emoji grid has five columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(EditImageActivity.this, 5);
        emojiRecyclerView.setLayoutManager(gridLayoutManager);
        emojiAdapter = new EmojiAdapter(EditImageActivity.this, emojiIds);
        emojiRecyclerView.setAdapter(emojiAdapter);
        // Inserts an emoji at the cursor as the text token [hawk_<position>_hawk]. An EmojiSpan
        // covers the whole token and draws the image in its place. For position 4, the token is
        // [hawk_4_hawk] and the image comes from asset emoji/5.
        emojiAdapter.setOnEmojiClickListener(new EmojiAdapter.OnEmojiClickListener() {
            @Override
            public void onClick(int position) {
                String str = "[hawk_" + position + "_hawk]";
                SpannableString spannableString = new SpannableString(str);
                Bitmap bp = com.zalvilor.android.cameralib.utils.CameraUtils.loadAssetBitmap(context, "emoji/", "" + emojiIds[position]);
                int size = CameraUtils.dpToPx(context, 30.0F);
                // Scaled to fit a 30dp square. The drawable bounds then match the scaled size, so
                // the span lays out at that size.
                bp = BitmapUtils.scaleToFit(bp, size, size, true);
                Drawable drawable = new BitmapDrawable(bp);
                drawable.setBounds(0, 0, bp.getWidth(), bp.getHeight());
                EmojiSpan imageSpan = new EmojiSpan(drawable);//用EmojiSpan包装表情图片
                // Exclusive on both ends, so text typed right next to the token does not join the
                // span.
                spannableString.setSpan(imageSpan, 0, str.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = snapEditText.getSelectionStart();//获取光标所在位置
                Editable et = snapEditText.getText();//先获取Edittext中的内容
                et.insert(index, spannableString);//利用Editable的insert功能将字符串插入
            }
        });
        gotoFirstButton.setOnClickListener(this);
        gotoLastButton.setOnClickListener(this);
        gpuImage = new GPUImage(this);
        filterSelector.disableDefaults();
        // Runs on each filter pick while a source exists. It shows or hides the intensity bar and
        // disables the list until the render finishes. It then renders the source through the new
        // filter. On success the new result replaces resultBitmap; on failure a toast appears and
        // the previous preview stays. This path does not check renderReady.
        filterSelector.setUp(this, gpuImage, new FilterAdapterHelper.FilterChangeListener() {
            @Override
            public void onFilterChanged(FilterType filterType) {
                if (sourceBitmap != null) {
                    if (filterType == FilterType.NUM101) {
                        filterIntensitySeekBar.setVisibility(View.GONE);
                    } else {
                        filterIntensitySeekBar.setProgress(100);
                        filterIntensitySeekBar.setVisibility(View.VISIBLE);
                    }
                    filterSelector.setEnabled(false);
                    EditImageActivity.this.showProgress();
                    modified = true;
                    GPUImageFilter filter = filterSelector.getFilters();
                    if (filterType != FilterType.NUM101) {
                        // The bar's setProgress(100) above does not reach the filter (this bar
                        // applies only when a drag ends), so the new filter is set to full here.
                        filterSelector.setIntensity(1f);
                    }
                    // The callback re-enables the list and hides the progress on success and
                    // failure alike.
                    BitmapUtils.saveFilteredBitmap(sourceBitmap, context, "", "", filter, new BitmapUtils.SaveFilteredCallback() {
                        @Override
                        public void onResult(Bitmap result) {
                            if (result != null && !result.isRecycled()) {
                                previewImage.setImageBitmap(result);
                                // Same rule as in applyFilters: the previous result is freed only
                                // if it is not the source.
                                if (resultBitmap != null && !sourceBitmap.equals(resultBitmap) && !resultBitmap.isRecycled()) {
                                    resultBitmap.recycle();
                                    resultBitmap = null;
                                }
                                resultBitmap = result;
                            } else {
                                Toast.makeText(context, getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                            }
                            filterSelector.setEnabled(true);
                            EditImageActivity.this.hideProgressDelayed();
                        }
                    });
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("filterType", filterType.toString());
                    Bundle bundle = new Bundle();
                    bundle.putString("filterType", filterType.toString());
                    MobclickAgent.onEvent(context, "edit_filter", params);
                    analytics.logEvent("edit_filter", bundle);
                }
            }

            // Only logs the favourited type to analytics.
            @Override
            public void onFilterFavorite(FilterType filterType) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("filterType", filterType.toString());
                Bundle bundle = new Bundle();
                bundle.putString("filterType", filterType.toString());
                MobclickAgent.onEvent(context, "btn_filter_item_favriote", params);
                analytics.logEvent("btn_filter_item_favriote", bundle);
            }
        });
        filterSelector.setNoFilter(this);
        filterSelector.setOnScrollListener(gridScrollListener);
        // Three ways to start. A live cached bitmap is shown at once. Otherwise a path means the
        // file is decoded after read permission is granted, through onPermissionGranted. With
        // neither, there is nothing to edit and the screen closes.
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            showPreview();
        } else if (!TextUtils.isEmpty(photoPath)) {
            requestPermissionsIfNeeded(EditImageActivity.this, readPermissionCode,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    "permission_sdcard_is_first_request",
                    context.getString(R.string.request_permission_title),
                    context.getString(R.string.request_gallery_permission));
        } else {
            finish();
        }
        // Tapping an existing caption removes it from the canvas and puts its text back into the
        // edit box with the cursor at the end. Committing adds it again as a new caption. The
        // title bar buttons stay hidden until then.
        snapWordsView.setOnEditSnapWordListener(new SnapWordsView.OnEditSnapWordListener() {
            @Override
            public void onEditSnapWord(TextView stv) {
                findViewById(R.id.iv_back).setVisibility(View.GONE);
                findViewById(R.id.iv_right1).setVisibility(View.GONE);
                snapWordEditing = true;
                snapWordAdded = false;
                CharSequence text = stv.getText();
                // The TextView's parent is the caption item view and that view's parent is the
                // canvas group, so this removes the whole caption.
                SnapWordItemView swiv = (SnapWordItemView) stv.getParent();
                ((ViewGroup) swiv.getParent()).removeView(swiv);
                snapEditText.setText(text);
                snapEditText.requestFocus();
                snapEditText.setFocusableInTouchMode(true);
                snapEditText.setSelection(text.length());
                snapEditText.setVisibility(View.VISIBLE);
                com.zalvilor.android.cameralib.utils.KeyboardUtils.showKeyboard(snapEditText, context);
            }
        });
    }

    /**
     * Decodes photoPath down to a size chosen for the device's memory tier, then shows it. Its
     * only caller is the read-permission grant.
     */
    private void reloadSourceBitmap() {
        int targetSize = CameraUtils.getScaledSizeForLevel(this, HiApplication.memoryTier);
        sourceBitmap = CameraUtils.loadSampledBitmap(context, photoPath, targetSize);
        showPreview();
    }

    /**
     * Renders the source through the list's current filter and shows the result. Each render
     * starts from sourceBitmap, not from the previous result, so repeated adjustments do not
     * compound. Calls made while a render is running are dropped. A null result keeps the old
     * preview but still resets renderReady.
     */
    private void applyFilters() {
        if (renderReady) {
            if (sourceBitmap != null) {
                renderReady = false;
                EditImageActivity.this.showProgress();
                modified = true;
                GPUImageFilter filter = filterSelector.getFilters();
                BitmapUtils.saveFilteredBitmap(sourceBitmap, context, "", "", filter, new BitmapUtils.SaveFilteredCallback() {
                    @Override
                    public void onResult(Bitmap result) {
                        if (result != null && !result.isRecycled()) {
                            previewImage.setImageBitmap(result);
                            // the previous result may be the source bitmap itself, which is still needed
                            if (resultBitmap != null && !resultBitmap.equals(sourceBitmap) && !resultBitmap.isRecycled()) {
                                resultBitmap.recycle();
                                resultBitmap = null;
                            }
                            resultBitmap = result;
                        }
                        EditImageActivity.this.hideProgressDelayed();
                        renderReady = true;
                    }
                });
            }
        }
    }

    /**
     * Shows the source, then binds the save button and every tool button, so no tool responds
     * until an image is present. The image size and ratio are captured here. The aspect fit waits
     * for a post so the container is measured and its sizes are not zero.
     */
    private void showPreview() {
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            previewImage.setImageBitmap(sourceBitmap);
            titleBar.setRightButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled at once so a quick second tap cannot start another save. It is
                    // re-enabled when the text panel blocks the save, when permission is denied,
                    // or when the save callback runs.
                    findViewById(R.id.iv_right1).setEnabled(false);
                    if (emojiContainer.getVisibility() == View.VISIBLE) {
                        findViewById(R.id.iv_right1).setEnabled(true);
                        return;
                    }
                    MobclickAgent.onEvent(context, "btn_save");
                    analytics.logEvent("btn_save", null);
                    requestPermissionsIfNeeded((Activity) context, saveRequestCode,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            "permission_sdcard_is_first_request",
                            getString(R.string.request_permission_title),
                            getString(R.string.request_sdcard_permission));
                }
            }, R.drawable.selector_right);
            findViewById(R.id.iv_text).setOnClickListener(this);
            findViewById(R.id.iv_keybord).setOnClickListener(this);
            findViewById(R.id.iv_emoji).setOnClickListener(this);
            findViewById(R.id.iv_right).setOnClickListener(this);
            findViewById(R.id.iv_sticker).setOnClickListener(this);
            findViewById(R.id.btn_sticker_close).setOnClickListener(this);
            findViewById(R.id.iv_square).setOnClickListener(this);
            findViewById(R.id.btn_color_close).setOnClickListener(this);
            findViewById(R.id.btn_camera_closefilter).setOnClickListener(this);
            findViewById(R.id.iv_filter).setOnClickListener(this);
            findViewById(R.id.iv_range).setOnClickListener(this);
            findViewById(R.id.btn_range_close).setOnClickListener(this);
            findViewById(R.id.iv_rotate).setOnClickListener(this);
            findViewById(R.id.iv_crop).setOnClickListener(this);
            findViewById(R.id.iv_scrawl).setOnClickListener(this);
            imageWidth = sourceBitmap.getWidth();
            imageHeight = sourceBitmap.getHeight();
            imageAspectRatio = (float) imageWidth / imageHeight;
            // The posted runnable runs after layout, on the UI thread.
            previewContainer.post(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            previewSize = com.zalvilor.android.cameralib.utils.CameraUtils.fitAspectLayout(previewContainer.getMeasuredWidth(), previewContainer.getMeasuredHeight(), previewContainer, previewFrame, imageWidth, imageHeight);
                        }
                    });
                }
            });
        }
    }

    /**
     * Flips square mode. Turning it off restores the aspect fit and a full-size image. Turning it
     * on builds a square frame, fits the photo inside it and reapplies a saved blur or mosaic
     * backdrop; a colour effect is not reapplied here.
     */
    private void toggleSquareMode() {
        if (sourceBitmap != null) {
            if (squareMode) {
                MobclickAgent.onEvent(context, "btn_square_remove");
                analytics.logEvent("btn_square_remove", null);
                squareMode = false;
                previewSize = com.zalvilor.android.cameralib.utils.CameraUtils.fitAspectLayout(previewContainer.getMeasuredWidth(), previewContainer.getMeasuredHeight(), previewContainer, previewFrame, imageWidth, imageHeight);
                FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                previewImage.setLayoutParams(fl);
            } else {
                modified = true;
                MobclickAgent.onEvent(context, "btn_square_add");
                analytics.logEvent("btn_square_add", null);
                squareMode = true;
                previewSize = com.zalvilor.android.cameralib.utils.CameraUtils.fitSquareLayout(previewContainer, previewFrame);
                // A 4000x3000 photo has ratio 1.333 and is aspect-fitted inside the square. A
                // 3000x3000 photo has ratio 1.0 and only gets centred margins.
                if (imageAspectRatio != 1.0f) {
                    com.zalvilor.android.cameralib.utils.CameraUtils.fitAspectLayout(previewSize, previewSize, previewFrame, previewImage, imageWidth, imageHeight);
                } else {
                    com.zalvilor.android.cameralib.utils.CameraUtils.applyCenteredMargin(previewFrame, previewImage);
                }
            }
            colorAdapter.setShowCloseIcon(squareMode);
            if (squareMode) {
                colorAdapter.setSelectedColor(currentEffect);
                switch (currentEffect) {
                    case "blur":
                        applyBlur();
                        break;
                    case "mosaic":
                        applyMosaic();
                        break;
                    default:
                        break;
                }
            }
            // Redraws the palette so the close icon and the selected entry update.
            colorAdapter.notifyDataSetChanged();
            if (squareOverlay != null) {
                // The overlay is a fifth of the square side, so a 1080 px square gives a 216 px
                // overlay, with 15dp right and bottom margins.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(previewSize / 5, previewSize / 5);
                lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                lp.setMargins(0, 0, com.zalvilor.android.cameralib.utils.CameraUtils.dpToPx(context, 15.0f), com.zalvilor.android.cameralib.utils.CameraUtils.dpToPx(context, 15.0f));
                squareOverlay.setLayoutParams(lp);
            }
        }
    }

    /**
     * Builds a mosaic backdrop from the filtered result when there is one, otherwise from the
     * source. It passes 30dp and the container's measured width to the builder. An existing
     * backdrop bitmap is shown again without rebuilding.
     */
    private void applyMosaic() {
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            currentEffect = "mosaic";
            modified = true;
            MobclickAgent.onEvent(context, "edit_btn_masaike");
            analytics.logEvent("edit_btn_masaike", null);
            EditImageActivity.this.showProgress();
            if (mosaicBitmap == null) {
                if (resultBitmap != null) {
                    BitmapUtils.applyMosaicAsync(resultBitmap, com.zalvilor.android.cameralib.utils.CameraUtils.dpToPx(context, 30.0f), previewContainer.getMeasuredWidth(), new BitmapUtils.MosaicCallback() {
                        @Override
                        public void onResult(Bitmap bitmap) {
                            mosaicBitmap = bitmap;
                            squareBackground.setImageBitmap(mosaicBitmap);
                            EditImageActivity.this.hideProgressDelayed();
                        }
                    });
                } else {
                    BitmapUtils.applyMosaicAsync(sourceBitmap, com.zalvilor.android.cameralib.utils.CameraUtils.dpToPx(context, 30.0f), previewContainer.getMeasuredWidth(), new BitmapUtils.MosaicCallback() {
                        @Override
                        public void onResult(Bitmap bitmap) {
                            mosaicBitmap = bitmap;
                            squareBackground.setImageBitmap(mosaicBitmap);
                            EditImageActivity.this.hideProgressDelayed();
                        }
                    });
                }
            } else {
                squareBackground.setImageBitmap(mosaicBitmap);
                EditImageActivity.this.hideProgressDelayed();
            }
        }
    }


    /**
     * Follows the same reuse rule as applyMosaic: a live backdrop bitmap is shown again, otherwise
     * loadBlurBitmap builds one. It does not check the source itself; loadBlurBitmap only hides
     * the progress when there is no live source.
     */
    private void applyBlur() {
        modified = true;
        currentEffect = "blur";
        MobclickAgent.onEvent(context, "edit_btn_blur");
        analytics.logEvent("edit_btn_blur", null);
        showProgress();
        if (mosaicBitmap != null && !mosaicBitmap.isRecycled()) {
            squareBackground.setImageBitmap(mosaicBitmap);
            hideProgressDelayed();
        } else {
            loadBlurBitmap();
        }
    }

    /**
     * Clicks on the text panel and the adjust panel backgrounds also arrive here. They match no
     * case and so do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_square:
                modified = true;
                MobclickAgent.onEvent(context, "edit_square");
                analytics.logEvent("edit_square", null);
                // The first use of square mode defaults to blur and starts building it, while the
                // square layout is applied at once and the backdrop arrives later. Later uses
                // re-enter square mode with the saved effect if it was off. In both cases the
                // palette slides up.
                if (TextUtils.isEmpty(currentEffect)) {
                    showProgress();
                    currentEffect = "blur";
                    loadBlurBitmap();
                    enableSquareMode();
                } else if (!squareMode) {
                    // The effect string is mapped to a small code first. A colour effect stays at
                    // -1 and matches neither case, so the backdrop colour already on the view is
                    // kept.
                    byte effectType = -1;
                    switch (currentEffect) {
                        case "blur":
                            effectType = 0;
                            break;
                        case "mosaic":
                            effectType = 1;
                            break;
                    }
                    switch (effectType) {
                        case 0:
                            applyBlur();
                            break;
                        case 1:
                            applyMosaic();
                            break;
                    }
                    enableSquareMode();
                }
                com.zalvilor.android.cameralib.utils.CameraUtils.slideUp(colorLayout, null);
                break;
            // Toggles the caption box and the keyboard. The title bar buttons are hidden here and
            // come back when a caption is committed or back closes the panel.
            case R.id.iv_text:
                findViewById(R.id.iv_back).setVisibility(View.GONE);
                findViewById(R.id.iv_right1).setVisibility(View.GONE);
                emojiShown = false;
                if (snapEditText.getVisibility() == View.GONE) {
                    snapWordAdded = true;
                    snapWordAdded = false;
                    snapEditText.setVisibility(View.VISIBLE);
                    snapEditText.setFocusableInTouchMode(true);
                    snapEditText.requestFocus();
                    com.zalvilor.android.cameralib.utils.KeyboardUtils.showKeyboard(snapEditText, this);
                } else {
                    snapEditText.setVisibility(View.GONE);
                    com.zalvilor.android.cameralib.utils.KeyboardUtils.hideKeyboard(snapEditText, this);
                }
                break;
            case R.id.iv_filter:
                analytics.logEvent("btn_filter", null);
                com.zalvilor.android.cameralib.utils.CameraUtils.slideUp(filterLayout, null);
                break;
            case R.id.iv_sticker:
                setupStickerTabs(stickerContainer);
                com.zalvilor.android.cameralib.utils.CameraUtils.slideUp(stickerContainer, null);
                break;
            case R.id.iv_range:
                com.zalvilor.android.cameralib.utils.CameraUtils.slideUp(rangeLayout, null);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("position", "0");
                Bundle bundle = new Bundle();
                bundle.putString("position", "0");
                MobclickAgent.onEvent(this, "editor_btn_adjust", params);
                analytics.logEvent("editor_btn_adjust", bundle);
                break;
            // If the keyboard is up, hiding it is enough, because the keyboard listener sees
            // emojiShown and puts the grid in its place. Otherwise the grid is shown here directly
            // at the stored keyboard height.
            case R.id.iv_emoji:
                emojiShown = true;
                if (keyboardVisible) {
                    com.zalvilor.android.cameralib.utils.KeyboardUtils.hideKeyboard(snapEditText, this);
                    emojiButton.setImageResource(R.drawable.icon_emoji_unselected);
                } else {
                    emojiTemplateLayout.setVisibility(View.VISIBLE);
                    emojiButton.setImageResource(R.drawable.icon_emoji_selected);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) actionBarLayout.getLayoutParams();
                    lp.setMargins(0, 0, 0, 0);
                    actionBarLayout.setLayoutParams(lp);
                    LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) emojiTemplateLayout.getLayoutParams();
                    lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp2.height = keyboardHeight;
                    emojiTemplateLayout.setLayoutParams(lp2);
                    emojiContainer.setVisibility(View.VISIBLE);
                }
                break;
            // Crop, rotate and graffiti each receive the current image through the static cache:
            // the filtered result if there is one, else the source. They read their output back
            // from the same field in onActivityResult.
            case R.id.iv_crop:
                if (resultBitmap != null) {
                    com.zalvilor.android.cameralib.utils.CameraUtils.cachedBitmap = resultBitmap;
                } else {
                    com.zalvilor.android.cameralib.utils.CameraUtils.cachedBitmap = sourceBitmap;
                }
                Intent cropIntent = new Intent(this, CropActivity.class);
                startActivityForResult(cropIntent, cropRequestCode);
                MobclickAgent.onEvent(this, "eidt_btn_crop");
                analytics.logEvent("eidt_btn_crop", null);
                break;
            case R.id.iv_rotate:
                if (resultBitmap != null) {
                    com.zalvilor.android.cameralib.utils.CameraUtils.cachedBitmap = resultBitmap;
                } else {
                    com.zalvilor.android.cameralib.utils.CameraUtils.cachedBitmap = sourceBitmap;
                }
                Intent rotateIntent = new Intent(this, RotatePicActivity.class);
                startActivityForResult(rotateIntent, rotateRequestCode);
                MobclickAgent.onEvent(this, "eidt_btn_rotate");
                analytics.logEvent("eidt_btn_rotate", null);
                break;
            case R.id.iv_scrawl:
                if (resultBitmap != null) {
                    com.zalvilor.android.cameralib.utils.CameraUtils.cachedBitmap = resultBitmap;
                } else {
                    com.zalvilor.android.cameralib.utils.CameraUtils.cachedBitmap = sourceBitmap;
                }
                Intent scrawlIntent = new Intent(this, GraffitiActivity.class);
                startActivityForResult(scrawlIntent, graffitiRequestCode);
                MobclickAgent.onEvent(this, "eidt_btn_scrawl");
                analytics.logEvent("eidt_btn_scrawl", null);
                break;
            case R.id.iv_gotoFirst:
                filterSelector.scrollToPosition(0);
                break;
            // Scrolls to the second-to-last position; with 30 items that is position 28.
            case R.id.iv_gotoLast:
                filterSelector.scrollToPosition(filterSelector.getItemCount() - 2);
                break;
            case R.id.btn_camera_closefilter:
                com.zalvilor.android.cameralib.utils.CameraUtils.slideDown(filterLayout);
                break;
            case R.id.btn_color_close:
                com.zalvilor.android.cameralib.utils.CameraUtils.slideDown(colorLayout);
                break;
            case R.id.iv_keybord:
                if (keyboardVisible) {
                    com.zalvilor.android.cameralib.utils.KeyboardUtils.hideKeyboard(snapEditText, this);
                } else {
                    emojiShown = false;
                    com.zalvilor.android.cameralib.utils.KeyboardUtils.showKeyboard(snapEditText, this);
                }
                break;
            // Confirms the caption: commits it, clears the box for the next one and slides the
            // panel away.
            case R.id.iv_right:
                commitSnapWord();
                snapEditText.setText("");
                emojiShown = false;
                com.zalvilor.android.cameralib.utils.CameraUtils.slideDown(emojiContainer);
                break;
            case R.id.btn_range_close:
                com.zalvilor.android.cameralib.utils.CameraUtils.slideDown(rangeLayout);
                break;
            case R.id.rl_range_virtual:
                hideAdjustSeekBars();
                virtualIcon.setImageResource(R.drawable.icon_virtual_changed);
                findViewById(R.id.virtual_seekBar).setVisibility(View.VISIBLE);
                break;
            case R.id.rl_range_vignette:
                hideAdjustSeekBars();
                vignetteIcon.setImageResource(R.drawable.icon_vignette_changed);
                findViewById(R.id.vignette_seekBar).setVisibility(View.VISIBLE);
                break;
            case R.id.rl_range_saturation:
                hideAdjustSeekBars();
                saturationIcon.setImageResource(R.drawable.icon_saturation_changed);
                findViewById(R.id.saturation_seekBar).setVisibility(View.VISIBLE);
                break;
            case R.id.rl_range_exposure:
                hideAdjustSeekBars();
                exposureIcon.setImageResource(R.drawable.icon_exposure_changed);
                findViewById(R.id.exposure_seekBar).setVisibility(View.VISIBLE);
                break;
            case R.id.rl_range_contrast:
                hideAdjustSeekBars();
                contrastIcon.setImageResource(R.drawable.icon_contrast_changed);
                findViewById(R.id.contrast_seekBar).setVisibility(View.VISIBLE);
                break;
            // Spins the reset icon, returns to the vignette bar view and resets all adjust values.
            case R.id.rl_range_reset:
                playResetAnimation();
                hideAdjustSeekBars();
                vignetteIcon.setImageResource(R.drawable.icon_vignette_changed);
                findViewById(R.id.vignette_seekBar).setVisibility(View.VISIBLE);
                resetAdjustments();
                break;
            case R.id.btn_sticker_close:
                com.zalvilor.android.cameralib.utils.CameraUtils.slideDown(stickerContainer);
                break;
        }
    }


    /**
     * Builds a new adapter with new fragments each time the sticker panel opens. Tab 0 is the
     * emoji set and tab 1 the Halloween set, matching the title order.
     */
    private void setupStickerTabs(View stickerContainer) {
        TabLayout tabs = (TabLayout) stickerContainer.findViewById(R.id.tab_sticker);
        ViewPager vpSticker = (ViewPager) stickerContainer.findViewById(R.id.vp_sticker);
        String[] titles = {getResources().getString(R.string.emoji), getResources().getString(R.string.halloween)};
        //每个页面的Fragment数据集合
        Fragment fragments[] = new Fragment[]{new StickerFragment2(), new StickerFragment()};
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), titles, fragments);
        //给ViewPager设置适配器
        vpSticker.setAdapter(adapter);
        // Keeps one page on each side alive, so with two tabs both stay loaded.
        vpSticker.setOffscreenPageLimit(1);
        //将TabLayout和ViewPager管理起来
        tabs.setupWithViewPager(vpSticker);
        vpSticker.setCurrentItem(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the keyboard only if onPause closed it.
        if (resumeKeyboard) {
            resumeKeyboard = false;
            com.zalvilor.android.cameralib.utils.KeyboardUtils.showKeyboard(snapEditText, context);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the keyboard on pause and records that it should return.
        if (keyboardVisible) {
            resumeKeyboard = true;
            com.zalvilor.android.cameralib.utils.KeyboardUtils.hideKeyboard(snapEditText, context);
        }
    }

    /**
     * Turns square mode on without toggling and without applying an effect; callers start the
     * backdrop themselves. It also lays out the square again after crop, rotate or graffiti, when
     * the image size has changed.
     */
    private void enableSquareMode() {
        squareMode = true;
        colorAdapter.setShowCloseIcon(squareMode);
        colorAdapter.setSelectedColor(currentEffect);
        colorAdapter.notifyDataSetChanged();
        previewSize = com.zalvilor.android.cameralib.utils.CameraUtils.fitSquareLayout(previewContainer, previewFrame);
        if (imageAspectRatio != 1.0f) {
            com.zalvilor.android.cameralib.utils.CameraUtils.fitAspectLayout(previewSize, previewSize, previewFrame, previewImage, imageWidth, imageHeight);
        } else {
            com.zalvilor.android.cameralib.utils.CameraUtils.applyCenteredMargin(previewFrame, previewImage);
        }
        if (squareOverlay != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(previewSize / 5, previewSize / 5);
            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            lp.setMargins(0, 0, com.zalvilor.android.cameralib.utils.CameraUtils.dpToPx(context, 15.0f), com.zalvilor.android.cameralib.utils.CameraUtils.dpToPx(context, 15.0f));
            squareOverlay.setLayoutParams(lp);
        }
    }

    private void playResetAnimation() {
        // The button is disabled for the 500 ms spin, so repeated taps cannot restart it. The
        // rotation is a full turn about the icon's centre.
        findViewById(R.id.rl_range_reset).setEnabled(false);
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(500);
        rotate.setAnimationListener(new Animation.AnimationListener() {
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
        findViewById(R.id.rl_range_reset).startAnimation(rotate);
    }

    /**
     * Turns off the four adjust effects on the filter list and returns the bars to their start
     * values, vignette 100 and the others 50, then renders once. Setting progress in code does not
     * reach the filter list, because the listeners only push a value when a drag ends.
     */
    private void resetAdjustments() {
        filterSelector.vignetteEnabled = false;
        filterSelector.exposureEnabled = false;
        filterSelector.saturationEnabled = false;
        filterSelector.contrastEnabled = false;
        ((SeekBar) findViewById(R.id.vignette_seekBar)).setProgress(100);
        ((SeekBar) findViewById(R.id.virtual_seekBar)).setProgress(50);
        ((SeekBar) findViewById(R.id.exposure_seekBar)).setProgress(50);
        ((SeekBar) findViewById(R.id.saturation_seekBar)).setProgress(50);
        ((SeekBar) findViewById(R.id.contrast_seekBar)).setProgress(50);
        applyFilters();
    }

    /**
     * Resets all five icons to their plain state and hides all five bars. Callers then highlight
     * and show a single one.
     */
    private void hideAdjustSeekBars() {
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
     * Makes the blurred backdrop from the result, or from the source when there is no result,
     * passing 2 to createThumbnailAsync, and stores it in mosaicBitmap. Callers show the progress
     * first, and every path here ends by hiding it, including when there is no live source.
     */
    private void loadBlurBitmap() {
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            if (resultBitmap != null) {
                BitmapUtils.createThumbnailAsync(this, resultBitmap, 2, new BitmapUtils.ThumbnailCallback() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        mosaicBitmap = bitmap;
                        squareBackground.setImageBitmap(mosaicBitmap);
                        EditImageActivity.this.hideProgressDelayed();
                    }
                });
            } else {
                BitmapUtils.createThumbnailAsync(this, sourceBitmap, 2, new BitmapUtils.ThumbnailCallback() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        mosaicBitmap = bitmap;
                        squareBackground.setImageBitmap(mosaicBitmap);
                        EditImageActivity.this.hideProgressDelayed();
                    }
                });
            }
        } else {
            EditImageActivity.this.hideProgressDelayed();
        }
    }

    /**
     * Hides the selection controls of every caption and sticker, so they are not drawn into the
     * saved image that saveAndShare takes from the preview frame.
     */
    private void clearSnapWords() {
        int count = snapWordsView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = snapWordsView.getChildAt(i);
            if (child instanceof SnapWordItemView) {
                ((SnapWordItemView) child).hideControls();
            }
        }
        snapBitmapView.hideSelection();
        snapBitmapView.invalidate();
    }

    /**
     * Cancel only dismisses the dialog. Exit logs an event and leaves without saving.
     */
    private void showExitDialog() {
        final com.zalvilor.android.cameralib.utils.CommonDialog dialog = new com.zalvilor.android.cameralib.utils.CommonDialog(this, false);
        dialog.setTitleText(getResources().getString(R.string.warn_to_save_title), "#757575");
        dialog.setMessageText(getResources().getString(R.string.warn_to_save_content), "#757575");
        dialog.setExtraViewVisibility(View.GONE);
        dialog.setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(getResources().getString(R.string.exit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context, "btn_delete");
                analytics.logEvent("btn_delete", null);
                dialog.dismiss();
                exitEditor();
            }
        });
        dialog.show();
    }

    /**
     * Saves what the user sees by drawing the preview frame into a full-size bitmap through a
     * scale matrix of output width over frame width. A 4000 px wide image in a 1000 px frame is
     * drawn at 4x. In square mode the output is a square of the longer side, so 4000x3000 gives
     * 4000x4000. On success the share screen opens with the saved file.
     */
    private void saveAndShare(final int target) {
        trackLoyalClick(this);
        modified = false;
        clearSnapWords();
        // Without a source, the output falls back to a square of the memory-tier size.
        if (sourceBitmap == null) {
            imageWidth = imageHeight = com.zalvilor.android.cameralib.utils.CameraUtils.getScaledSizeForLevel(this, HiApplication.memoryTier);
        }
        float scale;
        Bitmap bitmap;
        if (squareMode) {
            int size = Math.max(imageWidth, imageHeight);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            scale = (float) size / previewFrame.getMeasuredWidth();
        } else {
            bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            scale = (float) imageWidth / previewFrame.getMeasuredWidth();
        }
        outputFileName = com.zalvilor.android.cameralib.utils.CameraUtils.getTimestampString() + ".jpg";
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Canvas canvas = new Canvas(bitmap);
        canvas.setMatrix(matrix);
        previewFrame.draw(canvas);
        // The substring up to and including the last slash keeps only the directory, so
        // dir/photo.jpg gives dir/. With no photoPath, the app storage path is used instead.
        final String savedDir = photoPath == null ? com.zalvilor.android.cameralib.utils.CameraUtils.getStoragePath(getApplicationContext()) : photoPath.substring(0, photoPath.lastIndexOf("/") + 1);
        BitmapUtils.saveFilteredBitmap(bitmap, context, savedDir, outputFileName, null, new BitmapUtils.SaveFilteredCallback() {
            @Override
            public void onResult(Bitmap result) {
                // Re-enables the save button whatever the outcome.
                findViewById(R.id.iv_right1).setEnabled(true);
                hideProgressDelayed();
                if (result != null) {
                    // Only saveRequestCode is handled, and it is the only value
                    // onPermissionGranted passes.
                    switch (target) {
                        case saveRequestCode:
                            Intent shareIntent = new Intent(context, ShareActivity.class);
                            shareIntent.putExtra("photoPath", savedDir + outputFileName);
                            shareIntent.putExtra("needRecycle", true);
                            shareIntent.putExtra("source", source);
                            com.zalvilor.android.cameralib.utils.CameraUtils.cachedBitmap = result;
                            startActivityForResult(shareIntent, saveRequestCode);
                            break;
                    }
                } else {
                    Toast.makeText(context, getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        // A save grant shows the progress and starts the save; a read grant decodes the image.
        switch (requestCode) {
            case saveRequestCode:
                showProgress();
                saveAndShare(requestCode);
                break;
            case readPermissionCode:
                reloadSourceBitmap();
                break;
        }
    }

    @Override
    protected void onPermissionDenied(int requestCode) {
        // A denied save re-enables the save button. A denied read closes the editor, since there
        // is no image to edit.
        switch (requestCode) {
            case saveRequestCode:
                Toast.makeText(EditImageActivity.this, getString(R.string.save_failed), Toast.LENGTH_LONG).show();
                findViewById(R.id.iv_right1).setEnabled(true);
                break;
            case readPermissionCode:
                Toast.makeText(EditImageActivity.this, getString(R.string.read_failed), Toast.LENGTH_LONG).show();
                finish();
                break;
        }
    }

    //------------------------text----------------------------start

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The Done key commits the caption and clears the box. Returning true for every action
        // consumes it, so the default editor-action handling does not run.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            commitSnapWord();
            snapEditText.setText("");
        }
        return true;
    }

    /**
     * Ends text entry. It marks the caption as added, unfocuses and hides the box and the
     * keyboard, and adds the box's text as a caption only if it is not empty. Callers clear the
     * box after this returns.
     */
    private void commitSnapWord() {
        snapWordEditing = false;
        snapWordAdded = true;
        modified = true;
        snapEditText.setFocusable(false);
        snapEditText.setFocusableInTouchMode(false);
        snapEditText.setVisibility(View.GONE);
        if (inputMethodManager != null) {
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(snapEditText.getApplicationWindowToken(), 0);
            }
        }
        MobclickAgent.onEvent(context, "edit_btn_snapword_add");
        analytics.logEvent("edit_btn_snapword_add", null);
        if (snapEditText.getText().toString() == null || snapEditText.getText().toString().equals("")) {
        } else {
            snapWordsView.addSnapWord(snapEditText.getText());
        }
        findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_right1).setVisibility(View.VISIBLE);
    }

    //--------用户添加贴纸------------------------start
    private void addStickerBitmap(Bitmap mBitmap) {
        // The sticker view is created with the screen width.
        StickerView st = new StickerView(CameraUtils.getScreenSize(context).x);
        st.setBitmap(mBitmap);
        Matrix initialMatrix = new Matrix();
        Matrix matrix = new Matrix();
        Matrix touchmatrix = new Matrix();
        int width = snapBitmapView.getWidth(); //获取宽度
        int height = snapBitmapView.getHeight();//获取高度
        // Picks a random corner in 1..width and 1..height. If the sticker would run past the right
        // or bottom edge, it is moved back by its own size. In a 1000 px wide view, a 200 px
        // sticker at x = 900 would end at 1100, so it is placed at 700.
        int random_x = (int) (Math.random() * width) + 1;//随机数x
        int random_y = (int) (Math.random() * height) + 1;//随机数y
        matrix.postTranslate((mBitmap.getWidth() + random_x) > width ? (random_x - mBitmap.getWidth()) : random_x, (mBitmap.getHeight() + random_y) > height ? (random_y - mBitmap.getHeight()) : random_y);
        snapBitmapView.addSticker(st, initialMatrix, matrix, touchmatrix);
        // The sticker layer is made visible on first use.
        if (snapBitmapView.getVisibility() != View.VISIBLE) {
            snapBitmapView.setVisibility(View.VISIBLE);
        }
        snapBitmapView.invalidate();
        snapBitmapView.notifyStickerAdded();
    }

    @Override
    public void onStickerSelected(StickerView sticker) {

    }

    @Override
    public void onStickerRemoved() {
        // Removes the sticker the view marked for removal. It counts as an edit even when none was
        // marked.
        modified = true;
        currentSticker = snapBitmapView.getCurRemoveSticker();
        if (currentSticker != null) {
            snapBitmapView.removeCurrentSticker();
            currentSticker = null;
        }
        System.gc();
    }

    @Override
    public void onTouchFinished() {
        // Clears the view's touch flag once a gesture ends.
        snapBitmapView.setTouchResult(false);
    }

    @Override
    public void onStickerDeselected() {

    }

    @Override
    public void onStickerChanged(StickerView sticker) {

    }

    //-------------------------sticker--------------------------end


    //--------------emoji 贴纸-------------------start
    public void onEmojiClick(View v) {

    }

    //----------------emoji----------------------end

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are ignored unless the child returned OK with data.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case saveRequestCode:
                // After sharing, the result is passed up and the editor closes. The views are
                // cleared 500 ms later, and a bitmap from the camera source is freed then as well.
                setResult(RESULT_OK, data);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (previewImage != null) {
                            previewImage.setImageDrawable(null);
                        }
                        if ("camera".equals(source) && sourceBitmap != null && !sourceBitmap.isRecycled()) {
                            sourceBitmap.recycle();
                            sourceBitmap = null;
                        }
                    }
                }, 500);
                exitEditor();
                return;
            case graffitiRequestCode:
            case cropRequestCode:
            case rotateRequestCode:
                // The returned bitmap is shown at once; swapping the fields and freeing the old
                // source wait 200 ms.
                previewImage.setImageBitmap(com.zalvilor.android.cameralib.utils.CameraUtils.cachedBitmap);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // With no originalBitmap, the source was decoded here from photoPath, so
                        // this activity owns it and can recycle it once the returned bitmap
                        // replaces it, unless the tool handed that same bitmap back.
                        if (originalBitmap == null && sourceBitmap != null && !sourceBitmap.isRecycled() && !sourceBitmap.equals(com.zalvilor.android.cameralib.utils.CameraUtils.cachedBitmap)) {
                            sourceBitmap.recycle();
                            sourceBitmap = null;
                        }
                        if (originalBitmap != null && !originalBitmap.equals(com.zalvilor.android.cameralib.utils.CameraUtils.cachedBitmap) && !originalBitmap.equals(sourceBitmap) && !sourceBitmap.equals(com.zalvilor.android.cameralib.utils.CameraUtils.cachedBitmap)) {
                            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                                sourceBitmap.recycle();
                                sourceBitmap = null;
                            }
                        }
                        // From here the source points at the returned bitmap, so the next filter
                        // renders on the cropped, rotated or drawn image.
                        sourceBitmap = com.zalvilor.android.cameralib.utils.CameraUtils.cachedBitmap;
                        imageWidth = sourceBitmap.getWidth();
                        imageHeight = sourceBitmap.getHeight();
                        if (squareMode) {
                            enableSquareMode();
                        } else {
                            com.zalvilor.android.cameralib.utils.CameraUtils.fitAspectLayout(previewContainer.getMeasuredWidth(), previewContainer.getMeasuredHeight(), previewContainer, previewFrame, imageWidth, imageHeight);
                        }
                        // The same rule holds for the previous result.
                        if (resultBitmap != null && !resultBitmap.isRecycled() && !resultBitmap.equals(sourceBitmap) && !resultBitmap.equals(originalBitmap)) {
                            resultBitmap.recycle();
                            resultBitmap = null;
                        }
                        // Source and result are now the same bitmap, which the filter callbacks'
                        // checks leave alone when the next render replaces the result.
                        resultBitmap = sourceBitmap;
                    }
                }, 200);
        }
    }

    /**
     * Finishes at once and frees bitmaps 500 ms later, after the views have released them. The
     * source is freed when it was decoded here, or when it differs from the launch bitmap. The
     * backdrop and result bitmaps are freed if still live, then Glide's memory cache is cleared.
     */
    private void exitEditor() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (previewImage != null)
                    previewImage.setImageDrawable(null);
                if (squareBackground != null)
                    squareBackground.setImageDrawable(null);
                if (originalBitmap == null && sourceBitmap != null && !sourceBitmap.isRecycled()) {
                    sourceBitmap.recycle();
                    sourceBitmap = null;
                }
                if (originalBitmap != null && !originalBitmap.equals(sourceBitmap) && (sourceBitmap != null && !sourceBitmap.isRecycled())) {
                    sourceBitmap.recycle();
                    sourceBitmap = null;
                }
                originalBitmap = null;
                if (mosaicBitmap != null && !mosaicBitmap.isRecycled()) {
                    mosaicBitmap.recycle();
                    mosaicBitmap = null;
                }
                if (resultBitmap != null && !resultBitmap.isRecycled()) {
                    resultBitmap.recycle();
                    resultBitmap = null;
                }
                com.bumptech.glide.Glide.get(context).clearMemory();
                System.gc();
            }
        }, 500);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the topmost open panel first, in the order text, stickers, palette, filters,
        // adjust. Only when all are closed does it leave, through the exit dialog when there are
        // edits. Closing the text panel commits any typed text rather than dropping it.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            //the logic which need intercept back button
            if (emojiContainer.getVisibility() == View.VISIBLE) {
                emojiShown = false;
                snapWordAdded = true;
                com.zalvilor.android.cameralib.utils.CameraUtils.slideDown(emojiContainer);
                findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
                findViewById(R.id.iv_right1).setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(snapEditText.getText().toString())) {
                    snapEditText.setVisibility(View.GONE);
                } else {
                    commitSnapWord();
                    snapEditText.setText("");
                    emojiShown = false;
                }
            } else if (stickerContainer.getVisibility() == View.VISIBLE) {
                com.zalvilor.android.cameralib.utils.CameraUtils.slideDown(stickerContainer);
            } else if (colorLayout.getVisibility() == View.VISIBLE) {
                com.zalvilor.android.cameralib.utils.CameraUtils.slideDown(colorLayout);
            } else if (filterLayout.getVisibility() == View.VISIBLE) {
                com.zalvilor.android.cameralib.utils.CameraUtils.slideDown(filterLayout);
            } else if (rangeLayout.getVisibility() == View.VISIBLE) {
                com.zalvilor.android.cameralib.utils.CameraUtils.slideDown(rangeLayout);
            } else if (modified) {
                showExitDialog();
            } else {
                exitEditor();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loads the named image from the emoji asset folder and adds it as a sticker at a random spot,
     * logging the group name as the position.
     */
    public void addEmojiSticker(String groupName, String stickerName) {
        modified = true;
        HashMap<String, String> params = new HashMap<String, String>();
        Bundle bundle = new Bundle();
        params.put("position", groupName);
        bundle.putString("position", groupName);
        MobclickAgent.onEvent(context, "edit_btn_sticker_add", params);
        analytics.logEvent("edit_btn_sticker_add", bundle);
        Bitmap bitmap = com.zalvilor.android.cameralib.utils.CameraUtils.loadAssetBitmap(context, "emoji/", stickerName);
        BitmapDrawable stickerBitmapDrawable = new BitmapDrawable(bitmap);
        stickerBitmapDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        addStickerBitmap(stickerBitmapDrawable.getBitmap());
    }

    /**
     * Same as addEmojiSticker, but reads from the helloween asset folder.
     */
    public void addHalloweenSticker(String groupName, String stickerName) {
        modified = true;
        HashMap<String, String> params = new HashMap<String, String>();
        Bundle bundle = new Bundle();
        params.put("position", groupName);
        bundle.putString("position", groupName);
        MobclickAgent.onEvent(context, "edit_btn_sticker_add", params);
        analytics.logEvent("edit_btn_sticker_add", bundle);
        Bitmap bitmap = com.zalvilor.android.cameralib.utils.CameraUtils.loadAssetBitmap(context, "helloween/", stickerName);
        BitmapDrawable stickerBitmapDrawable = new BitmapDrawable(bitmap);
        stickerBitmapDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        addStickerBitmap(stickerBitmapDrawable.getBitmap());
    }
}
