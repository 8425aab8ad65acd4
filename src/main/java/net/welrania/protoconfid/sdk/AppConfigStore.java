package net.welrania.protoconfid.sdk;

import android.content.Context;
import android.os.Build;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.VPNApplication;

import org.json.JSONObject;

/**
 * The app's AnalyticsReporter: sends install, engaged-install and purchase events (op 42) to the
 * session endpoint with the stored referrer, the device id and the build fingerprint.
 */
public class AppConfigStore extends AnalyticsReporter {
    private final Context context;

    public AppConfigStore(Context context) {
        this.context = context;
    }

    /**
     * Sends through the application's instance; does nothing before VPNApplication.onCreate made it.
     */
    public static void sendEvent(Context context, EventType type) {
        VPNApplication app = VPNApplication.from(context);
        AppConfigStore store = app == null ? null : app.getSdkConfig();
        if (store != null) {
            store.sendEvent(type, null);
        }
    }

    @Override
    protected ApiRequest createRequest(byte operation, ResultListenerAdapter listener) {
        return new ApiRequest(operation, AppConstants.getSession(), context, listener);
    }

    @Override
    protected JSONObject getReferer() {
        return AppConstants.tracker.getReferrer().getReferrerJson(context);
    }

    @Override
    protected String getDeviceId() {
        return DeviceIdProvider.getDeviceId(context);
    }

    @Override
    protected String getDeviceFingerprint() {
        return Build.FINGERPRINT;
    }
}
