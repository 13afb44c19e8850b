/*
 * Shares one label, one main-looper Handler and one hide task across the whole app, so bind must
 * be called with the screen's label before any show, hide or setText. Every show cancels the
 * pending hide, so only the most recent timed show decides when the label goes.
 */
package com.zalvilor.android.cameralib;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * Drives the camera's centre label (tv_filterName): a filter's name for a moment after it is
 * chosen, and the adjust sliders' value while one is dragged.
 */
public class ToastUtils {

    private static final long FILTER_NAME_TIME = 1000;

    private static TextView label;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public static void bind(TextView textView) {
        // A hide still queued for the old label would otherwise hide the newly bound one.
        handler.removeCallbacks(hideTask);
        label = textView;
    }

    /**
     * Shows the filter's name and hides it again after a second.
     */
    public static void show(FilterType type) {
        setText(FilterFactory.getFilterName(type));
        show();
        // Choosing another filter 0.6 s later restarts the timer, so the label is hidden at 1.6 s.
        handler.postDelayed(hideTask, FILTER_NAME_TIME);
    }

    /**
     * Shows the label until hide(); a pending timed hide is cancelled.
     */
    public static void show() {
        handler.removeCallbacks(hideTask);
        label.setVisibility(View.VISIBLE);
    }

    public static void hide() {
        handler.removeCallbacks(hideTask);
        label.setVisibility(View.GONE);
    }

    public static void setText(String text) {
        label.setText(text);
    }
}
