/*
 * Runs one credential probe against a server and records how far it got. A subclass must call
 * setTransport before start. The transport then calls the protected hooks for connect, handshake
 * completion and first packet, and each hook advances the shared AuthResult. The callback receives
 * that same object on success, on a bad signature or on an error.
 */
package net.welrania.protoconfid.sdk;

public abstract class AuthClient {
    private String username;
    private String password;
    private final AuthResultCallback callback;
    /**
     * Every hook mutates this one instance and hands it to the callback, so a callback that keeps
     * it will see later changes.
     */
    private AuthResult result = new AuthResult();
    private SecureConnection transport;

    protected String getUsername() {
        return this.username;
    }

    protected String getPassword() {
        return this.password;
    }

    public AuthClient(AuthResultCallback callback, String username, String password) {
        this.callback = callback;
        this.username = username;
        this.password = password;
    }

    public void setTransport(SecureConnection connection) {
        this.transport = connection;
    }

    public void start() {
        // Throws NullPointerException if setTransport was never called.
        this.transport.start();
    }

    protected void onConnected() {
        this.result.state = ResultState.Connected;
    }

    protected void onHandshakeCompleted(SecureConnection connection) {
        this.result.state = ResultState.TLSHandshakeCompleted;
        // After the handshake the probe sends control code 7 and waits for the reply in
        // onFirstPacket.
        connection.sendControl((byte)7);
    }

    protected void onFirstPacket(SecureConnection connection, boolean verified, PacketDecoder pkt) {
        boolean valid = false;

        try {
            this.result.state = ResultState.FirstPacketReceived;
            // Only a verified packet goes on to onPongResult. Otherwise valid stays false, and
            // ValidationFailed is reported after the connection is stopped.
            if (verified) {
                valid = true;
                this.onPongResult(pkt);
            }

            connection.stopRunning();
        } catch (Exception e) {
            e.printStackTrace();
            // Returning here skips the valid check, so a thrown exception reports FatalException
            // instead of ValidationFailed.
            this.reportError(ErrorCode.FatalException);
            return;
        }

        if (!valid) {
            this.reportError(ErrorCode.ValidationFailed);
        }

    }

    /**
     * Sets state VPNError as well as the code. With a null callback the result is only recorded.
     */
    protected void reportError(ErrorCode errorCode) {
        this.result.error = errorCode;
        this.result.state = ResultState.VPNError;
        if (this.callback != null) {
            this.callback.onResult(this.result);
        }

    }

    protected void onPongResult(PacketDecoder pkt) {
        // Checks the packet's own verification flag to choose between Success and
        // InvalidPongSignature.
        if (pkt.isVerified()) {
            this.result.state = ResultState.Success;
        } else {
            this.result.state = ResultState.InvalidPongSignature;
        }

        if (this.callback != null) {
            this.callback.onResult(this.result);
        }

    }

    public static class AuthResult {
        private ResultState state;
        /**
         * Stays null unless reportError runs.
         */
        private ErrorCode error;

        public ResultState getState() {
            return this.state;
        }

        public String toString() {
            return "Result{state=" + this.state + ", error=" + this.error + '}';
        }
    }
}
