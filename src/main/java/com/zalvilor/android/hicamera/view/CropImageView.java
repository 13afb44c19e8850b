/*
 * Keeps the crop box in bitmap pixels and converts it through scale() and imageRect() on every
 * draw and touch, so when the view changes size the box moves with the image. setCropSize only
 * records a size; resolveBox turns it into the box on the next draw, touch or getCropImage, by
 * which time the view may know its size. A touch picks a mode on ACTION_DOWN, applies it on each
 * ACTION_MOVE and clears it on ACTION_UP or ACTION_CANCEL. setDrawable must come before
 * getCropImage, and release() stops drawing and touch handling.
 */
package com.zalvilor.android.hicamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap drawable fitted and centred in the view, with a crop box over it. Dragging inside
 * the box moves it; in free mode dragging a corner resizes it. getCropImage() returns the part of
 * the bitmap under the box at the bitmap's own resolution.
 */
public class CropImageView extends View {

    /**
     * Touch modes: nothing, dragging the whole box, or resizing from one corner.
     */
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int LEFT_TOP = 2;
    private static final int RIGHT_TOP = 3;
    private static final int RIGHT_BOTTOM = 4;
    private static final int LEFT_BOTTOM = 5;

    /**
     * Both are null until setDrawable and again after release(), and drawing and touch handling do
     * nothing then.
     */
    private Drawable drawable;
    private Bitmap bitmap;
    /**
     * The crop box in bitmap pixels, so it stays put when the view is laid out again.
     */
    private final RectF box = new RectF();
    /**
     * The box size asked for, in view pixels. It is turned into bitmap pixels on first use,
     * when the view knows its size.
     */
    private int requestedWidth;
    private int requestedHeight;
    /**
     * Set by setCropSize and cleared by resolveBox, so each requested size becomes a box only
     * once.
     */
    private boolean boxPending;
    /**
     * When false, corners are neither drawn nor grabbed, and the box can only be moved.
     */
    private boolean free = true;

    private int touchMode = NONE;
    /**
     * The previous touch point in bitmap pixels; a move shifts the box by the difference since the
     * last event.
     */
    private float lastX;
    private float lastY;
    /**
     * How near a corner, in view pixels, a touch must land to grab it (24 dp); the drawn handle is
     * a quarter of this.
     */
    private final float handleRadius;
    /**
     * The smallest side a corner drag may leave, in view pixels (48 dp).
     */
    private final float minBoxSize;
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 24 * density;
        minBoxSize = 48 * density;
        // Translucent black for the image outside the box.
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        handlePaint.setColor(Color.WHITE);
    }

    /**
     * Shows the drawable (a BitmapDrawable) with a first crop box of cropW x cropH view pixels,
     * centred.
     */
    public void setDrawable(Drawable drawable, int cropW, int cropH) {
        this.drawable = drawable;
        // The cast requires a BitmapDrawable; any other kind throws ClassCastException.
        this.bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Keeps the current free setting.
        setCropSize(cropW, cropH, free);
    }

    /**
     * Sets a centred box of w x h view pixels, made smaller with the same aspect if it does not
     * fit the image. Only a free box can change its shape afterwards.
     */
    public void setCropSize(int w, int h, boolean free) {
        this.free = free;
        requestedWidth = w;
        requestedHeight = h;
        // The box is not computed here, since the view may not have its size yet.
        boxPending = true;
        invalidate();
    }

    /**
     * The part of the bitmap under the box.
     */
    public Bitmap getCropImage() {
        // Applies a pending size first, so a box that was requested but never drawn still takes
        // effect.
        resolveBox();
        int x = Math.max(0, (int) box.left);
        int y = Math.max(0, (int) box.top);
        // The corner is truncated and the size rounded, then the size is kept at least 1 pixel and
        // inside the bitmap from that corner, as createBitmap requires.
        int w = Math.max(1, Math.min(Math.round(box.width()), bitmap.getWidth() - x));
        int h = Math.max(1, Math.min(Math.round(box.height()), bitmap.getHeight() - y));
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    /**
     * Lets go of the drawable. The bitmap is not recycled: it belongs to the caller.
     */
    public void release() {
        drawable = null;
        bitmap = null;
        invalidate();
    }

    /**
     * View pixels per bitmap pixel; 1 while the view has no size.
     */
    private float scale() {
        if (getWidth() > 0 && getHeight() > 0) {
            // Fits the whole bitmap inside the view: a 1080 x 1440 view and a 4000 x 3000 bitmap
            // give min(0.27, 0.48) = 0.27.
            return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        }
        // Before layout, a requested size is therefore read as bitmap pixels.
        return 1f;
    }

    /**
     * Where the bitmap is drawn in the view: fitted and centred.
     */
    private RectF imageRect() {
        float s = scale();
        float w = bitmap.getWidth() * s;
        float h = bitmap.getHeight() * s;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        // Continuing the example, the bitmap is drawn at 1080 x 810 with its top at (1440 - 810) /
        // 2 = 315.
        return new RectF(left, top, left + w, top + h);
    }

    private void resolveBox() {
        if (!boxPending) {
            return;
        }
        boxPending = false;
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        float w = bw;
        float h = bh;
        // With no size requested (0 or less), the box covers the whole bitmap.
        if (requestedWidth > 0 && requestedHeight > 0) {
            float s = scale();
            w = requestedWidth / s;
            h = requestedHeight / s;
            // Too large: shrink with the same aspect until it fits. For example 1200x600 on a
            // 1000x1000 bitmap becomes 1000x500.
            float fit = Math.min(1f, Math.min(bw / w, bh / h));
            w *= fit;
            h *= fit;
        }
        // Centres the box on the bitmap.
        box.set((bw - w) / 2, (bh - h) / 2, (bw + w) / 2, (bh + h) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable == null || bitmap == null) {
            return;
        }
        resolveBox();
        RectF image = imageRect();
        // The bounds are set again on every draw, truncated to whole pixels, so they follow size
        // changes.
        drawable.setBounds((int) image.left, (int) image.top, (int) image.right, (int) image.bottom);
        drawable.draw(canvas);
        float s = scale();
        // Maps the box corners from bitmap pixels to view pixels.
        float l = image.left + box.left * s;
        float t = image.top + box.top * s;
        float r = image.left + box.right * s;
        float b = image.top + box.bottom * s;
        // Shade the image outside the box.
        canvas.drawRect(image.left, image.top, image.right, t, shadePaint);
        // The top and bottom bands span the full width, while the side bands span only the box's
        // height, so no area is shaded twice.
        canvas.drawRect(image.left, b, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, t, l, b, shadePaint);
        canvas.drawRect(r, t, image.right, b, shadePaint);
        canvas.drawRect(l, t, r, b, framePaint);
        if (free) {
            // Handles are drawn at a quarter of the grab radius, 6 dp.
            float radius = handleRadius / 4;
            canvas.drawCircle(l, t, radius, handlePaint);
            canvas.drawCircle(r, t, radius, handlePaint);
            canvas.drawCircle(r, b, radius, handlePaint);
            canvas.drawCircle(l, b, radius, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            // Without a bitmap the touch is not consumed, so it goes to the views below.
            return false;
        }
        resolveBox();
        RectF image = imageRect();
        float s = scale();
        // The touch in bitmap pixels.
        float x = (event.getX() - image.left) / s;
        float y = (event.getY() - image.top) / s;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = NONE;
                if (free) {
                    // Corners are tried first, so a touch near a corner resizes instead of moving
                    // the box. The grab radius is converted to bitmap pixels: 72 view pixels at
                    // scale 0.27 is about 267.
                    touchMode = cornerAt(x, y, handleRadius / s);
                }
                // A down outside the box and away from its corners leaves NONE, so the moves that
                // follow change nothing.
                if (touchMode == NONE && box.contains(x, y)) {
                    touchMode = MOVE;
                }
                // Set on down, so the first move's delta is measured from the touch point.
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float bw = bitmap.getWidth();
                float bh = bitmap.getHeight();
                // The minimum side in bitmap pixels, never larger than the bitmap's shorter side,
                // so a corner can always be placed.
                float min = Math.min(minBoxSize / s, Math.min(bw, bh));
                switch (touchMode) {
                    case MOVE:
                        box.offset(x - lastX, y - lastY);
                        // Pushes the box back inside the bitmap: on a 1000-wide bitmap, a box
                        // moved to 900..1100 is shifted by -100 to 800..1000, and one at -50..150
                        // is shifted by +50.
                        box.offset(Math.max(0, -box.left) - Math.max(0, box.right - bw),
                                Math.max(0, -box.top) - Math.max(0, box.bottom - bh));
                        break;
                    case LEFT_TOP:
                        // Each dragged corner stays inside the bitmap and at least min away from
                        // the opposite sides.
                        box.left = clamp(x, 0, box.right - min);
                        box.top = clamp(y, 0, box.bottom - min);
                        break;
                    case RIGHT_TOP:
                        box.right = clamp(x, box.left + min, bw);
                        box.top = clamp(y, 0, box.bottom - min);
                        break;
                    case RIGHT_BOTTOM:
                        box.right = clamp(x, box.left + min, bw);
                        box.bottom = clamp(y, box.top + min, bh);
                        break;
                    case LEFT_BOTTOM:
                        box.left = clamp(x, 0, box.right - min);
                        box.bottom = clamp(y, box.top + min, bh);
                        break;
                }
                lastX = x;
                lastY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = NONE;
                break;
        }
        // Consuming the down is what delivers the MOVE and UP events that follow.
        return true;
    }

    /**
     * The corner of the box within `radius` (bitmap pixels) of the point, or NONE.
     */
    private int cornerAt(float x, float y, float radius) {
        // Corners are checked in this order, so when the box is small enough for several corners
        // to be in reach, the left-top one wins.
        if (near(x, y, box.left, box.top, radius)) {
            return LEFT_TOP;
        } else if (near(x, y, box.right, box.top, radius)) {
            return RIGHT_TOP;
        } else if (near(x, y, box.right, box.bottom, radius)) {
            return RIGHT_BOTTOM;
        } else if (near(x, y, box.left, box.bottom, radius)) {
            return LEFT_BOTTOM;
        }
        return NONE;
    }

    private static boolean near(float x, float y, float px, float py, float radius) {
        // A square test (both axis distances within radius), not a circle.
        return Math.abs(x - px) <= radius && Math.abs(y - py) <= radius;
    }

    private static float clamp(float value, float min, float max) {
        // If min is above max, the result is min.
        return Math.max(min, Math.min(max, value));
    }
}
