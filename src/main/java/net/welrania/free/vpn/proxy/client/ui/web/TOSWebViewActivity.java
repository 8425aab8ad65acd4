/*
 * Replaces the parent's URL loading with an asynchronous GET through the SDK's HttpRequest,
 * created with the "terms" name and optionally pointed elsewhere by an "endpoint" extra, and
 * renders the raw response body as HTML in the inherited webView. The intent's "title" extra
 * becomes the activity title. The static launchers put a title string and an endpoint name into
 * the intent; launchTerms, launchPrivacyPolicy and launchLicense differ only in those two values.
 */
package net.welrania.free.vpn.proxy.client.ui.web;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.HttpRequest;
import net.welrania.protoconfid.sdk.RequestCallback;
import net.welrania.protoconfid.sdk.Response;
import net.welrania.protoconfid.sdk.ResponseError;

public class TOSWebViewActivity extends SimpleWebViewActivity
{
	@Override
	protected void loadContent()
	{
		try
		{
			HttpRequest httpReq = new HttpRequest("terms", this, new RequestCallback()
			{
				@Override
				public void onResponse(Response response, Object rawResponse, int responseCode, ResponseError error)
				{
					// The response arrives after the request has gone out, so webView is checked
					// first; on an error the view is simply left blank.
					if(webView == null)
						return;

					if(error != null)
						return;

					webView.getSettings().setDefaultTextEncodingName("utf-8");
					
					try
					{
						// The body is turned into UTF-8 bytes and then Base64, so loadData with
						// the "base64" encoding keeps non-ASCII characters intact.
						String base64data = Base64.encodeToString(rawResponse.toString().getBytes("UTF-8"), Base64.DEFAULT);
						
						webView.loadData(base64data, "text/html; charset=utf-8", "base64");
					}
					catch(UnsupportedEncodingException e)
					{
						e.printStackTrace();
						Analytics.logException(e);
					}
				}
				
				@Override
				public void onProgress(int progress, Object data)
				{
				
				}
			});
			
			// A failure while reading the extras is logged but does not stop the request, which
			// then uses its default endpoint.
			try
			{
				Intent intent = getIntent();
				
				if(intent!=null)
				{
					String endpoint = intent.getStringExtra("endpoint");
					
					if(endpoint!=null)
						httpReq.setEndpoint(endpoint);
					
					String title = intent.getStringExtra("title");
					
					if(title!=null)
						setTitle(title);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Analytics.logException(e);
			}
			
			// Endpoint and title are applied before execute, so the request goes out already
			// configured.
			httpReq.setAsync(true);
			httpReq.setMethod("GET");
			httpReq.execute();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Analytics.logException(e);
		}
	}
	
	public static void launchWebPage(Context context, String endpoint, int titleRes)
	{
		if(context==null)
			return;

		Intent intent = new Intent(context, TOSWebViewActivity.class);
		intent.putExtra("title", context.getString(titleRes));
		intent.putExtra("endpoint", endpoint);
		context.startActivity(intent);
	}
	
	public static void launchTerms(Context context)
	{
		launchWebPage(context, "tos", R.string.terms_of_service);
	}
	
	public static void launchPrivacyPolicy(Context context)
	{
		launchWebPage(context, "privacy", R.string.privacy_policy);
	}
	
	public static void launchLicense(Context context)
	{
		launchWebPage(context, "license", R.string.license_info);
	}
}
