/*
 * Wraps one Dialog made in the constructor and shown or dismissed through show and dismiss; create
 * is the only way to get an instance.
 */
package com.zalvilor.android.cameralib.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.zalvilor.android.cameralib.R;

/**
 * A plain progress dialog: a spinning ProgressBar in a dimmed, non-cancelable dialog.
 */
public class KProgressHUD {

    /** The only style is the indeterminate spinner. */
    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Dialog dialog;

    private KProgressHUD(Context context) {
        dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(new ProgressBar(context));
        // Back presses and outside taps don't close it, so the caller must call dismiss().
        dialog.setCancelable(false);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        // Returns the same object so calls chain, as in
        // create(context).setStyle(Style.SPIN_INDETERMINATE).show().
        return this;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
