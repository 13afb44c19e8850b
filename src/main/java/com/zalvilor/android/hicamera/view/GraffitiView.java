/*
 * Records finger strokes and redraws them all on every onDraw. Each stroke keeps the colour and
 * width that were current when its finger went down. onTouchEvent builds the stroke in progress in
 * three steps: down starts it and adds it to the list at once, moves extend it with quadratic
 * curves, and up finishes it with a straight segment to where the finger lifted. Colour and width
 * changes affect only strokes begun afterwards, and clear drops every stroke.
 */
package com.zalvilor.android.hicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalvilor.android.hicamera.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent layer over the preview that draws finger strokes in the current colour and
 * width. GraffitiActivity draws the preview frame, and so this layer, into its result bitmap.
 */
public class GraffitiView extends View {

    /**
     * One finger stroke with the colour and width it was drawn in.
     */
    private static class Stroke {
        /**
         * The list holds this same object while the finger is still moving, so onDraw shows the
         * stroke as it grows.
         */
        final Path path = new Path();
        final int color;
        final int width;

        Stroke(int color, int width) {
            this.color = color;
            this.width = width;
        }
    }

    /**
     * Strokes are kept in drawing order, so a later stroke paints over earlier ones.
     */
    private final List<Stroke> strokes = new ArrayList<Stroke>();
    /**
     * Null when no finger is down; move and up events are ignored then.
     */
    private Stroke currentStroke;
    private int currentColor;
    private int currentStrokeWidth;
    /**
     * One shared paint, given each stroke's colour and width just before that stroke is drawn.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The previous touch sample, used as the control point of the next curve segment.
     */
    private float lastX;
    private float lastY;

    public GraffitiView(Context context) {
        this(context, null);
    }

    public GraffitiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The same pink that GraffitiActivity shows as the chosen colour at start, and 5dp.
        currentColor = getResources().getColor(R.color.text_pink);
        // Rounds to the nearest pixel: at density 2.75, 13.75 + 0.5 gives 14 px.
        currentStrokeWidth = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
        paint.setStyle(Paint.Style.STROKE);
        // Round joins and caps make the zero-length dot from a tap show as a circle as wide as the
        // stroke.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setCurrentColor(int color) {
        currentColor = color;
    }

    public void setCurrentStrokeWidth(int px) {
        currentStrokeWidth = px;
    }

    /**
     * Also forgets the stroke in progress, so a finger still down adds nothing until the next
     * down.
     */
    public void clear() {
        strokes.clear();
        currentStroke = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentStroke = new Stroke(currentColor, currentStrokeWidth);
                currentStroke.path.moveTo(x, y);
                // A tap without a move still leaves a dot.
                currentStroke.path.lineTo(x, y);
                strokes.add(currentStroke);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentStroke != null) {
                    // Smooth the stroke through the midpoints of the touch samples.
                    currentStroke.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentStroke != null) {
                    // Closes the gap between the last midpoint and the lift point.
                    currentStroke.path.lineTo(x, y);
                    currentStroke = null;
                }
                break;
            // The partial stroke stays in the list; it only stops growing.
            case MotionEvent.ACTION_CANCEL:
                currentStroke = null;
                break;
        }
        invalidate();
        // Claiming the down event is what makes the later move and up events arrive here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke stroke : strokes) {
            paint.setColor(stroke.color);
            paint.setStrokeWidth(stroke.width);
            canvas.drawPath(stroke.path, paint);
        }
    }
}
