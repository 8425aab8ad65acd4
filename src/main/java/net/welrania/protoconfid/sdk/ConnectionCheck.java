package net.welrania.protoconfid.sdk;

import java.net.InetAddress;

/**
 * Reachability check of one address (InetAddress.isReachable, 5 s), run on its own thread by
 * start(); the listener gets Success or Failed.
 */
public class ConnectionCheck {
    private static final int TIMEOUT_MS = 5000;

    private final String address;
    private final ConnectionCheckListener listener;

    public ConnectionCheck(String address, ConnectionCheckListener listener) {
        this.address = address;
        this.listener = listener;
    }

    public void start() {
        new Thread("ConnectionCheck") {
            @Override
            public void run() {
                ConnectionState state = ConnectionState.Failed;
                try {
                    if (address != null && InetAddress.getByName(address).isReachable(TIMEOUT_MS)) {
                        state = ConnectionState.Success;
                    }
                } catch (Exception e) {
                    Logger.error("protoconfid", "Connection check of " + address + " failed: " + e);
                }
                if (listener != null) {
                    listener.onResult(new ConnectionResult(state));
                }
            }
        }.start();
    }

    public static class ConnectionResult {
        private final ConnectionState state;

        public ConnectionResult(ConnectionState state) {
            this.state = state;
        }

        public ConnectionState getState() {
            return state;
        }
    }
}
