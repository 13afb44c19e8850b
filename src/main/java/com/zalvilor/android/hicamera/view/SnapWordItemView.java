/*
 * Builds a FrameLayout with three children: the framed word and two 22dp round controls pinned to
 * its top-right and bottom-right corners. The word is inset by half a control on every side, so
 * each control's centre sits on a corner of the word's frame. Dragging the move control shifts the
 * whole item through its translation, measured in raw screen coordinates. SnapWordsView sets the
 * text and the click listeners of the word and the remove control, and hideControls strips the
 * frame and hides the controls before saving.
 */
package com.zalvilor.android.hicamera.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * One committed word on a SnapWordsView: the word (white, shadowed, 24sp) in a frame, with a
 * remove control ("×") on the top-right corner and a move control on the bottom-right corner that
 * drags the item.
 */
public class SnapWordItemView extends FrameLayout {

    /**
     * Package-visible so that SnapWordsView can set the text and listeners directly.
     */
    final TextView wordView;
    final TextView removeControl;
    final TextView moveControl;

    /**
     * The finger's screen position and the item's translation when the drag began.
     */
    private float downX;
    private float downY;
    private float startTranslationX;
    private float startTranslationY;

    public SnapWordItemView(Context context) {
        super(context);
        int controlSize = dp(22);
        // Example: at density 3 the control is 66 px, so the inset is 33 px.
        int inset = controlSize / 2;

        wordView = new TextView(context);
        wordView.setTextColor(Color.WHITE);
        wordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        wordView.setShadowLayer(4, 2, 2, 0x99000000);
        wordView.setPadding(dp(8), dp(4), dp(8), dp(4));
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.TRANSPARENT);
        frame.setStroke(dp(1), Color.WHITE);
        wordView.setBackground(frame);
        LayoutParams wordParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // These margins leave the room the corner controls overlap into.
        wordParams.setMargins(inset, inset, inset, inset);
        addView(wordView, wordParams);

        removeControl = control(context, "\u00D7");
        addView(removeControl, new LayoutParams(controlSize, controlSize, Gravity.TOP | Gravity.RIGHT));

        moveControl = control(context, "\u2725");
        addView(moveControl, new LayoutParams(controlSize, controlSize, Gravity.BOTTOM | Gravity.RIGHT));
        moveControl.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw coordinates are used because the control moves with the item, so
                        // coordinates relative to it would drift during the drag.
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startTranslationX = getTranslationX();
                        startTranslationY = getTranslationY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Start plus the whole finger movement: starting at 0 with the finger
                        // moved 40 px gives 40.
                        setTranslationX(startTranslationX + event.getRawX() - downX);
                        setTranslationY(startTranslationY + event.getRawY() - downY);
                        break;
                }
                // Consuming the down is what keeps the following move events coming to this
                // listener.
                return true;
            }
        });
    }

    /**
     * Hides the frame and both controls, before the picture is saved.
     */
    public void hideControls() {
        wordView.setBackground(null);
        // INVISIBLE keeps the item's size, so the word does not shift when the controls are
        // hidden.
        removeControl.setVisibility(View.INVISIBLE);
        moveControl.setVisibility(View.INVISIBLE);
    }

    private TextView control(Context context, String text) {
        TextView control = new TextView(context);
        control.setText(text);
        control.setTextColor(Color.WHITE);
        control.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        control.setGravity(Gravity.CENTER);
        control.setIncludeFontPadding(false);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xCC000000);
        control.setBackground(circle);
        return control;
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
