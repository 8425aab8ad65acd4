package net.welrania.protoconfid.sdk;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;

import java.lang.ref.WeakReference;

/**
 * Passes the custom tabs service's connect and disconnect to a listener it holds weakly, so the
 * binding does not keep the listener alive.
 */
public class WeakServiceConnection extends ConnectionCallback {
    private final WeakReference<ServiceListener> listener;

    public WeakServiceConnection(ServiceListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        ServiceListener target = listener.get();
        if (target != null) {
            target.onConnected(client);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ServiceListener target = listener.get();
        if (target != null) {
            target.onDisconnected();
        }
    }
}
