/*
 * Draws a rows x cols grid of outlined cells centred in the view. One cell, chosen by
 * highlightItem, is filled with white whose alpha is scaled by highlightAlpha. onMeasure sizes the
 * view to the grid plus the outline and padding, so every setter requests a new layout.
 * highlightItem and setShowAnimation can be called from any thread: off the main looper they
 * re-post themselves, so the fields only change on the UI thread. A highlight that is not
 * immediate starts at alpha 0 and stays invisible until setShowAnimation fades it from 0 to 1 over
 * 300 ms, or shows it at once.
 */
package com.zalvilor.android.hicamera.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * The grid indicator over the camera preview: rows x columns outlined cells, 15dp wide and
 * setRectItemHeight high, numbered row by row. The cell being shot is filled with a translucent
 * white.
 */
public class RectView extends View {

    private int rows = 1;
    private int cols = 1;
    /**
     * Fixed at 15dp when the view is built; only the cell height can change later.
     */
    private final int itemWidth;
    private int itemHeight;
    /**
     * -1 means no cell; any index outside 0 to rows*cols-1 draws no fill.
     */
    private int highlightedIndex = -1;
    /**
     * 0..1, how far the highlighted cell has faded in.
     */
    private float highlightAlpha = 1f;
    /**
     * The running fade, or null; kept so that a new highlight or fade can cancel it.
     */
    private ValueAnimator fadeIn;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint();

    public RectView(Context context) {
        this(context, null);
    }

    public RectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Example: at density 3, 45 + 0.5 truncates to 45 px.
        itemWidth = (int) (15 * density + 0.5f);
        itemHeight = (int) (20 * density + 0.5f);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        // A 1dp outline.
        linePaint.setStrokeWidth(density);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The measured size depends on the row count, hence the new layout as well as the redraw.
     */
    public void setRow(int rows) {
        this.rows = rows;
        requestLayout();
        invalidate();
    }

    public void setCol(int cols) {
        this.cols = cols;
        requestLayout();
        invalidate();
    }

    public void setRectItemHeight(int px) {
        itemHeight = px;
        requestLayout();
        invalidate();
    }

    /**
     * Makes cell `index` the highlighted one. With `immediately` true it shows at once; with false
     * it is only marked and appears when setShowAnimation(true) fades it in (CameraActivity marks
     * the next cell this way when a countdown ends).
     */
    public void highlightItem(final int index, final boolean immediately) {
        // Posts this same call with its arguments to the UI thread and returns at once; the caller
        // goes on before anything changes.
        if (offUiThread(new Runnable() {
            @Override
            public void run() {
                highlightItem(index, immediately);
            }
        })) {
            return;
        }
        highlightedIndex = index;
        if (immediately) {
            // The animator is cancelled first; otherwise its next update would overwrite the 1
            // with a fading value.
            stopFade();
            highlightAlpha = 1f;
        } else {
            highlightAlpha = 0f;
        }
        invalidate();
    }

    /**
     * True fades the highlighted cell in; false shows it at once.
     */
    public void setShowAnimation(final boolean show) {
        if (offUiThread(new Runnable() {
            @Override
            public void run() {
                setShowAnimation(show);
            }
        })) {
            return;
        }
        // Stopping any earlier fade means a repeated call restarts from 0 instead of two animators
        // writing highlightAlpha.
        stopFade();
        if (show) {
            fadeIn = ValueAnimator.ofFloat(0f, 1f);
            fadeIn.setDuration(300);
            fadeIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each animation frame stores the value and redraws, so the fill's alpha
                    // follows the animator.
                    highlightAlpha = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            fadeIn.start();
        } else {
            highlightAlpha = 1f;
            invalidate();
        }
    }

    /**
     * CameraActivity calls in from CircleProgressBar's timer thread when a countdown ends; the
     * call is then posted to the UI thread, where the fade animator can run. True if posted.
     */
    private boolean offUiThread(Runnable call) {
        // The main looper identifies the UI thread; from any other thread the call goes through
        // View.post and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        post(call);
        return true;
    }

    private void stopFade() {
        if (fadeIn != null) {
            // After cancel, highlightAlpha keeps the last animated value until the caller sets it.
            fadeIn.cancel();
            fadeIn = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The stroke width is added because half the outline lies outside the outer cells; for
        // example, 2 columns of 45 px with a 3 px line give 93 px plus padding.
        int stroke = (int) Math.ceil(linePaint.getStrokeWidth());
        int w = cols * itemWidth + stroke + getPaddingLeft() + getPaddingRight();
        int h = rows * itemHeight + stroke + getPaddingTop() + getPaddingBottom();
        // resolveSize fits the wanted size to the parent's exact or at-most limits.
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The grid is centred in the view.
        float gridW = cols * itemWidth;
        float gridH = rows * itemHeight;
        // Centring offsets; these go negative when the view is smaller than the grid.
        float left = (getWidth() - gridW) / 2;
        float top = (getHeight() - gridH) / 2;
        if (highlightedIndex >= 0 && highlightedIndex < rows * cols) {
            // Cells are numbered row by row: index 5 with 3 columns is column 2, row 1.
            float x = left + (highlightedIndex % cols) * itemWidth;
            float y = top + (highlightedIndex / cols) * itemHeight;
            // Alpha reaches at most 0x99 (153); at highlightAlpha 0.5 it is 76.
            fillPaint.setColor(Color.argb((int) (0x99 * highlightAlpha), 255, 255, 255));
            canvas.drawRect(x, y, x + itemWidth, y + itemHeight, fillPaint);
        }
        // Outlines are drawn after the fill so the lines stay on top of it.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                float x = left + c * itemWidth;
                float y = top + r * itemHeight;
                canvas.drawRect(x, y, x + itemWidth, y + itemHeight, linePaint);
            }
        }
    }
}
