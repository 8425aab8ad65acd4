/*
 * Defines an abstract encryption API in which createSSLClientId returns a long client id, and
 * every other per-client method (destroy, handshake, encrypt, decrypt) takes that id back.
 */
package net.welrania.protoconfid.sdk.vpn.encryption;

import java.nio.ByteBuffer;

import net.welrania.protoconfid.sdk.PacketBuffer;

public abstract class BaseSSLEncryption {
    public abstract long createSSLClientId(String serverName);
    public abstract boolean destroySSLClient(long clientId);
    public abstract int doHandshake(long clientId, ByteBuffer handshakeData, int handshakeLength, SSLHandshakeCallback sslHandshakeCallback);
    // Encrypt data
    public abstract byte[] encrypt(long clientId, ByteBuffer data, int dataLength);
    // Decrypt data
    public abstract byte[] decrypt(long clientId, ByteBuffer data, int dataLength);

    public abstract String getLastErrorString();

    /**
     * The PacketBuffer overloads pass the buffer's ByteBuffer, with its remaining count as the
     * length, so subclasses only implement the ByteBuffer forms.
     */
    public byte[] encrypt(long clientId, PacketBuffer packetBuffer){
        return encrypt(clientId, packetBuffer.getByteBuffer(), packetBuffer.remaining());
    }

    public byte[] decrypt(long clientId, PacketBuffer packetBuffer){
        return decrypt(clientId, packetBuffer.getByteBuffer(), packetBuffer.remaining());
    }
}
