/*
 * Drives a VPN connection in two stages: connect(Activity, ServerInfo) asks the backend for an
 * endpoint, then hands it to the inherited connect overload, which leads to onVpnStart sending the
 * endpoint and credentials to the bound service. The protocol number from the session's protocol
 * manager picks both the service class and the path. Protocol 3 needs a stored certificate and
 * private key, which the backend may supply in its reply. Protocols 1 and 2 instead carry the
 * request extras gathered at connect time. A 401 reply while a VIP or free session is active
 * refreshes the login and reruns connect. Failures reach the UI thread as a Disconnected status
 * with an error code, and notifyError also raises a persisted failed-session counter that later
 * requests send as "sid".
 */
package net.welrania.free.vpn.proxy.client.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Locale;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.VPNApplication;
import net.welrania.free.vpn.proxy.client.ui.servers.AlertDialogHelper;
import net.welrania.free.vpn.proxy.client.ui.vip.SubscriptionState;
import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.ApiRequest;
import net.welrania.protoconfid.sdk.AuthManager;
import net.welrania.protoconfid.sdk.CertificateMessage;
import net.welrania.protoconfid.sdk.DialogUtils;
import net.welrania.protoconfid.sdk.ErrorCode;
import net.welrania.protoconfid.sdk.PrefsStore;
import net.welrania.protoconfid.sdk.JsonMessage;
import net.welrania.protoconfid.sdk.RequestParamsBuilder;
import net.welrania.protoconfid.sdk.ResultListenerAdapter;
import net.welrania.protoconfid.sdk.ServerEndpoint;
import net.welrania.protoconfid.sdk.ServerInfo;
import net.welrania.protoconfid.sdk.StatusMessage;
import net.welrania.protoconfid.sdk.VpnClient;
import net.welrania.protoconfid.sdk.VpnState;
import net.welrania.protoconfid.sdk.vpn.encryption.CryptoProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of {@link net.welrania.protoconfid.sdk.VpnClient} that
 * automatically retrieves a {@link net.welrania.protoconfid.sdk.ServerEndpoint} instance for
 * connection.
 */
public class VpnConnectionManager extends VpnClient {
  
  /**
   * The server passed to the latest connect call; only read to tag the disconnect analytics event
   * with its key.
   */
  private ServerInfo currentServer;
  /**
   * Request parameters built on each connect and forwarded as JSON to protocol 1 and 2 services in
   * onVpnStart.
   */
  private JSONObject connectionExtras;

  @Override
  public void createReplyMessenger(Context context) {
    super.createReplyMessenger(context);
    // Validate that the encryption provider(s) initialized properly.
    CryptoProvider provider = CryptoProvider.getInstance();
    // A missing provider is only logged. An uninitialised one also shows an alert and logs the SSL
    // and DTLS status codes. Neither case stops later calls.
    if (provider == null) {
      Analytics.logEvent("encryption_factory", "null",
          "EncryptionFactory.getInstance() null");
    }
    else if (!provider.isInitialized()) {
      DialogUtils.showAlertDialogRes(context, R.string.error_encryption_initialization_failed, null);
      Analytics.logEvent("encryption_factory", "not initialized", 
          String.format(Locale.US, "SSL: %d, DTLS: %d", 
              provider.getSslStatus(), provider.getDtlsStatus()));
    }
  }

  /**
   * Determines if we're currently connected or connecting.
   * @return {@code true} if {@code connecting} or {@code connected}.
   */
  public boolean isConnectedOrConnecting() {
    VpnState state = getState();
    return state == VpnState.Connected || state == VpnState.Connecting;
  }

  /**
   * Returns the currently select protocol (by default).
   * @param ctx The context.
   * @return The current protocol.
   */
  static public int currentProtocol(Context ctx) {
    // Without a session manager for the context, this falls back to 3, the protocol that
    // startVpnService binds to AppIKEv2VPNService.
    SessionManager vpnSessionManager = SessionManager.fromContext(ctx);
    if (vpnSessionManager != null) {
      return vpnSessionManager.getProtocolManager().selectedProtocol(ctx);
    }
    else {
      return 3;
    }
  }

  /**
   * Starts the underlying service, if needed.
   * @param ctx The active context.
   */
  public void startVpnService(Context ctx) {
    // Any protocol number other than 1, 2 or 3 binds no service.
    switch (currentProtocol(ctx)) {
      case 1:
      case 2:
        bind(ctx, AppProtoconfidVPNService.class);
        break;
      case 3:
        bind(ctx, AppIKEv2VPNService.class);
        break;
    }
  }

  /**
   * Connect to a VPN.
   * @param activity An activity context.
   * @param server The {@link net.welrania.protoconfid.sdk.ServerInfo}.
   */
  public void connect(final Activity activity, final ServerInfo server) {
    // The notifyError override below also increments the failed-session counter.
    if (server == null) {
      notifyError(ErrorCode.NoServerSet);
      return;
    }
    // Stored before the request, so the disconnect analytics can name the server while the lookup
    // is still running.
    this.currentServer = server;
    this.connectionExtras = RequestParamsBuilder.addRequestParams(activity, new JSONObject());
    final int protocolType = currentProtocol(activity);

    // Listeners see Connecting before the server lookup returns.
    onDispatch(33, new StatusMessage(VpnState.Connecting));
    final ApiRequest request = new ApiRequest((byte) 20, AppConstants.getEndpoints(), activity,
        new ResultListenerAdapter() {
          @Override
          public void onJsonResult(int  responseCode, JSONObject response) {
            // An endpoint is built only when the reply holds a "server" object with a positive
            // port; otherwise reportFailure ends the attempt with GetServerFailed.
            ServerEndpoint endpoint = null;
            if (response != null) {
              JSONObject jsonServer = response.optJSONObject("server");
              if (jsonServer != null) {
                String host = jsonServer.optString("addr");
                String ip = jsonServer.optString("ip");
                int port = jsonServer.optInt("port");
                // For protocol 3, a key pair in the reply is saved before the certificate check
                // below, so a reply to a "gen" request supplies the pair used on this same
                // attempt.
                if (protocolType == 3) {
                  JSONObject ikev2 = response.optJSONObject("ikev2");
                  if (ikev2 != null) {
                    // Save the key pair provide by the server.
                    String publicKey = ikev2.optString("public_key");
                    String privateKey = ikev2.optString("private_key");
                    // Both keys must be non-empty; if either is missing, nothing is saved.
                    if (publicKey != null && publicKey.length() > 0 &&
                        privateKey != null && privateKey.length() > 0) {
                      AppConstants.tracker.getVpnServer().saveCertificate(activity, publicKey, privateKey);
                    }
                  }
                }
                if (host != null && port > 0) {
                  endpoint = new ServerEndpoint(host, ip, port, true);
                  endpoint.updateResolvedAddress();
                }
              }
            }
            if (endpoint != null) {
              // If we have no key pair for IKEv2, we can't connect. Otherwise,
              // call the method that sets up and start the VpnService.
              if (protocolType == 3) {
                // If no pair was saved now or earlier, the attempt ends with MissingAuthKeyPair,
                // posted to the UI thread.
                if (AppConstants.tracker.getVpnServer().loadCertificate(activity) != null) {
                  VpnConnectionManager.this.connect(activity, endpoint, protocolType);
                }
                else {
                  postToUi(new Runnable() {
                    @Override
                    public void run() {
                      setDisconnectedWithReason(ErrorCode.MissingAuthKeyPair);
                    }
                  });
                }
              }
              else {
                VpnConnectionManager.this.connect(activity, endpoint, protocolType);
              }
            }
            else {
              reportFailure();
              return;
            }
            // Logged whenever an endpoint was obtained, even when protocol 3 then stops for a
            // missing key pair.
            postToUi(new Runnable() {
              @Override
              public void run() {
                Analytics.logEvent("get_server_success");
              }
            });
          }

          @Override
          public void onResult(final int responseCode, final Object payload) {
            // Only a 401 while a VIP or free session is active triggers a session refresh. Any
            // other code, or a 401 without either session, ends with GetServerFailed and a
            // "get_server_error" event carrying the payload text.
            if (responseCode == 401 && (AppConstants.tracker.isVipActive() || AppConstants.tracker.getVip().isFreeSessionActive())) {
              AuthManager auth = AuthManager.get(activity);
              if (auth == null) {
                reportFailure();
              }
              else {
                // On success the whole connect reruns with the same server, building fresh extras
                // and a new request. A failed refresh reports GetServerFailed.
                auth.refreshSession(activity, new AuthManager.AuthCallback() {
                  @Override
                  public void onSuccess(SubscriptionState state) {
                    // Try to connect again.
                    VpnConnectionManager.this.connect(activity, server);
                  }

                  @Override
                  public void onFailure(int responseCode, AuthManager.AuthError error) {
                    reportFailure();
                  }
                });
              }
            }
            else {
              reportFailure();
              postToUi(new Runnable() {
                @Override
                public void run() {
                  Analytics.logEvent("get_server_error", new HashMap<String,String>() {{
                    put("error", (payload==null) ? "Unknown" : payload.toString());
                  }});
                }
              });
            }
          }

          // Report failure.
          private void reportFailure() {
            postToUi(new Runnable() {
              @Override
              public void run() {
                setDisconnectedWithReason(ErrorCode.GetServerFailed);
              }
            });
          }

          // Posts an action back to the UI.
          private void postToUi(Runnable action) {
            // With a null activity no action runs, so listeners get neither the failure status nor
            // the analytics event.
            if (activity != null && action != null) {
              activity.runOnUiThread(action);
            }
          }
    });
    JSONObject json = new JSONObject();
    try {
      // Request body: "guid" is the server host, "pt" the protocol and "sid" the failed-session
      // counter. "csi" and "csig" are added only when a connection index of 0 or more is selected.
      json.putOpt("guid", server.getHost());
      json.putOpt("pt", protocolType);
      json.putOpt("sid", getFailedSessionId(activity));
      int csi = server.getSelectedConnection();
      if (csi >= 0)
      {
        json.putOpt("csi", csi);
        json.putOpt("csig", server.getSelectedConnectionHost());
      }
      AbstractMap.SimpleEntry<X509Certificate, PrivateKey> keys = AppConstants.tracker.getVpnServer().loadCertificate(activity);
      // "gen" is sent only when protocol 3 has no stored pair. Its reply is expected to carry the
      // "ikev2" keys that onJsonResult saves.
      if (protocolType == 3 && keys == null)
      {
        json.putOpt("gen", true);
      }
    }
    catch (JSONException e) {
      // The request is still sent, with whichever fields were added before the exception.
      logException(e);
    }

    request.setParams(json);
    // The cache is off, so every attempt fetches a fresh endpoint from the backend.
    request.setUseCache(false);
    request.execute();
  }

  @Override
  protected void onVpnStart(Activity activity, ServerEndpoint server, int protocolType) {
    // Set the state to connecting.
    if (protocolType == 3) {
      // The pair is reloaded here rather than passed in. A missing pair, or one with either half
      // null, disconnects with MissingAuthKeyPair.
      AbstractMap.SimpleEntry<X509Certificate, PrivateKey> keys = AppConstants.tracker.getVpnServer().loadCertificate(activity);
      if (keys != null) {
        X509Certificate clientCert = keys.getKey();
        PrivateKey privateKey = keys.getValue();
        if (clientCert != null && privateKey != null) {
          CertificateMessage msg = new CertificateMessage(VpnState.Connecting);
          msg.setEndpoint(server);
          msg.setProtocolType(protocolType);
          msg.setCertificate(clientCert);
          msg.setPrivateKey(privateKey);
          // The certificate and key travel to the service in the Connecting message, sent through
          // sendIfBound.
          sendIfBound(33, msg);
        }
        else {
          setDisconnectedWithReason(ErrorCode.MissingAuthKeyPair);
        }
      }
      else {
        setDisconnectedWithReason(ErrorCode.MissingAuthKeyPair);
      }
    }
    else {
      // Any protocol other than 3 sends the extras captured by the last connect call.
      JsonMessage msg = new JsonMessage(VpnState.Connecting);
      msg.setEndpoint(server);
      msg.setProtocolType(protocolType);
      msg.setJson(connectionExtras);
      sendIfBound(33, msg);
    }
  }
  
  // Dispatch a status message.
  private void setDisconnectedWithReason(ErrorCode errorCode) {
    // The same Disconnected message goes both to the service through sendIfBound and to local
    // dispatch, so UI listeners get the reason in either case.
    StatusMessage msg = new StatusMessage(VpnState.Disconnected);
    msg.setError(errorCode);
    sendIfBound(33, msg);
    onDispatch(33, msg);
  }

  @Override
  protected void notifyError(ErrorCode error) {
    super.notifyError(error);
    // Counts the failure. The next connect reads it as "sid"; for example, a stored 2.0 is sent as
    // 2, and one more error stores 3.0.
    incrementFailedSessionId(VPNApplication.getInstance());
  }

  @Override
  protected void logException(Exception e) {
    super.logException(e);
    // The null check guards only the Analytics call; super gets the value as passed.
    if (e != null) {
      Analytics.logException(e);
    }
  }

  /**
   * Disconnects a VPN (if needed) and runs a confirmation, if requested.
   * @param ctx The {@link android.content.Context}.
   * @param interactive {@code true} if interactive.
   */
  public void disconnect(final Activity ctx, boolean interactive) {
    disconnectWithConfirmation(ctx, interactive, null);
  }
  
  /**
   * Disconnects a VPN (if needed) and runs a confirmation, if requested.
   * @param ctx The {@link android.content.Context}.
   * @param interactive {@code true} if interactive.
   * @param handler If interactive, a handler that is invoked when the user
   * confirms, before disconnecting.
   */
  public void disconnectWithConfirmation(final Activity ctx, 
      boolean interactive, final DialogInterface.OnClickListener handler) {
    // Does nothing, not even the analytics event, unless the state is Connecting or Connected.
    if (!isConnectedOrConnecting()) return;
    if (currentServer != null) {
      Analytics.logEvent("vpn_connection", 
          new HashMap<String,String>() {{
            put("state", "disconnected");
            put("profile", currentServer.getKey());
          }});
    }
    // Without interaction, or without an activity, it disconnects at once. Otherwise it
    // disconnects only when the user confirms; cancelling leaves the connection up.
    if (interactive && ctx != null) {  
      AlertDialogHelper.showAlertDialog(ctx, R.string.disconnect_question,
        R.string.disconnect_active_connection, 
        R.string.disconnect, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The caller's handler runs first, before the disconnect.
            if (handler != null) handler.onClick(dialog, which);
            disconnect();
          }
        }, android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Don't do anything.
          }
        });
    }
    else {
      disconnect();
    }
  }

  // Gets the base value for failed session id's. 
  private int getFailedSessionId(Context ctx) {
    if (ctx == null) {
      return 0;
    }
    // Kept as a float preference and truncated to int on read; a null context gives 0.
    return (int)PrefsStore.getFloat(ctx, "VPN_failedSessId");
  }

  // Increments the failed session IDs.
  private void incrementFailedSessionId(Context ctx) {
    if (ctx != null) {
      // For example, a stored counter of 4 is written back as 5.0f.
      float baseFailedId = getFailedSessionId(ctx) + 1.0f;
      PrefsStore.putFloat(ctx, "VPN_failedSessId", baseFailedId);
    }
  }
}
