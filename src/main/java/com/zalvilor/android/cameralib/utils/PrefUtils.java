/*
 * Reads and writes single values in the "hicamera" preferences, opening them in private mode on
 * every call, so no preferences object is held between calls. Writes use apply(), which updates
 * the in-memory values at once and saves to disk in the background, so a read right after a write
 * already sees the new value. String lists round-trip through one JSON array string.
 */
package com.zalvilor.android.cameralib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Static access to the app's one SharedPreferences file, "hicamera". Lists are stored as a JSON
 * array string, which keeps their order.
 */
public class PrefUtils {
    private static final String PREFS_NAME = "hicamera";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defValue) {
        return prefs(context).getFloat(key, defValue);
    }

    public static void putFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    /** The stored list in its order; a new empty list when none is stored. */
    public static List<String> getStringList(Context context, String key) {
        List<String> list = new ArrayList<>();
        try {
            // A missing key reads as "[]", which parses to an empty array, so nothing stored gives
            // an empty list.
            JSONArray array = new JSONArray(getString(context, key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Text that is not a JSON array, such as a plain string put under the same key, gives
            // an empty list rather than the items read before the failure.
            list.clear();
        }
        return list;
    }

    public static void putStringList(Context context, String key, List<String> list) {
        // For example the list [a, b] is stored as the string ["a","b"], which getStringList reads
        // back in the same order.
        putString(context, key, new JSONArray(list).toString());
    }
}
