/*
 * Loads two interstitial ads and decides when either may show. The constructor starts the Facebook
 * and AppLovin SDKs and then loads both ads. Each ad reloads itself after it is closed. Both show
 * methods share a static timestamp that keeps more than 120 seconds between shows, and neither
 * shows while disabled or while VIP is active. onResume asks for the secondary ad, with flags that
 * skip it right after a primary show.
 */
package net.welrania.protoconfid.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.applovin.mediation.AppLovinExtras;
import com.applovin.mediation.ApplovinAdapter;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;

public class InterstitialAdManager {
	
	/**
	 * Primary requests carry extras for AdMob, AdColony and AppLovin. Secondary requests only
	 * carry the AdMob consent extra.
	 */
	private InterstitialAd primaryInterstitial, secondaryInterstitial;
	/**
	 * Static, so the interval holds across manager instances. A value of -1 means no ad has been
	 * shown yet.
	 */
	private static long lastShownTime = -1;
	/**
	 * onResume sets this only after checking it, and showPrimary clears it. So the first resume
	 * does not show the secondary ad, and neither does the first resume after a primary show.
	 */
	private boolean showPending = false;
	private boolean enabled = false;
	/**
	 * Makes the next showSecondary call after a primary show return without showing, clearing the
	 * flag as it does.
	 */
	private boolean primaryShown = false;
	
	public InterstitialAdManager(Activity activity) {
		if (activity == null) return;
		try {
			// Each SDK starts in its own try block, so one failing does not stop the other or the
			// ad loads.
			FacebookSdk.sdkInitialize(activity.getApplicationContext());
			AppEventsLogger.activateApp(activity.getApplication());
		} catch (Exception e) {
			Analytics.logError("error", "Failed to init facebook sdk", e);
		}
		try {
			AppLovinSdk.initializeSdk(activity);
		} catch (Exception e) { e.printStackTrace(); Analytics.logException(e); }
		
		loadPrimaryAd(activity);
		loadSecondaryAd(activity);
	}
	
	private void loadPrimaryAd(final Activity activity) {
		if (activity == null) return;
		try {
			// Inside the EEA, AdMob's npa is "1" when personalized ads are not allowed, while
			// AdColony's consent string is "1" when they are allowed. The AppLovin consent is set
			// from the same flag in every region.
			boolean personalized = AppConstants.tracker.getGdpr().isPersonalizedAdsAllowed(activity);
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			if (AppConstants.tracker.getGdpr().isInEea(activity)) {
				Bundle extras = new Bundle();
				// 0 = personalized, 1 = non-personalized
				extras.putString("npa", personalized ? "0" : "1");
				adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
				AdColonyBundleBuilder.setGdprConsentString(personalized ? "1" : "0");
				AdColonyBundleBuilder.setGdprRequired(true);
			}
			// AdColony pop-ups and AppLovin audio are turned off for every primary request,
			// whatever the region.
			AdColonyBundleBuilder.setShowPrePopup(false);
			AdColonyBundleBuilder.setShowPostPopup(false);
			adRequestBuilder.addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build());
			adRequestBuilder.addNetworkExtrasBundle(ApplovinAdapter.class, new AppLovinExtras.Builder().setMuteAudio(true).build());
			
			AppLovinPrivacySettings.setHasUserConsent(personalized, activity);

			// The ad and its listener are created once. Later calls reuse them and only load a new
			// request built with the current consent.
			if (primaryInterstitial == null) {
				primaryInterstitial = new InterstitialAd(activity);
				primaryInterstitial.setAdUnitId("YOUR_PRIMARY_INTERSTITIAL_AD_UNIT_ID");
				primaryInterstitial.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
						Log.e("ExampleApp", "Failed to load interstitial. Error code: " + errorCode);
						super.onAdFailedToLoad(errorCode);
					}
	
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						// Reloading on close keeps an ad ready for the next show. A failed load is
						// only logged and is not retried here.
						loadPrimaryAd(activity);
					}
				});
			}
			AdRequest adRequest = adRequestBuilder.build();
			primaryInterstitial.loadAd(adRequest);
		} catch (Exception e) { Analytics.logException(e); e.printStackTrace(); }
	}

	private void loadSecondaryAd(final Activity activity) {
		if (activity == null) return;
		try {
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
	
			boolean personalized = AppConstants.tracker.getGdpr().isPersonalizedAdsAllowed(activity);
			if (AppConstants.tracker.getGdpr().isInEea(activity)) {
				Bundle extras = new Bundle();
				// 0 = personalized, 1 = non-personalized
				extras.putString("npa", personalized ? "0" : "1");
				adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			}
			AdRequest adRequest = adRequestBuilder.build();
			if (secondaryInterstitial == null) {
				secondaryInterstitial = new InterstitialAd(activity);
				secondaryInterstitial.setAdUnitId("YOUR_SECONDARY_INTERSTITIAL_AD_UNIT_ID");
				secondaryInterstitial.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
						Log.e("ExampleApp", "Failed to load interstitial. Error code: " + errorCode);
						super.onAdFailedToLoad(errorCode);
					}
	
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						loadSecondaryAd(activity);
					}
				});
			}
			secondaryInterstitial.loadAd(adRequest);
		} catch (Exception e) { Analytics.logException(e); e.printStackTrace(); }
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setShowPending(boolean showPending) {
		this.showPending = showPending;
	}
	
	public boolean canShowPrimary() {
		if (!enabled) return false;
		if (AppConstants.tracker.isVipActive()) return false;
		// Keep a minimum interval between two interstitials
		if (lastShownTime != -1) {
			// For example, after a show at t=1000, calls up to t=1120 are refused, and t=1121
			// passes because 121 > 120.
			if (AppUtils.currentTimeSeconds() - lastShownTime <= 120) {
				return false;
			}
		}
		if (primaryInterstitial != null && primaryInterstitial.isLoaded()) return true;
		return false;
	}
	
	public void showPrimary() {
		if (!canShowPrimary()) return;
		if (primaryInterstitial != null) {
			// The timestamp and flags are set before show() is called, so the interval counts from
			// the request to show.
			lastShownTime = AppUtils.currentTimeSeconds();
			primaryShown = true;
			showPending = false;
			primaryInterstitial.show();
		}
	}

	
	public void showSecondary() {
		if (!enabled) return;
		if (AppConstants.tracker.isVipActive()) return;
		if (lastShownTime != -1) {
			if (AppUtils.currentTimeSeconds() - lastShownTime <= 120) {
				return;
			}
		}
		// Skip once right after the primary interstitial was shown
		if (primaryShown) {
			primaryShown = false;
			return;
		}
		// The timestamp changes only when an ad is actually shown, so an unloaded secondary ad
		// does not start the interval.
		if (secondaryInterstitial != null && secondaryInterstitial.isLoaded()) {
			lastShownTime = AppUtils.currentTimeSeconds();
			secondaryInterstitial.show();
		}
	}
	
	public void onResume(MainActivity activity) {
		// The check happens before showPending is set, so every resume after the first can trigger
		// the secondary ad.
		if (showPending) showSecondary();
		setShowPending(true);
	}
	
	public void onPause(MainActivity activity) {
		
	}
}
