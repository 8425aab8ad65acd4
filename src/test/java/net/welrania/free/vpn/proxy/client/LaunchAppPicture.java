package net.welrania.free.vpn.proxy.client;

import org.robolectric.annotation.GraphicsMode;

/**
 * The start command with pictures (mvn -B test -Dtest=LaunchAppPicture): as LaunchApp, and each
 * printed screen is also saved as target/screen-N.png. Robolectric draws natively only on x86_64.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchAppPicture extends LaunchApp {
    @Override
    protected boolean drawsPictures() {
        return true;
    }
}
