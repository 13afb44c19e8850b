/*
 * Draws a ring progress indicator in the largest square that fits the view: a light gray full
 * circle, then a red arc that starts at the top and sweeps clockwise in proportion to progress /
 * maxProgress. Progress can be set directly, or animateProgress can count it from 0 to maxProgress
 * on a daemon Timer thread. Each tick calls postInvalidate so redraws happen on the UI thread.
 * When the count reaches the end, the listener is notified and the timer stops itself.
 */
package com.zalvilor.android.hicamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalvilor.android.cameralib.utils.CameraUtils;

import java.util.Timer;
import java.util.TimerTask;

public class CircleProgressBar extends View {
    private final static String TAG = "CircleProgressBar";
    private final Paint paint;
    private final RectF arcRect;
    private Timer animationTimer = null;
    /**
     * Denominator of the sweep fraction, and also the number of ticks a full animation takes.
     */
    private int maxProgress = 200;

    public interface OnAnimationFinishedListener {
        void onAnimationFinished();
    }

    private OnAnimationFinishedListener listener = null;

    public void setOnAnimationFinishedListener(OnAnimationFinishedListener listener) {
        this.listener = listener;
    }

    private int progress = 0;

    /**
     * No range check is made here; invalidate schedules a redraw and must be called from the UI
     * thread.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    private int strokeWidth = 0;
    private int textSize = 0;
    private int animationTime = 0;
    private final Context context;
    private String shape = "rect";

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = CameraUtils.dpToPx(context, 3);
        textSize = CameraUtils.spToPx(context, 14);
        this.context = context;

        //init data
        arcRect = new RectF();
        //initPaint
        paint = new Paint();

    }

    public void setAnimationTime(int time) {
        animationTime = time;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int ringWidth = getWidth();
        int ringHeight = getHeight();
        // Only the smaller side is used, so in a 300x200 view the ring is drawn in the 200x200
        // square at the top left.
        if (ringWidth != ringHeight) {
            int min = Math.min(ringWidth, ringHeight);
            ringWidth = min;
            ringHeight = min;
        }
        paint.setAntiAlias(true);// 设置画笔的锯齿效果
        paint.setColor(Color.rgb(233, 233, 233));
        canvas.drawColor(Color.TRANSPARENT);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        // The oval is inset by half the stroke so the stroke stays inside the view; with a 9 px
        // stroke the inset is 4 px because of integer division.
        arcRect.left = strokeWidth / 2;
        arcRect.top = strokeWidth / 2;
        arcRect.right = ringWidth - strokeWidth / 2;
        arcRect.bottom = ringHeight - strokeWidth / 2;
        canvas.drawArc(arcRect, -90, 360, false, paint);
        paint.setColor(Color.parseColor("#FFFF5D4C"));
        // Example: progress 50 of 200 gives 360 * 0.25 = 90 degrees, an arc from 12 o'clock to 3
        // o'clock.
        canvas.drawArc(arcRect, -90, 360 * ((float) progress / maxProgress), false, paint);
    }

    public void animateProgress() {
        progress = 0;

        if (animationTimer != null) {
            animationTimer.cancel();
        }
        // Cancelling the previous timer keeps a restart from running two counters on the shared
        // progress field.
        animationTimer = new Timer(true);
        animationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (progress >= maxProgress) {
                    if (listener != null) {
                        // This runs on the timer thread, not the UI thread, so the listener must
                        // post any UI work itself.
                        listener.onAnimationFinished();
                    }
                    animationTimer.cancel();
                } else {
                    progress++;
                    postInvalidate();
                }
            }

        }, 0, Math.max(1, animationTime / maxProgress));
    }
}
