/*
 * Wraps InputMethodManager for showing and hiding the keyboard on an EditText, and infers the
 * keyboard's state from the window layout, since there is no direct event for it. Each
 * addKeyboardListener call attaches its own global-layout listener with its own remembered state,
 * and none is ever removed here.
 */
package com.zalvilor.android.cameralib.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows and hides the soft keyboard, and reports when it opens or closes.
 */
public class KeyboardUtils {

    /** Told when the keyboard opens (with its height in pixels) or closes. */
    public interface KeyboardListener {
        void onKeyboardChanged(int height, boolean visible);
    }

    public static void showKeyboard(EditText editText, Context context) {
        // showSoftInput acts on the focused view, so focus comes first.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * After each layout of the window, compares the visible frame with the root view's height:
     * a gap of more than a quarter of the height is the keyboard. The listener hears only
     * changes between shown and hidden.
     */
    public static void addKeyboardListener(Activity activity, final KeyboardListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starting hidden means a first layout without a keyboard reports nothing.
            private boolean visible = false;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                decorView.getWindowVisibleDisplayFrame(frame);
                int rootHeight = decorView.getRootView().getHeight();
                // The space below the visible frame: a root of 2000 with a frame bottom of 1200
                // gives 800, over the 500 threshold, so the keyboard counts as shown; a 120 px
                // navigation bar stays below the threshold.
                int keyboardHeight = rootHeight - frame.bottom;
                boolean nowVisible = keyboardHeight > rootHeight / 4;
                if (nowVisible != visible) {
                    visible = nowVisible;
                    listener.onKeyboardChanged(keyboardHeight, visible);
                }
            }
        });
    }
}
