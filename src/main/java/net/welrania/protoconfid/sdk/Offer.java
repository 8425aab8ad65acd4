/*
 * Holds one offer's link, image, title and description, and opens the link with its aff_sub5 query
 * value replaced. It also reports whether the offer counts as completed, either from a stored
 * state keyed by a hash of the title or from the offer having been opened through this object.
 */
package net.welrania.protoconfid.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Offer {
	private String url;
	private String imageUrl, title, description;
	private boolean opened;
	private String stateKey;
	public String getImageUrl() {
		return imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * The key is built once from the title hash and cached. Offers with the same title share one
	 * stored state.
	 */
	private String getStateKey() {
		if (stateKey == null) {
			stateKey = "offer_state_" + AppUtils.hash(getTitle());
		}
		return stateKey;
	}
	
	public boolean isCompleted(Context context) {
		int offerState = (int)PrefsStore.getLong(context, getStateKey());
		if (offerState == OfferState.STATE_COMPLETED) return true;
		// opened exists only in memory, so it counts only for the life of this object.
		if (opened) return true;
		return false;
	}
	
	public static class OfferState {
		public static int STATE_NEW = 0, STATE_COMPLETED = 2;
	}
	
	public Offer(String url, String imageUrl, String title, String description) {
		this.url = url;
		this.imageUrl = imageUrl;
		this.title = title;
		this.description = description;
	}
	
	public void open(Activity activity, String subId) {
		if (url == null) return;
		try {
			
			// Replace the aff_sub5 GET param
			Uri cpaLeadUri = Uri.parse(url);
			// Each parameter is re-added after the query is cleared: aff_sub5 gets subId, and the
			// others keep their first value. For example, ?a=1&aff_sub5=x with subId u becomes
			// ?a=1&aff_sub5=u. If aff_sub5 is absent, no subId is added.
			Uri.Builder builder = cpaLeadUri.buildUpon()
				.clearQuery();
			 for (String param : cpaLeadUri.getQueryParameterNames()) {
				 if (param.equals("aff_sub5")) {
					 builder.appendQueryParameter(param, subId);
				 } else {
					 builder.appendQueryParameter(param, cpaLeadUri.getQueryParameter(param));
				 }
			 }
			 
			 if (activity != null) {
				 Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
				 activity.startActivity(intent);
			 }
			 
			 // opened is set only if parsing and starting the activity did not throw.
			 opened = true;
		} catch (Exception e) {
			e.printStackTrace();
			Analytics.logException(e);
		}
	}

}
