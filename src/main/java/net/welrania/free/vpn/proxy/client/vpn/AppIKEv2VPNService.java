/*
 * Runs the certificate-based VPN service and reports its state to a bound client over a Messenger.
 * Clients send message 32 to ask for the current state and message 33 to request a new one. A
 * request for Connecting builds a profile from the message's endpoint and certificate and starts
 * the tunnel, and a request for Disconnected stops it. Status callbacks from the base service go
 * through setState and setError, which keep one state field and one pending error, send each
 * change to the client as message 33, and drive the foreground notification.
 */
package net.welrania.free.vpn.proxy.client.vpn;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import net.welrania.protoconfid.sdk.CertVpnService;
import net.welrania.protoconfid.sdk.CertificateMessage;
import net.welrania.protoconfid.sdk.ErrorCode;
import net.welrania.protoconfid.sdk.MessageSender;
import net.welrania.protoconfid.sdk.PayloadMessage;
import net.welrania.protoconfid.sdk.ServiceMessageHandler;
import net.welrania.protoconfid.sdk.StateProvider;
import net.welrania.protoconfid.sdk.StatusMessage;
import net.welrania.protoconfid.sdk.VpnProfile;
import net.welrania.protoconfid.sdk.VpnState;

public class AppIKEv2VPNService extends CertVpnService implements StateProvider {

	/**
	 * Read by getState for replies and duplicate checks; written only by setState.
	 */
	private VpnState state = VpnState.Disconnected;
	private VpnNotifier notifier = new VpnNotifier();
	private ServiceMessageHandler handler;
	private Messenger messenger;
	/**
	 * Error to attach to the next update sent to the client. setState resets it to None only after
	 * sending, so while no client is bound the error is kept for a later update.
	 */
	private ErrorCode pendingError;

	@Override
	public VpnState getState() {
		return state;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate() {
		super.onCreate();
		handler = new ServiceMessageHandler(this) {
			@Override
			protected void onMessage(int what, Message msg, PayloadMessage data) {
				// Codes other than 32 and 33 are ignored.
				switch (what) {
					// state query
					case 32: {
						MessageSender.sendReply(what, msg, new CertificateMessage(getState()));
						break;
					}
					// state change request
					case 33: {
						StatusMessage update = (StatusMessage)data;
						// A null payload makes the request do nothing.
						if (update != null) {
							VpnState newState = update.getState();
							if (getState() == newState) {
								Log.e("protoconfid", "Ignoring duplicate state " + newState);
								break;
							}
							// The state is recorded and announced before the tunnel is started or
							// stopped, so a failure raised inside connect then moves it on to
							// Disconnected.
							setState(newState);
							switch (newState) {
								case Connecting:
									connect((CertificateMessage)update);
									break;
								case Disconnected:
									disconnect();
									break;
								default:
									break;
							}
						}
						break;
					}
				}
			}
		};
		messenger = handler.createMessenger();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void start(VpnProfile profile, X509Certificate cert, PrivateKey key) {
		super.start(profile, cert, key);
	}

	@Override
	public void disconnect() {
		super.disconnect();
		setState(VpnState.Disconnected);
	}

	@Override
	protected void onConnecting() {
		super.onConnecting();
		setState(VpnState.Connecting);
	}

	@Override
	protected void onConnected() {
		super.onConnected();
		setState(VpnState.Connected);
	}

	@Override
	protected void onStatusCode(int code) {
		super.onStatusCode(code);
		// Codes 3 and 4 map to HandshakeFailed, 5 and 6 to ConnectionFailed, and every other code
		// except 99 to FatalException. Each of these errors also forces Disconnected through
		// setError.
		if (code != 99) {
			switch (code) {
				case 3:
				case 4:
					setError(ErrorCode.HandshakeFailed);
					break;
				case 5:
				case 6:
					setError(ErrorCode.ConnectionFailed);
					break;
				default:
					setError(ErrorCode.FatalException);
					break;
			}
		} else {
			// code 99 clears the error and ends the connection
			pendingError = ErrorCode.None;
			setState(VpnState.Disconnected);
		}
	}

	private void connect(CertificateMessage info) {
		String address = info.getEndpoint().getResolvedAddress();
		// A null or empty resolved address fails the request with ConnectionFailed, which drops
		// the state back to Disconnected without starting the tunnel.
		if (address == null || address.length() < 1) {
			setError(ErrorCode.ConnectionFailed);
		} else {
			VpnProfile profile = new VpnProfile("AcmeNet", address);
			start(profile, info.getCertificate(), info.getPrivateKey());
		}
	}

	public void setState(VpnState state) {
		VpnState oldState = this.state;
		this.state = state;
		// Entering Connecting clears any stale error, so the update sent below reports None.
		// setError(None) does not call back into setState.
		if (state == VpnState.Connecting) {
			setError(ErrorCode.None);
		}
		Messenger client = handler.getClientMessenger();
		if (client != null) {
			// The update carries the new state plus the pending error, which is then consumed.
			StatusMessage update = new CertificateMessage(state);
			update.setError(pendingError);
			pendingError = ErrorCode.None;
			MessageSender.sendTo(33, client, update);
		}
		// Connecting moves the service to the foreground and Disconnected removes it. The notifier
		// ignores repeated starts or stops, and updateNotification refreshes the text only while
		// the service is in the foreground.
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

	public void setError(ErrorCode error) {
		pendingError = error;
		// For example, setError(HandshakeFailed) stores the error, then setState(Disconnected)
		// sends it to the client and resets it to None.
		if (error != ErrorCode.None) {
			setState(VpnState.Disconnected);
		}
	}

}
