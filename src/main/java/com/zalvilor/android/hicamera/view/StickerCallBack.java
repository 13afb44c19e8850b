/*
 * Called from SnapBitmapView.onTouchEvent in gesture order: select, deselect or remove on a down,
 * change on each move that alters a matrix, and touch finished on up or cancel.
 */
package com.zalvilor.android.hicamera.view;

/**
 * Reports what happens to the stickers of a SnapBitmapView.
 */
public interface StickerCallBack {

    /**
     * Sent on a down over a sticker, after that sticker has moved to the top.
     */
    void onStickerSelected(StickerView sticker);

    /**
     * The remove control of the selected sticker was tapped. SnapBitmapView.getCurRemoveSticker()
     * returns it until removeCurrentSticker() takes it off.
     */
    void onStickerRemoved();

    /**
     * A touch that started on a sticker has ended.
     */
    void onTouchFinished();

    /**
     * Sent when a down lands on empty space while a sticker was selected.
     */
    void onStickerDeselected();

    /**
     * The sticker was moved, scaled or turned.
     */
    void onStickerChanged(StickerView sticker);
}
