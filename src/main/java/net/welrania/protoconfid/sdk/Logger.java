/*
 * Forwards SDK log lines to android.util.Log at debug, info and error levels; String.valueOf turns
 * a null message into the text "null".
 */
package net.welrania.protoconfid.sdk;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log used by the SDK.
 */
public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
