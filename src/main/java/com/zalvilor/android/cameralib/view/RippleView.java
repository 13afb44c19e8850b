/*
 * Gives a frame of child views the theme's touch-feedback drawable as its foreground, so the
 * ripple is drawn over the children rather than hidden behind them.
 */
package com.zalvilor.android.cameralib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A clickable settings row around its child views, with the platform's touch ripple
 * (selectableItemBackground) as its background.
 */
public class RippleView extends FrameLayout {

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Resolves the attribute from the context's theme; the drawable must be read before
        // recycle() hands the TypedArray back to the pool.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        setForeground(a.getDrawable(0));
        a.recycle();
    }
}
