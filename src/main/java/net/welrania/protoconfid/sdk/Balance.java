package net.welrania.protoconfid.sdk;

import android.content.Context;

import net.welrania.free.vpn.proxy.client.AppConstants;

import org.json.JSONObject;

/**
 * The coin wallet: the unlocked coins are the ones that can be exchanged for VIP days. Loaded with
 * op 31 or taken from the "balance" object of the rewards answer.
 */
public class Balance {

    public interface BalanceCallback {
        void onSuccess(Balance balance);

        void onError(int responseCode, Object payload);
    }

    private double unlockedBalance;

    /**
     * {"unlocked": coins}; null gives an empty wallet.
     */
    public Balance(JSONObject json) {
        if (json != null)
            unlockedBalance = json.optDouble("unlocked", 0);
    }

    public static Balance empty() {
        return new Balance(null);
    }

    public double getUnlockedBalance() {
        return unlockedBalance;
    }

    public static void load(Context context, final BalanceCallback callback) {
        new ApiRequest((byte) 31, AppConstants.getSession(), context, new ResultListenerAdapter() {
            @Override
            public void onJsonResult(int responseCode, JSONObject json) {
                callback.onSuccess(new Balance(json.optJSONObject("balance")));
            }

            @Override
            public void onResult(int responseCode, Object payload) {
                callback.onError(responseCode, payload);
            }
        }).execute();
    }
}
