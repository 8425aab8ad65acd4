/*
 * Collects install attribution and stores it in AccountPreferences. It keeps a referrer string
 * saved from a broadcast, plus the install referrer, click time and install-begin time that
 * initReferrer fetches from the Play Install Referrer service. getReferrerJson reads all four
 * values back into one JSON object. The sent flag is kept only in memory, and navigation reads it
 * for the VIP screen's incent argument.
 */
package net.welrania.protoconfid.sdk;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferrerTracker {
    private boolean sent;

    public void saveBroadcastReferer(Context context, String referer) {
        // Overwrites any earlier broadcast value, which is kept apart from the referrer that
        // initReferrer writes.
        AccountPreferences.getInstance(context)
                .edit()
                .putString("broadcast_referer", referer)
                .commit();
    }

    public void initReferrer(final Context context) {
        try {
            // The client is final so that the listener can read the referrer and close the
            // connection from inside its callback.
            final InstallReferrerClient mReferrerClient = InstallReferrerClient.newBuilder(context).build();

            mReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Only response code OK stores data; any other code writes nothing. The connection
                    // ends either way.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK: {
                            try {
                                ReferrerDetails response = mReferrerClient.getInstallReferrer();

                                String referrerUrl = response.getInstallReferrer();
                                // Both timestamps are in seconds, as the method names state, and
                                // are stored as longs without conversion.
                                long referrerClickTime = response.getReferrerClickTimestampSeconds();
                                long appInstallTime = response.getInstallBeginTimestampSeconds();

                                AccountPreferences.getInstance(context)
                                        .edit()
                                        .putString("referer", referrerUrl)
                                        .putLong("referrer_click_timestamp", referrerClickTime)
                                        .putLong("install_begin_timestamp", appInstallTime)
                                        .commit();

                            } catch (Exception e) {
                                Analytics.logException(e);
                            }
                            break;
                        }
                    }
                    mReferrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public JSONObject getReferrerJson(Context context) {
        // Returns an empty object for a null Context. putOpt skips null values, so a missing
        // referrer string leaves its key out, while missing timestamps are written as 0.
        JSONObject paramsObj = new JSONObject();

        if (context != null) {
            AccountPreferences accountPreferences = AccountPreferences.getInstance(context);

            try {
                paramsObj.putOpt("broadcast_referer", accountPreferences.getString("broadcast_referer", null));
                paramsObj.putOpt("referer", accountPreferences.getString("referer", null));
                paramsObj.putOpt("referrer_click_timestamp", accountPreferences.getLong("referrer_click_timestamp", 0));
                paramsObj.putOpt("install_begin_timestamp", accountPreferences.getLong("install_begin_timestamp", 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return paramsObj;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }
}
