package net.welrania.protoconfid.sdk;

/**
 * Receives the shared AuthResult whenever a probe succeeds, fails validation or errors.
 */
public interface ResultCallback2 {
    void onResult(AuthClient.AuthResult authResult);
}
