package net.welrania.protoconfid.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Small app helpers: the clock in seconds, opening a URL, a short hash for preference keys.
 */
public class AppUtils {

    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Opens the URL in whatever app handles it; outside an activity the intent gets a new task.
     */
    public static void openUrl(Context context, String url) {
        if (context == null || url == null) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static String hash(String text) {
        return text == null ? "0" : Integer.toHexString(text.hashCode());
    }
}
