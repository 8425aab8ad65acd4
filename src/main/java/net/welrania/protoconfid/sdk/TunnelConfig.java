package net.welrania.protoconfid.sdk;

import java.net.InetAddress;

import org.json.JSONObject;

/**
 * The tun device's settings the server sends with control code 3: the client's address and
 * prefix, the route, the DNS server and the session name.
 */
public class TunnelConfig {
    private InetAddress address;
    private int prefixLength;
    private InetAddress route;
    private InetAddress dnsServer;
    private String sessionName;

    /**
     * Null when a key is missing or an address does not parse.
     */
    public static TunnelConfig parse(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            TunnelConfig config = new TunnelConfig();
            config.address = InetAddress.getByName(json.getString("address"));
            config.prefixLength = json.getInt("prefix");
            config.route = InetAddress.getByName(json.getString("route"));
            config.dnsServer = InetAddress.getByName(json.getString("dns"));
            config.sessionName = json.getString("session");
            return config;
        } catch (Exception e) {
            Logger.error("protoconfid", "Invalid tunnel config " + json + ": " + e);
            return null;
        }
    }

    public InetAddress getAddress() {
        return this.address;
    }

    public int getPrefixLength() {
        return this.prefixLength;
    }

    public InetAddress getRoute() {
        return this.route;
    }

    public InetAddress getDnsServer() {
        return this.dnsServer;
    }

    public String getSessionName() {
        return this.sessionName;
    }
}
