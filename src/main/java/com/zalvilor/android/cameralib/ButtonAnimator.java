/*
 * Slides buttons sideways with ViewPropertyAnimator over 200 ms. A hide moves the button just
 * outside its parent and then sets it GONE, and a show animates translationX back to 0. The hide
 * distance comes from the current layout, so the button must already be laid out.
 */
package com.zalvilor.android.cameralib;

import android.view.View;
import android.widget.ImageView;

/**
 * Slides the filter strip's jump buttons in and out: the go-to-first button at the left edge,
 * the go-to-last button at the right edge.
 */
public class ButtonAnimator {

    private static final long DURATION = 200;

    public static void showLeft(ImageView button) {
        show(button);
    }

    public static void showRight(ImageView button) {
        show(button);
    }

    /**
     * Slides the button out past the left edge of its parent, then hides it.
     */
    public static void hideLeft(ImageView button) {
        // Moving by -getRight puts the button's right edge at x 0. A button spanning 16..96 moves
        // by -96.
        hide(button, -button.getRight());
    }

    /**
     * Slides the button out past the right edge of its parent, then hides it.
     */
    public static void hideRight(ImageView button) {
        // With a parent 1080 px wide and a left edge at 980, the button moves by +100, which puts
        // its left edge on the parent's right edge.
        hide(button, ((View) button.getParent()).getWidth() - button.getLeft());
    }

    /**
     * Slides back from wherever a hide left it; the callers make the button visible first.
     * Starting this cancels a running hide, and with it the hide's end action.
     */
    private static void show(ImageView button) {
        button.animate().translationX(0).setDuration(DURATION);
    }

    private static void hide(final ImageView button, float translationX) {
        button.animate().translationX(translationX).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                button.setVisibility(View.GONE);
            }
        });
    }
}
