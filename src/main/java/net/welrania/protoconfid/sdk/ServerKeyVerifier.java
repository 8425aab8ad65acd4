package net.welrania.protoconfid.sdk;

import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Checks the 128-byte SHA256withRSA signatures the control server puts on its payloads.
 */
public class ServerKeyVerifier {

    private static PublicKey serverKey;

    // Takes the server's certificate ("server") from the app's keystore.
    public static void setKeyStore(KeyStore keyStore) {
        try {
            serverKey = keyStore.getCertificate("server").getPublicKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean verify(byte[] signature, byte[] buffer, int offset, int length) {
        if (serverKey == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(serverKey);
            verifier.update(buffer, offset, length);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }
}
