/*
 * Wraps dialog_common behind setters: the constructor inflates the layout and keeps references to
 * its five views, and each setter changes one of them. The message view is made visible only by
 * setMessageText, and the icon area's visibility is left to setExtraViewVisibility. The setters
 * work before or after show().
 */
package com.zalvilor.android.cameralib.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.zalvilor.android.cameralib.R;

/**
 * The app's two-button dialog (layout dialog_common): an icon area, a title, an optional
 * message, and negative and positive buttons. The buttons only call their listeners; callers
 * dismiss the dialog themselves.
 */
public class CommonDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final View extraView;
    private final TextView negativeButton;
    private final TextView positiveButton;

    public CommonDialog(Context context) {
        this(context, true);
    }

    /**
     * @param cancelOnTouchOutside whether a tap outside closes the dialog; the warning dialogs
     *                             pass false so that only a button answers them.
     */
    public CommonDialog(Context context, boolean cancelOnTouchOutside) {
        super(context, R.style.Dialog);
        // Must come before the lookups below, which find nothing until the content view is set.
        setContentView(R.layout.dialog_common);
        // Back-key cancelling is unaffected; only taps outside depend on this flag.
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        titleView = (TextView) findViewById(R.id.common_dialog_title);
        messageView = (TextView) findViewById(R.id.common_dialog_message);
        extraView = findViewById(R.id.common_dialog_extra);
        negativeButton = (TextView) findViewById(R.id.common_dialog_negative);
        positiveButton = (TextView) findViewById(R.id.common_dialog_positive);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    /** colorHex like "#757575". */
    public void setTitleText(String text, String colorHex) {
        setTitleText(text);
        // Color.parseColor throws IllegalArgumentException for text it can't parse, such as a hex
        // value without '#'.
        titleView.setTextColor(Color.parseColor(colorHex));
    }

    public void setMessageText(String text) {
        messageView.setText(text);
        // Made visible on every call; nothing here hides it again.
        messageView.setVisibility(View.VISIBLE);
    }

    public void setMessageText(String text, String colorHex) {
        setMessageText(text);
        // Same parsing rule as the coloured title.
        messageView.setTextColor(Color.parseColor(colorHex));
    }

    /** Shows or hides the icon area above the title (View.VISIBLE / View.GONE). */
    public void setExtraViewVisibility(int visibility) {
        extraView.setVisibility(visibility);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        negativeButton.setText(text);
        // A later call replaces the earlier listener; a null listener makes a tap do nothing.
        negativeButton.setOnClickListener(listener);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        positiveButton.setText(text);
        positiveButton.setOnClickListener(listener);
    }
}
