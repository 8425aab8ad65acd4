/*
 * Runs on its own thread to fetch an offer page, turn each ".app" element into an Offer, and hand
 * the list to an OfferCallback. Parsed offers go into a static cache shared by all loaders. While
 * that cache is non-empty, a run with a callback delivers it without fetching, and setCallback on
 * an already started thread delivers it at once on the caller's thread.
 */
package net.welrania.protoconfid.sdk;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class OfferLoader extends Thread {
	
	/**
	 * Replaced after each successful fetch, even with an empty list. An empty cache is never
	 * served.
	 */
	private static List<Offer> cachedOffers;
	private Context context;
	public interface OfferCallback {
		public void onOffersLoaded(List<Offer> offers);
	}
	private OfferCallback callback;
	private String userAgent;
	
	public OfferLoader(Context context) {
		this.context = context;
		// The user agent is read during construction, on the caller's thread, and sent with the
		// page request.
		this.userAgent = getUserAgent();
	}
	
	@Override
	public void run() {
		super.run();
		try {
			// The cache is only used when a callback is set. Without one, the page is fetched
			// again and the cache is refreshed.
			if (cachedOffers != null && cachedOffers.size() > 0 && callback != null) {
				deliver(cachedOffers);
				return;
			}
			Elements doc = Jsoup
					.connect("https://www.liveappsearch.com/contentlockers/getlocker.php?id=YOUR_LOCKER_ID&r=aHR0cHM6Ly93d3cubGl2ZWFwcHNlYXJjaC5jb20vY2wucGhwP2lkPTcyYTM2MWI5YjQ0ZDFiMzJhNTMyNjMyYzUxYzA1MTkx&a=aHR0cHM6Ly93d3cubGl2ZWFwcHNlYXJjaC5jb20vY2wucGhwP2lkPTcyYTM2MWI5YjQ0ZDFiMzJhNTMyNjMyYzUxYzA1MTkx")
					.userAgent(userAgent)
					.referrer("https://www.liveappsearch.com/cl.php?id=YOUR_LOCKER_ID")
					.get()
					.select(".app");
			Elements appsContainer = doc;
			List<Offer> offers = new ArrayList<Offer>();
			for (Element currentApp : appsContainer) {
				String url = currentApp.attr("data-url");
				Element imgTag = currentApp.selectFirst("img");
				String imgUrl = (imgTag != null) ? imgTag.attr("src") : null;
				Element titleTag = currentApp.selectFirst(".title");
				String title = (titleTag != null) ? titleTag.text() : null;
				Element descTag = currentApp.selectFirst(".desc");
				String desc = (descTag != null) ? descTag.text() : null;
				// Elements with no data-url, or a title of one character or less, are skipped. For
				// example, "A" is dropped and "Ab" is kept.
				if (url != null && url.length() > 1 && title != null && title.length() > 1) {
					Offer newOffer = new Offer(url, imgUrl, title, desc);
					offers.add(newOffer);
				}
			}

			cachedOffers = offers;

			deliver(offers);
		} catch (Exception e) {
			e.printStackTrace();
			deliver(new ArrayList<Offer>());
		}
	}
	
	private void deliver(final List<Offer> offers) {
		if (callback != null) {
			callback.onOffersLoaded(offers);
		}
	}
	
	/**
	 * Tries a temporary WebView's user agent first, then the WebSettings default on API 17 and
	 * above. It can return null if both fail.
	 */
	private String getUserAgent() {
		String customUA = null;
		try {
			WebView ua = new WebView(context.getApplicationContext());
			customUA = ua.getSettings().getUserAgentString();
			ua.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (customUA == null) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					 customUA = WebSettings.getDefaultUserAgent(context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return customUA;
	}

	public void setCallback(OfferCallback callback) {
		this.callback = callback;
		// Before start() the loader's own run delivers the cached offers.
		if (getState() != State.NEW && cachedOffers != null && cachedOffers.size() > 0 && callback != null) {
			deliver(cachedOffers);
		}
	}

}
