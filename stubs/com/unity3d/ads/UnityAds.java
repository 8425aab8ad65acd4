// Stand-in for the Unity Ads SDK's UnityAds: cannot initialise offline, so no placement is ever ready.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { INITIALIZE_FAILED }

    private UnityAds() {
    }

    public static void setDebugMode(boolean debugMode) {
    }

    // As on a device with no network: initialisation fails, reported on the main looper.
    public static void initialize(Activity activity, String gameId, final IUnityAdsListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "no network connection"));
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    // Nothing is ready, so there is nothing to show.
    public static void show(Activity activity) {
    }
}
