package net.welrania.protoconfid.sdk;

/**
 * A VPN state: the one a service reports (messages 32 and 33), or the one a client asks for
 * (message 33), with the error that ended the last session.
 */
public class StatusMessage extends PayloadMessage {
    private final VpnState state;
    private ErrorCode error;

    public StatusMessage(VpnState state) {
        this.state = state;
    }

    public VpnState getState() {
        return this.state;
    }

    public ErrorCode getError() {
        return this.error;
    }

    public void setError(ErrorCode error) {
        this.error = error;
    }
}
