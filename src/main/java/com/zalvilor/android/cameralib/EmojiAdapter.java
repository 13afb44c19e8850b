/*
 * Shows an int array of emoji ids in a RecyclerView. Each holder's ImageView is looked up once in
 * onCreateViewHolder and reused, while onBindViewHolder loads the asset for its position and sets
 * a fresh click listener. setOnEmojiClickListener must be called before the first tap, because
 * onClick calls the listener without a null check.
 */
package com.zalvilor.android.cameralib;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvilor.android.cameralib.utils.CameraUtils;

/**
 * Grid of emoji images: each id shows the asset emoji/<id>, and a tap reports the position.
 */
public class EmojiAdapter extends RecyclerView.Adapter {

    private Context context;
    private int[] ids;
    private LayoutInflater inflater;
    private OnEmojiClickListener listener;

    public EmojiAdapter(Context context, int[] ids) {
        this.context = context;
        this.ids = ids;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_emoji, parent, false);
        EmojiViewHolder holder = new EmojiViewHolder(v);
        holder.image = (ImageView) v.findViewById(R.id.iv_emoji_item);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        EmojiViewHolder h = (EmojiViewHolder) holder;
        // The id, not the position, names the asset. Positions map to ids through the same array
        // the caller passed in.
        CameraUtils.loadImageFromAsset(context, "emoji/", String.valueOf(ids[position]), h.image, "");
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured at bind, not the id. The caller reads
                // ids[position] to learn which emoji it was.
                listener.onClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return ids.length;
    }

    public void setOnEmojiClickListener(OnEmojiClickListener l) {
        this.listener = l;
    }

    public interface OnEmojiClickListener {
        void onClick(int position);
    }

    static class EmojiViewHolder extends RecyclerView.ViewHolder {

        ImageView image;

        EmojiViewHolder(View view) {
            super(view);
        }
    }
}
