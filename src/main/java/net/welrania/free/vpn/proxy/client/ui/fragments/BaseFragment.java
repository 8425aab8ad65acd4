package net.welrania.free.vpn.proxy.client.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.vpn.VpnConnectionManager;
import net.welrania.protoconfid.sdk.MainNavigator;

/**
 * Base of the main screen's fragments: reaches the hosting MainActivity, its navigator and ads;
 * every helper does nothing, or returns null or false, outside a MainActivity.
 */
public class BaseFragment extends Fragment
{
    public MainActivity getMainActivity()
    {
        FragmentActivity activity = getActivity();

        return (activity instanceof MainActivity) ? (MainActivity) activity : null;
    }

    public VpnConnectionManager getVpnManager()
    {
        MainActivity activity = getMainActivity();

        return (activity == null) ? null : activity.getVpnManager();
    }

    /**
     * True while the activity has an interstitial ready to show.
     */
    public boolean isAdLoaded()
    {
        MainActivity activity = getMainActivity();

        return activity != null && activity.isAdLoaded();
    }

    /**
     * Shows the secondary interstitial, as on a return to the main screen.
     */
    public void maybeShowAdOnResume()
    {
        MainActivity activity = getMainActivity();

        if (activity != null)
            activity.maybeShowAdOnResume();
    }

    /**
     * Shows the primary interstitial.
     */
    public void maybeShowAd()
    {
        MainActivity activity = getMainActivity();

        if (activity != null)
            activity.maybeShowAd();
    }

    /**
     * Hands a navigation event to the activity's navigator.
     */
    public void dispatchNavEvent(MainNavigator.NavEvent event)
    {
        MainActivity activity = getMainActivity();

        if (activity != null && activity.getNavigator() != null)
            activity.getNavigator().dispatchEvent(event);
    }
}
