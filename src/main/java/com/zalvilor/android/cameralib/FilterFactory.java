/*
 * Maps FilterType constants to the filter strip's entries, a GPUImage filter for each entry, and
 * the label text. getFilterTypes picks the numbered constants out of the enum by position, and
 * both the strip list and the name's ordinal arithmetic rely on that. Nothing is cached; every
 * call builds new objects.
 */
package com.zalvilor.android.cameralib;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePresetFilter;

/**
 * Builds the filter strip's content and the GPUImage filter for each FilterType.
 */
public class FilterFactory {

    /** Filter ids run from 0 to 63. */
    private static final int NUMBERED_FILTERS = 64;

    /**
     * The strip in display order: no filter, the mirror, then the numbered filters from 0 up.
     * The list is the same on every call.
     */
    public static List<FilterType> getFilterList(Context context) {
        List<FilterType> list = new ArrayList<>();
        // Strip positions 0 and 1 are these two, so filter id n sits at position n + 2 of the 66
        // entries.
        list.add(FilterType.NUM101);
        list.add(FilterType.NUM102);
        list.addAll(Arrays.asList(getFilterTypes()));
        return list;
    }

    /**
     * The numbered filters indexed by their id: getFilterTypes()[63] is NUM63.
     */
    public static FilterType[] getFilterTypes() {
        // values() is in declaration order, so the first 64 entries are NUM0 to NUM63, and NUM101
        // and NUM102 are cut off.
        return Arrays.copyOf(FilterType.values(), NUMBERED_FILTERS);
    }

    /**
     * A plain pass-through filter for NUM101 and NUM102 (FilterRecyclerView builds the mirror
     * shader itself); every numbered type gets its own intensity filter, named after the type.
     */
    public static GPUImageFilter createFilter(FilterType type, Context context) {
        if (type == FilterType.NUM101 || type == FilterType.NUM102) {
            return new GPUImageFilter();
        }
        return new GPUImagePresetFilter(type.name());
    }

    /**
     * The name shown under a strip item and in the filter-name label: "Original", "Mirror" or
     * "F" plus the id, e.g. "F63".
     */
    public static String getFilterName(FilterType type) {
        if (type == FilterType.NUM101) {
            return "Original";
        } else if (type == FilterType.NUM102) {
            return "Mirror";
        }
        // Correct only for the first 64 constants, whose ordinal equals the id, e.g. NUM7 gives
        // "F7".
        return "F" + type.ordinal();
    }
}
