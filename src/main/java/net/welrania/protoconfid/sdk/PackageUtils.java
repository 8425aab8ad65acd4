/*
 * Answers questions about this app's own package: its PackageInfo, and whether the recorded
 * installer package is one of the listed store installers.
 */
package net.welrania.protoconfid.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PackageUtils {

    public static PackageInfo getPackageInfo(Context context) {
        try {
            // A null Context, like any lookup failure, yields null.
            return context == null
                    ? null
                    : context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    public static boolean isInstalledFromPlayStore(Context c) {
        if (c == null)
            return true;

        List<String> validInstallers = new ArrayList<>(
                Arrays.asList("com.android.vending", "com.google.android.feedback"));

        final String installer = c.getPackageManager().getInstallerPackageName(c.getPackageName());

        // A null installer, as with an app installed by adb, returns false.
        return installer != null && validInstallers.contains(installer);
    }

    public static boolean isInstalledFromSamsung(Context c) {
        if (c == null)
            return true;

        final String installer = c.getPackageManager().
                getInstallerPackageName(c.getPackageName());

        return installer != null && "com.sec.android.app.samsungapps".equals(installer);
    }
}
