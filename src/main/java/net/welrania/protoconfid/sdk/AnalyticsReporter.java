/*
 * Sends one analytics event for each sendEvent call. The subclass supplies the request and the
 * referer and device values, and sendEvent combines them with the event type and value into a JSON
 * payload before executing the request. The result listener only writes debug logs.
 */
package net.welrania.protoconfid.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnalyticsReporter {
    public enum EventType {
        Install,
        Purchase,
        EngagedInstall
    }

    protected abstract ApiRequest createRequest(byte operation, ResultListenerAdapter listener);

    protected  abstract JSONObject getReferer();

    protected abstract String getDeviceId();

    protected abstract String getDeviceFingerprint();

    public void sendEvent(EventType type, JSONObject value) {
        // The request is built with operation byte 42 before the payload exists. The payload is
        // attached through setParams just before execute.
        ApiRequest request = this.createRequest((byte)42, new ResultListenerAdapter() {
            @Override
            public void onJsonResult(int code, JSONObject packet) {
                Logger.debug("protoconfid", "Analytics sent...");
            }

            @Override
            public void onResult(int code, Object packet) {
                Logger.debug("protoconfid", "Failed to send analytics...");
            }
        });
        JSONObject payload = new JSONObject();

        try {
            // putOpt skips null values, so a null value, referer or device field is left out of
            // the payload.
            payload.putOpt("type", type.toString());
            payload.putOpt("value", value);
            payload.putOpt("referer", this.getReferer());
            payload.putOpt("device_id", this.getDeviceId());
            payload.putOpt("device_fingerprint", this.getDeviceFingerprint());
        } catch (JSONException e) {
            // The fields added before the exception are still sent.
            e.printStackTrace();
        }

        request.setParams(payload);
        request.execute();
    }
}
