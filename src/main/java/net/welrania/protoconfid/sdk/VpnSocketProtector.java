package net.welrania.protoconfid.sdk;

import android.net.VpnService;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Keeps the tunnel's own sockets out of the tunnel through VpnService.protect. The running service
 * registers itself with setService; with none registered sockets are left unprotected.
 */
public class VpnSocketProtector implements SocketProtector {
    private static final VpnSocketProtector instance = new VpnSocketProtector();

    private volatile VpnService service;

    public static VpnSocketProtector getInstance() {
        return instance;
    }

    public void setService(VpnService service) {
        this.service = service;
    }

    @Override
    public void protectSocket(Socket socket) {
        VpnService vpnService = service;
        if (vpnService != null && !vpnService.protect(socket)) {
            Logger.error("protoconfid", "Failed to protect socket");
        }
    }

    @Override
    public void protectDatagramSocket(DatagramSocket socket) {
        VpnService vpnService = service;
        if (vpnService != null && !vpnService.protect(socket)) {
            Logger.error("protoconfid", "Failed to protect datagram socket");
        }
    }
}
