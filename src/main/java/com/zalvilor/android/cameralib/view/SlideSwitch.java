/*
 * Holds one boolean state, and setState is the single place it changes, so taps (through
 * performClick) and calls from code redraw and notify the same way. onMeasure asks for 48 x 28 dp,
 * and onDraw derives the track and knob from whatever size the view actually gets.
 */
package com.zalvilor.android.cameralib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a rounded track with a round knob (left is off, right is on). A tap
 * toggles it. Every change of state, by a tap or by setState, is reported to the SlideListener
 * if one is set.
 */
public class SlideSwitch extends View {

    /** Told when the switch turns on or off. */
    public interface SlideListener {
        void onSwitchOn();

        void onSwitchOff();
    }

    private static final int COLOR_ON = 0xFFFF4081;
    private static final int COLOR_OFF = 0xFFBDBDBD;
    private static final int COLOR_KNOB = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    private final RectF track = new RectF();
    private boolean state = false;
    private SlideListener listener;

    public SlideSwitch(Context context) {
        this(context, null);
    }

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setSlideListener(SlideListener listener) {
        this.listener = listener;
    }

    public boolean getState() {
        return state;
    }

    /** Sets the state; a change is reported to the listener. */
    public void setState(boolean on) {
        // Setting the current state again neither redraws nor calls the listener, so listeners see
        // only real changes.
        if (state == on) {
            return;
        }
        state = on;
        invalidate();
        // The state is already updated here, so a listener that calls getState() sees the new
        // value.
        if (listener != null) {
            if (on) {
                listener.onSwitchOn();
            } else {
                listener.onSwitchOff();
            }
        }
    }

    @Override
    public boolean performClick() {
        // The state flips before super.performClick(), so an OnClickListener also sees the new
        // state.
        setState(!state);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize takes the spec's size for EXACTLY, the smaller of the two for AT_MOST and
        // the default otherwise; at density 3 the default is 144 x 84 pixels.
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float radius = h / 2;
        track.set(0, 0, w, h);
        paint.setColor(state ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(COLOR_KNOB);
        // The knob leaves a margin of a tenth of the height: for a height of 84 its radius is 42 -
        // 8.4 = 33.6, centred 42 pixels in from the left end when off or from the right end when
        // on.
        float knobRadius = radius - h / 10;
        canvas.drawCircle(state ? w - radius : radius, radius, knobRadius, paint);
    }
}
