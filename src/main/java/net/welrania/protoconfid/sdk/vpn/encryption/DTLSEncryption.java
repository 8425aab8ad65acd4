/*
 * Maps each abstract operation to a native method and adds three native methods of its own:
 * context creation from a config byte array, a per-client init-finished check, and destroy. Only
 * context creation is synchronized, so concurrent calls to it on one instance run one at a time.
 */
package net.welrania.protoconfid.sdk.vpn.encryption;

import java.nio.ByteBuffer;

public class DTLSEncryption extends BaseSSLEncryption {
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
