/*
 * Home-screen widget that shows the saved server label and VPN state, and opens MainActivity on
 * tap. It binds to the service class for the current protocol through a shared static
 * ServiceConnection, reaches the service object by reflection once connected, and reads its state
 * on each redraw. The static fields outlive the fresh provider instance that each broadcast gets.
 * Binding is redone only when the protocol changes and is dropped in onDisabled. Every broadcast
 * received, including one from sendUpdateBroadcast, redraws all placed widgets.
 */
package net.welrania.free.vpn.proxy.client.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.lang.reflect.Field;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.vpn.AppIKEv2VPNService;
import net.welrania.free.vpn.proxy.client.vpn.AppProtoconfidVPNService;
import net.welrania.free.vpn.proxy.client.vpn.VpnConnectionManager;
import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.ServerInfo;
import net.welrania.protoconfid.sdk.ServiceMessageHandler;
import net.welrania.protoconfid.sdk.StateProvider;
import net.welrania.protoconfid.sdk.VpnState;

public class VPNWidget extends AppWidgetProvider {
	/**
	 * Shared by the provider instances, as each broadcast gets a fresh one. -1 matches no
	 * protocol, so the first update always binds.
	 */
	private static int lastVpnType = -1;
	/**
	 * Set in onServiceConnected and cleared on disconnect or unbind. While it is null, widgets
	 * keep the layout's default texts.
	 */
	private static StateProvider boundVpnService;
	// Set from the bind call until the unbind, also while the service is still connecting.
	private static boolean vpnServiceBound;
	private static final ServiceConnection vpnServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears only the service reference; the bound flag is left as it was.
			boundVpnService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// Reads the binder's private field this$0 by reflection to reach its enclosing
				// ServiceMessageHandler, whose getService gives the Service. Any mismatch throws,
				// and the exception is logged.
				Field field = service.getClass().getDeclaredField("this$0");
				field.setAccessible(true);
				ServiceMessageHandler typedService = (ServiceMessageHandler)field.get(service);
				Service vpnService = typedService.getService();
				boundVpnService = (StateProvider) vpnService;
				// Update the widget state, through a provider instance as a broadcast would.
				new VPNWidget().refreshWidgets(vpnService);
			}
			catch (Exception e) {
				e.printStackTrace();
				Analytics.logException(e);
			}
		}
	};
	
  private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		try {
			// Bind to the VPN service.
			bindVpnService(context);
			// The views start from the layout defaults; texts are set only when the service is
			// bound and the tracker exists.
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
			if (boundVpnService != null) {
				VpnState status = boundVpnService.getState();
				String defaultTitle = context.getString(R.string.widget_server_location);
				if (AppConstants.tracker != null) {
					// Update the text fields.
					ServerInfo info = AppConstants.tracker.getVpnServer().loadVpnServer(context);
					views.setTextViewText(R.id.server_location, (info != null) ? info.formatLabel(context) : defaultTitle);
					// Connecting displays the same as Connected; any other state keeps the
					// layout's texts.
					switch (status) {
						case Disconnected:
							views.setTextViewText(R.id.connect_button, context.getString(R.string.connect));
							views.setTextViewText(R.id.state, context.getString(R.string.state_disabled));
							break;

						case Connecting:
						case Connected:
							views.setTextViewText(R.id.connect_button, context.getString(R.string.disconnect));
							views.setTextViewText(R.id.state, context.getString(R.string.state_connected));
							break;
					}
				}
			}
			Intent mainActivityIntent = new Intent(context, MainActivity.class);
			// Both the widget body and the connect button only open MainActivity.
			views.setOnClickPendingIntent(R.id.vpn_widget, PendingIntent.getActivity(context, 0, mainActivityIntent, 0));
			views.setOnClickPendingIntent(R.id.connect_button, PendingIntent.getActivity(context, 0, mainActivityIntent, 0));
			// Instruct the widget manager to update the widget.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		catch (Exception e) {
			e.printStackTrace();
			Analytics.logException(e);
		}
  }

	// Bind to the VPN service.
	private void bindVpnService(Context ctx) {
		try {
			Class targetClass = null;
			int vpnType = VpnConnectionManager.currentProtocol(ctx);
			// Rebinds only when the protocol differs from the last one seen; the first call always
			// differs because of -1. An unknown protocol still unbinds and leaves nothing bound
			// until the protocol changes again.
			if (vpnType != lastVpnType) {
				lastVpnType = vpnType;
				switch (vpnType) {
					case 1:
					case 2:
						targetClass = AppProtoconfidVPNService.class;
						break;
					case 3:
						targetClass = AppIKEv2VPNService.class;
						break;
				}
				// Unbind any previous instance.
				unbindVpnService(ctx);
				if (targetClass != null) {
					// Bound on the application context, so the binding outlives the broadcast's
					// context.
					ctx.getApplicationContext().bindService(
							new Intent(ctx, targetClass),
							vpnServiceConnection, Context.BIND_AUTO_CREATE);
					// Set right after bindService, before onServiceConnected has delivered the
					// service.
					vpnServiceBound = true;
				}
			}
		}
		catch (Exception e) {
			Analytics.logException(e);
		}
	}
	
	// Unbind from the VPN service.
	private void unbindVpnService(Context ctx) {
		try {
			// Nothing to unbind until bindVpnService() has bound.
			if (ctx == null || !vpnServiceBound) {
				return;
			}
			ctx.getApplicationContext().unbindService(vpnServiceConnection);
			vpnServiceBound = false;
			boundVpnService = null;
		}
		catch (Exception e) {
			Analytics.logException(e);
			e.printStackTrace();
		}
	}

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// An empty id array redraws nothing.
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, appWidgetId);
		}
  }

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// Redraws after every broadcast, whatever its action.
		refreshWidgets(context);
	}

	// Refreshes the display for VPN widgets.
	private void refreshWidgets(Context context) {
		if (context == null) return;
		final AppWidgetManager mgr = AppWidgetManager.getInstance(context.getApplicationContext());
		int [] idsArray = mgr.getAppWidgetIds(new ComponentName(context, VPNWidget.class));
		// onUpdate is skipped when no widget is placed.
		if (idsArray.length > 0) {
			onUpdate(context, mgr, idsArray);
		}
	}

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
		unbindVpnService(context);
		// A widget added later binds again.
		lastVpnType = -1;
	}

	public static void sendUpdateBroadcast(Context context) {
		if (context != null) {
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			// Explicit, as current Android versions deliver no implicit broadcast to a manifest
			// receiver.
			intent.setClass(context, VPNWidget.class);
			context.sendBroadcast(intent);
		}
	}
}
