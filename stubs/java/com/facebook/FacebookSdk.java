package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's initialisation class: keeps the application context it is
 * given and contacts nothing.
 */
public class FacebookSdk {

    public static Context applicationContext;

    public static void sdkInitialize(Context context) {
        // Keeps the context exactly as given, where the Facebook SDK stores
        // context.getApplicationContext().
        applicationContext = context;
    }
}
