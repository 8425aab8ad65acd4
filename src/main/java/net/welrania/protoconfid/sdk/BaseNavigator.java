/*
 * Base for navigation handlers: a subclass turns each MainNavigator.NavEvent into a screen change,
 * and the protected helpers forward to the host navigator, doing nothing or returning null when no
 * host was given.
 */
package net.welrania.protoconfid.sdk;

import android.support.v4.app.Fragment;

import net.welrania.free.vpn.proxy.client.ui.MainActivity;

public abstract class BaseNavigator {
    protected MainNavigator host;

    public BaseNavigator(MainNavigator mainNavigator) {
        this.host = mainNavigator;
    }

    public abstract void handleEvent(MainNavigator.NavEvent ev);

    protected MainActivity getActivity() {
        return host == null ? null : host.getActivity();
    }

    protected void showLoginPrompt() {
        if (host != null)
            host.showContinueDialog();
    }

    protected void showFragment(Fragment fragment) {
        if (host != null)
            host.slideToFragment(fragment);
    }
}
