package net.welrania.free.vpn.proxy.client.ui.fragments;

/**
 * Implemented by activities hosting LoginFragment; called once the login went through.
 */
public interface LoginSuccessListener
{
    void onLoginSuccess();
}
