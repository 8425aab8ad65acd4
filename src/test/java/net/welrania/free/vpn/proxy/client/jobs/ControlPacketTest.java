package net.welrania.free.vpn.proxy.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.welrania.free.vpn.proxy.client.AppTestRunner;
import net.welrania.free.vpn.proxy.client.StandInSetup;
import net.welrania.protoconfid.sdk.ErrorCode;
import net.welrania.protoconfid.sdk.NoOpSocketProtector;
import net.welrania.protoconfid.sdk.PacketDecoder;
import net.welrania.protoconfid.sdk.PacketKind;
import net.welrania.protoconfid.sdk.ServerEndpoint;
import net.welrania.protoconfid.sdk.TcpConnection;
import net.welrania.protoconfid.sdk.TimestampedPacket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Packets;
import standin.StandIns;

/** The control packet round trip over the real TLS socket: PacketWriter out, TimestampedPacket back. */
@RunWith(AppTestRunner.class)
public class ControlPacketTest {
    /** A control connection that sends one packet after the handshake and notes what it hears. */
    private static class OnePacket extends TcpConnection {
        final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        private final String token;
        private final String secret;

        OnePacket(int port, String token, String secret) {
            super(new NoOpSocketProtector(), "one-packet", new ServerEndpoint("localhost", "127.0.0.1", port, true));
            this.token = token;
            this.secret = secret;
        }

        protected String getToken() {
            return token;
        }

        protected String getSecret() {
            return secret;
        }

        protected void onHandshakeComplete() {
            sendControl((byte) 21);
        }

        protected void onPacket(PacketKind kind, byte[] buffer, int length) {
        }

        protected void onError(ErrorCode error) {
            heard.add(error.name());
        }

        protected void onRequestTooOld() {
            heard.add("too old");
        }

        protected void onControlPacket(boolean parsed, PacketDecoder packet, byte[] buffer, int length) {
            heard.add(packet.getCode() + (packet.isVerified() ? " verified " : " unverified ") + packet.getPayload());
        }
    }

    private static String roundTrip(StandIns standIns, String token, String secret) throws Exception {
        OnePacket connection = new OnePacket(standIns.control.getPort(), token, secret);
        connection.start();
        try {
            return connection.heard.poll(15, TimeUnit.SECONDS);
        } finally {
            connection.terminate();
        }
    }

    @Test
    public void signedPacketsAreAnsweredAndBadOnesRefused() throws Exception {
        StandIns standIns = StandInSetup.start();
        JSONObject client = standIns.state.data().getJSONArray("clients").getJSONObject(1);
        String token = client.getString("token");
        String secret = client.getString("secret");

        String answer = roundTrip(standIns, token, secret);
        assertTrue(answer, answer.startsWith("21 verified {") && answer.contains("nl-ams-1"));
        assertEquals("SignatureInvalid", roundTrip(standIns, token, secret + "x"));
        try {
            PacketDecoder.lifetimeSeconds = -3600;
            assertEquals("too old", roundTrip(standIns, token, secret));
            // The refusal's server time sets the clock offset right again.
            assertTrue(Math.abs(PacketDecoder.lifetimeSeconds) < 5);
        } finally {
            PacketDecoder.lifetimeSeconds = 0;
        }

        // A server answer whose payload was changed on the way fails the signature check.
        byte[] reply = Packets.reply((byte) 21, new JSONObject().put("a", 1));
        reply[reply.length - 6] ^= 1;
        TimestampedPacket changed = new TimestampedPacket();
        assertTrue(changed.parse(reply, reply.length));
        assertEquals("{\"a\":0}", changed.getPayload().toString());
        assertFalse(changed.isVerified());
    }
}
