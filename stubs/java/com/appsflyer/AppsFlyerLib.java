package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer attribution SDK: keeps what it is given in memory and sends
 * nothing.
 */
public class AppsFlyerLib {

    /** One event: its name and its values (null when none were given). */
    public static class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    public static final List<Event> events = new ArrayList<>();
    /** The activities trackAppLaunch was called from. */
    public static final List<Activity> launches = new ArrayList<>();
    public static Application application;
    public static String devKey;

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> values) {
        events.add(new Event(eventName, values));
    }

    public void startTracking(Application application, String devKey) {
        AppsFlyerLib.application = application;
        AppsFlyerLib.devKey = devKey;
    }

    public void trackAppLaunch(Activity activity, String devKey) {
        launches.add(activity);
        AppsFlyerLib.devKey = devKey;
    }
}
