package net.welrania.protoconfid.sdk;

import android.app.Activity;
import android.content.Context;

import billing.BillingService;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.subscription.plans.SubscriptionPlan;
import net.welrania.free.vpn.proxy.client.ui.vip.SubscriptionState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app purchase of a plan through the device's billing store. A paid purchase counts only after
 * the control server validated it (op 26); its answer is the new subscription.
 */
public class Store {

    public interface PurchaseListener {
        /** Paid and validated; state already holds the new plan. */
        void onSuccess(Purchase purchase, SubscriptionState state);

        /** The store flow ended without a payment. */
        void onCanceled();

        /** The store cannot sell here. */
        void onUnsupported();

        /** The purchase could not be validated (no answer). */
        void onError(Exception err);

        /** The server answered that the purchase is not valid. */
        void onInvalid();
    }

    private final BillingService billing;

    public Store(Context context) {
        billing = BillingService.connect(context);
    }

    public boolean isAvailable() {
        return billing != null && billing.isBillingSupported();
    }

    public void purchase(final Activity activity, final SubscriptionPlan plan, final PurchaseListener listener) {
        if (!isAvailable()) {
            listener.onUnsupported();
            return;
        }

        billing.launchPurchaseFlow(activity, plan.getNamespace(), new BillingService.PurchaseFlowListener() {
            @Override
            public void onPurchaseFlowFinished(int result, String sku, String purchaseToken, String orderId) {
                if (result == BillingService.PAID)
                    validate(activity, plan, new Purchase(sku, purchaseToken, orderId), listener);
                else
                    listener.onCanceled();
            }
        });
    }

    private void validate(final Activity activity, SubscriptionPlan plan, final Purchase purchase, final PurchaseListener listener) {
        ApiRequest request = new ApiRequest((byte) 26, AppConstants.getSession(), activity, new ResultListenerAdapter() {
            @Override
            public void onJsonResult(int responseCode, JSONObject json) {
                SubscriptionState state = AppConstants.tracker.getVip();
                state.loadFromJson(activity, json);

                AppConfigStore.sendEvent(activity, AnalyticsReporter.EventType.Purchase);
                PurchaseReceiver.sendPurchaseValidated(activity);

                listener.onSuccess(purchase, state);
            }

            @Override
            public void onResult(int responseCode, Object payload) {
                // A JSON payload is the server's refusal; anything else means it gave no answer.
                if (payload instanceof JSONObject)
                    listener.onInvalid();
                else
                    listener.onError(new Exception("Purchase validation failed: " + responseCode + " " + payload));
            }
        });

        JSONObject params = new JSONObject();

        try {
            params.put("planId", plan.getId());
            params.put("sku", purchase.getSku());
            params.put("token", purchase.getToken());
            params.put("orderId", purchase.getOrderId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.setParams(params);
        request.execute();
    }
}
