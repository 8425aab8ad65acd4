package net.welrania.protoconfid.sdk;

import org.json.JSONObject;

/**
 * A state request that starts a tunnel: the server endpoint, the protocol (1 datagram, 2 stream,
 * 3 IKEv2) and the settings sent to the server as control code 1.
 */
public class JsonMessage extends StatusMessage {
    private ServerEndpoint endpoint;
    private int protocolType;
    private JSONObject json;

    public JsonMessage(VpnState state) {
        super(state);
    }

    public ServerEndpoint getEndpoint() {
        return this.endpoint;
    }

    public void setEndpoint(ServerEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public int getProtocolType() {
        return this.protocolType;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public JSONObject getJson() {
        return this.json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }
}
