/*
 * Implements the abstract API entirely in native code and adds createSSLContext, which takes a
 * config byte array, isInitFinished, which takes a client id, and destroy, which takes no
 * arguments. Only createSSLContext holds the instance lock, so it never runs concurrently with
 * itself on one instance.
 */
package net.welrania.protoconfid.sdk.vpn.encryption;

import java.nio.ByteBuffer;

public class SSLEncryption extends BaseSSLEncryption {
    // Create a new SSL context with the provided config
    public synchronized native long createSSLContext(byte[] config);
    @Override
    public native long createSSLClientId(String serverName);
    @Override
    public native boolean destroySSLClient(long clientId);
    @Override
    public native int doHandshake(long clientId, ByteBuffer handshakeData, int handshakeLength, SSLHandshakeCallback sslHandshakeCallback);
    // Encrypt data
    @Override
    public native byte[] encrypt(long clientId, ByteBuffer data, int dataLength);
    // Decrypt data
    @Override
    public native byte[] decrypt(long clientId, ByteBuffer data, int dataLength);

    public native boolean isInitFinished(long clientId);

    @Override
    public native String getLastErrorString();

    public native void destroy();
}
