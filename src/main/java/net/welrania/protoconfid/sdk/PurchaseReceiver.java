package net.welrania.protoconfid.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In-app receiver of the notice that the control server validated a purchase; a screen registers
 * it for its lifetime.
 */
public abstract class PurchaseReceiver extends BroadcastReceiver {
    static final String ACTION_PURCHASE_VALIDATED = "net.welrania.protoconfid.sdk.PURCHASE_VALIDATED";

    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION_PURCHASE_VALIDATED));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    static void sendPurchaseValidated(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_PURCHASE_VALIDATED));
    }
}
