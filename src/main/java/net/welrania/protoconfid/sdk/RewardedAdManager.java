/*
 * Sets up three rewarded-video sources and shows them on request. init runs once per instance. It
 * stores the activity and server id, then starts AdMob rewarded video with an AdColony mediation
 * bundle, then Unity Ads, then AdColony directly. Each setup is in its own try block, so one
 * failing does not stop the others. The show methods return false before init. AdMob rewards go to
 * RewardTracker, and resume, pause and destroy forward the stored activity to the AdMob ad.
 */
package net.welrania.protoconfid.sdk;

import android.app.Activity;
import android.content.Context;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.PlayerMetaData;

import net.welrania.free.vpn.proxy.client.VPNApplication;

public class RewardedAdManager {

	private Activity activity;
	private RewardedVideoAd rewardedVideoAd;
	private String serverId;
	private boolean initialized;
	
	public static RewardedAdManager from(Context context) {
		VPNApplication vpna = VPNApplication.from(context);
		return (context == null) ? null : vpna.getRewardedAdManager();
	}
	
	public void init(final Activity activity, final String serverId) {
		// The flag is set before any SDK call, so a later call does not retry a failed init.
		if (initialized) return;
		initialized = true;
		this.activity = activity;
		this.serverId = serverId;
		try {
			MobileAds.initialize(activity, "YOUR_ADMOB_APP_ID");
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			AdColonyBundleBuilder.setZoneId("YOUR_ADCOLONY_ZONE_ID");
			// The server id is used three times: as the AdColony user id on the mediated request,
			// as the user id in the AdColony options, and as the Unity player server id.
			AdColonyBundleBuilder.setUserId(serverId);
			adRequestBuilder.addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build());
			// This same request is reused for every reload after a completed video.
			final AdRequest request = adRequestBuilder.build();
			
			rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
			rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
					request);
			rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

				@Override
				public void onRewardedVideoStarted() {
					
				}
				
				@Override
				public void onRewardedVideoCompleted() {
					// A new ad is loaded only after a video completes. A close without completion,
					// or a failed load, does not reload here.
					rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
							request);
				}
				
				@Override
				public void onRewardedVideoAdOpened() {
				}
				
				@Override
				public void onRewardedVideoAdLoaded() {
				}
				
				@Override
				public void onRewardedVideoAdLeftApplication() {
				}
				
				@Override
				public void onRewardedVideoAdFailedToLoad(int arg0) {
				}

				@Override
				public void onRewardedVideoAdClosed() {
				}

				@Override
				public void onRewarded(RewardItem arg0) {
					// The reward is granted under the source label "admob".
					RewardTracker.grantReward(activity, "admob");
				}
				
			});
		} catch (Exception e) {
			Analytics.logException(e);
			e.printStackTrace();
		}
		
		try {
			UnityAds.setDebugMode(false);
			UnityAds.initialize(activity, "YOUR_UNITY_GAME_ID", new IUnityAdsListener() {
				
				@Override
				public void onUnityAdsStart(String arg0) {
				}
				
				@Override
				public void onUnityAdsReady(String arg0) {
					// Each time Unity reports a placement ready, the server id is written to
					// player metadata again.
					PlayerMetaData pmd = new PlayerMetaData(activity);
					pmd.setServerId(serverId);
					pmd.commit();
				}
				
				@Override
				public void onUnityAdsFinish(String arg0, UnityAds.FinishState arg1) {
				}
				
				@Override
				public void onUnityAdsError(UnityAds.UnityAdsError arg0, String arg1) {
				}
			});
		} catch (Exception e) {
			Analytics.logException(e);
			e.printStackTrace();
		}
		
		try {
			AdColonyAppOptions options = new AdColonyAppOptions()
					.setUserID(serverId).setGDPRRequired(false);
			AdColony.setAppOptions(options);
			AdColony.configure(activity, options,
				"YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
			// Requests an interstitial at init with an empty fill handler, so the filled ad is not
			// kept.
			AdColony.requestInterstitial("YOUR_ADCOLONY_ZONE_ID", new AdColonyInterstitialListener() {
		        @Override
		        public void onRequestFilled(AdColonyInterstitial ad) {
		        	
		        }
			});
		} catch (Exception e) {
			Analytics.logException(e);
			e.printStackTrace();
		}
	}

	public boolean showRewardedVideo() {
		if (!initialized) return false;
		try {
			if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
				rewardedVideoAd.show();
				return true;
			}
		} catch (Exception e) {
			Analytics.logException(e);
			e.printStackTrace();
		}
		return false;
	}

	public boolean showUnityVideo(Activity activity) {
		if (activity == null || !initialized) return false;
		try {
			// Only the "rewardedVideo" placement is checked, and show is then called without
			// naming a placement.
			if (UnityAds.isReady("rewardedVideo")) {
				UnityAds.show(activity);
				return true;
			}
		} catch (Exception e) {
			Analytics.logException(e);
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * After init this returns true once the request is made, even if no ad fills. A filled ad is
	 * shown at once, and an unfilled zone is reported through section.showUnavailableMessage.
	 */
	public boolean showAdColonyVideo(final RewardedVideosSection section) {
		if (!initialized) return false;
		try {
			AdColony.requestInterstitial("YOUR_ADCOLONY_ZONE_ID", new AdColonyInterstitialListener() {
			  	
			    @Override
			    public void onRequestFilled(AdColonyInterstitial ad) {
			    	ad.show();
				}
				
				@Override
				public void onRequestNotFilled(AdColonyZone zone) {
					if (section != null) {
						section.showUnavailableMessage();
					}
				}
			});
		} catch (Exception e) {
			Analytics.logException(e);
			e.printStackTrace();
		}
		return true;
	}
	
	public void resume() {
		// The activity and ad exist only after init has run, so these lifecycle calls do nothing
		// before init.
		if (activity != null && rewardedVideoAd != null) {
			rewardedVideoAd.resume(activity);
		}
	}
	
	public void pause() {
		if (activity != null && rewardedVideoAd != null) {
			rewardedVideoAd.pause(activity);
		}
	}
	
	public void destroy() {
		if (activity != null && rewardedVideoAd != null) {
			rewardedVideoAd.destroy(activity);
		}
	}

}
