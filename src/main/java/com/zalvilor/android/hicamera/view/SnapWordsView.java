/*
 * Creates one SnapWordItemView per added word, centred in this layout, and wires its taps: a tap
 * on the word passes its TextView to the edit listener, and a tap on the remove control takes the
 * item off, then tells the remove listener. Both listeners are called directly, so they must be
 * set before the user can tap.
 */
package com.zalvilor.android.hicamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The layer that holds the committed words, one SnapWordItemView each, added at its centre.
 * Tapping a word reports it for editing; its remove control takes it off.
 */
public class SnapWordsView extends RelativeLayout {

    public interface OnRemoveSnapListener {
        void onRemoveSnap();
    }

    public interface OnEditSnapWordListener {
        /**
         * wordView's parent is its SnapWordItemView.
         */
        void onEditSnapWord(TextView wordView);
    }

    private OnRemoveSnapListener removeSnapListener;
    private OnEditSnapWordListener editSnapWordListener;

    public SnapWordsView(Context context) {
        super(context);
    }

    public SnapWordsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRemoveSnapListener(OnRemoveSnapListener listener) {
        removeSnapListener = listener;
    }

    public void setOnEditSnapWordListener(OnEditSnapWordListener listener) {
        editSnapWordListener = listener;
    }

    /**
     * Adds the text (spans such as emoji images included) as a new word in the middle.
     */
    public void addSnapWord(CharSequence text) {
        // Every call makes a new item; all items sit at the centre in layout and differ only by
        // their drag translation.
        final SnapWordItemView item = new SnapWordItemView(getContext());
        item.wordView.setText(text);
        item.wordView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editSnapWordListener.onEditSnapWord(item.wordView);
            }
        });
        item.removeControl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is gone before the listener runs, so the listener sees the layout
                // without it.
                removeView(item);
                removeSnapListener.onRemoveSnap();
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Dragging changes translation, not these layout rules, so a new layout keeps each dragged
        // offset.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(item, lp);
    }
}
