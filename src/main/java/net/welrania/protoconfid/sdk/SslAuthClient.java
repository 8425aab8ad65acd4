/*
 * Probes credentials over a stream connection. The constructor builds an anonymous TcpConnection
 * with a no-op socket protector, forwards its callbacks to AuthClient's hooks and installs it as
 * the transport, so start() can be called right after construction. The username and password are
 * served as the token and secret.
 */
package net.welrania.protoconfid.sdk;

import java.net.Socket;

public class SslAuthClient extends AuthClient {
    public SslAuthClient(ServerEndpoint endpoint, AuthResultCallback callback, String username, String password) {
        super(callback, username, password);
        // The onSocketConnected override serves as the hook that marks the probe Connected.
        this.setTransport(new TcpConnection(new NoOpSocketProtector(), "CzorSSL", endpoint) {
            protected String getToken() {
                return SslAuthClient.this.getUsername();
            }

            protected String getSecret() {
                return SslAuthClient.this.getPassword();
            }

            protected void onSocketConnected(Socket socket) {
                SslAuthClient.this.onConnected();
            }

            protected void onHandshakeComplete() {
                SslAuthClient.this.onHandshakeCompleted(this);
            }

            // Data packets are dropped, because only the control packet decides the probe result.
            protected void onPacket(PacketKind kind, byte[] buffer, int len) {
            }

            protected void onControlPacket(boolean verified, PacketDecoder pkt, byte[] buffer, int len) {
                SslAuthClient.this.onFirstPacket(this, verified, pkt);
            }

            protected void onError(ErrorCode errorCode) {
                SslAuthClient.this.reportError(errorCode);
            }

            // retry shuts the probe down instead of connecting again.
            public void retry() {
                this.shutdown();
                this.stopRunning();
            }
        });
    }
}
