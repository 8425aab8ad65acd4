package net.welrania.protoconfid.sdk;

import android.app.Activity;

import java.util.HashMap;

/**
 * Notes a rewarded video watched to the end. The coins themselves are credited by the server, which
 * hears from the ad network; here the event is only logged.
 */
public class RewardTracker {

    public static void grantReward(Activity activity, final String provider) {
        Analytics.logEvent("rewarded_video_completed", new HashMap<String, String>() {{
            put("provider", provider);
        }});
    }
}
