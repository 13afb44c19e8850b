/*
 * Binds an array of color entries to small swatch items in a RecyclerView. Each entry is either a
 * hex string without '#', painted as the swatch background, or one of the keywords square, blur
 * and mosaic, which show icons instead. selectedColor chooses dark or light icons for blur and
 * mosaic, and showCloseIcon chooses the square icon. Item widths come from the shared itemSize
 * through ColorViewHolder.setItemSize. A click passes the position to the listener and then
 * rebinds every item.
 */
package com.zalvilor.android.cameralib;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalvilor.android.cameralib.utils.CameraUtils;

/**
 * 色值的简单Adapter
 */
public class ColorAdapter extends RecyclerView.Adapter {

    private String[] colors = null;
    private LayoutInflater inflater = null;
    private Context context = null;
    private OnColorClickListener listener;

    /**
     * Compared only against "blur" and "mosaic"; hex entries show no selection state.
     */
    private String selectedColor = "";
    private boolean showCloseIcon = true;

    /**
     * Static value of 24 dp in pixels, recomputed by each constructor and shared by all holders.
     */
    private static  int itemSize = 0;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ColorViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ColorAdapter(Context context, String[] colors) {
        this.context = context;
        this.colors = colors;
        ColorAdapter.itemSize = CameraUtils.dpToPx(context,24);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Takes effect at the next bind; it does not trigger a refresh itself.
     */
    public void setSelectedColor(String selectedColor) {
        this.selectedColor = selectedColor;
    }

    public void setShowCloseIcon(boolean isShow){
        this.showCloseIcon = isShow;
    }

    public ColorViewHolder createHolder(ViewGroup p, int type) {
        // Inflated without a parent, so the item's layout params come from setItemSize during
        // binding.
        final View view = inflater.inflate(R.layout.item_color, null);
        ColorViewHolder holder = new ColorViewHolder(view);
        holder.ivColor = (ImageView) view.findViewById(R.id.iv_color);
        holder.flColor = (FrameLayout) view.findViewById(R.id.fl_color);
        holder.colorBackground = view.findViewById(R.id.ll_bg);
        return holder;
    }

    public void bindHolder(ColorViewHolder h, final int position) {
        String color = colors[position];
        // Reset on every bind because holders are reused; only white swatches turn it back on.
        h.colorBackground.setVisibility(View.GONE);
        if (color.equals("square")){
            if (showCloseIcon){
                h.ivColor.setImageResource(R.drawable.icon_square_close);
            }else {
                h.ivColor.setImageResource(R.drawable.icon_color_square);
            }


            // Square item width is 24 + 10 + 24 dp = 58 dp, with 10 dp left padding.
            h.setItemSize(CameraUtils.dpToPx(context, 10), CameraUtils.dpToPx(context, 24));
            // Transparent background, so a recycled holder doesn't keep the previous swatch color.
            h.ivColor.setBackgroundColor(Color.parseColor("#00000000"));
        }else if (color.equals("blur")){
            //磨砂
            if ("blur".equals(selectedColor)) {
                h.ivColor.setImageResource(R.drawable.icon_blur_drak);
            } else {
                h.ivColor.setImageResource(R.drawable.icon_blur_light);
            }
            // Blur and mosaic items are 48 dp wide (24 + 0 + 24) with no padding.
            h.setItemSize(CameraUtils.dpToPx(context, 0), CameraUtils.dpToPx(context, 24));
            h.ivColor.setBackgroundColor(Color.parseColor("#00000000"));
        }else if (color.equals("mosaic")){
            //马赛克
            if (("mosaic").equals(selectedColor)) {
                h.ivColor.setImageResource(R.drawable.icon_mosaic_drak);
            } else {
                h.ivColor.setImageResource(R.drawable.icon_mosaic_light);
            }
            h.setItemSize(CameraUtils.dpToPx(context, 0), CameraUtils.dpToPx(context, 24));
            h.ivColor.setBackgroundColor(Color.parseColor("#00000000"));
        }else {
            int borderedSize = CameraUtils.dpToPx(context, 22);
            int swatchSize = CameraUtils.dpToPx(context, 24);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) h.ivColor.getLayoutParams();
            // White shows the background view and shrinks the swatch to 22 dp; every other color
            // fills 24 dp.
            if ( ("ffffff").equals(colors[position])){
                // 白色时显示边框
                h.colorBackground.setVisibility(View.VISIBLE);
                params.width = borderedSize;
                params.height = borderedSize;
            }else {
                params.width = swatchSize;
                params.height = swatchSize;
            }
            h.ivColor.setLayoutParams(params);

            // setItemSize(0, 0) makes the item exactly itemSize wide with no padding.
            h.setItemSize(0, 0);
            // Clears any icon left from a keyword entry bound earlier to this holder.
            h.ivColor.setImageBitmap(null);
            // Color.parseColor throws IllegalArgumentException unless the entry is 6 or 8 hex
            // digits.
            h.ivColor.setBackgroundColor(Color.parseColor("#" + colors[position]));
        }

        // The listener must be set before any click, since it is called without a null check. It
        // runs before notifyDataSetChanged, so a setSelectedColor call made inside it shows on the
        // rebind.
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onColorSelected(position);
                notifyDataSetChanged();
            }
        });
    }


    public void setOnItemClickListener(ColorAdapter.OnColorClickListener l) {
        this.listener = l;
    }

    public static interface OnColorClickListener {
        void onColorSelected(int pos);
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder {

        ImageView ivColor;
        View colorBackground;
        FrameLayout flColor;

        ColorViewHolder(View view) {
            super(view);
        }

        /**
         * Width is itemSize + w + l, and w is also the left padding of the color frame; height
         * wraps content.
         */
        public void setItemSize(int w, int l) {
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(itemSize + w + l,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(layoutParams);
            flColor.setPadding(w, 0, 0, 0);
        }
    }



    @Override
    public int getItemCount() {
        return colors == null ? 0 : colors.length;
    }
}
