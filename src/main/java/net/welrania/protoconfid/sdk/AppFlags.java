/*
 * Wraps two persisted boolean preferences in getters and setters that read and write them through
 * PrefsStore by fixed key, and adds a plain null check for JSON objects.
 */
package net.welrania.protoconfid.sdk;

import android.content.Context;

import org.json.JSONObject;

public class AppFlags {
    public boolean shouldShowWarning(Context context) {
        // Defaults to true, so the warning shows until a caller stores false.
        return PrefsStore.getBoolean(context, "T0R_warning_dialog", true);
    }

    public void setShowWarning(Context context, boolean value) {
        PrefsStore.putBoolean(context, "T0R_warning_dialog", value);
    }

    public boolean isEngagedInstallLogged(Context context) {
        return PrefsStore.getBoolean(context, "engaged_install_logged", false);
    }

    public void setEngagedInstallLogged(Context context, boolean value) {
        PrefsStore.putBoolean(context, "engaged_install_logged", value);
    }

    public boolean isJsonValid(JSONObject jsonObject) {
        return jsonObject != null;
    }
}
