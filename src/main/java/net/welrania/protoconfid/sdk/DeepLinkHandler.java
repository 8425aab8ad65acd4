package net.welrania.protoconfid.sdk;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.ui.notifications.remote.NotificationListActivity;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardsActivity;
import net.welrania.free.vpn.proxy.client.ui.settings.SettingsActivity;
import net.welrania.free.vpn.proxy.client.ui.vip.BecomeVIPActivity;

/**
 * Opens the screen a VIEW intent names: the link's last path segment, or its host when it has no
 * path ("vip", "rewards", "settings", "notifications"). Other links only open the main screen.
 */
public class DeepLinkHandler {
    public void handleIntent(MainActivity activity, Intent intent) {
        final Uri uri = (intent == null) ? null : intent.getData();

        if (activity == null || uri == null)
            return;

        Analytics.logEvent("deep_link", new HashMap<String, String>() {{
            put("uri", uri.toString());
        }});

        String target = uri.getLastPathSegment();

        if (target == null)
            target = uri.getHost();

        if ("vip".equals(target)) {
            BecomeVIPActivity.start(activity);
        } else if ("rewards".equals(target)) {
            RewardsActivity.start(activity);
        } else if ("settings".equals(target)) {
            SettingsActivity.start(activity);
        } else if ("notifications".equals(target)) {
            NotificationListActivity.start(activity);
        }
    }
}
