/*
 * Keeps the strip's own copy of the filter list and a single selected index. Every selection goes
 * through select, which redraws the strip and then informs the two listeners in a fixed order.
 * Positions index that copy, which is shorter than the caller's list when the mirror is removed,
 * so filter ids are mapped through filterTypes and indexOf rather than used as positions. Both
 * listeners must be set before the first selection or tap, since they are called without checks.
 */
package com.zalvilor.android.cameralib;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvilor.android.cameralib.utils.CameraUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the filter strip: one 65 dp item per filter (a colour square and the name, framed
 * when selected), then an empty end item half a screen wide. FilterRecyclerView scrolls to an
 * item by placing the item after it, so the end item lets the last filter reach the centre
 * (which is why callers jump to getItemCount() - 2 for the last filter).
 */
public class FilterAdapterHelper extends RecyclerView.Adapter {

    private static final int TYPE_FILTER = 0;
    private static final int TYPE_END = 1;

    private Context context;
    private LayoutInflater inflater;
    private List<FilterType> filters;
    private FilterType[] filterTypes;
    private boolean defaultsEnabled;

    /** Position of the selected filter, -1 for none. */
    private int selectedPosition = -1;

    private FilterSelectListener selectListener;
    private FilterChangeListener changeListener;

    /**
     * filterList is the strip in display order, filterTypes maps a filter id to its type.
     */
    public FilterAdapterHelper(Context context, List<FilterType> filterList, FilterType[] filterTypes,
                               boolean defaultsEnabled) {
        this.context = context;
        this.filterTypes = filterTypes;
        this.defaultsEnabled = defaultsEnabled;
        inflater = LayoutInflater.from(context);
        setFilters(filterList);
    }

    /**
     * Without the live-preview defaults (the editor) the mirror is left out: it has no intensity,
     * and the editor's intensity bar would cast it to a preset filter. The factory's list is the
     * same on every call, so the selected position stays valid.
     */
    public void setFilters(List<FilterType> filterList) {
        // Copying lets the mirror be removed without changing the caller's list.
        filters = new ArrayList<>(filterList);
        if (!defaultsEnabled) {
            // remove(Object) drops the first equal entry and does nothing when the mirror is
            // absent.
            filters.remove(FilterType.NUM102);
        }
        notifyDataSetChanged();
    }

    /**
     * The position of filter id `filter`; with effect it is also selected and applied.
     */
    public int getFilterPosition(int filter, boolean effect) {
        // filter must be a valid index into filterTypes. indexOf gives -1 when that type is not in
        // this strip, and with effect such a type must not be passed, because select reads
        // filters.get(position).
        int position = filters.indexOf(filterTypes[filter]);
        if (effect) {
            select(position);
        }
        return position;
    }

    /**
     * Selects and applies the neighbour at `offset` (-1 or +1) of the selected filter, or of
     * "Original" when none is selected. Returns its position, or -1 past either end.
     */
    public int selectNeighbour(int offset) {
        // With nothing selected and the strip starting [Original, Mirror, ...], offset +1 starts
        // from 0 and selects position 1. If "Original" is missing, indexOf gives -1 and +1 selects
        // position 0.
        int from = selectedPosition != -1 ? selectedPosition : filters.indexOf(FilterType.NUM101);
        int position = from + offset;
        // The bounds use filters.size(), so the end item can never be selected.
        if (position < 0 || position >= filters.size()) {
            return -1;
        }
        select(position);
        return position;
    }

    public void clearSelection() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * The select listener goes first: it sets the strip's current type, which the change
     * listener reads.
     */
    private void select(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
        FilterType type = filters.get(position);
        selectListener.onFilterSelected(type, context);
        changeListener.onFilterChanged(type);
    }

    @Override
    public int getItemCount() {
        // One extra position for the empty end item.
        return filters.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == filters.size() ? TYPE_END : TYPE_FILTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_END) {
            View end = new View(context);
            // Half the screen less half a 65 dp item, so a filter placed right before this item
            // can sit in the middle. On a 1080 px wide screen where 32.5 dp is 98 px, that is 442
            // px.
            int width = CameraUtils.getScreenSize(context).x / 2 - CameraUtils.dpToPx(context, 65f / 2);
            end.setLayoutParams(new RecyclerView.LayoutParams(width, 1));
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(end) {
            };
        }
        View v = inflater.inflate(R.layout.item_filter, parent, false);
        FilterViewHolder holder = new FilterViewHolder(v);
        holder.thumb = v.findViewById(R.id.v_filter_thumb);
        holder.name = (TextView) v.findViewById(R.id.tv_filter_item_name);
        return holder;
    }

    /**
     * A tap selects the filter; a long press reports it as a favourite.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The end item has nothing to bind or click.
        if (position == filters.size()) {
            return;
        }
        FilterViewHolder h = (FilterViewHolder) holder;
        final FilterType type = filters.get(position);
        h.thumb.setBackgroundColor(thumbColor(type));
        h.name.setText(FilterFactory.getFilterName(type));
        h.itemView.setBackgroundColor(position == selectedPosition ? 0xFFE91E63 : Color.TRANSPARENT);
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind stays correct because every list or selection
                // change calls notifyDataSetChanged, which rebinds all items.
                select(position);
            }
        });
        h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                changeListener.onFilterFavorite(type);
                // Returning true consumes the long press, so no tap selection follows it.
                return true;
            }
        });
    }

    /**
     * Grey for "Original", blue-grey for the mirror, and a hue wheel over the numbered filters.
     */
    private int thumbColor(FilterType type) {
        if (type == FilterType.NUM101) {
            return 0xFF9E9E9E;
        } else if (type == FilterType.NUM102) {
            return 0xFF607D8B;
        }
        // The hue is the ordinal's share of a full turn: ordinal 10 with 40 filter types gives
        // 90°. Saturation 0.5 and value 0.95 keep every square light.
        return Color.HSVToColor(new float[]{type.ordinal() * 360f / filterTypes.length, 0.5f, 0.95f});
    }

    public void setOnFilterSelectListener(FilterSelectListener l) {
        this.selectListener = l;
    }

    public void setOnFilterChangeListener(FilterChangeListener l) {
        this.changeListener = l;
    }

    /** Told first on every selection; FilterRecyclerView rebuilds the filter chain here. */
    public interface FilterSelectListener {
        void onFilterSelected(FilterType type, Context context);
    }

    /** The screen's listener: a filter was selected, or long-pressed as a favourite. */
    public interface FilterChangeListener {
        void onFilterChanged(FilterType type);

        void onFilterFavorite(FilterType type);
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {

        View thumb;
        TextView name;

        FilterViewHolder(View view) {
            super(view);
        }
    }
}
