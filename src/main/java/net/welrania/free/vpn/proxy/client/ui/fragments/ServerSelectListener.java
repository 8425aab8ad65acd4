package net.welrania.free.vpn.proxy.client.ui.fragments;

import net.welrania.protoconfid.sdk.ServerInfo;

/**
 * Implemented by activities hosting ServerListFragment; receives the server the user picked.
 */
public interface ServerSelectListener
{
    void onServerSelected(ServerInfo server);
}
