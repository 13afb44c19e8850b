/*
 * A model for one sticker: it holds the sticker's bitmap and the matrix that places it. The only
 * derived value is the default scale, taken from the screen width passed in at construction.
 */
package com.zalvilor.android.hicamera.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * One sticker of a SnapBitmapView (a model, not an Android View): its bitmap and the matrix that
 * places it on the layer. By default it is shown a quarter of the screen width wide.
 */
public class StickerView {

    private final int screenWidth;
    /**
     * The same Matrix instance is created once and is what getMatrix returns, so any change made
     * through that reference changes this sticker's placement.
     */
    private final Matrix matrix = new Matrix();
    private Bitmap bitmap;

    public StickerView(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * The scale that shows the bitmap screenWidth / 4 wide. For example, a 135 px bitmap on a
     * 1080 px screen gives 2.0.
     */
    float getDefaultScale() {
        // setBitmap must be called first, because a null bitmap throws NullPointerException here.
        return (screenWidth / 4f) / bitmap.getWidth();
    }
}
