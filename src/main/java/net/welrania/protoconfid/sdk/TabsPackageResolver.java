/*
 * Lists the activities that open a plain http link, keeps only packages that also offer the custom
 * tabs service, and returns the default browser's package as soon as the loop reaches it.
 */
package net.welrania.protoconfid.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;


/**
 * Finds the browser package that serves custom tabs: the default browser when it does, else the
 * first one that does; null when none does.
 */
public class TabsPackageResolver {
    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    public static String resolvePackage(Context context) {
        PackageManager pm = context.getPackageManager();
        // The URL only makes the intent match browsers; nothing is fetched from it.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultBrowser = pm.resolveActivity(browse, 0);
        String first = null;
        for (ResolveInfo info : pm.queryIntentActivities(browse, 0)) {
            String pkg = info.activityInfo.packageName;
            Intent service = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(pkg);
            // A browser without the service is skipped, even when it is the default.
            if (pm.resolveService(service, 0) == null) {
                continue;
            }
            if (defaultBrowser != null && pkg.equals(defaultBrowser.activityInfo.packageName)) {
                return pkg;
            }
            // The earliest capable package in query order is kept as the fallback when the default
            // is absent or incapable.
            if (first == null) {
                first = pkg;
            }
        }
        return first;
    }
}
