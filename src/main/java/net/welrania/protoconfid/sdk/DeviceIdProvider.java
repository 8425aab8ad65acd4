package net.welrania.protoconfid.sdk;

import android.content.Context;

import java.util.UUID;

/**
 * A random id made on first use and kept in the preferences, so it stays the same across runs.
 */
public class DeviceIdProvider {
    private static final String KEY = "device_id";

    public static synchronized String getDeviceId(Context context) {
        AccountPreferences prefs = AccountPreferences.getInstance(context);
        if (prefs == null) {
            return null;
        }
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).commit();
        }
        return id;
    }
}
