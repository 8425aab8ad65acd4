package net.welrania.free.vpn.proxy.client.ui.fragments;

/**
 * Implemented by activities hosting the VIP offer, which reports its outcome through these calls.
 */
public interface ProgressCallbacks
{
    void onUserSubscribed(boolean showVipSnackbar);

    void onSubscriptionRejected();

    void onHaveAnAccountClicked();
}
