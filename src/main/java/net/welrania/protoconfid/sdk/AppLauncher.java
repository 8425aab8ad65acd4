package net.welrania.protoconfid.sdk;

import android.content.Context;

/**
 * Opens an app's store page; the store app takes the link where one is installed, else the browser.
 */
public class AppLauncher {

    public static void launch(Context context, String packageName) {
        if (packageName != null) {
            AppUtils.openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }
}
