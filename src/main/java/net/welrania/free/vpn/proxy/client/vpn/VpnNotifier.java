/*
 * Builds and shows the VPN service's status notification under one fixed id.
 * startForegroundNotification moves the service to the foreground with it and
 * stopForegroundNotification removes it; a flag makes repeated starts or stops do nothing.
 * updateNotification reposts under the same id, but only while that flag is set. Each notification
 * has a title for the state, the current server label, a tap action that opens the main screen, a
 * disconnect action for Connecting and Connected, and a reduced public version for the lock
 * screen.
 */
package net.welrania.free.vpn.proxy.client.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.ServerInfo;
import net.welrania.protoconfid.sdk.VpnState;

public class VpnNotifier {

	/**
	 * True between a start and the matching stop. It gates updates so nothing is posted for a
	 * service that is not in the foreground.
	 */
	private boolean foregroundActive;

	public void startForegroundNotification(Service service, VpnState state) {
		if (service == null || foregroundActive) {
			return;
		}
		foregroundActive = true;
		Notification notification = buildNotification(service, false, state);
		if (notification != null) {
			service.startForeground(16, notification);
		}
	}

	public void stopForegroundNotification(Service service) {
		if (service == null || !foregroundActive) {
			return;
		}
		foregroundActive = false;
		// The true argument also removes the notification.
		service.stopForeground(true);
	}

	public void updateNotification(Context context, VpnState state) {
		if (!foregroundActive || context == null) {
			return;
		}
		NotificationManager manager = (NotificationManager)context.getSystemService(
			Context.NOTIFICATION_SERVICE
		);
		Notification notification = buildNotification(context, false, state);
		if (manager != null && notification != null) {
			// Uses the same id 16 as startForeground, so this replaces the foreground notification
			// instead of adding a second one.
			manager.notify(16, notification);
		}
	}

	/**
	 * When publicVersion is false, a public version is also built and attached. The recursion stops after
	 * one level because the public version skips that step.
	 */
	private Notification buildNotification(Context context, boolean publicVersion, VpnState state) {
		if (context == null) {
			return null;
		}
		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppConstants.lowChannelId)
				.setSmallIcon(R.drawable.ic_vpn_active_notification)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setVisibility(publicVersion ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_PRIVATE);
			boolean disconnect = false;
			// Connecting gets a warning icon and Connected is marked ongoing. Other states leave
			// the title empty and offer no disconnect action.
			switch (state) {
				case Connecting:
					builder.setContentTitle(context.getString(R.string.state_connecting));
					builder.setSmallIcon(R.drawable.ic_vpn_warning_notification);
					disconnect = true;
					break;
				case Connected:
					builder.setContentTitle(context.getString(R.string.state_connected));
					builder.setOngoing(true);
					disconnect = true;
					break;
				default:
					break;
			}
			Context globalContext = context.getApplicationContext();
			if (!publicVersion) {
				if (disconnect) {
					Intent disconnectIntent = new Intent(globalContext, MainActivity.class);
					disconnectIntent.setAction("net.welrania.free.vpn.proxy.client.vpn.action.DISCONNECT");
					// Request code 0 with FLAG_UPDATE_CURRENT makes repeated builds reuse one
					// pending intent and update it instead of creating new ones.
					PendingIntent disconnectPendingIntent = PendingIntent.getActivity(
						context.getApplicationContext(),
						0,
						disconnectIntent,
						PendingIntent.FLAG_UPDATE_CURRENT
					);
					builder.addAction(
						R.drawable.ic_vpn_disconnect_notification,
						context.getString(R.string.disconnect),
						disconnectPendingIntent
					);
				}
				// Only the private version shows the server label, so the public version does not
				// reveal which server is in use.
				ServerInfo server = AppConstants.tracker.getVpnServer().loadVpnServer(context);
				builder.setContentText(server == null ? "Unknown server" : server.formatLabel(context));
				builder.setPublicVersion(buildNotification(context, true, state));
			}
			// Both versions open MainActivity when tapped.
			builder.setContentIntent(
				PendingIntent.getActivity(
					globalContext,
					0,
					new Intent(globalContext, MainActivity.class),
					PendingIntent.FLAG_UPDATE_CURRENT
				)
			);
			return builder.build();
		} catch (Exception e) {
			// Any failure while building is logged and yields null, which every caller checks for
			// and skips.
			e.printStackTrace();
			Analytics.logException(e);
			return null;
		}
	}

}
