// Stand-in for the AppLovin SDK's AppLovinPrivacySettings: no AppLovin service runs here to be told the consent.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
