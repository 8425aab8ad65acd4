/*
 * Extends the SDK's protocol VPN service to keep the foreground notification in step with state
 * changes, to forward non-null log messages to analytics as errors, and to supply fixed login
 * credentials.
 */
package net.welrania.free.vpn.proxy.client.vpn;

import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.ProtoVpnService;
import net.welrania.protoconfid.sdk.VpnState;

public class AppProtoconfidVPNService extends ProtoVpnService {

	private VpnNotifier notifier = new VpnNotifier();

	@Override
	public void setState(VpnState state) {
		// The base state change runs first. The notification handling below matches the IKEv2
		// service's.
		super.setState(state);
		switch (state) {
			case Connecting:
				notifier.startForegroundNotification(this, state);
				break;
			case Disconnected:
				notifier.stopForegroundNotification(this);
				break;
			default:
				break;
		}
		notifier.updateNotification(this, state);
	}

	@Override
	protected void onLog(String message) {
		super.onLog(message);
		if (message != null) {
			Analytics.logError("vpnconn_error", "vpnconn_error", message);
		}
	}

	@Override
	protected String getUsername() {
		// These are the same literals that ProtocolManager passes to its SSL and DTLS probes.
		return "R}uB=,Rg0wJDQILiXz`vAX;:,gYG[nU(C@xS-6cl4?})sq@#w/;= /}[<T|oS&R|";
	}

	@Override
	protected String getPassword() {
		return "Kg[{2;h(}Rou9s%u*~B;|`Q[Nr9><Y-gQtqeZv9xcFJ++Ya=,P@WLwWIx68^Q~~V";
	}

}
