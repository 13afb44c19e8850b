/*
 * Shows one icon per TemplateInfo in a RecyclerView and tracks a single selected index. The
 * selected item is drawn with selectedIconRes and the others with iconRes. A click on another item
 * moves the selection, rebinds both affected rows and then reports the new position to the
 * listener, if one is set.
 */
package com.zalvilor.android.cameralib;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 网格类型的Adapter
 */

public class GridTypeAdapter extends RecyclerView.Adapter {

    private TemplateInfo[] gridTypes = null;
    private LayoutInflater inflater = null;

    private GridTypeAdapter.OnItemClickListener listener;

    /**
     * 选中item坐标
     */
    private int selectedIndex = 6;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((GridViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public GridTypeAdapter(Context context, TemplateInfo[] gridTypes) {
        this.gridTypes = gridTypes;
        inflater = LayoutInflater.from(context);
    }

    public GridViewHolder createHolder(ViewGroup p, int type) {
        // Inflated without a parent, so the layout attributes on the XML root are not turned into
        // layout params.
        final View view = inflater.inflate(R.layout.grid_type_item, null);
        GridViewHolder holder = new GridViewHolder(view);
        holder.imageView = (ImageView) view.findViewById(R.id.iv_lattice);
        return holder;
    }

    /**
     * The second argument is the adapter position.
     */
    public void bindHolder(final GridViewHolder h, final int position) {
        // The selection starts at index 6, so the seventh item shows as selected until a click.
        // With fewer than seven items, nothing is highlighted at first.
        if (this.selectedIndex == position) {
            h.imageView.setImageResource(gridTypes[position].selectedIconRes);
        } else {
            h.imageView.setImageResource(gridTypes[position].iconRes);
        }
        // The position captured here is the one at bind time. notifyItemChanged rebinds both rows,
        // refreshing their icons and click listeners.
        h.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicking the selected item does nothing. Otherwise the old and new indices are
                // each passed to notifyItemChanged before the optional listener is told.
                if (GridTypeAdapter.this.selectedIndex != position) {
                    int oldSelectedIndex = GridTypeAdapter.this.selectedIndex;
                    GridTypeAdapter.this.selectedIndex = position;
                    notifyItemChanged(oldSelectedIndex);
                    notifyItemChanged(GridTypeAdapter.this.selectedIndex);

                    if (listener != null) {
                        listener.onItemSelected(position);
                    }
                }
            }
        });
    }


    public void setOnItemClickListener(GridTypeAdapter.OnItemClickListener l) {
        this.listener = l;
    }

    public static interface OnItemClickListener {

        void onItemSelected(int pos);
    }

    public static class GridViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        GridViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public int getItemCount() {
        return gridTypes == null ? 0 : gridTypes.length;
    }
}
