/*
 * Crops the bitmap shared through CameraUtils.cachedBitmap. Once the preview is laid out, the
 * frame is sized to the bitmap's aspect and a crop box of 4/5 of the displayed image is given to
 * CropImageView. Each ratio button then rebuilds the box from the displayed size. Confirming
 * replaces cachedBitmap with the cropped image, sets RESULT_OK and finishes; the left button and
 * the back key finish without touching cachedBitmap.
 */
package com.zalvilor.android.hicamera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.view.TitleBar;
import com.zalvilor.android.hicamera.view.CropImageView;

public class CropActivity extends BaseActivity implements View.OnClickListener {

    private CropImageView cropView;
    private int cropWidth;
    private int cropHeight;
    private int viewWidth;
    private int viewHeight;
    private Bitmap sourceBitmap = null;
    private FrameLayout previewFrame = null;
    private LinearLayout previewLayout = null;
    private TitleBar titleBar = null;
    private Context context = null;
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    private TextView freeRatioButton;
    private TextView ratio11Button;
    private TextView ratio43Button;
    private TextView ratio34Button;
    private TextView ratio23Button;
    private TextView ratio169Button;
    private Bitmap croppedBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setContentView(R.layout.activity_crop);
    }

    @Override
    protected void initViews() {
        super.initViews();
        cropView = (CropImageView) findViewById(R.id.iv_crop);
        previewFrame = (FrameLayout) findViewById(R.id.rl_preView);
        previewLayout = (LinearLayout) findViewById(R.id.ll_preView);
        freeRatioButton = (TextView) findViewById(R.id.tv_crop_free);
        ratio11Button = (TextView) findViewById(R.id.tv_crop11);
        ratio43Button = (TextView) findViewById(R.id.tv_crop43);
        ratio34Button = (TextView) findViewById(R.id.tv_crop34);
        ratio23Button = (TextView) findViewById(R.id.tv_crop23);
        ratio169Button = (TextView) findViewById(R.id.tv_crop169);
    }

    @Override
    protected void initData() {
        super.initData();

        titleBar = this.getToolbarHelper();

        //get the cropping content bitmap
        sourceBitmap = CameraUtils.cachedBitmap;
        titleBar.setLeftButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitCrop();
            }
        }, R.drawable.selector_unsaved);
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            bitmapWidth = sourceBitmap.getWidth();
            bitmapHeight = sourceBitmap.getHeight();

            //dynamic set preViewFrame size
            previewLayout.post(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // fitAspectLayout returns the displayed width, and the height follows
                            // from the bitmap's aspect. Example: a 1000x750 bitmap shown 800 wide
                            // gives viewHeight 600 and a 640x480 crop box.
                            viewWidth = CameraUtils.fitAspectLayout(previewLayout.getMeasuredWidth(),
                                    previewLayout.getMeasuredHeight(), previewLayout, previewFrame, bitmapWidth, bitmapHeight);
                            viewHeight = viewWidth * bitmapHeight / bitmapWidth;
                            cropWidth = viewWidth * 4 / 5;
                            cropHeight = viewHeight * 4 / 5;
                            BitmapDrawable drawable = new BitmapDrawable(sourceBitmap);
                            cropView.setDrawable(drawable, cropWidth, cropHeight);
                        }
                    });
                }
            });
            titleBar.setRightButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The crop runs synchronously on the UI thread, so the progress indicator is
                    // hidden again in applyCrop after the activity finishes.
                    showProgress();
                    applyCrop();
                }
            }, R.drawable.selector_right);
            freeRatioButton.setSelected(true);
            freeRatioButton.setOnClickListener(this);
            ratio11Button.setOnClickListener(this);
            ratio43Button.setOnClickListener(this);
            ratio34Button.setOnClickListener(this);
            ratio23Button.setOnClickListener(this);
            ratio169Button.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Until the layout runnable has run, viewWidth and viewHeight are 0, so any ratio tapped
        // this early yields a 0x0 box. Only the free ratio passes true as the third setCropSize
        // argument.
        switch (v.getId()) {
            case R.id.tv_crop_free:
                resetRatioButtons();
                freeRatioButton.setSelected(true);
                freeRatioButton.setTextColor(getResources().getColor(R.color.text_pink));
                cropWidth = viewWidth * 4 / 5;
                cropHeight = viewHeight * 4 / 5;
                cropView.setCropSize(cropWidth, cropHeight, true);
                break;
            case R.id.tv_crop11:
                resetRatioButtons();
                ratio11Button.setSelected(true);
                ratio11Button.setTextColor(getResources().getColor(R.color.text_pink));
                // Fixed ratios start from 4/5 of the shorter displayed side; in an 800x600 view
                // that gives a 480x480 square.
                cropWidth = cropHeight = Math.min(viewWidth, viewHeight) * 4 / 5;
                cropView.setCropSize(cropWidth, cropHeight, false);
                break;

            case R.id.tv_crop43:
                resetRatioButtons();
                ratio43Button.setSelected(true);
                ratio43Button.setTextColor(getResources().getColor(R.color.text_pink));
                cropWidth = Math.min(viewWidth, viewHeight) * 4 / 5;
                // With a 480 width the 4:3 box is 480x360.
                cropHeight = cropWidth * 3 / 4;
                cropView.setCropSize(cropWidth, cropHeight, false);
                break;
            case R.id.tv_crop34:
                resetRatioButtons();
                ratio34Button.setSelected(true);
                ratio34Button.setTextColor(getResources().getColor(R.color.text_pink));
                // This is the portrait variant: a 480 height gives a 360x480 box.
                cropHeight = Math.min(viewWidth, viewHeight) * 4 / 5;
                cropWidth = cropHeight * 3 / 4;
                cropView.setCropSize(cropWidth, cropHeight, false);
                break;

            case R.id.tv_crop23:
                resetRatioButtons();
                ratio23Button.setTextColor(getResources().getColor(R.color.text_pink));
                ratio23Button.setSelected(true);
                // A 480 height gives a width of 320, i.e. a 2:3 portrait box.
                cropHeight = Math.min(viewWidth, viewHeight) * 4 / 5;
                cropWidth = cropHeight * 2 / 3;
                cropView.setCropSize(cropWidth, cropHeight, false);
                break;
            case R.id.tv_crop169:
                resetRatioButtons();
                ratio169Button.setTextColor(getResources().getColor(R.color.text_pink));
                ratio169Button.setSelected(true);
                cropWidth = Math.min(viewWidth, viewHeight) * 4 / 5;
                // Integer division: a 480 width gives 480 * 9 / 16 = 270 for the height.
                cropHeight = cropWidth * 9 / 16;
                cropView.setCropSize(cropWidth, cropHeight, false);
                break;

        }
    }

    /**
     * Clears selection and colour on all six buttons, so each onClick case can then highlight
     * exactly one.
     */
    private void resetRatioButtons() {
        freeRatioButton.setSelected(false);
        ratio11Button.setSelected(false);
        ratio43Button.setSelected(false);
        ratio34Button.setSelected(false);
        ratio23Button.setSelected(false);
        ratio169Button.setSelected(false);
        freeRatioButton.setTextColor(getResources().getColor(R.color.setting_text_color));
        ratio11Button.setTextColor(getResources().getColor(R.color.setting_text_color));
        ratio43Button.setTextColor(getResources().getColor(R.color.setting_text_color));
        ratio34Button.setTextColor(getResources().getColor(R.color.setting_text_color));
        ratio23Button.setTextColor(getResources().getColor(R.color.setting_text_color));
        ratio169Button.setTextColor(getResources().getColor(R.color.setting_text_color));
    }


    private void applyCrop() {
        trackLoyalClick(this);
        // The cropped image replaces the shared bitmap; the caller reads the result from
        // cachedBitmap, not from the Intent.
        croppedBitmap = cropView.getCropImage();
        CameraUtils.cachedBitmap = croppedBitmap;
        setResult(RESULT_OK, new Intent());
        exitCrop();
        hideProgress();
    }

    private void exitCrop() {
        // The crop view is released before finishing; System.gc only requests a collection.
        cropView.release();
        finish();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        // Back goes through exitCrop without calling setResult, so the caller sees the activity's
        // default cancelled result.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            exitCrop();
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }
}
