package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Alibaba feedback SDK: keeps its set-up in memory, records each request for
 * the feedback screen and opens nothing.
 */
public class FeedbackAPI {

    public static Context mContext;
    public static String appKey;
    /** The screen's labels and options, as last set. */
    public static final Map<String, String> uiCustomInfo = new HashMap<>();
    /** The contexts the feedback screen was asked for from, in order. */
    public static final List<Context> openedFrom = new ArrayList<>();

    public static void initAnnoy(Application application, String key) {
        mContext = application;
        appKey = key;
    }

    public static void setUICustomInfo(Map<String, String> info) {
        uiCustomInfo.clear();
        uiCustomInfo.putAll(info);
    }

    public static void openFeedbackActivity(Context context) {
        openedFrom.add(context);
    }
}
