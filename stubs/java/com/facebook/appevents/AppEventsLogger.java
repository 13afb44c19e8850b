package com.facebook.appevents;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook app events logger: keeps the activated app and the logged event
 * names in memory and sends nothing. The short names are the SDK's obfuscated ones.
 */
public class AppEventsLogger {

    public static Application activatedApp;
    public static final List<String> events = new ArrayList<>();

    private AppEventsLogger() {
    }

    /** activateApp. */
    public static void a(Application application) {
        activatedApp = application;
    }

    /** newLogger. */
    public static AppEventsLogger c(Context context) {
        return new AppEventsLogger();
    }

    /** logEvent. */
    public void a(String eventName) {
        events.add(eventName);
    }
}
