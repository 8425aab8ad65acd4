package net.welrania.free.vpn.proxy.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import net.welrania.protoconfid.sdk.UnstampedPacket;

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
        private final byte code;

        OnePacket(int port, String token, String secret, int code) {
            super(new NoOpSocketProtector(), "one-packet", new ServerEndpoint("localhost", "127.0.0.1", port, true));
            this.token = token;
            this.secret = secret;
            this.code = (byte) code;
        }

        /** Hands bytes from to to of the stream over as one read. */
        void read(byte[] stream, int from, int to) {
            onUnknownPacket(Arrays.copyOfRange(stream, from, to), to - from);
        }

        protected String getToken() {
            return token;
        }

        protected String getSecret() {
            return secret;
        }

        protected void onHandshakeComplete() {
            sendControl(code);
        }

        protected void onPacket(PacketKind kind, byte[] buffer, int length) {
            heard.add(kind + " " + buffer[5] + " of " + length);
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
        return roundTrip(standIns, token, secret, 21);
    }

    private static String roundTrip(StandIns standIns, String token, String secret, int code) throws Exception {
        OnePacket connection = new OnePacket(standIns.control.getPort(), token, secret, code);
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
            PacketDecoder.clockOffsetSeconds = -3600;
            assertEquals("too old", roundTrip(standIns, token, secret));
            // The refusal's server time sets the clock offset right again.
            assertTrue(Math.abs(PacketDecoder.clockOffsetSeconds) < 5);
        } finally {
            PacketDecoder.clockOffsetSeconds = 0;
        }

        // A server answer whose payload was changed on the way fails the signature check.
        byte[] reply = Packets.reply((byte) 21, new JSONObject().put("a", 1));
        reply[reply.length - 6] ^= 1;
        TimestampedPacket changed = new TimestampedPacket();
        assertTrue(changed.parse(reply, reply.length));
        assertEquals("{\"a\":0}", changed.getPayload().toString());
        assertFalse(changed.isVerified());

        // A packet with neither payload nor signature is not the server's either, and its time is not taken.
        byte[] bare = ByteBuffer.allocate(27).putInt(Packets.CONTROL_START).put((byte) '"').put((byte) 13).put((byte) 0)
                .putLong(0).putInt(0).putInt(0).putInt(Packets.CONTROL_END).array();
        TimestampedPacket stamped = new TimestampedPacket();
        assertTrue(stamped.parse(bare, bare.length));
        assertFalse(stamped.isVerified());
        assertEquals(0, PacketDecoder.clockOffsetSeconds);
        byte[] unstampedBare = ByteBuffer.allocate(19).putInt(Packets.CONTROL_START).put((byte) '!').put((byte) 13).put((byte) 0)
                .putInt(0).putInt(0).putInt(Packets.CONTROL_END).array();
        UnstampedPacket unstamped = new UnstampedPacket();
        assertTrue(unstamped.parse(unstampedBare, unstampedBare.length));
        assertFalse(unstamped.isVerified());

        // Code 9 tells the server the client leaves; its closing the stream ends the session with an error.
        assertEquals("SocketException", roundTrip(standIns, token, secret, 9));
    }

    /** Packets split and joined across reads: each is handed on whole, once. */
    @Test
    public void packetsSplitAcrossReadsAreReassembled() throws Exception {
        byte[] first = Packets.reply((byte) 21, new JSONObject().put("a", 1));
        byte[] second = Packets.reply((byte) 22, new JSONObject().put("b", 2));
        byte[] third = Packets.reply((byte) 23, new JSONObject().put("c", 3));
        ByteBuffer stream = ByteBuffer.allocate(first.length + second.length + third.length).put(first).put(second).put(third);
        OnePacket reader = new OnePacket(0, "", "", 0);
        int cut = first.length - 10;
        // The first packet's start; its tail with the second's start; the second's rest with all of the third.
        reader.read(stream.array(), 0, cut);
        reader.read(stream.array(), cut, first.length + 160);
        reader.read(stream.array(), first.length + 160, stream.capacity());
        assertEquals(List.of("ControlPacket 21 of " + first.length, "ControlPacket 22 of " + second.length,
                "ControlPacket 23 of " + third.length), new ArrayList<>(reader.heard));
    }
}
