// Stand-in for the AdColony SDK's AdColony: reaches no ad server, so no request ever fills.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdColony {
    private AdColony() {
    }

    // Nothing is sent anywhere, so the options are only accepted.
    public static boolean setAppOptions(AdColonyAppOptions options) {
        return true;
    }

    // Offline there is no configuration to fetch.
    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        return false;
    }

    // As on a device with no network: the request is not filled, reported on the main looper.
    public static boolean requestInterstitial(String zoneId, final AdColonyInterstitialListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onRequestNotFilled(new AdColonyZone()));
        return true;
    }
}
