// Stand-in for the ad consent library's consent information: the consent service decides from
// where the device is, here the country of the device's current locale; no vendor list is fetched.
package net.welrania.protoconfid.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConsentInfo {
    // The European Economic Area: the EU's members, Iceland, Liechtenstein and Norway.
    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
            "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO");

    private final Context context;

    public ConsentInfo(Context context) {
        this.context = context;
    }

    // The update succeeds, reported on the main looper.
    public void requestUpdate(String[] publisherIds, final ConsentListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onUpdated(this));
    }

    // Whether the device's country is in the EEA.
    public boolean isInEea() {
        return EEA.contains(context.getResources().getConfiguration().locale.getCountry());
    }

    // No vendor list was ever fetched.
    public List<AdProvider> getProviders() {
        return new ArrayList<>();
    }
}
