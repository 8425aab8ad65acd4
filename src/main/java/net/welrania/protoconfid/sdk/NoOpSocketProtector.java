package net.welrania.protoconfid.sdk;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Leaves sockets as they are; for connections made outside the VPN service.
 */
public class NoOpSocketProtector implements SocketProtector {

    @Override
    public void protectSocket(Socket socket) {
    }

    @Override
    public void protectDatagramSocket(DatagramSocket socket) {
    }
}
