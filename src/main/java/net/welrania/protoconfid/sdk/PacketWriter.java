package net.welrania.protoconfid.sdk;

import java.io.UnsupportedEncodingException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class PacketWriter {

    public static void writePacket(String deviceToken, String secretKey, byte code, boolean authenticated, JSONObject payload, PacketBuffer buffer) throws UnsupportedEncodingException {

        byte[] payloadMessage = payload == null ? null : payload.toString().getBytes("UTF-8");
        int payloadLength = payloadMessage == null ? 0 : payloadMessage.length;

        buffer.clear();
        // 4 bytes magic header
        buffer.putInt(ByteUtils.CONTROL_START);
        // 1 byte packet type (timestamped)
        buffer.putByte((byte)'"');

        // 1 byte code
        buffer.putByte(code);

        buffer.putByte((byte)(authenticated ? 1 : 0));

        // timestamp, adjusted by the server clock offset
        int currentTime = (int)(System.currentTimeMillis() / 1000);
        int tstamp = currentTime + PacketDecoder.clockOffsetSeconds;
        buffer.putInt(tstamp);

        // 4 bytes (length of the token)
        // N bytes token
        if(deviceToken != null) {
            byte[] tokenBytes = deviceToken.getBytes("UTF-8");
            buffer.putInt(tokenBytes.length);
            buffer.putBytes(tokenBytes);
        } else {
            buffer.putInt(0);
        }

        // 4 bytes (length of signature)
        byte[] sig = buildSignature(deviceToken, secretKey, code, tstamp);
        buffer.putInt(sig.length);

        // N bytes signature
        buffer.putBytes(sig);

        byte[] vsig = null;
        if(payloadMessage != null) {
            vsig = ClientSigner.sign(payloadMessage, payloadMessage.length);
        }

        // 4 bytes (length of payload signature, 0 if none)
        // N bytes payload signature
        if(vsig != null) {
            buffer.putInt(vsig.length);
            buffer.putBytes(vsig);
        } else {
            buffer.putInt(0);
        }

        // 4 bytes (length of payload)
        buffer.putInt(payloadLength);

        // N bytes = Payload
        if(payloadMessage != null) {
            buffer.putBytes(payloadMessage);
        }

        // 4 bytes (end of packet magic header)
        buffer.putInt(ByteUtils.CONTROL_END);

        buffer.flip();
    }


    private static byte[] buildSignature(String deviceToken, String secretKey, byte code, int timestamp) {
        String message = code + "X0" + timestamp + "X0" + deviceToken + "X0" + secretKey;
        return hmacSha256(secretKey, message);
    }

    private static byte[] hmacSha256(String secret, String message) {
        try {
            Mac sha256 = Mac.getInstance("HmacSHA256");
            SecretKeySpec key = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256");
            sha256.init(key);
            return sha256.doFinal(message.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }



}
