/*
 * Tracks which of three tunnel protocols the current server accepts and which one the user has
 * chosen. checkProtocolAvailability starts an IKEv2 connection check plus SSL and DTLS
 * authentication attempts against the session endpoint, and each asynchronous result sets one
 * flag. The status-text methods turn those flags into colored HTML labels. The chosen protocol is
 * stored in account preferences, and changing it restarts the VPN service through the
 * application's connection manager.
 */
package net.welrania.free.vpn.proxy.client.vpn;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.VPNApplication;
import net.welrania.protoconfid.sdk.AccountPreferences;
import net.welrania.protoconfid.sdk.AuthClient;
import net.welrania.protoconfid.sdk.ConnectionCheck;
import net.welrania.protoconfid.sdk.ConnectionState;
import net.welrania.protoconfid.sdk.DtlsAuthClient;
import net.welrania.protoconfid.sdk.AuthResultCallback;
import net.welrania.protoconfid.sdk.ConnectionCheckListener;
import net.welrania.protoconfid.sdk.ResultState;
import net.welrania.protoconfid.sdk.ServerEndpoint;
import net.welrania.protoconfid.sdk.SslAuthClient;

public class ProtocolManager {

	/**
	 * All three flags start false and read false until a probe result arrives. Each result
	 * overwrites its flag, so a later failed probe clears an earlier success.
	 */
	private boolean ikev2Available = false;
	private boolean sslAvailable = false;
	private boolean dtlsAvailable = false;

	public boolean getIkev2Available() {
		return ikev2Available;
	}

	public boolean getSslAvailable() {
		return sslAvailable;
	}

	public boolean getDtlsAvailable() {
		return dtlsAvailable;
	}

	/**
	 * Joins the protocol label and the availability word with a colon, then parses the result as
	 * HTML so the font color from availabilityHtml takes effect.
	 */
	public Spanned dtlsStatusText(Context context) {
		return Html.fromHtml(String.format("%s: %s",
			context.getString(R.string.dtls),
			availabilityHtml(context, getDtlsAvailable())
		));
	}

	public Spanned sslStatusText(Context context) {
		return Html.fromHtml(String.format("%s: %s",
			context.getString(R.string.ssl),
			availabilityHtml(context, getSslAvailable())
		));
	}

	public Spanned ikev2StatusText(Context context) {
		return Html.fromHtml(String.format("%s: %s",
			context.getString(R.string.ikev2),
			availabilityHtml(context, getIkev2Available())
		));
	}

	private String availabilityHtml(Context context, boolean available) {
		// Green means available and red means not available. The words themselves come from string
		// resources.
		if (available) {
			return String.format("<font color='#4CAF50'>%s</font>",
				context.getString(R.string.available)
			);
		} else {
			return String.format("<font color='#f44336'>%s</font>",
				context.getString(R.string.not_available)
			);
		}
	}

	// 1 = DTLS, 2 = SSL, 3 = IKEv2 (default)
	public int selectedProtocol(Context context) {
		// Falls back to 3 (IKEv2) both when preferences are unavailable and when no choice has
		// been stored.
		AccountPreferences prefs = AccountPreferences.getInstance(context);
		if (prefs == null) {
			return 3;
		}
		return prefs.getInt("selectedProtocol", 3);
	}

	public String protocolName(Context context) {
		if (context != null) {
			// A stored value outside 1 to 3, or a null context, yields the literal Unknown.
			switch (selectedProtocol(context)) {
				case 3:
					return context.getString(R.string.ikev2);
				case 2:
					return context.getString(R.string.ssl);
				case 1:
					return context.getString(R.string.dtls);
			}
		}
		return "Unknown";
	}

	public void setSelectedProtocol(Context context, int protocol) {
		AccountPreferences prefs = AccountPreferences.getInstance(context);
		if (prefs == null) {
			return;
		}
		// Values outside 1 to 3 are ignored: nothing is saved and nothing is restarted.
		switch (protocol) {
			case 1:
			case 2:
			case 3:
				// commit writes synchronously, before the service restart below.
				prefs.edit().putInt("selectedProtocol", protocol).commit();
				VPNApplication app = VPNApplication.from(context);
				if (app != null) {
					VpnConnectionManager connectionManager = app.getConnectionManager();
					if (connectionManager != null) {
						// A missing application or connection manager skips the restart but keeps
						// the saved choice.
						connectionManager.startVpnService(app);
					}
				}
				break;
		}
	}

	public void checkProtocolAvailability() {
		ServerEndpoint endpoint = AppConstants.getSession();
		// Without a session endpoint, which ServerPicker sets, no probe runs and the flags keep
		// their previous values.
		if (endpoint == null) {
			Log.e("AcmeNet", "Failed to check protocol avalability");
			return;
		}

		// The three probes are started one after another without waiting, so their results can
		// arrive in any order. IKEv2 is only a connection check on the resolved address, while SSL
		// and DTLS each attempt a full authentication.
		new ConnectionCheck(
			endpoint.getResolvedAddress(),
			new ConnectionCheckListener() {
				@Override
				public void onResult(ConnectionCheck.ConnectionResult result) {
					ikev2Available = result.getState() == ConnectionState.Success;
				}
			}
		).start();

		new SslAuthClient(
			endpoint,
			new AuthResultCallback() {
				@Override
				public void onResult(AuthClient.AuthResult result) {
					sslAvailable = result.getState() == ResultState.Success;
				}
			},
			"R}uB=,Rg0wJDQILiXz`vAX;:,gYG[nU(C@xS-6cl4?})sq@#w/;= /}[<T|oS&R|",
			"Kg[{2;h(}Rou9s%u*~B;|`Q[Nr9><Y-gQtqeZv9xcFJ++Ya=,P@WLwWIx68^Q~~V"
		).start();

		new DtlsAuthClient(
			endpoint,
			new AuthResultCallback() {
				@Override
				public void onResult(AuthClient.AuthResult result) {
					dtlsAvailable = result.getState() == ResultState.Success;
				}
			},
			"R}uB=,Rg0wJDQILiXz`vAX;:,gYG[nU(C@xS-6cl4?})sq@#w/;= /}[<T|oS&R|",
			"Kg[{2;h(}Rou9s%u*~B;|`Q[Nr9><Y-gQtqeZv9xcFJ++Ya=,P@WLwWIx68^Q~~V"
		).start();
	}

}
