/*
 * Keeps a VPN session running between a TUN interface and a server. The constructor creates the
 * session for protocol 1 (datagram) or 2 (stream) and schedules a ping every second, and start()
 * launches the tunnel thread and the session. Control packets drive the state: the tunnel config
 * ends the handshake and marks Connected, pongs refresh lastPongTime, and a pong timeout or code 9
 * schedules a reconnect ten seconds later that replaces the session. The tunnel thread, the ping
 * and reconnect threads and the session callbacks all share the running, handshaking and
 * reconnectPending flags.
 */
package net.welrania.protoconfid.sdk;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class VpnConnection {
    /**
     * Replaced on every reconnect. The tunnel thread and the ping task read it from their own
     * threads.
     */
    private SecureConnection session;
    /**
     * Only stop() clears it, and nothing sets it back to true, so pings, the tunnel loop and
     * reconnects do not resume after stop().
     */
    private volatile boolean running = true;
    private ServerEndpoint server;
    private String threadName;
    private SocketProtector protector;

    /**
     * Single-thread schedulers that stop() shuts down.
     */
    private final ScheduledThreadPoolExecutor reconnectScheduler = (ScheduledThreadPoolExecutor)Executors.newScheduledThreadPool(1);
    /**
     * At most one reconnect is queued at a time. While this flag is set, pings stop and session
     * errors are ignored.
     */
    private final AtomicBoolean reconnectPending = new AtomicBoolean(false);
    private final ScheduledExecutorService pingScheduler = Executors.newScheduledThreadPool(1);
    /**
     * True until the session's tunnel config (control code 3) arrives; holds back the tunnel
     * thread and pings.
     */
    private volatile boolean handshaking = true;
    /**
     * Counts unverified packets during handshakes. It is never reset, so every handshake of this
     * object shares the same three retries.
     */
    private int retryCount;
    /**
     * 0 means no pong recorded yet, which disables the timeout check. It is set when the settings
     * are sent and on each pong.
     */
    private long lastPongTime;
    private JSONObject config;
    private int protocol;
    /**
     * Must be set through setTunnel before start().
     */
    protected TunnelThread tunnelThread;


    public void setTunnel(TunnelThread tunThread) {
        this.tunnelThread = tunThread;
    }

    public VpnConnection(SocketProtector protector, ServerEndpoint server, int proto, JSONObject config, String name) {
        this.retryCount = 0;
        this.lastPongTime = 0L;
        this.threadName = name;
        this.server = server;
        this.config = config;
        this.protocol = proto;
        this.protector = protector;
        // The session is created here, before start(), so an unknown proto throws from the
        // constructor.
        this.createSession(protector, proto, server, config);
        // Pings begin one second after construction but do nothing until the first handshake
        // completes.
        this.pingScheduler.scheduleAtFixedRate(new PingTask(), 1L, 1L, TimeUnit.SECONDS);
    }

    private void createSession(SocketProtector protector, int proto, ServerEndpoint server, JSONObject config) {
        switch(proto) {
            case 1:
                this.session = new DatagramSessionHandler(protector, this.threadName + "-Server", server, config);
                break;
            case 2:
                this.session = new StreamSessionHandler(protector, this.threadName + "-Server", server, config);
                break;
            default:
                throw new IllegalStateException("Invalid proto");
        }

        this.session.setAuthenticated(true);
    }

    public void start() {
        // Subclasses forward this to the service, so the client sees Connecting before any network
        // work starts.
        this.setState(VpnState.Connecting);
        this.tunnelThread.start();
        this.session.start();
    }

    /**
     * Replaces the session with a fresh one on the same endpoint and settings, which handshakes
     * again; does nothing after stop().
     */
    public synchronized void reconnect() {
        if (this.running) {
            Logger.debug("protoconfid", "Reconnect started");
            this.setState(VpnState.Connecting);
            // Pings stop until the new session's tunnel config arrives. The tunnel thread only
            // waited for the first handshake, so it keeps reading, and sendPacket hands frames to
            // whichever session is current.
            this.handshaking = true;
            if (this.session != null) {
                this.session.terminate();
                this.session = null;
            }

            this.createSession(this.protector, this.protocol, this.server, this.config);
            if (this.session != null) {
                this.session.start();
            }

            // Resets the timeout so the new session is not judged by the old session's last pong.
            // sendControl arms it again when the settings are sent.
            this.lastPongTime = 0L;
        }
    }

    /**
     * Called on a pong timeout or control code 9, and a call while one is already pending does
     * nothing. Example: if pongs stop at t, the ping at t + 20 s queues a reconnect that runs at t
     * + 30 s.
     */
    private synchronized void scheduleReconnect() {
        if (this.running) {
            if (!this.reconnectPending.get()) {
                Logger.debug("protoconfid", "Enqueing reconnect after 10");
                this.reconnectPending.set(true);
                this.reconnectScheduler.schedule(new ReconnectTask(), 10L, TimeUnit.SECONDS);
                this.setState(VpnState.Connecting);
            }
        }
    }

    private synchronized void cancelReconnect() {
        if (this.reconnectPending.get()) {
            Logger.debug("protoconfid", "Cancelled pending reconnect");
            this.reconnectPending.set(false);
            // Clearing the queue drops the queued ReconnectTask. If the task has already started,
            // its own check of the flag stops it.
            this.reconnectScheduler.getQueue().clear();
        }
    }

    protected abstract String getUsername();

    protected abstract String getPassword();

    protected abstract void setState(VpnState newState);

    protected abstract void setError(ErrorCode errorCode);

    protected abstract void onTunnelConfig(TunnelConfig tunnelConfig);

    /**
     * Recording a pong here arms the 20-second timeout, counted from when the settings are sent.
     * The ping task checks it only after the tunnel config has ended the handshake.
     */
    private void sendControl(SecureConnection session, JSONObject config) {
        session.sendControl((byte)1, config);
        this.recordPong();
    }

    protected void onUserAuthFailed() {
        this.setError(ErrorCode.UserAuthenticationFailed);
    }

    private void sendPacket(PacketBuffer buffer) {
        // Frames read while the session is being swapped in reconnect are dropped.
        if (this.session != null) {
            this.session.sendBuffer(buffer);
        }

    }

    /**
     * Example: during a handshake, the first three unverified packets with a positive code each
     * send control code 5 and the fourth sets HandshakeFailed. A code of 0 or less also sets
     * HandshakeFailed. After the handshake, any unverified packet sets MalformedControlPacket.
     */
    protected void onVerifyResult(boolean verified, PacketDecoder pkt) {
        if (verified) {
            this.onControlPacket(pkt.getCode(), pkt.getPayload());
        } else if (this.handshaking && pkt.getCode() > 0 && this.retryCount++ < 3) {
            if (this.session != null) {
                this.session.sendControl((byte)5, null);
            }
        } else {
            this.setError(this.handshaking ? ErrorCode.HandshakeFailed : ErrorCode.MalformedControlPacket);
        }

    }

    /**
     * Example: a 64-byte TunPacket writes 60 bytes starting at offset 4.
     */
    private void onDataPacket(PacketKind kind, byte[] buffer, int len) {
        if (kind == PacketKind.TunPacket) {
            // skip the 4-byte header in front of the tunnel packet
            this.tunnelThread.writePacket(buffer, 4, len - 4);
        } else {
            System.out.println("Received invalid packet from server of length " + len);
        }

    }

    private void onControlPacket(byte code, JSONObject payload) {
        switch(code) {
            // A config that fails to parse still ends the handshake and sets Connected, only
            // without a TUN interface.
            case 3:
                TunnelConfig tunnelConfig = TunnelConfig.parse(payload);
                if (tunnelConfig != null) {
                    this.onTunnelConfig(tunnelConfig);
                }

                this.handshaking = false;
                this.setState(VpnState.Connected);
                // A tunnel config that arrives after a reconnect also drops any reconnect that is
                // still queued.
                this.cancelReconnect();
                break;
            case 6:
                // Reports UserAuthenticationFailed, which disconnects through the service.
                this.onUserAuthFailed();
                break;
            case 8:
                this.recordPong();
                break;
            case 9:
                this.scheduleReconnect();
                break;
            default:
                Logger.info("protoconfid", "Received unsupported configuration packet: " + payload);
        }

    }

    private void recordPong() {
        this.lastPongTime = System.currentTimeMillis();
    }

    /**
     * Pending reconnects are cancelled first. Then running turns false, which ends the tunnel loop
     * and blocks new reconnects, and the ping and reconnect threads are shut down.
     */
    public void stop() {
        this.cancelReconnect();
        this.running = false;
        // Closing the tunnel thread runs onClose, so TunnelConnection closes the TUN descriptor
        // here.
        this.tunnelThread.close();
        this.session.stopRunning();
        this.pingScheduler.shutdownNow();
        this.reconnectScheduler.shutdownNow();
    }

    protected void onLog(String text) {
    }

    //region Ping Task
    private class PingTask implements Runnable {

        @Override
        public void run() {
            // Skipped after stop, during handshakes and while a reconnect is queued, so a pending
            // reconnect is not queued twice.
            if (running && !handshaking && !reconnectPending.get()) {
                long now = System.currentTimeMillis();
                long diff = now - lastPongTime;
                // Example: with the last pong at 100000 ms, the run at 120000 ms sees a diff of
                // 20000 and schedules a reconnect. A run at 119000 ms sends ping code 7 instead.
                if (lastPongTime > 0L && diff >= 20000L) {
                    Logger.info("protoconfid", "Pong timeout raised");
                    scheduleReconnect();
                } else {
                    session.sendControl((byte)7);
                }
            }
        }
    }
//endregion

    //region Reconnect Task
    private class ReconnectTask implements Runnable {

        public void run() {
            // Rechecks the flag so a cancelled reconnect does not run; once it runs, the new
            // session's errors are reported again.
            synchronized(reconnectPending) {
                // Holding the same lock as the handlers' onError means an error is judged either
                // before the flag is cleared or after the new session exists.
                if (reconnectPending.get()) {
                    reconnectPending.set(false);
                    reconnect();
                }

            }
        }
    }

    //endregion

    //region Tunnel Thread
    public abstract class TunnelThread extends Thread {
        private FileChannel channel;
        private FileInputStream input;
        private FileOutputStream output;
        private PacketBuffer buffer;
        private boolean closed;

        public TunnelThread(String name) {
            super(name);
            // The 16384-byte buffer holds the marker ints and one packet read.
            this.buffer = PacketBuffer.allocate(16384);
            this.closed = false;
        }

        protected void setStreams(TunnelConfig info, FileInputStream input, FileOutputStream output) {
            // A null stream reports TunCreateFailed and leaves the channel unset, so the tunnel
            // loop reads nothing.
            if (input != null && output != null) {
                this.input = input;
                this.channel = this.input.getChannel();
                this.output = output;
            } else {
                VpnConnection.this.setError(ErrorCode.TunCreateFailed);
            }

        }

        public void run() {
            // Thread.run with no Runnable does nothing, so all the work is below.
            super.run();

            // Any exception, including an interrupted sleep, ends the thread after it is printed.
            try {
                // Polls every 50 ms until the first handshake ends or stop() runs. Later
                // reconnects do not pause this thread.
                while(VpnConnection.this.handshaking && VpnConnection.this.running) {
                    Thread.sleep(50L);
                }

                while(VpnConnection.this.running) {
                    // Nothing is read until setStreams provides a channel.
                    if (this.channel != null) {
                        // the packet read from the tunnel is framed by two marker ints
                        this.buffer.clear();
                        this.buffer.putInt(ByteUtils.TUN_START);
                        // Reads into the backing buffer after the start marker, so the packet's
                        // first byte sits at index 4.
                        int len = this.channel.read(this.buffer.getByteBuffer());
                        // Empty reads and packets whose first byte is 0 are not sent, and the
                        // thread sleeps 3 ms before reading again. Example: a 60-byte read is sent
                        // as 4 + 60 + 4 = 68 bytes.
                        if (len > 0 && this.buffer.getByteAt(4) != 0) {
                            this.buffer.putInt(785228971);
                            this.buffer.flip();
                            VpnConnection.this.sendPacket(this.buffer);
                        } else {
                            Thread.sleep(3L);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes made before setStreams or after close are dropped, because output is null then.
         */
        public void writePacket(byte[] buffer, int offset, int length) {
            try {
                if (this.output != null) {
                    this.output.write(buffer, offset, length);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        public void close() {
            // Repeat calls do nothing. Each close has its own try so one failure does not skip the
            // rest, and nulling the streams stops later writes.
            if (!this.closed) {
                this.closed = true;

                try {
                    this.onClose();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (this.input != null) {
                        this.input.close();
                    }

                    this.input = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    if (this.output != null) {
                        this.output.close();
                    }

                    this.output = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        protected abstract void onClose() throws Exception;
    }
//endregion

    //region Datagram Session Handler
    private class DatagramSessionHandler extends DatagramConnection {
        /**
         * Settings sent as control code 1 once the session handshake completes.
         */
        private JSONObject config;

        public DatagramSessionHandler(SocketProtector protector, String name, ServerEndpoint server, JSONObject config) {
            super(protector, name, server);
            this.config = config;
        }

        protected String getToken() {
            return VpnConnection.this.getUsername();
        }

        protected String getSecret() {
            return VpnConnection.this.getPassword();
        }

        /**
         * Left empty because start or reconnect has already set Connecting.
         */
        protected void onSocketConnected(DatagramSocket socket) {
        }

        protected void logError(String text) {
            super.logError(text);
            VpnConnection.this.onLog(text);
        }

        protected void onHandshakeComplete() {
            // After these settings go out, the tunnel config (code 3) ends the handshake.
            VpnConnection.this.sendControl(this, this.config);
        }

        protected void onPacket(PacketKind kind, byte[] buffer, int len) {
            VpnConnection.this.onDataPacket(kind, buffer, len);
        }

        protected void onControlPacket(boolean verified, PacketDecoder pkt, byte[] buffer, int len) {
            VpnConnection.this.onVerifyResult(verified, pkt);
        }

        /**
         * Errors are ignored from the moment a reconnect is scheduled until it runs, or a tunnel
         * config or stop() cancels it, so session failures in that span do not end the connection.
         */
        protected void onError(ErrorCode errorCode) {
            synchronized(VpnConnection.this.reconnectPending) {
                if (VpnConnection.this.reconnectPending.get()) {
                    Logger.info("protoconfid", "Ignoring error " + errorCode + " while reconnect is pending...");
                    return;
                }

                VpnConnection.this.setError(errorCode);
            }
        }
    }
//endregion

    //region Stream Session Handler
    private class StreamSessionHandler extends TcpConnection {
        /**
         * Settings sent as control code 1 once the session handshake completes.
         */
        private JSONObject config;

        public StreamSessionHandler(SocketProtector protector, String name, ServerEndpoint server, JSONObject config) {
            super(protector, name, server);
            this.config = config;
        }

        protected String getToken() {
            return VpnConnection.this.getUsername();
        }

        protected String getSecret() {
            return VpnConnection.this.getPassword();
        }

        protected void onSocketConnected(Socket socket) {
        }

        protected void logError(String text) {
            super.logError(text);
            VpnConnection.this.onLog(text);
        }

        protected void onHandshakeComplete() {
            VpnConnection.this.sendControl(this, this.config);
        }

        protected void onPacket(PacketKind kind, byte[] buffer, int len) {
            VpnConnection.this.onDataPacket(kind, buffer, len);
        }

        protected void onControlPacket(boolean verified, PacketDecoder pkt, byte[] buffer, int len) {
            VpnConnection.this.onVerifyResult(verified, pkt);
        }

        /**
         * Same rule as DatagramSessionHandler.onError: errors are dropped while a reconnect is
         * pending.
         */
        protected void onError(ErrorCode errorCode) {
            synchronized(VpnConnection.this.reconnectPending) {
                if (VpnConnection.this.reconnectPending.get()) {
                    Logger.info("protoconfid", "Ignoring error " + errorCode + " while reconnect is pending...");
                    return;
                }

                VpnConnection.this.setError(errorCode);
            }
        }
    }
//endregion
}
