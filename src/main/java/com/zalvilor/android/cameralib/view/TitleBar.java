/*
 * Wraps an already inflated title bar: the constructor looks up its three child views once, and
 * the setters then change icons, listeners, title and background. setup() gives the usual bar, a
 * back arrow that closes the activity.
 */
package com.zalvilor.android.cameralib.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.cameralib.R;

/**
 * Sets up the shared title bar (layout title_bar): the left button iv_back, the right button
 * iv_right1 and the title tv_title.
 */
public class TitleBar {
    private final Activity activity;
    private final ViewGroup toolbar;
    private final ImageView leftButton;
    private final ImageView rightButton;
    private final TextView titleView;

    public TitleBar(Activity activity, ViewGroup toolbar) {
        this.activity = activity;
        this.toolbar = toolbar;
        // The toolbar must hold views with these ids and types; otherwise a cast fails, or a
        // missing view makes the later setters throw a NullPointerException.
        leftButton = (ImageView) toolbar.findViewById(R.id.iv_back);
        rightButton = (ImageView) toolbar.findViewById(R.id.iv_right1);
        titleView = (TextView) toolbar.findViewById(R.id.tv_title);
    }

    /** Shows the left button with the icon; a null listener makes it finish the activity. */
    public void setLeftButton(View.OnClickListener listener, int drawableRes) {
        leftButton.setImageResource(drawableRes);
        leftButton.setVisibility(View.VISIBLE);
        if (listener == null) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            };
        }
        // Any listener set before is replaced.
        leftButton.setOnClickListener(listener);
    }

    public void setRightButton(View.OnClickListener listener, int drawableRes) {
        rightButton.setImageResource(drawableRes);
        rightButton.setVisibility(View.VISIBLE);
        // The button is made visible even when the listener is null.
        rightButton.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** The default bar: a back arrow that finishes the activity. */
    public void setup() {
        setLeftButton(null, R.drawable.icon_goback);
    }

    public void setBackgroundColorRes(int colorRes) {
        // getColor turns the color resource id into the ARGB value; passing the id itself would
        // paint the wrong color.
        toolbar.setBackgroundColor(activity.getResources().getColor(colorRes));
    }
}
