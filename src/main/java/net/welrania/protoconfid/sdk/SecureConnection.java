/*
 * Runs one TLS-encrypted connection to a server on its own thread: it connects with retries, does
 * the handshake, runs a read loop that decrypts and classifies packets, then shuts down.
 * Subclasses supply the channel, crypto provider, credentials and packet handlers through the
 * abstract methods. The instance registers with ConnectionMonitor at start. An expired session or
 * an explicit retry() stops the read loop, and run() then starts another session, with at most
 * five sessions in all. inBuffer serves every read and outBuffer every write, and cleanup releases
 * both.
 */
package net.welrania.protoconfid.sdk;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ByteChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.spi.AbstractSelectableChannel;

import net.welrania.protoconfid.sdk.vpn.encryption.BaseSSLEncryption;
import net.welrania.protoconfid.sdk.vpn.encryption.SSLHandshakeCallback;

import org.json.JSONObject;

/**
 * The bound lets one field hold either a SocketChannel or a DatagramChannel: it must be selectable
 * so blocking mode can be switched, and a byte channel so it can be read and written.
 */
public abstract class SecureConnection<T extends AbstractSelectableChannel & ByteChannel & ScatteringByteChannel & GatheringByteChannel> extends Thread implements SSLHandshakeCallback {

    protected T channel;


    protected long sslClientId;
    protected PacketBuffer inBuffer = PacketBuffer.allocate(16384);
    protected PacketBuffer outBuffer = PacketBuffer.allocate(16384);

    protected boolean running = true;

    private boolean authenticated = false;
    private int retryCount = 0;
    private boolean retryPending = false;
    private boolean sessionActive = false;
    /**
     * Wall-clock milliseconds after which ConnectionMonitor calls retry(); it stays 0 until a
     * handshake succeeds.
     */
    private long sessionExpiry = 0;


    protected SocketProtector protector;

    protected ServerEndpoint server;

    public SecureConnection(SocketProtector protector, String name, ServerEndpoint server){
        super(name);
        this.protector = protector;
        this.server = server;
    }

    /**
     * After creating the client id, tries connectSocket five times, sleeping 0.5, 1, 1.5, 2 and
     * 2.5 seconds after each failure, 7.5 seconds in all when every attempt fails.
     */
    protected boolean connect(){
        if(server == null){
            return false;
        }

        try {
            this.sslClientId = this.getCrypto().createSSLClientId(this.server.getDisplayName());
            if (this.sslClientId < 0) {
                logError("createSSLClientId returned " + sslClientId + ", init failed.");
            }
        } catch (Exception e) {
            logError("createSSLClientId failed: " + e);
            e.printStackTrace();
        }
        if(sslClientId < 0) {
            return false;
        }
        // Reset because stopRunning, called by retry(), cleared it to end the previous read loop.
        running = true;
        for (int i = 0; i < 5; i++) {
            if (connectSocket()) {
                return true;
            }
            long delayMillis = (long)(0.5 * (i + 1) * 1000.0);
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Reads the non-blocking channel for up to 20 seconds and passes each read to doHandshake,
     * which gets this object as its callback, so its output goes out through onWriteHandshakeData.
     * A negative result fails, a positive one completes, and zero waits 100 ms and reads again.
     * Success marks the session active, which arms the monitor's expiry check.
     */
    protected boolean performHandshake(T socket){
        // Set first because handshake output is written through writeRaw, which sends nothing
        // while channel is null.
        channel = socket;
        running = true;
        try {
            // Start the TLS handshake, by trying to read the first packet
            socket.configureBlocking(false);
            boolean handshake_complete = false;
            long beginTime = System.currentTimeMillis();
            long timeoutValue = 20000;
            ByteBuffer bbuf = ByteBuffer.allocateDirect(65536);
            while((beginTime + timeoutValue) - System.currentTimeMillis() > 0) {
                bbuf.clear();
                int rc = socket.read(bbuf);
                bbuf.flip();
                if(rc == -1) {
                    return false;
                }
                int rm = bbuf.remaining();
                if(rc != rm) {
                    Logger.debug("protoconfid", "received != remaining " + rc + " != " + rm);
                }
                int res = this.getCrypto().doHandshake(sslClientId, bbuf, rc, this);
                if(res < 0) {
                    logError("TLS handshake failed with SSL ERROR: " + this.getCrypto().getLastErrorString());
                    return false;
                }
                handshake_complete = res > 0;
                if(handshake_complete) {
                    break;
                }
                Thread.sleep(100);
            }
            socket.configureBlocking(true);
            if(!handshake_complete) {
                Logger.info("protoconfid", "TLS handshake timeout...");
                return false;
            }
            onHandshakeComplete();
            markSessionActive();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logError("TLS handshake failed with exception: " + e);
            return false;
        }
    }

    @Override
    public void onWriteHandshakeData(byte[] handshakedata){
        writeRaw(handshakedata, handshakedata.length);
    }

    protected void logError(String error){
        Logger.error("protoconfid", error);
    }

    /**
     * One read-decrypt-dispatch step, repeated by runSession while running is true. A negative
     * read count becomes a SocketException that ends the loop, and an empty read sleeps 5 ms
     * instead of spinning. IOExceptions are rethrown, and are printed first unless the message
     * contains "Socket closed".
     */
    protected void receiveOnce() throws Exception{
        try {
            inBuffer.clear();
            if (channel.read(inBuffer.getByteBuffer()) < 0) {
                throw new SocketException("Socket closed by peer");
            }
            inBuffer.flip();

            if (inBuffer.remaining() > 0) {
                byte[] rawPacket = this.getCrypto().decrypt(sslClientId, inBuffer);
                if (rawPacket != null && rawPacket.length > 0) {
                    dispatchPacket(rawPacket, rawPacket.length);
                }

            } else {
                Thread.sleep(5);
            }
        } catch(IOException e){
            String eMsg = e.getMessage();
            if(eMsg == null || !eMsg.contains("Socket closed")){
                e.printStackTrace();
            }
            throw e;
        }
    }

    /**
     * Tests for a control packet before a tun packet. Unknown bytes go to onUnknownPacket, where
     * TcpConnection reassembles split control packets, and tun packets go to onPacket. A control
     * packet is parsed: codes 10 to 13 become errors only when verified, other verified codes
     * reach onControlPacket, and an unverified packet is reported as SignatureInvalid even if
     * parse failed.
     */
    protected void dispatchPacket(byte[] buffer, int length){
        PacketKind packetKind = PacketKind.Unknown;

        if(ByteUtils.isControlPacket(buffer, length)) {
            packetKind = PacketKind.ControlPacket;
        } else if (ByteUtils.isTunPacket(buffer, length)) {
            packetKind = PacketKind.TunPacket;
        }

        if(packetKind == PacketKind.Unknown) {
            onUnknownPacket(buffer, length);
        }
        else if(packetKind == PacketKind.ControlPacket) {
            PacketDecoder decoder = new PacketDecoder(buffer);
            boolean parsed = decoder.parse(buffer, length);
            if (decoder.isVerified()) {
                byte code = decoder.getCode();
                switch (code) {
                    case 10: // invalid signature
                        this.onError(ErrorCode.SignatureInvalid);
                        break;
                    case 11: // invalid token
                        this.onError(ErrorCode.InvalidToken);
                        break;
                    case 12: // invalid checksum
                        this.onError(ErrorCode.InvalidChecksum);
                        break;
                    case 13: // request too old
                        this.onRequestTooOld();
                        break;
                    default:
                        onControlPacket(parsed, decoder, buffer, length);
                }
            } else {
                this.onError(ErrorCode.SignatureInvalid);
            }
        } else {
            onPacket(packetKind, buffer, length);
        }
    }


    protected void onRequestTooOld(){
        Logger.error("protoconfid", "Received request too old...");
    }

    public synchronized void sendBuffer(PacketBuffer buffer){
        if (buffer == null) {
            return;
        }
        byte[] encrypted = this.getCrypto().encrypt(sslClientId, buffer);
        if(encrypted != null){
            writeRaw(encrypted, encrypted.length);
        }
    }

    /**
     * sendControl writes plaintext into outBuffer, and this method then overwrites it with the
     * ciphertext; that works because encrypt has already returned a separate byte array before the
     * clear. Write failures are printed, not rethrown.
     */
    public void writeRaw(byte[] buffer, int length){
        if(outBuffer == null || channel == null) {
            return;
        }
        try {
            outBuffer.clear();
            outBuffer.putBytesRange(buffer, 0, length);
            outBuffer.flip();
            channel.write(outBuffer.getByteBuffer());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sessions repeat while retry() has set retryPending and retryCount is below five. The first
     * session plus the retries counted 1 to 4 make at most five; the fifth retry() leaves
     * retryCount at 5, so the loop stops and shutdown runs once here.
     */
    @Override
    public void run() {
        super.run();

        registerSelf();
        runSession();
        while(retryCount < 5 && retryPending){
            Logger.error("protoconfid", this.getName() + " - Retry " + retryCount + " raised, retrying request...");
            retryPending = false;
            runSession();
        }
        shutdown();
    }

    private void runSession(){
        if(!connect()) {
            onError(ErrorCode.ConnectionFailed);
            return;
        }

        // Authenticated connections leave the monitor, so session expiry no longer triggers
        // retry() for them.
        if(authenticated){
            unregisterSelf();
        }

        try {
            while(running) {
                receiveOnce();
            }
        } catch (AsynchronousCloseException e){
            // channel closed while reading, normal shutdown
        } catch (SocketException e){
            Logger.error("protoconfid", "SocketException " + e.getMessage());
            // Errors are reported only while running is true, so a read ended by stopRunning, or
            // by terminate closing the channel, stays silent.
            if(running) {
                onError(ErrorCode.SocketException);
            }
        } catch (Exception e){
            e.printStackTrace();
            if(running) {
                onError(ErrorCode.SocketException);
            }
        }
    }

    public synchronized void sendControl(byte controlCode){
        sendControl(controlCode, null);
    }

    /**
     * Any exception, including an encoding failure, is printed and dropped; once cleanup has
     * released outBuffer, nothing is sent.
     */
    public synchronized void sendControl(byte controlCode, JSONObject payload) {
        if(outBuffer == null){
            return;
        }
        try {
            PacketWriter.writePacket(getToken(), getSecret(), controlCode, this.authenticated, payload, outBuffer);
            sendBuffer(outBuffer);
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    protected void closeSocket(){
        this.getCrypto().destroySSLClient(sslClientId);
        sslClientId = -1;

        try {
            if (channel != null) {
                channel.close();
            }
            channel = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void shutdown(){
        cleanup(true);
    }

    /**
     * Control code 9 goes out before closeSocket and the buffer release, because it needs both. It
     * is sent only for authenticated connections and only when sendPolite is true, which terminate
     * does not pass. Afterwards sendControl and writeRaw return without sending.
     */
    protected void cleanup(boolean sendPolite){
        unregisterSelf();

        if(authenticated && sendPolite){
            sendControl((byte)9, null);
        }
        closeSocket();
        if(inBuffer != null){
            inBuffer.release();
        }
        inBuffer = null;
        if(outBuffer != null){
            outBuffer.release();
        }
        outBuffer = null;
    }

    public void stopRunning() {
        if(!running){
            return;
        }
        running = false;
    }

    public void terminate(){
        stopRunning();
        cleanup(false);
    }

    private void registerSelf(){
        ConnectionMonitor.getInstance().register(this);
    }

    private void unregisterSelf(){
        ConnectionMonitor.getInstance().unregister(this);
    }

    protected abstract BaseSSLEncryption getCrypto();
    protected abstract boolean connectSocket();
    protected abstract void onUnknownPacket(byte[] buffer, int length);
    protected abstract void onControlPacket(boolean parsed, PacketDecoder packet, byte[] buffer, int length);
    protected abstract void onPacket(PacketKind kind, byte[] buffer, int length);
    protected abstract void onError(ErrorCode errorCode);
    protected abstract String getToken();
    protected abstract String getSecret();
    protected abstract void onHandshakeComplete();

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public long getSessionExpiry(){
        return sessionExpiry;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * Expiry is 30 seconds plus RandomUtils.randomInt(100, 900) ms from now; with now at 1,000,000
     * and a random value of 500 it is 1,030,500.
     */
    public void markSessionActive(){
        sessionActive = true;
        sessionExpiry = System.currentTimeMillis() + 30000 + (RandomUtils.randomInt(100, 900));
    }

    /**
     * Clearing sessionActive makes the monitor skip this connection until the next handshake.
     * Below five counted retries it flags a new session for run(); otherwise it shuts down at once
     * on the caller's thread. Either way, stopRunning ends the current read loop.
     */
    public void retry(){
        sessionActive = false;
        if(retryCount < 5){
            retryPending = true;
            retryCount++;
        } else {
            retryPending = false;
            shutdown();
        }
        stopRunning();
    }
}
