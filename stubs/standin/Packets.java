// Part of the stand-in control server: reads the packets the app's PacketWriter and tunnel thread
// write, and writes the timestamped, signed replies its TimestampedPacket parses.
package standin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class Packets {
    public static final int CONTROL_START = 298492943;
    public static final int CONTROL_END = 983928373;
    public static final int TUN_START = 317431432;
    public static final int TUN_END = 785228971;

    private Packets() {
    }

    /** Length of the whole packet at the start of buf, 0 while incomplete, -1 if it is none of ours. */
    public static int frameLength(byte[] buf, int filled) {
        if (filled < 8) return 0;
        ByteBuffer b = ByteBuffer.wrap(buf, 0, filled);
        int magic = b.getInt(0);
        if (magic == TUN_START) {
            int ipLength = ((buf[6] & 255) << 8) | (buf[7] & 255);
            int total = 4 + ipLength + 4;
            return filled >= total ? total : 0;
        }
        if (magic != CONTROL_START) return -1;
        int pos = 11;
        for (int field = 0; field < 4; field++) {
            if (filled < pos + 4) return 0;
            int len = b.getInt(pos);
            if (len < 0 || len > 65536) return -1;
            pos += 4 + len;
        }
        pos += 4;
        return filled >= pos ? pos : 0;
    }

    public static boolean isTunFrame(byte[] packet) {
        return packet.length >= 8 && ByteBuffer.wrap(packet).getInt(0) == TUN_START;
    }

    /** One client control packet, as PacketWriter lays it out. */
    public static class ClientPacket {
        public byte code;
        public boolean authenticated;
        public int timestamp;
        public String token;
        public byte[] signature;
        public byte[] payloadSignature;
        public byte[] payload;

        public static ClientPacket read(byte[] p) {
            ByteBuffer b = ByteBuffer.wrap(p);
            if (b.getInt() != CONTROL_START || b.get() != '"') return null;
            ClientPacket c = new ClientPacket();
            c.code = b.get();
            c.authenticated = b.get() == 1;
            c.timestamp = b.getInt();
            c.token = new String(field(b), StandardCharsets.UTF_8);
            c.signature = field(b);
            c.payloadSignature = field(b);
            c.payload = field(b);
            return b.getInt() == CONTROL_END ? c : null;
        }

        private static byte[] field(ByteBuffer b) {
            byte[] bytes = new byte[b.getInt()];
            b.get(bytes);
            return bytes;
        }

        public JSONObject json() {
            try {
                return payload.length == 0 ? new JSONObject() : new JSONObject(new String(payload, StandardCharsets.UTF_8));
            } catch (Exception e) {
                return new JSONObject();
            }
        }
    }

    /** A timestamped reply: marker, type, code, flags, server time, signature, payload, marker. */
    public static byte[] reply(byte code, JSONObject payload) {
        byte[] data = payload == null ? new byte[0] : payload.toString().getBytes(StandardCharsets.UTF_8);
        byte[] sig = Keys.sign(data);
        ByteBuffer b = ByteBuffer.allocate(4 + 3 + 8 + 4 + sig.length + 4 + data.length + 4);
        b.putInt(CONTROL_START).put((byte) '"').put(code).put((byte) 0);
        b.putLong(System.currentTimeMillis() / 1000);
        b.putInt(sig.length).put(sig);
        b.putInt(data.length).put(data);
        b.putInt(CONTROL_END);
        return b.array();
    }

    /** A tunnel frame towards the app: the marker, then the IP packet. */
    public static byte[] tunFrame(byte[] ip) {
        return ByteBuffer.allocate(4 + ip.length).putInt(TUN_START).put(ip).array();
    }

    /** The IPv4 packet inside a tunnel frame from the app. */
    public static byte[] ipOf(byte[] frame) {
        int ipLength = ((frame[6] & 255) << 8) | (frame[7] & 255);
        byte[] ip = new byte[ipLength];
        System.arraycopy(frame, 4, ip, 0, ipLength);
        return ip;
    }

    /** The echo reply to an IPv4 ICMP echo request, or null for any other packet. */
    public static byte[] icmpEchoReply(byte[] ip) {
        if (ip.length < 28 || (ip[0] >> 4) != 4 || ip[9] != 1) return null;
        int ihl = (ip[0] & 15) * 4;
        if (ip[ihl] != 8) return null;
        byte[] r = ip.clone();
        System.arraycopy(ip, 12, r, 16, 4);
        System.arraycopy(ip, 16, r, 12, 4);
        r[8] = 64;
        r[ihl] = 0;
        checksum(r, 10, 0, ihl);
        checksum(r, ihl + 2, ihl, r.length - ihl);
        return r;
    }

    private static void checksum(byte[] b, int at, int offset, int length) {
        b[at] = 0;
        b[at + 1] = 0;
        long sum = 0;
        for (int i = 0; i < length; i += 2) {
            int hi = b[offset + i] & 255;
            int lo = i + 1 < length ? b[offset + i + 1] & 255 : 0;
            sum += (hi << 8) | lo;
        }
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        int c = (int) ~sum & 0xffff;
        b[at] = (byte) (c >> 8);
        b[at + 1] = (byte) c;
    }
}
