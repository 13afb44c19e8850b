/*
 * Edits one photo into a square picture. The photo sits centered in a square frame whose
 * background is a blurred copy, a mosaic copy or a solid color; the square can also be removed, so
 * the frame takes the photo's shape. The photo is the shared CameraUtils.cachedBitmap, or, for
 * VIEW and SEND intents, a file read after storage permission. setupEditor then builds the palette
 * and lays out the preview. Effect results arrive through async callbacks that check
 * currentEffect, so a result that comes after the user picked another effect is recycled. Saving
 * draws the on-screen frame into a full-size bitmap, writes it, hands it to ShareActivity through
 * cachedBitmap, and leaves through exitEditor, which frees the bitmaps.
 */
package com.zalvilor.android.hicamera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalvilor.android.cameralib.BitmapUtils;
import com.zalvilor.android.cameralib.ColorAdapter;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class SquareActivity extends BaseActivity implements View.OnClickListener {

    /**
     * REQUEST_SAVE_PERMISSION also serves as the request code for starting ShareActivity, which
     * onActivityResult matches on.
     */
    private static final int REQUEST_SAVE_PERMISSION = 11;
    private static final int REQUEST_LOAD_PERMISSION = 12;
    private LinearLayout previewContainer = null;
    private FrameLayout previewFrame = null;
    private ImageView previewImage = null;
    private ImageView squareImage = null;
    private Context context = null;
    private Bitmap bitmap = null;
    /**
     * Width over height of the photo. Exactly 1.0 selects the centered-margin layout instead of
     * aspect fitting.
     */
    private float aspectRatio = 1.0f;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private Bitmap effectBitmap = null; // the bitmap for blur/mosaic
    /**
     * Set only on the blur path, wrapping effectBitmap. applyBlur reuses the cached blur only
     * while both are set, and any palette tap recycles effectBitmap, so switching effects always
     * rebuilds.
     */
    private BitmapDrawable effectDrawable = null;
    private ColorAdapter colorAdapter = null;
    /**
     * Chosen once per screen from a timestamp, so the saved file and the path given to
     * ShareActivity match.
     */
    private String fileName = "";
    private String[] colorValues = null;
    private RecyclerView colorList = null;
    /**
     * Square on means the frame is square and the photo is fitted inside it; off means the frame
     * follows the photo's own shape.
     */
    private boolean squareOn = true;
    /**
     * The last chosen background: blur, mosaic or a palette color value. Async effect callbacks
     * compare against it to drop stale results.
     */
    private String currentEffect = "";
    private TitleBar titleBar = null;
    /**
     * The last palette position acted on. It starts at 1, so a first tap on position 1 is ignored,
     * while position 0 is acted on at every tap.
     */
    private int selectedIndex = 1;
    private int squareSide = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        trackAppsFlyerActive(this);
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        pageName = "SquareActivity";
        setContentView(R.layout.activity_square);
    }

    @Override
    protected void initViews() {
        // First read of the shared bitmap; the VIEW and SEND path replaces it once the file is
        // loaded.
        bitmap = CameraUtils.cachedBitmap;
        fileName = CameraUtils.getTimestampString() + ".jpg";
        titleBar = getToolbarHelper();
        titleBar.setLeftButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitEditor();
            }
        }, R.drawable.icon_goback);

        Intent intent = getIntent();
        previewImage = (ImageView) findViewById(R.id.iv_preview);
        squareImage = (ImageView) findViewById(R.id.iv_square);
        previewContainer = (LinearLayout) findViewById(R.id.ll_preView);
        previewFrame = (FrameLayout) findViewById(R.id.rl_preView);
        // Images opened from another app arrive by VIEW or SEND and are read only after storage
        // permission is granted, asked for reading and, for the save, writing at once. Otherwise
        // the shared cached bitmap is edited.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SEND.equals(intent.getAction())) {
            requestPermissionsIfNeeded(this, REQUEST_LOAD_PERMISSION, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, "permission_sdcard_is_first_request", getString(R.string.request_permission_title), getString(R.string.request_gallery_permission));
        } else {
            bitmap = CameraUtils.cachedBitmap;
            setupEditor();
        }
    }

    /**
     * Starts building the blur background at once. Then, if the bitmap has a size and is alive, it
     * installs the save button and palette and fits the frame after layout, with blur as the
     * starting effect.
     */
    private void setupEditor() {
        loadBlurPreview();
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();

        if (imageWidth != 0 && imageHeight != 0 && !bitmap.isRecycled()) {
            titleBar.setRightButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The save button stays disabled until the save callback or a permission
                    // denial enables it again, so a second tap cannot start a second save.
                    findViewById(R.id.iv_right1).setEnabled(false);
                    trackLoyalClick(context);
                    MobclickAgent.onEvent(SquareActivity.this, "gallery_square_btn_save");
                    analytics.logEvent("gallery_square_btn_save", null);
                    requestPermissionsIfNeeded(SquareActivity.this, REQUEST_SAVE_PERMISSION, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, "permission_sdcard_is_first_request", getString(R.string.request_permission_title), getString(R.string.request_sdcard_permission));
                }
            }, R.drawable.selector_right);

            // For example, 4000x3000 gives about 1.333; only an exactly square photo gives 1.0.
            aspectRatio = (float) imageWidth / (float) imageHeight;

            colorList = (RecyclerView) findViewById(R.id.rcy_color);
            colorValues = CameraUtils.getColorPalette();
            colorAdapter = new ColorAdapter(this, colorValues);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            colorList.setLayoutManager(layoutManager);
            currentEffect = "blur";
            colorAdapter.setSelectedColor(currentEffect);
            colorList.setAdapter(colorAdapter);
            colorAdapter.setOnItemClickListener(new ColorAdapter.OnColorClickListener() {
                        @Override
                        public void onColorSelected(int position) {
                            // Position 0 runs on every tap; any other position runs only when it
                            // differs from the last one acted on.
                            if (position == 0 || selectedIndex != position) {
                                selectedIndex = position;

                                String selected = colorValues[position];
                                // The old effect bitmap is taken out of the view before it is
                                // recycled, since drawing a recycled bitmap throws. Blur or mosaic
                                // chosen next is then rebuilt from the photo.
                                if (effectBitmap != null && !effectBitmap.isRecycled()) {
                                    squareImage.setImageDrawable(null);
                                    effectBitmap.recycle();
                                    effectBitmap = null;
                                    System.gc();
                                }
                                if (selected.equals("square")) {
                                    colorAdapter.setSelectedColor(selected);
                                    toggleSquare();
                                } else {
                                    // Picking any background while the square is off turns it back
                                    // on first, using the same layout steps as toggleSquare.
                                    if (!squareOn) {
                                        squareOn = true;
                                        colorAdapter.setShowCloseIcon(true);
                                        squareSide = CameraUtils.fitSquareLayout(previewContainer, previewFrame);
                                        if (aspectRatio != 1.0f) {
                                            CameraUtils.fitAspectLayout(squareSide, squareSide, previewFrame, previewImage, imageWidth, imageHeight);
                                        } else {
                                            CameraUtils.applyCenteredMargin(previewFrame, previewImage);
                                        }
                                    }
                                    colorAdapter.setSelectedColor(selected);

                                    if (selected.equals("blur")) { // blur
                                        applyBlur();
                                    } else if (selected.equals("mosaic")) {
                                        applyMosaic();
                                    } else {
                                        // Palette entries other than square, blur and mosaic are
                                        // hex colors without the #. It is added both for parsing
                                        // and for the event values.
                                        currentEffect = selected;
                                        HashMap<String, String> map = new HashMap<>();
                                        Bundle bundle = new Bundle();
                                        map.put("position", "" + position);
                                        bundle.putString("position", "" + position);
                                        map.put("colorvalue", "#" + colorValues[position]);
                                        bundle.putString("colorvalue", "#" + colorValues[position]);
                                        MobclickAgent.onEvent(context, "btn_color", map);
                                        analytics.logEvent("btn_color", bundle);
                                        // The effect image is cleared so the solid background
                                        // color shows through.
                                        squareImage.setImageBitmap(null);
                                        squareImage.setBackgroundColor(Color.parseColor("#" + colorValues[position]));
                                    }
                                }
                            }
                        }
                    }

            );
            if (bitmap != null && !bitmap.isRecycled()) {
                previewImage.setImageBitmap(bitmap);
            }

            // Posted to the container so the fit runs after the container has been laid out and
            // has its size.
            previewContainer.post(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int side = CameraUtils.fitSquareLayout(previewContainer, previewFrame);
                            if (aspectRatio != 1.0f) {
                                CameraUtils.fitAspectLayout(side, side, previewFrame, previewImage, imageWidth, imageHeight);
                            } else {
                                CameraUtils.applyCenteredMargin(previewFrame, previewImage);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * toggle square + color/blur/mosaic
     */
    private void toggleSquare() {
        // Flips squareOn and redoes the layout; the palette's close icon follows squareOn. Turning
        // the square back on reapplies blur or mosaic. A color matches no case in the switch,
        // because squareImage still keeps its background color.
        if (bitmap != null) {
            if (squareOn) { // square on -> off
                MobclickAgent.onEvent(context, "btn_square_remove");
                analytics.logEvent("btn_square_remove", null);
                squareOn = false;
                // With the square off, the frame is fitted to the photo's shape inside the
                // container, and the photo fills it.
                squareSide = CameraUtils.fitAspectLayout(previewContainer.getMeasuredWidth(), previewContainer.getMeasuredHeight(), previewContainer, previewFrame, imageWidth, imageHeight);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                previewImage.setLayoutParams(layoutParams);
            } else { // square off -> on
                MobclickAgent.onEvent(context, "btn_square_add");
                analytics.logEvent("btn_square_add", null);
                squareOn = true;
                squareSide = CameraUtils.fitSquareLayout(previewContainer, previewFrame);
                if (aspectRatio != 1.0f) {
                    CameraUtils.fitAspectLayout(squareSide, squareSide, previewFrame, previewImage, imageWidth, imageHeight);
                } else {
                    CameraUtils.applyCenteredMargin(previewFrame, previewImage);
                }
            }
            colorAdapter.setShowCloseIcon(squareOn);

            // reactivate selection
            if (squareOn) {
                colorAdapter.setSelectedColor(currentEffect);
            }

            // apply effects if applicable
            if (squareOn) {
                colorAdapter.setSelectedColor(currentEffect);
                switch (currentEffect) {
                    case "blur":
                        applyBlur();
                        break;
                    case "mosaic":
                        applyMosaic();
                        break;
                }
            }

            colorAdapter.notifyDataSetChanged();
        }
    }


    /**
     * apply mosaic effect to layout, will change square image view
     */
    private void applyMosaic() {
        // Uses 30dp blocks and the container's measured width. A non-null effectBitmap is shown as
        // it is, without rebuilding. A result that arrives after another effect was chosen is
        // recycled, and only the progress indicator is hidden.
        if (bitmap != null) {
            currentEffect = "mosaic";
            MobclickAgent.onEvent(this, "edit_btn_masaike");
            analytics.logEvent("edit_btn_masaike", null);

            showProgress();

            if (effectBitmap == null) {
                int blockSize = CameraUtils.dpToPx(this, 30.0F);
                BitmapUtils.applyMosaicAsync(bitmap, blockSize, previewContainer.getMeasuredWidth(), new BitmapUtils.MosaicCallback() {
                    @Override
                    public void onResult(Bitmap mosaicBitmap) {
                        if (!"mosaic".equals(currentEffect)) {
                            mosaicBitmap.recycle();
                            hideProgressDelayed();
                            return;
                        }
                        effectBitmap = mosaicBitmap;
                        squareImage.setImageBitmap(effectBitmap);
                        hideProgressDelayed();
                    }
                });
            } else {
                squareImage.setImageBitmap(effectBitmap);
                hideProgressDelayed();
            }
        }
    }

    /**
     * apply blur effect to layout, will change square image view
     */
    private void applyBlur() {
        currentEffect = "blur";
        MobclickAgent.onEvent(this, "edit_btn_blur");
        analytics.logEvent("edit_btn_blur", null);

        showProgress();

        // The cached blur is reused only when its bitmap is alive and its drawable exists;
        // otherwise a new thumbnail is made.
        if (effectBitmap == null || effectBitmap.isRecycled() || effectDrawable == null) {
            loadBlurPreview();
        } else {
            squareImage.setImageDrawable(effectDrawable);
            hideProgressDelayed();
        }
    }

    private void loadBlurPreview() {
        if (bitmap == null) {
            hideProgressDelayed();
        } else {
            // The thumbnail is shown through a drawable with bitmap filtering on, so its
            // enlargement to the frame size is smoothed.
            BitmapUtils.createThumbnailAsync(this, bitmap, 2, new BitmapUtils.ThumbnailCallback() {
                @Override
                public void onResult(Bitmap smallBitmap) {
                    // Another effect was picked meanwhile: this result is dropped.
                    if (!"blur".equals(currentEffect)) {
                        smallBitmap.recycle();
                        hideProgressDelayed();
                        return;
                    }
                    effectBitmap = smallBitmap;
                    effectDrawable = new BitmapDrawable(effectBitmap);
                    effectDrawable.setFilterBitmap(true);
                    squareImage.setImageDrawable(effectDrawable);
                    hideProgressDelayed();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Views are cleared first so nothing draws the bitmaps after they are recycled. Then the
     * effect bitmap and the photo are recycled, Glide's memory cache is cleared, and the screen
     * finishes. onActivityResult sets bitmap to null beforehand, so in that path the photo is left
     * alive.
     */
    private void exitEditor() {
        previewImage.setImageDrawable(null);
        squareImage.setImageDrawable(null);
        if (effectBitmap != null && !effectBitmap.isRecycled()) {
            effectDrawable = null;
            effectBitmap.recycle();
            effectBitmap = null;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        Glide.get(context).clearMemory();
        System.gc();
        finish();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        switch (requestCode) {
            case REQUEST_SAVE_PERMISSION:
                showProgress();
                // With the square on, the output side is the photo's longer edge. A 4000x3000 photo
                // gives a 4000x4000 ARGB_8888 bitmap, which is 64,000,000 bytes. With it off, the
                // output has the photo's own size.
                int w = Math.max(imageWidth, imageHeight);
                final Bitmap savedBitmap = squareOn ? Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888)
                        : Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                // ratio maps preview pixels to output pixels. A 1080 px wide frame and a 4000 px
                // output give about 3.70, so the frame's drawing covers the whole output bitmap.
                float ratio = (float) (squareOn ? w : imageWidth) / (float) previewFrame.getMeasuredWidth();
                Matrix matrix = new Matrix();
                matrix.setScale(ratio, ratio);
                Canvas canvas = new Canvas(savedBitmap);
                canvas.setMatrix(matrix);
                previewFrame.draw(canvas); // draw the square preview bitmap to canvas

                // Written to the storage path under fileName. A status of -1 means failure, and
                // then the only effect is that the button is enabled again.
                BitmapUtils.saveBitmap(savedBitmap, this, CameraUtils.getStoragePath(getApplicationContext()), fileName, new BitmapUtils.SaveResultCallback() {
                    @Override
                    public void onResult(Integer status) {
                        hideProgress();
                        findViewById(R.id.iv_right1).setEnabled(true);
                        if (status.intValue() != -1) {
                            Intent intent = new Intent(SquareActivity.this, ShareActivity.class);
                            String path = CameraUtils.getStoragePath(SquareActivity.this) + fileName;
                            intent.putExtra("photoPath", path);
                            intent.putExtra("needRecycle", true);
                            // The saved bitmap is passed on through the shared field, and
                            // needRecycle tells ShareActivity to recycle it when it closes.
                            CameraUtils.cachedBitmap = savedBitmap;
                            startActivityForResult(intent, REQUEST_SAVE_PERMISSION);
                            // The result carries the saved path back to this screen's caller;
                            // exitEditor then recycles the source photo.
                            setResult(RESULT_OK, intent);
                            exitEditor();
                        }
                    }
                });
                break;

            case REQUEST_LOAD_PERMISSION:
                showProgress();
                Intent intent = getIntent();
                // Only the VIEW and SEND branch in initViews makes this request. SEND carries the
                // image in EXTRA_STREAM, VIEW in the intent data.
                switch (intent.getAction()) {
                    case Intent.ACTION_VIEW:
                        loadImageFromUri(intent.getData());
                        break;
                    case Intent.ACTION_SEND:
                        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        loadImageFromUri(imageUri);
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPermissionDenied(int requestCode) {
        // Progress is hidden for both requests. A denied save leaves the editor open; a denied
        // load closes it.
        hideProgress();
        switch (requestCode) {
            case REQUEST_SAVE_PERMISSION:
                findViewById(R.id.iv_right1).setEnabled(true);
                Toast.makeText(this, getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                break;

            case REQUEST_LOAD_PERMISSION:
                Toast.makeText(this, getString(R.string.read_failed), Toast.LENGTH_LONG).show();
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back leaves through exitEditor, which recycles both bitmaps; other keys go to the base
        // class.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            exitEditor();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Resolves the Uri to a file path, decodes it sampled to the memory tier's full size, and
     * starts the editor. An empty path closes the screen. A failed decode shows a message and
     * leaves the screen open with progress hidden.
     */
    public void loadImageFromUri(Uri imageUri) {
        String path = CameraUtils.getRealPathFromUri(context, imageUri);
        if (!TextUtils.isEmpty(path)) {
            int maxSize = CameraUtils.getScaledSizeForLevel(this, HiApplication.memoryTier);
            bitmap = CameraUtils.loadSampledBitmap(context, path, maxSize);
            if (bitmap != null && !bitmap.isRecycled()) {
                setupEditor();
            } else {
                hideProgress();
                Toast.makeText(this, getResources().getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
            }
        } else {
            hideProgress();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from ShareActivity becomes this screen's result. bitmap is dropped first,
        // so exitEditor does not recycle it.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_SAVE_PERMISSION:
                    setResult(RESULT_OK, data);
                    bitmap = null;
                    exitEditor();
                    break;
                default:
                    break;
            }
        }
    }
}
