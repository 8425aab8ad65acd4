/*
 * Opens a UDP channel for SecureConnection, protects the underlying socket through the
 * SocketProtector before connecting, and runs the shared TLS handshake using the datagram crypto
 * provider. On success the socket is left blocking with a 30-second timeout; on failure or
 * exception the channel is closed and false is returned, and connect() tries again. Packets
 * SecureConnection cannot classify are passed to onPacket as PacketKind.Unknown.
 */
package net.welrania.protoconfid.sdk;

import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.channels.DatagramChannel;

import net.welrania.protoconfid.sdk.vpn.encryption.BaseSSLEncryption;
import net.welrania.protoconfid.sdk.vpn.encryption.CryptoProvider;

public abstract class DatagramConnection extends SecureConnection {


    public DatagramConnection(SocketProtector protector, String tag, ServerEndpoint server){
        super(protector, tag, server);
    }

    @Override
    protected BaseSSLEncryption getCrypto() {
        return CryptoProvider.getDatagramCrypto();
    }

    @Override
    protected boolean connectSocket() {
        DatagramChannel socket = null;
        try{
            socket = DatagramChannel.open();
            DatagramSocket datagramSocket = socket.socket();
            protector.protectDatagramSocket(datagramSocket);
            socket.connect(server.getSocketAddress());
            // The ten-second timeout is replaced by 30 seconds only after a successful handshake.
            datagramSocket.setSoTimeout(10000);

            onSocketConnected(datagramSocket);

            boolean handshake_ok = performHandshake(socket);
            if(handshake_ok) {
                datagramSocket.setSoTimeout(30000);
                socket.configureBlocking(true);
            } else {
                socket.close();
            }
            return handshake_ok;
        } catch (Exception e){
            e.printStackTrace();
            logError("Connect failed with exception:" + e);
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    /**
     * Hook for subclasses, called after connecting and before the handshake; does nothing by
     * default.
     */
    protected void onSocketConnected(DatagramSocket socket) {

    }

    @Override
    protected void onUnknownPacket(byte[] buffer, int length) {
        onPacket(PacketKind.Unknown, buffer, length);
    }
}
