/*
 * Sends one error line to logcat under a fixed tag, passing the message through String.valueOf
 * first.
 */
package com.zalvilor.android.cameralib.utils;

import android.util.Log;

/**
 * Writes the app's error messages to logcat under the tag "hicamera".
 */
public class Logger {
    private static final String TAG = "hicamera";

    public static void logError(String message) {
        // Exception messages may be null, which Log.e does not accept.
        Log.e(TAG, String.valueOf(message));
    }
}
