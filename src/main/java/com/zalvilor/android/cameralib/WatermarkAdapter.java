/*
 * Adapts an array of watermark ids to a RecyclerView. Each cell loads its asset picture
 * synchronously when bound, its background marks the selected position, and taps go to one
 * listener. The selection is only a stored index: nothing here refreshes the list or calls the
 * listener on its own. The listener must be set before the first tap.
 */
package com.zalvilor.android.cameralib;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvilor.android.cameralib.utils.CameraUtils;

/**
 * Grid of watermarks: each id shows the asset watermark/watermark<id>, the selected cell is
 * framed, and a tap reports the position.
 */
public class WatermarkAdapter extends RecyclerView.Adapter {

    private Context context;
    private int[] ids;
    private LayoutInflater inflater;
    private OnWatermarkClickListener listener;
    /**
     * -1 means no cell is framed.
     */
    private int selectedPosition = -1;

    public WatermarkAdapter(Context context, int[] ids) {
        this.context = context;
        this.ids = ids;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Takes effect at the next bind; the caller refreshes with notifyDataSetChanged.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_watermark, parent, false);
        WatermarkViewHolder holder = new WatermarkViewHolder(v);
        // The image view is looked up once per holder and reused on every rebind.
        holder.image = (ImageView) v.findViewById(R.id.iv_watermark_item);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        WatermarkViewHolder h = (WatermarkViewHolder) holder;
        // Id 3 loads "watermark/watermark3.png"; a missing asset leaves the cell empty.
        CameraUtils.loadImageFromAsset(context, "watermark/", "watermark" + ids[position], h.image, "");
        // Set on every bind, since a recycled holder still carries the previous cell's colour.
        h.itemView.setBackgroundColor(position == selectedPosition ? 0xFFE91E63 : Color.TRANSPARENT);
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured at bind time.
                listener.onClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return ids.length;
    }

    public void setOnWatermarkClickListener(OnWatermarkClickListener l) {
        this.listener = l;
    }

    public interface OnWatermarkClickListener {
        void onClick(int position);
    }

    static class WatermarkViewHolder extends RecyclerView.ViewHolder {

        ImageView image;

        WatermarkViewHolder(View view) {
            super(view);
        }
    }
}
