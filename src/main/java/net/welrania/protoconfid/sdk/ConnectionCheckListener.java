package net.welrania.protoconfid.sdk;

/**
 * Receives the result of a ConnectionCheck, on the check's own thread.
 */
public interface ConnectionCheckListener {
    void onResult(ConnectionCheck.ConnectionResult result);
}
