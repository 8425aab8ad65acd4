/*
 * Returns the versionName of the package info PackageUtils finds, or an empty string when it finds
 * none.
 */
package net.welrania.protoconfid.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The installed app's version name.
 */
public class VersionUtils {

    public static String getVersionName(Context context) {
        PackageInfo info = PackageUtils.getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }
}
