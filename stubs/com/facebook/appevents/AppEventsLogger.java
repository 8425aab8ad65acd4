// Stand-in for the Facebook SDK's AppEventsLogger: app activations are reported to no one.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
