package net.welrania.protoconfid.sdk;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Signs the payloads the client sends (SHA256withRSA) with the client key from the app's keystore.
 */
public class ClientSigner {

    private static PrivateKey clientKey;

    // Takes the client's key ("client", stored without a key password) from the app's keystore.
    public static void setKeyStore(KeyStore keyStore) {
        try {
            clientKey = (PrivateKey) keyStore.getKey("client", new char[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Null when there is no key, so the packet goes out without a payload signature.
    public static byte[] sign(byte[] payload, int length) {
        if (clientKey == null) {
            return null;
        }
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(clientKey);
            signer.update(payload, 0, length);
            return signer.sign();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
