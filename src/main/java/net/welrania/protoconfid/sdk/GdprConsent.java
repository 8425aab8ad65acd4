/*
 * Stores and reads the user's GDPR choice and an EEA flag in PrefsStore, and forwards the choice
 * to three ad SDKs. initConsent asks a ConsentInfo for the consent status. If the update reports
 * the user is in the EEA, it sets the flag that isInEea and isPersonalizedAdsAllowed read; a
 * failed update is only logged to Analytics. setGdprConsent saves the choice first, then passes it
 * to AdColony, Unity Ads and AppLovin, each in its own try so that one SDK failing does not stop
 * the others.
 */
package net.welrania.protoconfid.sdk;

import android.content.Context;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.unity3d.ads.metadata.MetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GdprConsent {
    private ConsentInfo gdprClient;

    public boolean hasGdprConsent(Context context) {
        if (context == null)
            return false;

        // Checks only that a choice was stored, so a saved refusal also returns true.
        return PrefsStore.contains(context, "gdpr_consent_given");
    }

    public boolean isPersonalizedAdsAllowed(Context context) {
        // Outside the EEA, or with no flag stored or a null Context, personalized ads are allowed.
        // Inside it, only a stored true grants them.
        if (!isInEea(context))
            return true;

        return context != null && PrefsStore.getBoolean(context, "gdpr_consent_given", false);
    }

    public void setGdprConsent(Context context, boolean granted) {
        if (context == null)
            return;

        PrefsStore.putBoolean(context, "gdpr_consent_given", granted);

        String gdprConsent = granted ? "1" : "0";

        try {
            com.jirbo.adcolony.AdColonyBundleBuilder.setGdprConsentString(gdprConsent);
            com.jirbo.adcolony.AdColonyBundleBuilder.setGdprRequired(true);
        } catch (Exception ex) {
            Analytics.logException(ex);
            ex.printStackTrace();
        }

        try {
            MetaData gdprMetaData = new MetaData(context);

            gdprMetaData.set("gdpr.consent", granted);
            gdprMetaData.commit();
        } catch(Exception ex) {
            Analytics.logException(ex);
            ex.printStackTrace();
        }

        try {
            AppLovinPrivacySettings.setHasUserConsent(granted, context);
        } catch(Exception ex) {
            Analytics.logException(ex);
            ex.printStackTrace();
        }
    }

    public boolean isInEea(Context context) {
        return context != null && PrefsStore.getBoolean(context, "is_in_eea", false);
    }

    public void initConsent(final Context context) {
        gdprClient = new ConsentInfo(context);

        gdprClient.requestUpdate(new String[]{"pub-XXXXXXXXXXXXXXXX"}, new ConsentListener() {
            @Override
            public void onUpdated(ConsentInfo consentInfo) {
                // This code only ever sets the flag to true and never clears it, so an earlier EEA
                // result persists.
                if (consentInfo.isInEea())
                    PrefsStore.putBoolean(context, "is_in_eea", true);
            }

            @Override
            public void onFailed(String errorDescription) {
                Analytics.logEvent("gdpr_not_updated", new HashMap<String, String>() {{
                    put("error", errorDescription);
                }});
            }
        });
    }

    public List<AdProvider> getConsentVendors() {
        if (gdprClient == null)
            return new ArrayList<>();

        return gdprClient.getProviders();
    }

    public void reinitConsent(Context context) {
        initConsent(context);
    }
}
