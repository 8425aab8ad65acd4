/*
 * Shows the page named by the intent's "url" extra in a WebView under the shared toolbar, and
 * closes at once when that extra is missing or empty. onCreate inflates the layout, sets up the
 * toolbar and binds webView, then calls the overridable loadContent, which subclasses replace to
 * fill the same webView another way. Links tapped inside the page are handed to an external
 * ACTION_VIEW activity instead of loading in place, and each finished page sets the activity
 * title. launch builds the intent that carries the URL.
 */
package net.welrania.free.vpn.proxy.client.ui.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.VPNToolbarActivity;
import net.welrania.protoconfid.sdk.Analytics;

public class SimpleWebViewActivity extends VPNToolbarActivity
{
	protected WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_web_view);
		
		setupToolbar();
		
		// webView must be assigned before loadContent runs, because subclass overrides of
		// loadContent use it directly.
		webView = (WebView) findViewById(R.id.webView);
		
		loadContent();
	}
	
	protected void loadContent()
	{
		Intent intent = getIntent();
        
        String url = intent.getStringExtra("url");
        
        if(url == null || url.length() < 1)
        {
            finish();
            return;
        }

		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				try
                {
                    // Only http and https links leave the WebView; other schemes return false and
                    // load inside it, as does a link whose external activity fails to start.
                    if(url!=null && (url.startsWith("http://") || url.startsWith("https://")))
                    {
                        Context context = view.getContext();
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                        return true;
                    }
                }
				catch(Exception e)
                {
                    e.printStackTrace();
                    Analytics.logException(e);
                }
				
				return false;
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				setTitle(view.getTitle());
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		if (id == android.R.id.home)
		{
			// The toolbar's home arrow behaves exactly like the back key.
			onBackPressed();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public static void launch(Activity activity, String url)
	{
		if(activity==null)
			return;
		
		Intent intent = new Intent(activity, SimpleWebViewActivity.class);
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}
}
