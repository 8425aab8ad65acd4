// Part of the stand-in servers: their key material from stubs/data — the TLS/DTLS certificate,
// the private key that signs control replies (its public half ships in the app's keystore), and
// the public key that checks the app's payload signatures.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Keys {
    static final String PASSWORD = "standin";

    private static PrivateKey signingKey;
    private static PublicKey clientKey;

    private Keys() {
    }

    /** The folder of the stand-ins' data files (stubs/data), found from the working directory. */
    public static File dataDir() {
        String configured = System.getProperty("standin.data");
        if (configured != null) return new File(configured);
        File dir = new File("stubs/data").getAbsoluteFile();
        return dir.isDirectory() ? dir : new File("../stubs/data").getAbsoluteFile();
    }

    /** "TLS" or "DTLS" server context holding the stand-ins' certificate. */
    public static SSLContext serverContext(String protocol) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dataDir(), "https.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance(protocol);
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static byte[] sign(byte[] data) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(signingKey());
            s.update(data);
            return s.sign();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean verifyClient(byte[] data, byte[] signature) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(clientKey());
            s.update(data);
            return s.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static synchronized PrivateKey signingKey() throws Exception {
        if (signingKey == null) {
            signingKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem("server-key.pem")));
        }
        return signingKey;
    }

    private static synchronized PublicKey clientKey() throws Exception {
        if (clientKey == null) {
            try (InputStream in = new FileInputStream(new File(dataDir(), "client-cert.pem"))) {
                clientKey = CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
            }
        }
        return clientKey;
    }

    private static byte[] pem(String name) throws Exception {
        String text = new String(Files.readAllBytes(new File(dataDir(), name).toPath()), "US-ASCII");
        return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
    }
}
