/*
 * Picks a parser from the type byte at offset 4: '!' selects UnstampedPacket and anything else
 * selects TimestampedPacket. Each ProtocolPacket call is then forwarded to that parser, and
 * getPacketLength makes the same choice for a packet inside a larger buffer. The static
 * clockOffsetSeconds is set by verified timestamped packets and added by PacketWriter to outgoing
 * timestamps.
 */
package net.welrania.protoconfid.sdk;

import org.json.JSONObject;

public class PacketDecoder implements ProtocolPacket {


    public static int clockOffsetSeconds; // offset in seconds between the server clock and the local clock

    private ProtocolPacket delegate;

    public PacketDecoder(byte[] buffer){
        // A buffer of five bytes or fewer leaves delegate null, so the other methods must not be
        // called in that case.
        if(buffer == null || buffer.length <= 4){
            return;
        }

        byte code = buffer[4];
        if(code == '!'){
            delegate = new UnstampedPacket();
        } else {
            delegate = new TimestampedPacket();
        }
    }

    public static int getPacketLength(byte[] buffer, int offset, int length){
        int payloadTypeOffset = 4;
        // Requires more than 15 bytes after offset, the fixed header both parsers read.
        if(buffer == null || (offset + 4 + 11) >= length){
            return -1;
        }

        byte code = buffer[offset + payloadTypeOffset];
        if(code == '!'){
            return UnstampedPacket.getPacketLength(buffer, offset, length);
        } else {
            return TimestampedPacket.getPacketLength(buffer, offset, length);
        }
    }

    @Override
    public boolean parse(byte[] bytes, int length) {
        return delegate.parse(bytes, length);
    }

    @Override
    public byte getCode() {
        return delegate.getCode();
    }

    @Override
    public boolean isVerified() {
        return delegate.isVerified();
    }

    @Override
    public JSONObject getPayload() {
        return delegate.getPayload();
    }

}
