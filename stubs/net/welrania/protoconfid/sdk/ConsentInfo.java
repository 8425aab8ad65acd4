// Stand-in for the ad consent library's consent information: its server is not reachable, so updates fail.
package net.welrania.protoconfid.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ConsentInfo {
    public ConsentInfo(Context context) {
    }

    // As on a device with no network: the update fails, reported on the main looper.
    public void requestUpdate(String[] publisherIds, final ConsentListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailed("consent server not reachable"));
    }

    // No update ever succeeds, so the location is not known to be in the EEA.
    public boolean isInEea() {
        return false;
    }

    // No vendor list was ever fetched.
    public List<AdProvider> getProviders() {
        return new ArrayList<>();
    }
}
