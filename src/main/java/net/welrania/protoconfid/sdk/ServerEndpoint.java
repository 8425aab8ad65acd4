package net.welrania.protoconfid.sdk;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A server to connect to: host name, optional IP and port. With useIp set and an IP given the
 * socket goes to the IP, otherwise to the host name. The host name is always the TLS server name.
 */
public class ServerEndpoint {
    private final String host;
    private final String ip;
    private final int port;
    private final boolean useIp;
    private volatile String resolvedAddress;

    public ServerEndpoint(String host, String ip, int port, boolean useIp) {
        this.host = host;
        this.ip = ip;
        this.port = port;
        this.useIp = useIp;
        this.resolvedAddress = ip;
    }

    /**
     * An entry decoded from AppConstants' endpoint list; it is reached by IP when it carries one.
     */
    public ServerEndpoint(HexAddressCodec.DecodedEndpoint endpoint) {
        this(endpoint.getDomain(), endpoint.getIp(), endpoint.getPort(), endpoint.getIp() != null);
    }

    public String getHost() {
        return host;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getDisplayName() {
        return host;
    }

    /**
     * Resolves the address to connect to; a resolved one is remembered as the resolved address.
     */
    public InetSocketAddress getSocketAddress() {
        InetSocketAddress address = new InetSocketAddress(connectTo(), port);
        if (!address.isUnresolved()) {
            resolvedAddress = address.getAddress().getHostAddress();
        }
        return address;
    }

    /**
     * The IP of the last resolution (or the given IP); null before any.
     */
    public String getResolvedAddress() {
        return resolvedAddress;
    }

    /**
     * Resolves now; on failure the earlier value stays. Looks up the host name only when the
     * endpoint is not reached by IP.
     */
    public void updateResolvedAddress() {
        try {
            resolvedAddress = InetAddress.getByName(connectTo()).getHostAddress();
        } catch (Exception e) {
            Logger.error("protoconfid", "Failed to resolve " + connectTo() + ": " + e);
        }
    }

    private String connectTo() {
        return useIp && ip != null && ip.length() > 0 ? ip : host;
    }

    @Override
    public String toString() {
        return host + " (" + ip + "):" + port;
    }
}
