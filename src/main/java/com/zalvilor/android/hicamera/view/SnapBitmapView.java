/*
 * Keeps an ordered list of stickers, with the last one on top, each holding its own Matrix from
 * bitmap to layer coordinates. onTouchEvent hit-tests through the inverse matrices, brings the
 * touched sticker to the top and edits the selected sticker's matrix: one finger translates it,
 * and a second finger starts a scale-and-turn gesture computed against a snapshot of the matrix.
 * Removal takes two steps: tapping the remove control records removeSticker and tells the
 * callback, then removeCurrentSticker takes it off. setStickerCallBack must be called before the
 * first touch, because the touch handling calls the callback directly.
 */
package com.zalvilor.android.hicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker layer over the photo. Draws each StickerView at its matrix; the selected one gets a
 * frame and a remove control (a circle with an x) at its top-right corner. One finger moves the
 * selected sticker, two fingers scale and turn it.
 */
public class SnapBitmapView extends View {

    /**
     * Gesture modes; in NONE, move events change nothing.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /**
     * Index 0 is drawn first and the last entry on top; findSticker searches from the end.
     */
    private List<StickerView> stickers = new ArrayList<StickerView>();
    private StickerView selectedSticker;
    /**
     * The sticker whose remove control was tapped; it is held until removeCurrentSticker.
     */
    private StickerView removeSticker;
    private StickerCallBack stickerCallBack;
    /**
     * What onTouchEvent returns. It turns true when a touch lands on a sticker, and the caller
     * sets it back to false when the touch is finished, so touches on empty space fall through
     * to the views below.
     */
    private boolean touchResult = false;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint removePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The control's drawn radius; its touch area reaches 1.5 times this (2.25 is 1.5 squared).
     */
    private final float removeRadius;

    private int mode = NONE;
    private float lastX;
    private float lastY;
    /**
     * These fields are set when the second finger goes down; every move rebuilds the matrix from
     * startMatrix rather than adding to it, so small errors don't build up.
     */
    private float startDistance;
    private float startAngle;
    private float startMidX;
    private float startMidY;
    private final Matrix startMatrix = new Matrix();

    public SnapBitmapView(Context context) {
        this(context, null);
    }

    public SnapBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        removeRadius = 10 * density;
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.5f * density);
        removePaint.setStrokeWidth(1.5f * density);
    }

    /**
     * Replaces the list with a new one and forgets both the selection and any pending removal.
     */
    public void initStickers() {
        stickers = new ArrayList<StickerView>();
        selectedSticker = null;
        removeSticker = null;
        invalidate();
    }

    public void setStickerCallBack(StickerCallBack stickerCallBack) {
        this.stickerCallBack = stickerCallBack;
    }

    /**
     * Adds the sticker and selects it. Its matrix becomes initial, then its default size (a
     * quarter of the screen width), then the placement `matrix`, then the gesture `touch`.
     */
    public void addSticker(StickerView sticker, Matrix initial, Matrix matrix, Matrix touch) {
        // The sticker's own matrix is edited in place; because each step is post-applied, bitmap
        // points pass through initial first, then the scale, then matrix, then touch.
        Matrix m = sticker.getMatrix();
        m.set(initial);
        m.postScale(sticker.getDefaultScale(), sticker.getDefaultScale());
        m.postConcat(matrix);
        m.postConcat(touch);
        // The sticker is appended, so it is on top; no redraw happens until notifyStickerAdded.
        stickers.add(sticker);
        selectedSticker = sticker;
    }

    public void notifyStickerAdded() {
        invalidate();
    }

    public StickerView getCurRemoveSticker() {
        return removeSticker;
    }

    public void removeCurrentSticker() {
        // With no pending removal this removes nothing and only clears the fields and redraws.
        stickers.remove(removeSticker);
        if (selectedSticker == removeSticker) {
            selectedSticker = null;
        }
        removeSticker = null;
        invalidate();
    }

    /**
     * Hides the frame and remove control, so that they are not drawn into a saved picture.
     */
    public void hideSelection() {
        // Does not redraw by itself.
        selectedSticker = null;
    }

    public void setTouchResult(boolean touchResult) {
        this.touchResult = touchResult;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (StickerView sticker : stickers) {
            // Each bitmap is drawn through its matrix; the filter flag smooths scaled and turned
            // bitmaps.
            canvas.drawBitmap(sticker.getBitmap(), sticker.getMatrix(), bitmapPaint);
        }
        if (selectedSticker != null) {
            // The mapped corners are used instead of a bounding box, so the frame turns with the
            // sticker.
            float[] c = corners(selectedSticker);
            Path frame = new Path();
            frame.moveTo(c[0], c[1]);
            frame.lineTo(c[2], c[3]);
            frame.lineTo(c[4], c[5]);
            frame.lineTo(c[6], c[7]);
            frame.close();
            canvas.drawPath(frame, framePaint);
            // The remove control sits on the top-right corner.
            float x = c[2];
            float y = c[3];
            removePaint.setStyle(Paint.Style.FILL);
            removePaint.setColor(0xCC000000);
            canvas.drawCircle(x, y, removeRadius, removePaint);
            removePaint.setStyle(Paint.Style.STROKE);
            removePaint.setColor(Color.WHITE);
            float d = removeRadius * 0.4f;
            canvas.drawLine(x - d, y - d, x + d, y + d, removePaint);
            canvas.drawLine(x - d, y + d, x + d, y - d, removePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float y = event.getY();
                // The remove control is checked before the hit test, so a tap on it removes the
                // selected sticker even when another sticker lies under the point.
                if (selectedSticker != null && onRemoveControl(selectedSticker, x, y)) {
                    removeSticker = selectedSticker;
                    touchResult = true;
                    // NONE keeps the rest of this touch from dragging anything.
                    mode = NONE;
                    stickerCallBack.onStickerRemoved();
                    break;
                }
                StickerView hit = findSticker(x, y);
                if (hit != null) {
                    // The touched sticker comes to the top.
                    stickers.remove(hit);
                    stickers.add(hit);
                    selectedSticker = hit;
                    touchResult = true;
                    mode = DRAG;
                    lastX = x;
                    lastY = y;
                    stickerCallBack.onStickerSelected(hit);
                } else if (selectedSticker != null) {
                    selectedSticker = null;
                    mode = NONE;
                    stickerCallBack.onStickerDeselected();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only exactly two pointers start the gesture; a third finger does not restart it.
                if (selectedSticker != null && event.getPointerCount() == 2) {
                    mode = ZOOM;
                    startDistance = distance(event);
                    startAngle = angle(event);
                    startMidX = (event.getX(0) + event.getX(1)) / 2;
                    startMidY = (event.getY(0) + event.getY(1)) / 2;
                    startMatrix.set(selectedSticker.getMatrix());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selectedSticker == null) {
                    break;
                }
                if (mode == DRAG) {
                    // Translates by the finger's movement since the previous sample.
                    selectedSticker.getMatrix().postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                } else if (mode == ZOOM && event.getPointerCount() >= 2 && startDistance > 0) {
                    // Example: fingers 100 px apart at the start and 150 px now give scale 1.5
                    // about the starting midpoint.
                    float scale = distance(event) / startDistance;
                    float midX = (event.getX(0) + event.getX(1)) / 2;
                    float midY = (event.getY(0) + event.getY(1)) / 2;
                    Matrix m = selectedSticker.getMatrix();
                    m.set(startMatrix);
                    m.postScale(scale, scale, startMidX, startMidY);
                    // Turns by the change in the angle between the fingers, e.g. from 30 to 45
                    // degrees gives 15 degrees clockwise on screen.
                    m.postRotate(angle(event) - startAngle, startMidX, startMidY);
                    // Then follows the midpoint of the fingers, so moving both fingers together
                    // also pans the sticker.
                    m.postTranslate(midX - startMidX, midY - startMidY);
                } else {
                    break;
                }
                stickerCallBack.onStickerChanged(selectedSticker);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger stops the gesture rather than making the sticker jump.
                mode = NONE;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                // This is sent for every up or cancel, including touches that never hit a sticker.
                stickerCallBack.onTouchFinished();
                break;
        }
        // Returning false on a down means this view gets no further events of that gesture.
        return touchResult;
    }

    /**
     * The top-most sticker under the point, or null.
     */
    private StickerView findSticker(float x, float y) {
        // Searches from the top of the drawing order down.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            StickerView sticker = stickers.get(i);
            Matrix inverse = new Matrix();
            // A sticker whose matrix cannot be inverted (for example scaled to 0) can never be
            // hit.
            if (sticker.getMatrix().invert(inverse)) {
                float[] p = {x, y};
                inverse.mapPoints(p);
                // The test is in bitmap pixels, with the edges counting as inside.
                if (p[0] >= 0 && p[1] >= 0 && p[0] <= sticker.getBitmap().getWidth() && p[1] <= sticker.getBitmap().getHeight()) {
                    return sticker;
                }
            }
        }
        return null;
    }

    private boolean onRemoveControl(StickerView sticker, float x, float y) {
        float[] c = corners(sticker);
        float dx = x - c[2];
        float dy = y - c[3];
        // Example: at density 2 the radius is 20 px, so touches within 30 px of the corner count.
        return dx * dx + dy * dy <= removeRadius * removeRadius * 2.25f;
    }

    /**
     * The bitmap's corners on the layer: top-left, top-right, bottom-right, bottom-left.
     */
    private float[] corners(StickerView sticker) {
        float w = sticker.getBitmap().getWidth();
        float h = sticker.getBitmap().getHeight();
        // x,y pairs in the order listed above, before mapping.
        float[] c = {0, 0, w, 0, w, h, 0, h};
        sticker.getMatrix().mapPoints(c);
        return c;
    }

    private float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private float angle(MotionEvent event) {
        // The direction from pointer 0 to pointer 1 in degrees, from -180 to 180; y grows
        // downward.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
