/*
 * Runs SdkInitializer.init as soon as the base context is attached, before the application's
 * onCreate.
 */
package net.welrania.protoconfid.sdk;

import android.app.Application;
import android.content.Context;

public class ProtoApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        SdkInitializer.init(this);
    }
}
