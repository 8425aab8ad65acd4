/*
 * Opens a TCP channel for SecureConnection, protects the socket before a 10-second connect, and
 * runs the shared TLS handshake with the stream crypto provider. A single TCP read can hold part
 * of a control packet, several packets, or an HTTP reply. onUnknownPacket therefore scans the
 * decrypted bytes for packet starts and measures each packet, then either dispatches it whole or
 * collects its pieces in fragmentBuffer across calls. An HTTP/1.1 reply triggers retry(), and
 * shutdown also releases fragmentBuffer.
 */
package net.welrania.protoconfid.sdk;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.nio.channels.SocketChannel;

import net.welrania.protoconfid.sdk.vpn.encryption.BaseSSLEncryption;
import net.welrania.protoconfid.sdk.vpn.encryption.CryptoProvider;

public abstract class TcpConnection extends SecureConnection {


    private static final byte[] httpMarker = "HTTP".getBytes();
    private static final byte[] httpVersionMarker = "/1.1".getBytes();
    private PacketBuffer fragmentBuffer = PacketBuffer.allocate(16384);
    /**
     * These three fields persist across reads while a packet is split; a remaining count of -1
     * means no packet is pending.
     */
    private boolean reassembling = false;
    private int fragmentCount = 0;
    private int fragmentBytesRemaining = -1;

    public TcpConnection(SocketProtector protector, String tag, ServerEndpoint server){
        super(protector, tag, server);
    }

    @Override
    protected BaseSSLEncryption getCrypto() {
        return CryptoProvider.getStreamCrypto();
    }

    @Override
    protected boolean connectSocket() {
        SocketChannel socket = null;
        try{
            socket = SocketChannel.open();
            Socket plainSocket = socket.socket();
            protector.protectSocket(plainSocket);
            plainSocket.connect(server.getSocketAddress(), 10000);
            plainSocket.setSoTimeout(10000);

            onSocketConnected(plainSocket);

            boolean handshake_ok = performHandshake(socket);
            if(handshake_ok) {
                plainSocket.setSoTimeout(30000);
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

    protected void onSocketConnected(Socket socket) {

    }

    /**
     * Input of fewer than 4 bytes is dropped. While reassembling, each call adds at most the bytes
     * still lacking; a complete packet is dispatched as ControlPacket, and any surplus is fed back
     * through this method. The 30th continuation call discards the pending packet, because
     * fragmentCount is compared before it is incremented.
     */
    @Override
    protected void onUnknownPacket(byte[] buffer, int length) {
        Logger.debug("protoconfid", "onUnknownPacketReceivedFromServer " + new String(buffer));
        if(buffer == null || length < 4){
            return;
        }
        try {
            if(reassembling){
                if(fragmentCount++ > 28){
                    Logger.error("protoconfid", "Discarding fragmented packet after " + fragmentCount + " fragments.");
                    fragmentCount = 0;
                    reassembling = false;
                    return;
                }

                // Only the bytes this packet still lacks belong to it; the rest starts the next one.
                int taken = Math.min(length, fragmentBytesRemaining);
                if(fragmentBytesRemaining > 0) {
                    fragmentBuffer.putBytesRange(buffer, 0, taken);
                    fragmentBytesRemaining -= taken;
                }

                if(fragmentBytesRemaining == 0){
                    fragmentBytesRemaining = -1;
                    fragmentCount = 0;
                    reassembling = false;
                    fragmentBuffer.flip();
                    int frl = fragmentBuffer.remaining();
                    byte[] fragmentBytes = new byte[frl];
                    fragmentBuffer.getBytes(fragmentBytes, 0, frl);
                    onPacket(PacketKind.ControlPacket, fragmentBytes, frl);
                    if(taken < length){
                        onUnknownPacket(Arrays.copyOfRange(buffer, taken, length), length - taken);
                    }
                    return;
                }

                if(fragmentBytesRemaining < 0){
                    Logger.error("protoconfid", "Discarding fragmented packet, because of invalid data size.");
                    // invalid negative data size
                    return;
                }
            } else {
                // check for http
                boolean checkForHttpVersion = false;
                // Steps by 4 and stops 4 bytes short of the end, so packet starts and HTTP markers
                // are found only at offsets 0, 4, 8 and so on.
                for (int i = 0; i < length - 4; i += 4){
                    if(ByteUtils.isPacketStart(buffer, i)){
                        // check packet size
                        int packetBodyLength = PacketDecoder.getPacketLength(buffer, i, length);
                        if(packetBodyLength >= 0){
                            // Counts 4 bytes past the payload end that getPacketLength leaves out.
                            // Example: a body of 200 at i 0 makes 204; a 150-byte read leaves 54
                            // for later calls, while a 250-byte read dispatches 204 bytes and
                            // feeds back 46.
                            int realPacketLength = packetBodyLength + 4;
                            fragmentBuffer.clear();
                            int lr = length - i;
                            if(lr >= realPacketLength){
                                // single packet, dispatch directly; bytes after it start the next one
                                fragmentBuffer.putBytesRange(buffer, i, realPacketLength);
                                fragmentBuffer.flip();
                                int frl = fragmentBuffer.remaining();
                                byte[] fragmentBytes = new byte[frl];
                                fragmentBuffer.getBytes(fragmentBytes, 0, frl);
                                onPacket(PacketKind.ControlPacket, fragmentBytes, frl);
                                if(lr > realPacketLength){
                                    onUnknownPacket(Arrays.copyOfRange(buffer, i + realPacketLength, length), lr - realPacketLength);
                                }
                                return;
                            } else {
                                // fragment packet, reassemble
                                reassembling = true;
                                fragmentCount = 0;
                                fragmentBytesRemaining = realPacketLength - lr;
                                fragmentBuffer.putBytesRange(buffer, i, lr);
                                return;
                            }
                        }
                    } else if(checkForHttpVersion){
                        checkForHttpVersion = !ByteUtils.matchesAt(httpVersionMarker, buffer, i);
                        if(!checkForHttpVersion){
                            // received an HTTP response, so packet received by server was malformed.
                            Logger.debug("protoconfid", "Received HTTP response, so packet received by server was malformed. Retrying...");
                            retry();
                            return;
                        }
                    } else {
                        checkForHttpVersion = ByteUtils.matchesAt(httpMarker, buffer, i);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            Logger.error("protoconfid", "Discarding packet because of exception.");
        }
    }


    /**
     * Releases fragmentBuffer after the base shutdown; terminate() calls cleanup directly, so it
     * does not pass through here.
     */
    @Override
    protected void shutdown(){
        super.shutdown();
        if(fragmentBuffer != null){
            fragmentBuffer.release();
        }
        fragmentBuffer = null;
    }
}
