/*
 * Reads control packets whose type byte at offset 4 is '"'. After 4 leading bytes come type, code,
 * flags, an 8-byte server timestamp, a length-prefixed signature of 0 or 128 bytes and a
 * length-prefixed JSON payload. parse checks the signature over the payload with
 * ServerKeyVerifier. Only when it verifies does parse store the gap between the server and local
 * clocks in PacketDecoder.clockOffsetSeconds for PacketWriter.
 */
package net.welrania.protoconfid.sdk;

import org.json.JSONObject;

public class TimestampedPacket implements ProtocolPacket {


    private byte type;
    private byte code;
    private byte flags;
    private long timestamp;
    private int clockOffsetSeconds;
    private JSONObject payload;
    private boolean verified = false;

    /**
     * Counts bytes from offset through the payload end, or returns -1 for another type or for a
     * positive signature length other than 128. Example: a 128-byte signature and a 50-byte
     * payload give 4+1+2+8+4+128+4+50 = 201.
     */
    public static int getPacketLength(byte[] buffer, int offset, int length){
        int byteSigOffset = 4 + 11;

        if(buffer == null || (offset + byteSigOffset) >= length){
            return -1;
        }

        int index = offset + 4;
        byte payloadType = buffer[index++];
        if(payloadType != '"'){
            return -1;
        }

        // skip code and flags
        index += 2;

        // timestamp;
        index += 8;
        int sigLength = ByteUtils.readInt(buffer, index);
        index += 4;

        if(sigLength > 0 && sigLength != 128){
            return -1;
        }
        index += sigLength;

        int dataLength = ByteUtils.readInt(buffer, index);
        index += 4;

        return index + dataLength - offset;
    }

    @Override
    public boolean parse(byte[] buffer, int length) {
        if (length < 15) {
            return false;
        }

        try {
            // byte (packet type = timestamped)
            this.type = buffer[4];
            if (this.type != '"') {
                return false;
            }

            this.code = buffer[5];

            // byte (flags)
            this.flags = buffer[6];

            // 8 bytes (server timestamp)
            this.timestamp = ByteUtils.readLong(buffer, 7);
            // Seconds the server is ahead; a server time of 1000 against a local time of 990 gives
            // +10, which PacketWriter adds to its own timestamps.
            this.clockOffsetSeconds = (int)(this.timestamp - System.currentTimeMillis() / 1000);

            // 4 bytes (signature length) + N bytes signature
            int siglen = ByteUtils.readInt(buffer, 15);
            if(siglen > 0 && siglen != 128) {
                return false;
            }

            byte[] signatureData = new byte[siglen];
            System.arraycopy(buffer, 19, signatureData, 0, siglen);

            // 4 bytes (payload length)
            int pos = 19 + siglen;
            int datalen = ByteUtils.readInt(buffer, pos);

            pos += 4;

            // A payload longer than the bytes left is logged and leaves verified false; a zero
            // length verifies the signature over no bytes.
            if(datalen > 0 && datalen <= (length - pos)) {
                String str = new String(buffer, pos, datalen);
                this.verified = ServerKeyVerifier.verify(signatureData, buffer, pos, datalen);
                if(str.length() > 0) {
                    this.payload = new JSONObject(str);
                }
            } else if(datalen > 0 && datalen > (length - pos)){
                Logger.error("protoconfid", "Invalid datalength");
            } else {
                this.verified = datalen == 0 && ServerKeyVerifier.verify(signatureData, buffer, pos, 0);
            }
            if(this.verified) {
                PacketDecoder.clockOffsetSeconds = this.clockOffsetSeconds;
            }
            // Returns true even when unverified, so callers check isVerified.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public byte getCode() {
        return code;
    }

    @Override
    public boolean isVerified() {
        return verified;
    }

    @Override
    public JSONObject getPayload() {
        return payload;
    }
}
