// Stand-in for the device's app-store billing service that Store talks to. No store and no
// payment exist here: every purchase flow ends UNPAID. Only a test can turn on the paid answer
// (through the private field paid, from test code alone); a paid flow then hands out a purchase
// token and an order id of its own. Results are posted to the main looper, as a finished store screen
// would return.
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class BillingService {
    public static final int PAID = 0;
    public static final int UNPAID = 1;

    public interface PurchaseFlowListener {
        void onPurchaseFlowFinished(int result, String sku, String purchaseToken, String orderId);
    }

    private static volatile boolean paid;
    private static int orders;

    public static BillingService connect(Context context) {
        return new BillingService();
    }

    public boolean isBillingSupported() {
        return true;
    }

    public void launchPurchaseFlow(Activity activity, final String sku, final PurchaseFlowListener listener) {
        final boolean paidFlow = paid;
        final int order;

        synchronized (BillingService.class) {
            order = ++orders;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paidFlow)
                    listener.onPurchaseFlowFinished(PAID, sku, UUID.randomUUID().toString(), "STANDIN." + order);
                else
                    listener.onPurchaseFlowFinished(UNPAID, sku, null, null);
            }
        });
    }
}
