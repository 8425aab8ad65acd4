package net.welrania.protoconfid.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

import net.welrania.free.vpn.proxy.client.VPNApplication;
import net.welrania.free.vpn.proxy.client.subscription.plans.SubscriptionPlan;

/**
 * Plan purchases of the app: owns the Store and says whether in-app purchase may be used.
 */
public class SubscriptionManager {
    private final Context context;
    private final Store store;
    private WeakReference<Activity> registered = new WeakReference<>(null);

    public SubscriptionManager(Context context) {
        this.context = context;
        this.store = new Store(context);
        new PurchaseReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Activity activity = registered.get();
                if (activity instanceof Refreshable) {
                    ((Refreshable) activity).refresh();
                }
            }
        }.register(context);
    }

    /**
     * The screen refreshed when the server validates a purchase (the main screen registers itself).
     */
    public void register(Activity activity) {
        registered = new WeakReference<>(activity);
    }

    public static SubscriptionManager getInstance(Context context) {
        VPNApplication app = VPNApplication.from(context);
        return app == null ? null : app.getSubscriptionManager();
    }

    public boolean hasStore() {
        return store.isAvailable();
    }

    /**
     * The store sells only to apps it installed; other installs order on the web page.
     */
    public boolean isStoreDisabled() {
        return !PackageUtils.isInstalledFromPlayStore(context);
    }

    public void purchase(Activity activity, SubscriptionPlan plan, Store.PurchaseListener listener) {
        store.purchase(activity, plan, listener);
    }
}
