// Stand-in for the AdMob AdColony adapter's AdColonyBundleBuilder: collects AdColony's request extras.
package com.jirbo.adcolony;

import android.os.Bundle;

public class AdColonyBundleBuilder {
    private static String zoneId;
    private static String userId;
    private static boolean showPrePopup;
    private static boolean showPostPopup;
    private static String gdprConsentString;
    private static boolean gdprRequired;

    private AdColonyBundleBuilder() {
    }

    public static void setZoneId(String zoneId) {
        AdColonyBundleBuilder.zoneId = zoneId;
    }

    public static void setUserId(String userId) {
        AdColonyBundleBuilder.userId = userId;
    }

    public static void setShowPrePopup(boolean showPrePopup) {
        AdColonyBundleBuilder.showPrePopup = showPrePopup;
    }

    public static void setShowPostPopup(boolean showPostPopup) {
        AdColonyBundleBuilder.showPostPopup = showPostPopup;
    }

    public static void setGdprConsentString(String gdprConsentString) {
        AdColonyBundleBuilder.gdprConsentString = gdprConsentString;
    }

    public static void setGdprRequired(boolean gdprRequired) {
        AdColonyBundleBuilder.gdprRequired = gdprRequired;
    }

    public static Bundle build() {
        Bundle bundle = new Bundle();
        bundle.putString("zone_id", zoneId);
        bundle.putString("user_id", userId);
        bundle.putBoolean("show_pre_popup", showPrePopup);
        bundle.putBoolean("show_post_popup", showPostPopup);
        bundle.putString("gdpr_consent_string", gdprConsentString);
        bundle.putBoolean("gdpr_required", gdprRequired);
        return bundle;
    }
}
