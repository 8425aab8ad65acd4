package net.welrania.protoconfid.sdk;

import android.support.customtabs.CustomTabsClient;

/**
 * Told when the custom tabs service connects (with its client) and disconnects.
 */
public interface ServiceListener {
    void onConnected(CustomTabsClient client);

    void onDisconnected();
}
