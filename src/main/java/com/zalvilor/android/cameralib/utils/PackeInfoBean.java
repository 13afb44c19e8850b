/*
 * Plain data holder with public fields and no logic; callers fill and read every field directly.
 */
package com.zalvilor.android.cameralib.utils;

/**
 * One share target: the app's package (null for the "more" entry), its name, its icon and how
 * often it was used to share.
 */
public class PackeInfoBean {
    public String packageName;
    public String appName;
    public int iconRes;
    public int useCount;
}
