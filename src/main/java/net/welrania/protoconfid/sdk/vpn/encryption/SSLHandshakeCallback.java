/*
 * The callback type that doHandshake accepts, given handshake data as a byte array.
 */
package net.welrania.protoconfid.sdk.vpn.encryption;

public interface SSLHandshakeCallback {
    void onWriteHandshakeData(byte[] handshakeData);
}
