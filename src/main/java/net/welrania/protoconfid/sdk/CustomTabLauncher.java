/*
 * Opens web links in a Custom Tab when the tabs service is connected, and through AppUtils.openUrl
 * otherwise. The instance comes from the application object. connect creates the
 * CustomTabsConnector and registers this launcher as its callback. bind and unbind attach it to a
 * context, and onConnected and onDisconnected switch the ready flag that openUri and preloadUrls
 * check. connect has to run before bind, unbind or clearListener, or those calls do nothing.
 */
package net.welrania.protoconfid.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.VPNApplication;

public class CustomTabLauncher implements CustomTabsConnector.ServiceCallback {
	private CustomTabsConnector tabsConnector;
	/**
	 * Used directly while the service is not ready, and also handed to launchCustomTab.
	 */
	private CustomTabsConnector.FallbackLauncher linkOpener = new CustomTabsConnector.FallbackLauncher() {

		@Override
		public void openUri(Activity activity, Uri uri) {
			if (activity == null || uri == null) return;
			AppUtils.openUrl(activity, uri.toString());
		}
	};
	private boolean ready = false;
	
	public static CustomTabLauncher from(Context context) {
		VPNApplication vpna = VPNApplication.from(context);
		return vpna.getCustomTabLauncher();
	}
	
	public void connect() {
		tabsConnector = new CustomTabsConnector();
		tabsConnector.setServiceCallback(this);		
	}
	
	public void bind(Context context) {
		if (tabsConnector != null) {
			tabsConnector.bindService(context);
		}
	}
	
	public void unbind(Context context) {
		if (tabsConnector != null) {
			tabsConnector.unbindService(context);
		}
	}
	
	/**
	 * After this call, connection events no longer reach this launcher, so ready keeps its last
	 * value.
	 */
	public void clearListener() {
		if (tabsConnector != null) {
			tabsConnector.setServiceCallback(null);
		}
	}

	@Override
	public void onConnected() {
		// As soon as the service connects, a fixed order page is hinted for preloading.
		ready = true;
		List<String> urlsToPreload = new ArrayList<String>();
		urlsToPreload.add("https://www.vpn-app.example/order.html?plan=");
		preloadUrls(urlsToPreload);
	}
	@Override
	public void onDisconnected() {
		ready = false;
	}
	
	/**
	 * The first URL is the main hint and the rest go as bundles under KEY_URL. With three URLs,
	 * the first is passed as the Uri and two bundles follow; with one URL, the list is null. Calls
	 * made before the service is ready are dropped.
	 */
	public void preloadUrls(List<String> urls) {
		if (urls == null || !ready) return;
		try {
			ArrayList<Bundle> otherUrls = null;
			if (urls.size() > 1) {
				otherUrls = new ArrayList<Bundle>();
				for (int i = 1; i < urls.size(); i ++) {
					Bundle singleUrl = new Bundle();
					singleUrl.putParcelable(CustomTabsService.KEY_URL,
						Uri.parse(urls.get(i)));
					otherUrls.add(singleUrl);
				}
			}
			if (tabsConnector != null)
				tabsConnector.mayLaunchUrl(
					Uri.parse(urls.get(0)), null, otherUrls);
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}
	
	public void openUrl(Activity activity, String url) {
		try {
			openUri(activity, Uri.parse(url));
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}
	
	public void openUri(Activity activity, Uri uri) {
		try {
			// Before the service connects, links still open through the fallback.
			if (!ready) {
				linkOpener.openUri(activity, uri);
				return;
			}
			CustomTabsIntent customTabsIntent =
				new CustomTabsIntent.Builder(
					tabsConnector.getSession())
				.setToolbarColor(ContextCompat.getColor(activity, R.color.primary))
				.setShowTitle(true)
				.build();
			// The headers carry the app's user agent, and the referrer names the app's package
			// using the android-app scheme.
			Bundle headersBundle = new Bundle();
			headersBundle.putString("X-User-Agent", AppConstants.userAgent);
		    customTabsIntent.intent.putExtra(Browser.EXTRA_HEADERS, headersBundle);
		    customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + activity.getPackageName()));
			CustomTabsConnector.launchCustomTab(activity, customTabsIntent, uri, linkOpener);
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}
}
