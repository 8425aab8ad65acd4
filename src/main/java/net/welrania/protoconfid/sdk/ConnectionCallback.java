package net.welrania.protoconfid.sdk;

import android.support.customtabs.CustomTabsServiceConnection;

/**
 * The custom tabs service connection CustomTabsConnector binds and unbinds with.
 */
public abstract class ConnectionCallback extends CustomTabsServiceConnection {
}
