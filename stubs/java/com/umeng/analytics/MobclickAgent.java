package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Umeng analytics SDK: keeps what it is given in memory and sends nothing.
 * The config switches keep the SDK's obfuscated names, as the caller uses them.
 */
public class MobclickAgent {

    /** One event: its id and its parameters (empty when none were given). */
    public static class Event {
        public final String id;
        public final Map<String, String> params;

        Event(String id, Map<String, String> params) {
            this.id = id;
            this.params = params;
        }
    }

    public static final List<Event> events = new ArrayList<>();
    public static final List<String> pageStarts = new ArrayList<>();
    public static final List<String> pageEnds = new ArrayList<>();
    public static final List<Context> resumed = new ArrayList<>();
    public static final List<Context> paused = new ArrayList<>();
    /** Each report as given: a Throwable or a String. */
    public static final List<Object> errors = new ArrayList<>();
    /** The config switches, by the letter of the setter that set them. */
    public static final Map<String, Boolean> switches = new HashMap<>();

    public static void onEvent(Context context, String eventId) {
        events.add(new Event(eventId, Collections.<String, String>emptyMap()));
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        events.add(new Event(eventId, params));
    }

    public static void onPageStart(String pageName) {
        pageStarts.add(pageName);
    }

    public static void onPageEnd(String pageName) {
        pageEnds.add(pageName);
    }

    public static void onResume(Context context) {
        resumed.add(context);
    }

    public static void onPause(Context context) {
        paused.add(context);
    }

    public static void reportError(Context context, Throwable error) {
        errors.add(error);
    }

    public static void reportError(Context context, String error) {
        errors.add(error);
    }

    public static void a(boolean on) {
        switches.put("a", on);
    }

    public static void d(boolean on) {
        switches.put("d", on);
    }

    public static void e(boolean on) {
        switches.put("e", on);
    }
}
