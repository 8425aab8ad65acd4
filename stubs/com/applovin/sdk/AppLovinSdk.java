// Stand-in for the AppLovin SDK's AppLovinSdk: nothing to initialise offline.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private AppLovinSdk() {
    }

    public static void initializeSdk(Context context) {
    }
}
