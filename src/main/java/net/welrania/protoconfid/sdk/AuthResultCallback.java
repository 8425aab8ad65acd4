/*
 * Receives the result of an AuthClient probe on success, failure or error.
 */
package net.welrania.protoconfid.sdk;

public interface AuthResultCallback {
    void onResult(AuthClient.AuthResult authResult);
}
