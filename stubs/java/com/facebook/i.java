package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's initialisation class (obfuscated name `i`, the SDK's
 * FacebookSdk): keeps the application context it is given and contacts nothing.
 */
public class i {

    public static Context applicationContext;

    /** sdkInitialize. */
    public static void a(Context context) {
        applicationContext = context;
    }
}
