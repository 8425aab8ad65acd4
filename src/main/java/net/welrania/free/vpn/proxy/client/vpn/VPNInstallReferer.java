/*
 * Receives the install referrer broadcast, URL-decodes the referrer text and scans it for
 * name=value pairs separated by ampersands. A pair named inc marks the referrer as sent, and one
 * named login_needed records that login is needed. Values and all other names are ignored. The
 * whole decoded referrer is then saved, and any exception is logged to analytics.
 */
package net.welrania.free.vpn.proxy.client.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.protoconfid.sdk.Analytics;

public class VPNInstallReferer extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        try {
            String referrer = extras.getString("referrer");

            if (referrer != null) {
                referrer = URLDecoder.decode(referrer, "UTF-8");
                // Each match is a non-empty name up to '=' and a possibly empty value up to the
                // next '&', so 'inc=1&login_needed=' yields both inc and login_needed.
                Pattern pattern = Pattern.compile("([^&=]+)=([^&]*)");
                Matcher matcher = pattern.matcher(referrer);
                while (matcher.find()) {
                    String name = matcher.group(1);
                    String value = matcher.group(2);
                    switch (name) {
                        case "inc":
                            AppConstants.tracker.getReferrer().setSent(true);
                            break;
                        case "login_needed":
                            AppConstants.tracker.getVip().setLoginNeeded(context, true);
                            break;
                    }
                }
                AppConstants.tracker.getReferrer().saveBroadcastReferer(context, referrer);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
    }
}
