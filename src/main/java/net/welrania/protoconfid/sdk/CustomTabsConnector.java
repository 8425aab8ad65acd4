/*
 * Manages a connection to a Custom Tabs service and opens URLs in a tab. bindService binds through
 * a WeakServiceConnection that reports back to this object. onConnected stores and warms up the
 * client, and onDisconnected drops the client and session. getSession lazily creates one session
 * per client, which mayLaunchUrl uses to pre-load a URL. Exceptions are logged to Analytics rather
 * than thrown.
 */
package net.welrania.protoconfid.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsSession;

import java.util.List;

public class CustomTabsConnector implements ServiceListener {
    private CustomTabsClient client;
    private CustomTabsSession session;
    private ConnectionCallback connection;
    private ServiceCallback listener;

    /**
     * With no resolvable Custom Tabs package, the URI goes to the fallback launcher if one is
     * given and is otherwise dropped; with a package, the intent is pinned to it before launch.
     */
    public static void launchCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, FallbackLauncher launcher) {
        try {
            String packageName = TabsPackageResolver.resolvePackage(activity);

            if (packageName == null) {
                if (launcher != null)
                    launcher.openUri(activity, uri);
            } else {
                customTabsIntent.intent.setPackage(packageName);
                customTabsIntent.launchUrl(activity, uri);
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public void unbindService(Context context) {
        if (connection == null) return;

        try {
            // Unbinds also a bind that is still waiting for its client, and clears all three fields.
            context.unbindService(connection);

            client = null;
            session = null;
            connection = null;
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public CustomTabsSession getSession() {
        // Without a client, any cached session is cleared and null is returned. A session is
        // created once and reused until disconnect or unbind.
        if (client == null) {
            session = null;
        } else if (session == null) {
            session = client.newSession(null);
        }
        return session;
    }

    public void setServiceCallback(ServiceCallback listener) {
        this.listener = listener;
    }

    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        // A false result means the hint was not delivered: no service is connected yet, no session
        // could be made, or the call threw.
        if (client == null)
            return false;

        try {
            CustomTabsSession session = getSession();
            if (session == null)
                return false;
            return session.mayLaunchUrl(uri, extras, otherLikelyBundles);
        } catch (Exception e) {
            Analytics.logException(e);
        }

        return false;
    }

    @Override
    public void onConnected(CustomTabsClient newClient) {
        try {
            client = newClient;
            // A warmup with flags 0 lets the browser start its process before a URL is opened; the
            // listener is told only after that.
            client.warmup(0L);

            if (listener != null) {
                listener.onConnected();
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    @Override
    public void onDisconnected() {
        try {
            client = null;
            session = null;

            if (listener != null) {
                listener.onDisconnected();
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public void bindService(Context context) {
        // Returns early only when a client is already connected. With no browser package, nothing
        // is bound and connection keeps its previous value.
        if (client != null) return;
        try {
            String packageName = TabsPackageResolver.resolvePackage(context);
            if (packageName == null) return;
            connection = new WeakServiceConnection(this);
            CustomTabsClient.bindCustomTabsService(
                    context,
                    packageName,
                    connection);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public interface ServiceCallback {
        void onConnected();

        void onDisconnected();
    }

    public interface FallbackLauncher {
        void openUri(Activity activity, Uri uri);
    }
}
