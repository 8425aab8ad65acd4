package net.welrania.protoconfid.sdk;

import android.content.Context;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.VPNApplication;
import net.welrania.free.vpn.proxy.client.ui.vip.SubscriptionState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account sessions against the control server: log in (op 22), refresh the tokens (op 23), check
 * the session (op 24) and log out. Every answer is a subscription JSON that goes into the
 * tracker's SubscriptionState.
 */
public class AuthManager {

    public interface AuthCallback {
        void onSuccess(SubscriptionState state);

        /**
         * responseCode is the reply status, or -1 without a reply or without a token to send; error
         * is what the server said, or null.
         */
        void onFailure(int responseCode, AuthError error);
    }

    /**
     * An error answer of the server: {"error": code, "message": text}.
     */
    public static class AuthError {
        private final String error;
        private final String message;

        private AuthError(String error, String message) {
            this.error = error;
            this.message = message;
        }

        /**
         * Null unless the payload is a JSON object with an "error" or "message".
         */
        public static AuthError fromPayload(Object payload) {
            if (!(payload instanceof JSONObject))
                return null;

            JSONObject json = (JSONObject) payload;
            String error = json.optString("error", null);
            String message = json.optString("message", null);

            if (error == null && message == null)
                return null;

            return new AuthError(error, message);
        }

        /**
         * The server's text, or its error code when it sent no text.
         */
        public String getMessage() {
            return message != null ? message : error;
        }
    }

    public static AuthManager get(Context context) {
        VPNApplication app = VPNApplication.from(context);
        return app == null ? null : app.getAuthManager();
    }

    public void login(final Context context, final String mail, String password, final AuthCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("mail", mail);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        send((byte) 22, context, params, new AuthCallback() {
            @Override
            public void onSuccess(SubscriptionState state) {
                // The mail is never part of the answer; the one typed in is kept.
                state.setUserMail(context, mail);
                state.setLoginNeeded(context, false);
                callback.onSuccess(state);
            }

            @Override
            public void onFailure(int responseCode, AuthError error) {
                callback.onFailure(responseCode, error);
            }
        });
    }

    /**
     * Trades the stored refresh token for new tokens; without one nothing is sent.
     */
    public void refreshSession(Context context, AuthCallback callback) {
        String refreshToken = AppConstants.tracker.getVip().getRefreshToken();

        if (refreshToken == null || refreshToken.length() == 0) {
            callback.onFailure(-1, null);
            return;
        }

        JSONObject params = new JSONObject();

        try {
            params.put("refreshToken", refreshToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        send((byte) 23, context, params, callback);
    }

    /**
     * Reloads the plan of the session; an expired access token (401) is refreshed once. Without an
     * access token nothing is sent.
     */
    public void checkSession(final Context context, final AuthCallback callback) {
        String accessToken = AppConstants.tracker.getVip().getAccessToken();

        if (accessToken == null || accessToken.length() == 0) {
            callback.onFailure(-1, null);
            return;
        }

        JSONObject params = new JSONObject();

        try {
            params.put("accessToken", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        send((byte) 24, context, params, new AuthCallback() {
            @Override
            public void onSuccess(SubscriptionState state) {
                callback.onSuccess(state);
            }

            @Override
            public void onFailure(int responseCode, AuthError error) {
                if (responseCode == 401)
                    refreshSession(context, callback);
                else
                    callback.onFailure(responseCode, error);
            }
        });
    }

    /**
     * Forgets the account on this device: plan, mail and tokens.
     */
    public void logout(Context context) {
        AppConstants.tracker.getVip().clear(context);
    }

    private void send(byte operation, final Context context, JSONObject params, final AuthCallback callback) {
        ApiRequest request = new ApiRequest(operation, AppConstants.getSession(), context, new ResultListenerAdapter() {
            @Override
            public void onJsonResult(int responseCode, JSONObject json) {
                SubscriptionState state = AppConstants.tracker.getVip();
                state.loadFromJson(context, json);
                callback.onSuccess(state);
            }

            @Override
            public void onResult(int responseCode, Object payload) {
                callback.onFailure(responseCode, AuthError.fromPayload(payload));
            }
        });

        request.setParams(params);
        request.execute();
    }
}
