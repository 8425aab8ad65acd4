package net.welrania.protoconfid.sdk;

import android.net.VpnService;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import ikev2.IkeEngine;

/**
 * VpnService running a certificate-authenticated IKEv2 connection through the IKEv2 engine; the
 * engine's progress arrives in onConnecting, onConnected and onStatusCode for subclasses.
 */
public class CertVpnService extends VpnService {
    private IkeEngine engine;

    /**
     * PEM text (or its bare base64 body) of an X.509 certificate; null or empty text gives null.
     */
    public static X509Certificate parseCertificate(String pem) throws CertificateException {
        if (pem == null || pem.length() == 0)
            return null;

        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(decodePem(pem)));
    }

    /**
     * PEM text (or its bare base64 body) of a PKCS#8 private key, RSA or EC; null or empty text
     * gives null.
     */
    public static PrivateKey parsePrivateKey(String pem) throws GeneralSecurityException {
        if (pem == null || pem.length() == 0)
            return null;

        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decodePem(pem));

        try {
            return KeyFactory.getInstance("RSA").generatePrivate(spec);
        } catch (InvalidKeySpecException e) {
            return KeyFactory.getInstance("EC").generatePrivate(spec);
        }
    }

    private static byte[] decodePem(String pem) {
        // The BEGIN/END lines are dropped; what is left is the base64 body.
        String body = pem.replaceAll("-----(BEGIN|END)[A-Z0-9 ]*-----", "").replaceAll("\\s", "");
        return Base64.decode(body, Base64.DEFAULT);
    }

    public void start(VpnProfile profile, X509Certificate cert, PrivateKey key) {
        if (engine == null) {
            engine = new IkeEngine(new IkeEngine.Listener() {
                @Override
                public void onConnecting() {
                    CertVpnService.this.onConnecting();
                }

                @Override
                public void onConnected() {
                    CertVpnService.this.onConnected();
                }

                @Override
                public void onStatus(int code) {
                    onStatusCode(code);
                }
            });
        }

        Log.i("protoconfid", "IKEv2 " + profile.getName() + " to " + profile.getGateway());
        engine.initiate(profile.getGateway(), cert, key);
    }

    public void disconnect() {
        if (engine != null)
            engine.terminate();
    }

    protected void onConnecting() {
    }

    protected void onConnected() {
    }

    protected void onStatusCode(int code) {
        Log.i("protoconfid", "IKEv2 status " + code);
    }
}
