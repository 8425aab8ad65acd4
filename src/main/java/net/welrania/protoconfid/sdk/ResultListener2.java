package net.welrania.protoconfid.sdk;

/**
 * Receives the result of a ConnectionCheck, on the check's own thread.
 */
public interface ResultListener2 {
    void onResult(ConnectionCheck.ConnectionResult result);
}
