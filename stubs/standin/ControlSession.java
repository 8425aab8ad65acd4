// Part of the stand-in control server: one client connection. It checks each packet's header
// signature, timestamp and payload signature, keeps the tunnel (settings, pings, ICMP echo) and
// hands every other request code to ControlState.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class ControlSession {
    /** Where the session's replies go (the TLS stream or the DTLS association). */
    public interface Sink {
        void send(byte[] bytes) throws Exception;
    }

    static final int MAX_AGE_SECONDS = 60;

    private final ControlState state;
    private final Sink sink;
    private volatile boolean closed;

    public ControlSession(ControlState state, Sink sink) {
        this.state = state;
        this.sink = sink;
    }

    public boolean isClosed() {
        return closed;
    }

    public void onPacket(byte[] packet) throws Exception {
        if (Packets.isTunFrame(packet)) {
            byte[] echo = Packets.icmpEchoReply(Packets.ipOf(packet));
            if (echo != null) sink.send(Packets.tunFrame(echo));
            return;
        }
        Packets.ClientPacket p = Packets.ClientPacket.read(packet);
        if (p == null) return;
        byte refusal = check(p);
        if (refusal != 0) {
            sink.send(Packets.reply(refusal, null));
            return;
        }
        JSONObject request = p.json();
        switch (p.code) {
            case 1: // tunnel settings
            case 5: // settings asked again
                // Code 6: the server refuses this user a tunnel (as told to with setRefused(1, true)).
                sink.send(state.refuses(1) ? Packets.reply((byte) 6, null) : Packets.reply((byte) 3, state.tunnelConfig(request)));
                break;
            case 7: // ping
                sink.send(Packets.reply((byte) 8, null));
                break;
            case 9: // the client leaves
                closed = true;
                break;
            default:
                sink.send(Packets.reply(p.code, state.handle(p.code, p.token, request)));
        }
    }

    /** 0 when the packet may be served, else the refusal code SecureConnection reads. */
    byte check(Packets.ClientPacket p) {
        String secret = state.secretFor(p.token);
        if (secret == null) return 11;
        String message = p.code + "X0" + p.timestamp + "X0" + p.token + "X0" + secret;
        if (!Arrays.equals(hmac(secret, message), p.signature)) return 10;
        if (Math.abs(System.currentTimeMillis() / 1000 - p.timestamp) > MAX_AGE_SECONDS) return 13;
        if (p.payload.length > 0 && !Keys.verifyClient(p.payload, p.payloadSignature)) return 10;
        return 0;
    }

    private static byte[] hmac(String secret, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
