/*
 * Starts a session with the API. It picks a server and sends the device id and a session counter;
 * on success it loads entry points, the server list, update info, payment plans, notifications and
 * common flags from the reply, then signals the caller and probes protocol availability. A failed
 * request rotates to the next server and retries once before reporting failure. After one success,
 * later calls skip the request and report ready after a short delay. Every call also checks the
 * subscription session and asks the activity to refresh when that check ends.
 */
package net.welrania.free.vpn.proxy.client.vpn;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.VPNApplication;
import net.welrania.free.vpn.proxy.client.ui.vip.SubscriptionState;
import net.welrania.free.vpn.proxy.client.updater.UpdateActivity;
import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.AnalyticsReporter;
import net.welrania.protoconfid.sdk.ApiRequest;
import net.welrania.protoconfid.sdk.AppConfigStore;
import net.welrania.protoconfid.sdk.AuthManager;
import net.welrania.protoconfid.sdk.DeviceIdProvider;
import net.welrania.protoconfid.sdk.EntryPointSource;
import net.welrania.protoconfid.sdk.PrefsStore;
import net.welrania.protoconfid.sdk.Refreshable;
import net.welrania.protoconfid.sdk.ResultListenerAdapter;

import org.json.JSONObject;

public class SessionManager {

	private EntryPoints entryPoints = new EntryPoints();
	private ServerPicker serverPicker = new ServerPicker();
	private ProtocolManager protocolManager = new ProtocolManager();

	/**
	 * initialized is set on the first successful reply and never reset. failureCount counts failed
	 * attempts across the retry.
	 */
	private boolean initialized = false;
	private int failureCount = 0;

	public static SessionManager fromContext(Context context) {
		VPNApplication app = VPNApplication.from(context);
		return context == null ? null : app.getSessionManager();
	}

	public EntryPoints getEntryPoints() {
		return entryPoints;
	}

	public ProtocolManager getProtocolManager() {
		return protocolManager;
	}

	public void initSession(final SessionCallback callback) {
		// The callback must also be the Activity, which serves as the context for preferences,
		// requests and the update check.
		if (!(callback instanceof Activity)) {
			throw new IllegalArgumentException("callback must inherit from Activity");
		}
		final Activity activity = (Activity)callback;
		// The counter goes up on every call, including the retry after a failure and calls made
		// after the session is ready.
		incrementSessionId(activity);
		observeVip(activity);
		if (initialized) {
			// The no-argument Handler binds to the calling thread's Looper, so this path needs a
			// thread that has one, such as the main thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onSessionReady();
					}
				}
			}, 300);
		} else {
			// Reuses the existing session unless none is set yet. On a retry, rotateServer has
			// already forced a new session, so the request below goes to the next server.
			serverPicker.refreshServer(activity, false);
			ApiRequest request = new ApiRequest((byte) 19, AppConstants.getSession(), activity, new ResultListenerAdapter() {
				@Override
				public void onJsonResult(int status, JSONObject json) {
					initialized = true;
					entryPoints.loadEntryPoints(json.optJSONObject("entrypoints"));
					AppConstants.servers.parseServers(json.optJSONArray("serverList"));
					UpdateActivity.checkForUpdate(activity, json.optJSONObject("update"));
					AppConstants.allPlans.loadFromJson(json.optJSONObject("payments"));
					AppConstants.remoteNotifications.load(json.optJSONObject("notifications"));
					AppConstants.tracker.getFlags().isJsonValid(json.optJSONObject("common"));
					if (callback != null) {
						callback.onSessionReady();
					}
					Analytics.logEvent("session_initialized");
					// The availability probes start only after the caller has been told the
					// session is ready, and they use the session endpoint chosen above.
					protocolManager.checkProtocolAvailability();
				}
				@Override
				public void onResult(int type, final Object error) {
					Analytics.logEvent("session_init_failed", new HashMap<String, String>() {{
						put("error", error == null ? "Unknown" : error.toString());
					}});
					// The first failure triggers a rotate-and-retry; the second calls
					// onSessionFailed and resets the count, so a later start tries both again.
					failureCount++;
					if (failureCount >= 2) {
						failureCount = 0;
						if (callback != null) {
							callback.onSessionFailed(type, error);
						}
					} else {
						serverPicker.rotateServer(activity);
						initSession(callback);
					}
				}
			});
			// Read after the increment above, so the value sent includes this call.
			int sessId = loadSessionId(activity);
			try {
				JSONObject payload = new JSONObject();
				payload.putOpt("did", DeviceIdProvider.getDeviceId(activity));
				payload.putOpt("sid", sessId);
				// A failure while building the parameters is only printed, and the request is
				// still sent.
				request.setParams(payload);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Request-level retry is off; the only retry is the rotate-and-retry in onResult.
			request.setRetryEnabled(false);
			request.execute();
			// The install event fires only when the counter read back is exactly 1.
			if (sessId == 1) {
				AppConfigStore.sendEvent(activity, AnalyticsReporter.EventType.Install);
			}
		}
	}

	public void observeVip(final Activity activity) {
		if (activity == null) {
			return;
		}
		// Returns quietly when there is no activity or no auth manager. Otherwise the activity is
		// refreshed whether the check succeeds or fails, but only if it implements Refreshable.
		AuthManager auth = AuthManager.get(activity);
		if (auth == null) {
			return;
		}
		auth.checkSession(activity, new AuthManager.AuthCallback() {
			@Override
			public void onSuccess(SubscriptionState state) {
				refreshActivity();
			}
			@Override
			public void onFailure(int localError, AuthManager.AuthError serverError) {
				refreshActivity();
			}
			private void refreshActivity() {
				if (activity instanceof Refreshable) {
					((Refreshable)activity).refresh();
				}
			}
		});
	}

	private int loadSessionId(Context context) {
		// The counter is kept as a float in preferences and truncated to an int. A null context
		// reads as 0, and incrementSessionId then does nothing.
		return context == null ? 0 : (int)PrefsStore.getFloat(context, "sessId");
	}

	private void incrementSessionId(Context context) {
		if (context != null) {
			PrefsStore.putFloat(context, "sessId", loadSessionId(context) + 1.0F);
		}
	}

	public interface SessionCallback {
		void onSessionReady();
		void onSessionFailed(int type, Object result);
	}

	public class EntryPoints implements EntryPointSource.Resolver {

		/**
		 * Maps entry-point names to relative paths. Later loads add or overwrite entries but never
		 * remove any.
		 */
		private HashMap<String, String> entryPointMap = new HashMap<>();

		public void loadEntryPoints(JSONObject entryPointData) {
			if (entryPointData != null) {
				Iterator<String> keysIterator = entryPointData.keys();
				while (keysIterator.hasNext()) {
					String key = keysIterator.next();
					String value = entryPointData.optString(key, null);
					if (value != null) {
						// One leading slash is stripped so the path joins the base URL, which
						// already ends in a slash: '/auth/login' becomes 'auth/login'.
						if (value.startsWith("/")) {
							value = value.substring(1);
						}
						entryPointMap.put(key, value);
					}
				}
			}
		}

		@Override
		public String resolve(String key) {
			String value = entryPointMap.get(key);
			// Returns the base URL plus the stored path, or logs an error and returns null when
			// the name was never loaded.
			if (value != null) {
				return "https://api.acmenet.example/" + value;
			} else {
				Log.e("AcmeNet", "Fatal error: entry point " + key + " not found");
				return null;
			}
		}

	}
}
