package net.welrania.protoconfid.sdk;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A state request or report of the IKEv2 service; a Connecting request carries the client
 * certificate and its private key besides the endpoint.
 */
public class CertificateMessage extends JsonMessage {
    private X509Certificate certificate;
    private PrivateKey privateKey;

    public CertificateMessage(VpnState state) {
        super(state);
    }

    public X509Certificate getCertificate() {
        return this.certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }
}
