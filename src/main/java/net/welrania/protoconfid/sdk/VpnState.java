/*
 * Connection states that ProtoVpnService reports to its bound client and accepts from it.
 */
package net.welrania.protoconfid.sdk;

public enum VpnState {
    Disconnected,
    Connecting,
    Connected
}
