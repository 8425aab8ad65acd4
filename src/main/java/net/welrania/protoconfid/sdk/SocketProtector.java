/*
 * Callback applied to each TCP or UDP socket before it connects.
 */
package net.welrania.protoconfid.sdk;

import java.net.DatagramSocket;
import java.net.Socket;

public interface SocketProtector {
    void protectSocket(Socket socket);
    void protectDatagramSocket(DatagramSocket socket);
}
