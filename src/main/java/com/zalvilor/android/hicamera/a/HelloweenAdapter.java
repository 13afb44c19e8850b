/*
 * Displays twelve fixed images from the asset folder "helloween/" in a RecyclerView and reports
 * which one was tapped. Each image's asset name is its id, 1 through 12, and a click reports that
 * same 1-based number through the optional OnItemClickListener.
 */
package com.zalvilor.android.hicamera.a;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.hicamera.R;

public class HelloweenAdapter extends RecyclerView.Adapter {
    private int[] helloweenIds = null;

    public HelloweenAdapter() {
        helloweenIds = new int[12];
        for (int i = 0; i < 12; i++) {
            helloweenIds[i] = i + 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateItemHolder(viewGroup, viewType);
    }

    public ItemViewHolder inflateItemHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_helloween, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    public void bindItem(ItemViewHolder holder, final int position) {
        // Loads the asset named by the id, so position 0 loads "1" from "helloween/", using the
        // static FeedbackAPI.mContext as the context.
        CameraUtils.loadImageFromAsset(FeedbackAPI.mContext, "helloween/", "" + helloweenIds[position], holder.image, "");
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the tap happens, so one set after binding still
                // receives clicks, and with none set the tap does nothing. position + 1 equals
                // helloweenIds[position].
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position + 1);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return helloweenIds.length;
    }


    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public ItemViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_helloween);
        }
    }

    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }


    public interface OnItemClickListener {
        public void onItemClick(int position);
    }


}
