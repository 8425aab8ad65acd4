/*
 * Chooses the session's VPN server from the app's list of encoded endpoints. It uses an index
 * saved in preferences, so the same server is reused across launches and advanced on rotation. A
 * fixed API host on port 443 is the fallback when picking or decoding fails.
 */
package net.welrania.free.vpn.proxy.client.vpn;

import android.content.Context;

import java.security.SecureRandom;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.HexAddressCodec;
import net.welrania.protoconfid.sdk.PrefsStore;
import net.welrania.protoconfid.sdk.ServerEndpoint;

public class ServerPicker {

	private HexAddressCodec codec = new HexAddressCodec();
	private SecureRandom random = new SecureRandom();

	public synchronized void refreshServer(Context context, boolean force) {
		try {
			if (AppConstants.getSession() == null || force) {
				String[] endpoints = AppConstants.getEndpoints();
				// The stored id grows without limit on rotation, so it is wrapped: id 7 with 5
				// endpoints picks index 2. An empty list makes the modulo or the random pick
				// throw, which lands in the fallback below.
				int index = loadConnId(context) % endpoints.length;
				HexAddressCodec.DecodedEndpoint endpoint = codec.decode(endpoints[index]);
				AppConstants.setSession(new ServerEndpoint(endpoint));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Analytics.logException(e);
			// The fallback applies only when no session exists, so a failed forced refresh keeps
			// the previous session.
			if (AppConstants.getSession() == null) {
				AppConstants.setSession(new ServerEndpoint(AppConstants.apiHost, null, 443, false));
				Analytics.logEvent("server_fallback_triggered");
			}
		}
	}

	public void rotateServer(Context context) {
		saveConnId(context, loadConnId(context) + 1);
		refreshServer(context, true);
	}

	private int randomIndex() {
		return random.nextInt(AppConstants.getEndpoints().length);
	}

	private int loadConnId(Context context) {
		// The id is stored as a float. A missing value reads as -1 and triggers a random first
		// pick, which is saved at once.
		int id = (int)PrefsStore.getFloat(context, "connId", -1.0F);
		if (id < 0) {
			id = randomIndex();
			saveConnId(context, id);
		}
		return id;
	}

	private void saveConnId(Context context, int id) {
		PrefsStore.putFloat(context, "connId", id);
	}

}
