/*
 * Shows the bitmap cached in CameraUtils in a preview, lets the user turn it in 90-degree steps
 * and mirror it horizontally or vertically, and on confirm writes the edited bitmap back to that
 * cache and returns RESULT_OK. The click handlers only animate the preview frame and record state
 * in rotationDegrees, flippedHorizontal and flippedVertical. confirmEdit reads that state to build
 * the real bitmap. Each animation disables all four edit buttons until it ends, so a new animation
 * always starts from the values the previous one finished at.
 */
package com.zalvilor.android.hicamera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.android.cameralib.utils.CameraUtils;

public class RotatePicActivity extends BaseActivity implements View.OnClickListener {
    private ImageView previewImage;
    private FrameLayout previewFrame;
    private LinearLayout previewLayout;
    /**
     * Running total of rotation that is never wrapped and can be negative; two left turns give
     * -180, which still satisfies % 180 == 0 below.
     */
    private int rotationDegrees = 0;
    /**
     * Accumulated 3D flip angles in 180-degree steps, used as the start value of the next flip
     * animation.
     */
    private float flipRotationX = 0, flipRotationY = 0;
    private Bitmap sourceBitmap;
    /**
     * Toggled on every flip, so only the parity of each flip count reaches confirmEdit.
     */
    private boolean flippedHorizontal, flippedVertical;
    private int bitmapWidth;
    private int bitmapHeight;
    private TextView rotateLeftButton;
    private TextView rotateRightButton;
    private TextView flipHorizontalButton;
    private TextView flipVerticalButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rotate_pic);
        pageName = "RotatePicActivity";
        setupViews();
    }

    private void setupViews() {
        previewLayout = (LinearLayout) findViewById(R.id.ll_preView);
        previewFrame = (FrameLayout) findViewById(R.id.rl_preView);
        previewImage = (ImageView) findViewById(R.id.iv_preview);
        // Reads the shared static cache, which must already hold a bitmap; if it is null, the
        // getWidth call below throws.
        sourceBitmap = CameraUtils.cachedBitmap;
        bitmapWidth = sourceBitmap.getWidth();
        bitmapHeight = sourceBitmap.getHeight();
        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.iv_certen).setOnClickListener(this);
        rotateLeftButton = (TextView) findViewById(R.id.iv_rotate_left);
        rotateLeftButton.setOnClickListener(this);
        rotateRightButton = (TextView) findViewById(R.id.iv_rotate_right);
        rotateRightButton.setOnClickListener(this);
        flipHorizontalButton = (TextView) findViewById(R.id.tv_filp_horizontal);
        flipHorizontalButton.setOnClickListener(this);
        flipVerticalButton = (TextView) findViewById(R.id.tv_filp_vertical);
        flipVerticalButton.setOnClickListener(this);
        findViewById(R.id.iv_rotate_left).setOnClickListener(this);
        findViewById(R.id.iv_rotate_right).setOnClickListener(this);
        findViewById(R.id.tv_filp_horizontal).setOnClickListener(this);
        findViewById(R.id.tv_filp_vertical).setOnClickListener(this);
        rotateLeftButton.setSelected(true);
        // Posted so it runs after the first layout pass, when the container's measured size is
        // known and the frame can be fitted to the bitmap's aspect ratio.
        previewLayout.post(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CameraUtils.fitAspectLayout(previewLayout.getMeasuredWidth(),
                                previewLayout.getMeasuredHeight(),
                                previewLayout, previewFrame, bitmapWidth,bitmapHeight);
                    }
                });
            }
        });

        previewImage.setImageBitmap(sourceBitmap);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                releaseAndFinish();
                break;
            case R.id.iv_certen:
                // confirmEdit must run before releaseAndFinish, which nulls sourceBitmap that
                // confirmEdit reads.
                confirmEdit();
                releaseAndFinish();
                break;
            case R.id.iv_rotate_left:
                rotateBy(-90);
                break;
            case R.id.iv_rotate_right:
                rotateBy(90);
                break;
            case R.id.tv_filp_horizontal:
                // Any value other than 1 selects the horizontal branch in flip.
                flip(-1);
                break;
            case R.id.tv_filp_vertical:
                flip(1);
                break;
        }
    }

    private void rotateBy(int degrees) {
        findViewById(R.id.iv_rotate_left).setEnabled(false);
        findViewById(R.id.iv_rotate_right).setEnabled(false);
        findViewById(R.id.tv_filp_horizontal).setEnabled(false);
        findViewById(R.id.tv_filp_vertical).setEnabled(false);
        // Animates from the old total to the new one, so the view angle and rotationDegrees stay
        // equal once the animation ends.
        PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat("rotation",
                rotationDegrees, rotationDegrees + degrees);
        rotationDegrees += degrees;
        // View rotation and scale properties do not change layout size, so these are always the
        // unrotated frame's dimensions.
        int oldWidth = previewFrame.getWidth();
        int oldHeight = previewFrame.getHeight();
        float scale = 0f;
        // Chooses a scale at which the frame's long side, once turned sideways, fits the
        // container's other dimension. For example, a 900x1500 frame in a 1080x1500 container
        // gives 1080/1500 = 0.72, so the turned height becomes 1080.
        if (oldWidth > oldHeight) {
            scale = previewLayout.getHeight() / (float) oldWidth;
        } else {
            scale = previewLayout.getWidth() / (float) oldHeight;
        }
        PropertyValuesHolder scaleXh;
        PropertyValuesHolder scaleYh;
        // After a half turn the frame is upright again and grows back from the reduced scale to 1;
        // after a quarter turn it shrinks from 1 to the fitted scale.
        if (rotationDegrees % 180 == 0) {
            scaleXh = PropertyValuesHolder.ofFloat("scaleX", scale, 1f);
            scaleYh = PropertyValuesHolder.ofFloat("scaleY", scale, 1f);
        } else {
            scaleXh = PropertyValuesHolder.ofFloat("scaleX", 1f, scale);
            scaleYh = PropertyValuesHolder.ofFloat("scaleY", 1f, scale);
        }
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(previewFrame, rotation, scaleXh, scaleYh);
        objectAnimator.setDuration(500).start();
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.iv_rotate_left).setEnabled(true);
                findViewById(R.id.iv_rotate_right).setEnabled(true);
                findViewById(R.id.tv_filp_horizontal).setEnabled(true);
                findViewById(R.id.tv_filp_vertical).setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    // 1 flips vertically, any other value flips horizontally
    private void flip(int orientation) {
        findViewById(R.id.iv_rotate_left).setEnabled(false);
        findViewById(R.id.iv_rotate_right).setEnabled(false);
        findViewById(R.id.tv_filp_horizontal).setEnabled(false);
        findViewById(R.id.tv_filp_vertical).setEnabled(false);
        PropertyValuesHolder rotationX, rotationY;
        if (orientation == 1) {
            flippedVertical = !flippedVertical;
            // Turning about the X axis mirrors top to bottom; rotationY animates from a value to
            // itself, so only one axis moves.
            rotationX = PropertyValuesHolder.ofFloat("rotationX", flipRotationX, flipRotationX + 180f);
            rotationY = PropertyValuesHolder.ofFloat("rotationY", flipRotationY, flipRotationY);
            flipRotationX += 180;
        } else {
            flippedHorizontal = !flippedHorizontal;
            rotationX = PropertyValuesHolder.ofFloat("rotationX", flipRotationX, flipRotationX);
            rotationY = PropertyValuesHolder.ofFloat("rotationY", flipRotationY, flipRotationY + 180f);
            flipRotationY += 180;
        }
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(previewFrame, rotationX, rotationY);
        objectAnimator.setDuration(500).start();
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.iv_rotate_left).setEnabled(true);
                findViewById(R.id.iv_rotate_right).setEnabled(true);
                findViewById(R.id.tv_filp_horizontal).setEnabled(true);
                findViewById(R.id.tv_filp_vertical).setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }


    private void confirmEdit() {
        trackLoyalClick(this);
        // The rotation is applied first and the horizontal mirror after it. createBitmap sizes the
        // output to the transformed bounds, so a 90-degree turn of a 4000x3000 source gives
        // 3000x4000.
        Matrix matrix = new Matrix();
        // The total is not normalized; -270 % 360 is -270, and rotating by it gives the same
        // result as +90.
        if (rotationDegrees % 360 != 0) {
            matrix.postRotate(rotationDegrees);
        }

        if (flippedHorizontal) {
            matrix.postScale(-1, 1);
        }
        Bitmap resultBitmap, rotatedBitmap;
        // With no rotation and no horizontal flip the first pass is skipped and rotatedBitmap is
        // the source bitmap itself.
        if (rotationDegrees % 360 == 0 && !flippedHorizontal) {
            rotatedBitmap = sourceBitmap;
        } else {
            // The final true requests filtering when the matrix resamples pixels.
            rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
        }

        // The vertical mirror is a separate pass on the already rotated bitmap, with its own
        // matrix.
        if (flippedVertical) {
            matrix = new Matrix();
            matrix.postScale(1.0f, -1.0f);
            resultBitmap = Bitmap
                    .createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, true);
        } else {
            resultBitmap = rotatedBitmap;
        }

        // Only when the vertical pass made a new bitmap is the intermediate recycled, and never
        // when it is the source bitmap, which the caller still holds.
        if (!rotatedBitmap.equals(resultBitmap) && !rotatedBitmap.equals(sourceBitmap)) {
            rotatedBitmap.recycle();
        }
        // The result replaces the shared cache entry that the calling screen can read after
        // RESULT_OK.
        CameraUtils.cachedBitmap = resultBitmap;
        setResult(Activity.RESULT_OK, new Intent());

    }

    private void releaseAndFinish() {
        // Dropping this reference leaves only the preview ImageView and the cache pointing at the
        // source bitmap.
        sourceBitmap = null;
        //延时做GC
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 200 ms later, after finish has been requested, and detaches the bitmap from
                // the view before asking for a collection.
                if (previewImage != null) {
                    previewImage.setImageBitmap(null);
                }
                System.gc();
            }
        },200L);

        // Finishes right away; the delayed cleanup above still runs afterwards on this thread's
        // looper.
        finish();
    }
}
