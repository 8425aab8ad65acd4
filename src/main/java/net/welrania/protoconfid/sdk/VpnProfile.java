package net.welrania.protoconfid.sdk;

/**
 * Where a certificate VPN connection goes: a display name and the gateway address.
 */
public class VpnProfile {
    private final String name;
    private final String gateway;

    public VpnProfile(String name, String gateway) {
        this.name = name;
        this.gateway = gateway;
    }

    public String getName() {
        return name;
    }

    public String getGateway() {
        return gateway;
    }
}
