/*
 * Fixed metadata for a release build of one flavor; DEBUG is false, so any code that branches on
 * it takes the non-debug path.
 */
package com.zalvilor.android.hicamera;

public final class BuildInfo {
  public static final String APPLICATION_ID = "com.zalvilor.android.hicamera";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google_lock";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "1.9.1";
  public static final boolean DEBUG = false;
}
