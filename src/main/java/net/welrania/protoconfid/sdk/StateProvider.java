/*
 * Exposes the current VPN state, and ProtoVpnService implements it.
 */
package net.welrania.protoconfid.sdk;

public interface StateProvider {
    VpnState getState();
}
