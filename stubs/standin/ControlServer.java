// Stand-in for the VPN provider's control server: TLS over TCP and DTLS over UDP on one loopback
// port, speaking the app's packet format; the answers come from ControlState.
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public class ControlServer {
    private final ControlState state;
    private final SSLContext tls;
    private final SSLContext dtls;
    private ServerSocket tcp;
    private DatagramChannel udp;
    private final Map<SocketAddress, DtlsPeer> peers = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    public ControlServer(ControlState state) throws Exception {
        this.state = state;
        this.tls = Keys.serverContext("TLS");
        this.dtls = Keys.serverContext("DTLS");
        // The JDK's TLS tables are set up now, with the JVM's own security providers.
        tls.createSSLEngine();
        dtls.createSSLEngine();
    }

    /** Binds TCP and UDP on one free loopback port and starts serving; returns the port. */
    public int start() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        for (int attempt = 0; ; attempt++) {
            tcp = tls.getServerSocketFactory().createServerSocket(0, 50, loopback);
            try {
                udp = DatagramChannel.open();
                udp.bind(new InetSocketAddress(loopback, tcp.getLocalPort()));
                break;
            } catch (java.net.BindException e) {
                tcp.close();
                if (attempt > 20) throw e;
            }
        }
        ((SSLServerSocket) tcp).setEnabledProtocols(new String[] {"TLSv1.2", "TLSv1.3"});
        daemon("control-tcp", this::acceptLoop);
        daemon("control-udp", this::datagramLoop);
        return tcp.getLocalPort();
    }

    public int getPort() {
        return tcp.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            tcp.close();
            udp.close();
        } catch (Exception ignored) {
        }
    }

    private static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (running) {
            try {
                SSLSocket socket = (SSLSocket) tcp.accept();
                daemon("control-conn", () -> serveStream(socket));
            } catch (Exception e) {
                if (running) e.printStackTrace();
            }
        }
    }

    /** A TLS stream carries packets back to back; each is cut out by its own length fields. */
    private void serveStream(SSLSocket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ControlSession session = new ControlSession(state, reply -> {
                synchronized (out) {
                    out.write(reply);
                    out.flush();
                }
            });
            byte[] buf = new byte[65536];
            int filled = 0;
            while (running && !session.isClosed()) {
                int n = in.read(buf, filled, buf.length - filled);
                if (n < 0) break;
                filled += n;
                int used;
                while (filled > 0 && (used = Packets.frameLength(buf, filled)) > 0) {
                    byte[] packet = java.util.Arrays.copyOf(buf, used);
                    System.arraycopy(buf, used, buf, 0, filled - used);
                    filled -= used;
                    session.onPacket(packet);
                }
                if (filled > 0 && Packets.frameLength(buf, filled) < 0) {
                    filled = 0; // not a packet of ours: drop it
                }
            }
        } catch (Exception e) {
            if (running) System.err.println("control-tcp: " + e);
        }
    }

    private void datagramLoop() {
        ByteBuffer in = ByteBuffer.allocate(65536);
        while (running) {
            try {
                in.clear();
                SocketAddress from = udp.receive(in);
                in.flip();
                DtlsPeer peer = peers.computeIfAbsent(from, this::newPeer);
                peer.onDatagram(in);
            } catch (Exception e) {
                if (running) System.err.println("control-udp: " + e);
            }
        }
    }

    private DtlsPeer newPeer(SocketAddress address) {
        try {
            return new DtlsPeer(address);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One DTLS association: an SSLEngine driven by the datagrams of one client address. */
    private class DtlsPeer {
        private final SocketAddress address;
        private final SSLEngine engine;
        private final ControlSession session;
        private final ByteBuffer app = ByteBuffer.allocate(65536);
        private final ByteBuffer net = ByteBuffer.allocate(65536);

        DtlsPeer(SocketAddress address) throws Exception {
            this.address = address;
            this.engine = dtls.createSSLEngine();
            engine.setUseClientMode(false);
            engine.beginHandshake();
            this.session = new ControlSession(state, this::send);
        }

        /** A datagram may carry several records (a client's whole flight); each unwrap takes one. */
        synchronized void onDatagram(ByteBuffer datagram) throws Exception {
            while (datagram.hasRemaining()) {
                app.clear();
                SSLEngineResult result = engine.unwrap(datagram, app);
                if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                    peers.remove(address);
                    return;
                }
                handshake();
                app.flip();
                if (app.hasRemaining()) {
                    byte[] packet = new byte[app.remaining()];
                    app.get(packet);
                    session.onPacket(packet);
                    if (session.isClosed()) peers.remove(address);
                }
                if (result.bytesConsumed() == 0) break;
            }
        }

        private void handshake() throws Exception {
            while (true) {
                switch (engine.getHandshakeStatus()) {
                    case NEED_TASK:
                        Runnable task;
                        while ((task = engine.getDelegatedTask()) != null) task.run();
                        break;
                    case NEED_WRAP:
                        net.clear();
                        engine.wrap(ByteBuffer.allocate(0), net);
                        net.flip();
                        if (net.hasRemaining()) udp.send(net, address);
                        break;
                    case NEED_UNWRAP_AGAIN:
                        app.clear();
                        engine.unwrap(ByteBuffer.allocate(0), app);
                        break;
                    default:
                        return;
                }
            }
        }

        synchronized void send(byte[] reply) throws Exception {
            net.clear();
            engine.wrap(ByteBuffer.wrap(reply), net);
            net.flip();
            udp.send(net, address);
        }
    }
}
