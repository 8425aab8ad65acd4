package net.welrania.protoconfid.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Local event and error log. Nothing here leaves the device; the install and engaged-install events
 * go to the server through AppConfigStore instead.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void init(Context context) {
        Logger.info(TAG, "init " + (context == null ? null : context.getPackageName()));
    }

    public static void logEvent(String name) {
        Logger.info(TAG, name);
    }

    public static void logEvent(String name, Map<String, String> params) {
        Logger.info(TAG, name + " " + params);
    }

    public static void logEvent(String name, String category, String detail) {
        Logger.info(TAG, name + " [" + category + "] " + detail);
    }

    public static void logError(String name, String message, Throwable e) {
        Logger.error(TAG, name + ": " + message + "\n" + Log.getStackTraceString(e));
    }

    public static void logError(String name, String message, String detail) {
        Logger.error(TAG, name + ": " + message + " " + detail);
    }

    public static void logError(Throwable e) {
        logException(e);
    }

    public static void logException(Throwable e) {
        Logger.error(TAG, Log.getStackTraceString(e));
    }
}
