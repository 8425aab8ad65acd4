/*
 * A parsed control packet: parse fills the code, the verification flag and the JSON payload.
 */
package net.welrania.protoconfid.sdk;

import org.json.JSONObject;

public interface ProtocolPacket {

    boolean parse(byte[] bytes, int length);
    byte getCode();
    boolean isVerified();
    JSONObject getPayload();

}
