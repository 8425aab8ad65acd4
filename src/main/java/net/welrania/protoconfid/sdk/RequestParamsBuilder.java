/*
 * Adds the device id, both user-agent strings and, when a Context is given, the subscription
 * access token to a request JSON object, creating a new object if null is passed.
 */
package net.welrania.protoconfid.sdk;

import android.content.Context;

import net.welrania.free.vpn.proxy.client.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestParamsBuilder {
    public static JSONObject addRequestParams(Context ctx, JSONObject obj) {
        if (obj == null)
            obj = new JSONObject();

        try {
            obj.putOpt("deviceId", DeviceIdProvider.getDeviceId(ctx));
            obj.putOpt("userAgent", AppConstants.userAgent);
            obj.putOpt("xUserAgent", UserAgentProvider.getUserAgent());

            // putOpt drops null values, so a missing token adds no key.
            if (ctx != null)
                obj.putOpt("accessToken", AppConstants.tracker.getVip().getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }
}
