/*
 * Builds the C2D_MESSAGE permission name by appending a fixed suffix to the application id.
 */
package com.zalvilor.android.hicamera;

public final class ManifestPermissions
{
    public static final class C2dMessagePermission
    {
        public static final String C2D_MESSAGE = BuildInfo.APPLICATION_ID + ".permission.C2D_MESSAGE";
    }
}
