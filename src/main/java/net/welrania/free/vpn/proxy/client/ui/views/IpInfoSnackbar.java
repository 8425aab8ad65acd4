/*
 * Shows the device's IP address in a snackbar. After a 600 ms delay on the main looper it sends a
 * GET request named "ip-info". The "ip" field of the returned JSON object is formatted into the
 * your_ip_is string. An error response is logged as an analytics event carrying the response code,
 * and exceptions while scheduling are logged as errors.
 */
package net.welrania.free.vpn.proxy.client.ui.views;

import android.app.Activity;
import android.os.Handler;

import java.util.HashMap;
import java.util.Locale;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.HttpRequest;
import net.welrania.protoconfid.sdk.RequestCallback;
import net.welrania.protoconfid.sdk.Response;
import net.welrania.protoconfid.sdk.ResponseError;

import org.json.JSONObject;

public class IpInfoSnackbar
{
    public static void showIpSnackbar(Activity activity)
    {
        if(activity == null)
            return;

        try
        {
            // Fetch the current IP and show it in a snack bar after a short delay
            new Handler(activity.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The request is built and sent inside the delayed runnable, so nothing goes
                    // out until 600 ms after the call.
                    HttpRequest client = new HttpRequest("ip-info", activity, new RequestCallback()
                    {
                        @Override
                        public void onResponse(Response response, Object rawResponse, int responseCode, ResponseError error)
                        {
                            // A request that came back with an error takes the failure path.
                            if (error != null)
                            {
                                onFailure(responseCode, response);
                                return;
                            }

                            // The raw body is taken as a JSON object; a null body ends silently
                            // with no snackbar and no log.
                            JSONObject resultObj = ((JSONObject) rawResponse);

                            if (resultObj == null)
                                return;

                            String ip = resultObj.optString("ip");

                            if (ip == null)
                                return;

                            // The address is formatted with the US locale into the localized
                            // your_ip_is text.
                            com.alloc64.lib.views.SnackbarHelper.show(activity,
                                    String.format(Locale.US, activity.getString(R.string.your_ip_is), ip));

                        }

                        @Override
                        public void onProgress(int progress, Object data)
                        {
                        }

                        // A plain helper rather than a callback override. It logs an "ip_snackbar"
                        // event with state "failed" and the response code; the response object
                        // itself is not logged.
                        public void onFailure(int errorType, Object response)
                        {
                            Analytics.logEvent("ip_snackbar", new HashMap<String, String>()
                            {
                                {
                                    put("state", "failed");
                                    put("error", String.valueOf(errorType));
                                }
                            });
                        }
                    });

                    client.setMethod("GET");
                    client.execute();
                }
            }, 600);
        }
        catch (Exception e)
        {
            // Catches only exceptions from scheduling; anything thrown later inside the runnable
            // happens outside this try.
            Analytics.logError("exception", "failed to show snack bar", e);
        }
    }
}
