/*
 * Lets the user draw over the bitmap shared through CameraUtils.cachedBitmap. The bitmap is shown
 * in previewImage and strokes go to graffitiView, both inside previewFrame, which is sized to the
 * bitmap's aspect after layout. Palette taps set the stroke colour, five buttons set the stroke
 * width and a clear button wipes the drawing. Saving renders the whole frame, scaled up to the
 * bitmap's width, into a new bitmap that replaces cachedBitmap before returning RESULT_OK.
 */
package com.zalvilor.android.hicamera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvilor.android.cameralib.ColorAdapter;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.view.TitleBar;
import com.zalvilor.android.hicamera.view.GraffitiView;

public class GraffitiActivity extends BaseActivity implements View.OnClickListener {

    private final int mode = 1;
    private Bitmap sourceBitmap = null;
    private FrameLayout previewFrame = null;
    private LinearLayout previewLayout = null;
    private TitleBar titleBar = null;
    private Context context = null;
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    private String[] colors = null;
    private ColorAdapter colorAdapter = null;
    private RecyclerView colorList;

    private GraffitiView graffitiView = null;

    private ImageView previewImage;
    private ImageView chosenColorView;
    private ImageView sizeButton1;
    private ImageView sizeButton2;
    private ImageView sizeButton3;
    private ImageView sizeButton4;
    private ImageView sizeButton5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setContentView(R.layout.activity_graffiti);
    }

    @Override
    protected void initViews() {
        super.initViews();

        previewImage = (ImageView) findViewById(R.id.iv_preview);
        chosenColorView = (ImageView) findViewById(R.id.iv_choosed_color);
        sizeButton1 = (ImageView) findViewById(R.id.iv_size1);
        sizeButton2 = (ImageView) findViewById(R.id.iv_size2);
        sizeButton3 = (ImageView) findViewById(R.id.iv_size3);
        sizeButton4 = (ImageView) findViewById(R.id.iv_size4);
        sizeButton5 = (ImageView) findViewById(R.id.iv_size5);
        previewFrame = (FrameLayout) findViewById(R.id.rl_preView);
        previewLayout = (LinearLayout) findViewById(R.id.ll_preView);
        colorList = (RecyclerView) findViewById(R.id.rcy_color);
        graffitiView = (GraffitiView) findViewById(R.id.gv_fraffiti);
        chosenColorView.setBackgroundColor(getResources().getColor(R.color.text_pink));
    }

    @Override
    protected void initData() {
        super.initData();

        titleBar = this.getToolbarHelper();

        sourceBitmap = CameraUtils.cachedBitmap;
        titleBar.setLeftButton(null, R.drawable.selector_unsaved);
        // The save button, palette and tool listeners are wired only when a live bitmap is
        // present.
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            previewImage.setImageBitmap(sourceBitmap);
            bitmapWidth = sourceBitmap.getWidth();
            bitmapHeight = sourceBitmap.getHeight();

            //dynamic set preViewFrame size
            previewLayout.post(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraUtils.fitAspectLayout(previewLayout.getMeasuredWidth(), previewLayout.getMeasuredHeight(), previewLayout, previewFrame, bitmapWidth, bitmapHeight);
                        }
                    });
                }
            });
            titleBar.setRightButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgress();
                    saveGraffiti();
                }
            }, R.drawable.selector_right);

            // Palette entries are hex colour strings without a leading '#'; one is prepended
            // before each parseColor call.
            colors = CameraUtils.getAltColorPalette();
            colorAdapter = new ColorAdapter(this, colors);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            colorList.setLayoutManager(mLayoutManager);
            colorList.setAdapter(colorAdapter);
            colorAdapter.setOnItemClickListener(new ColorAdapter.OnColorClickListener() {
                @Override
                public void onColorSelected(int position) {
                    graffitiView.setCurrentColor(Color.parseColor("#" + colors[position]));
                    // White is the one entry shown with a stroked drawable rather than a flat
                    // background colour.
                    if ("ffffff".equals(colors[position])) {
                        chosenColorView.setBackgroundResource(R.drawable.shape_white_stoke);
                    } else {
                        chosenColorView.setBackgroundColor(Color.parseColor("#" + colors[position]));
                    }
                }
            });
            sizeButton1.setOnClickListener(this);
            sizeButton2.setOnClickListener(this);
            sizeButton3.setOnClickListener(this);
            sizeButton4.setOnClickListener(this);
            sizeButton5.setOnClickListener(this);
            findViewById(R.id.iv_clear).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The drawing is cleared immediately, while the spin animation only plays on the
            // button.
            case R.id.iv_clear:
                playClearAnimation();
                graffitiView.clear();
                break;
            // The five buttons map to stroke widths of 3, 5, 7, 10 and 14 dp, each converted to
            // pixels; resetSizeButtons runs first so only one icon shows as selected.
            case R.id.iv_size1:
                resetSizeButtons();
                sizeButton1.setImageResource(R.drawable.icon_storke0_selected);
                graffitiView.setCurrentStrokeWidth(CameraUtils.dpToPx(this, 3));
                break;

            case R.id.iv_size2:
                resetSizeButtons();
                sizeButton2.setImageResource(R.drawable.icon_storke1_selected);
                graffitiView.setCurrentStrokeWidth(CameraUtils.dpToPx(this, 5));
                break;

            case R.id.iv_size3:
                resetSizeButtons();
                sizeButton3.setImageResource(R.drawable.icon_storke2_selected);
                graffitiView.setCurrentStrokeWidth(CameraUtils.dpToPx(this, 7));
                break;

            case R.id.iv_size4:
                resetSizeButtons();
                sizeButton4.setImageResource(R.drawable.icon_storke3_selected);
                graffitiView.setCurrentStrokeWidth(CameraUtils.dpToPx(this, 10));
                break;

            case R.id.iv_size5:
                resetSizeButtons();
                sizeButton5.setImageResource(R.drawable.icon_storke4_selected);
                graffitiView.setCurrentStrokeWidth(CameraUtils.dpToPx(this, 14));
                break;

        }
    }

    private void playClearAnimation() {
        // The button stays disabled for the 500 ms spin and is re-enabled in onAnimationEnd, so
        // repeated taps cannot restart the animation.
        findViewById(R.id.iv_clear).setEnabled(false);
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.iv_clear).setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(R.id.iv_clear).startAnimation(rotateAnimation);
    }

    private void resetSizeButtons() {
        sizeButton1.setImageResource(R.drawable.icon_storke0_unselected);
        sizeButton2.setImageResource(R.drawable.icon_storke1_unselected);
        sizeButton3.setImageResource(R.drawable.icon_storke2_unselected);
        sizeButton4.setImageResource(R.drawable.icon_storke3_unselected);
        sizeButton5.setImageResource(R.drawable.icon_storke4_unselected);
    }


    private void saveGraffiti() {
        trackLoyalClick(this);
        // Without a source bitmap, the output is a square whose side comes from the memory tier
        // chosen in HiApplication.
        if (sourceBitmap == null) {
            bitmapWidth = CameraUtils.getScaledSizeForLevel(context, HiApplication.memoryTier);
            bitmapHeight = bitmapWidth;
        }
        Bitmap graffitiBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        // Example: a 1280-wide bitmap in a frame measured at 640 px gives scale 2, so a 640x480
        // frame fills a 1280x960 bitmap. The same factor is applied to the height because the
        // frame was fitted to the bitmap's aspect.
        float scale = ((float) bitmapWidth) / previewFrame.getMeasuredWidth();
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Canvas canvas = new Canvas(graffitiBitmap);
        canvas.setMatrix(matrix);
        // Drawing the frame captures its children too, so the output holds the photo and the
        // strokes together.
        previewFrame.draw(canvas);

        CameraUtils.cachedBitmap = graffitiBitmap;
        setResult(RESULT_OK, new Intent());
        hideProgress();
        // References to the source bitmap are dropped without recycling it, since the bitmap may
        // still be referenced elsewhere.
        previewImage.setImageDrawable(null);
        sourceBitmap = null;
        finish();
    }

}
