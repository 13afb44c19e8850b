/*
 * Overrides only drawing, so the span's width still comes from ImageSpan's sizing, while its
 * vertical place is the middle of the line box.
 */
package com.zalvilor.android.cameralib.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Shows an emoji drawable (its bounds already set) in place of the text it covers, centred
 * vertically on the line.
 */
public class EmojiSpan extends ImageSpan {

    public EmojiSpan(Drawable drawable) {
        super(drawable);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        canvas.save();
        // Ignores the baseline y: on a line from 0 to 60, a 40 px drawable is drawn at 10.
        canvas.translate(x, (top + bottom - drawable.getBounds().height()) / 2f);
        drawable.draw(canvas);
        canvas.restore();
    }
}
