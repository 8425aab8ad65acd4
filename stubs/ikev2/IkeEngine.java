// Stand-in for the native IKEv2 engine behind CertVpnService.start. No IKEv2 peer exists here, so
// an attempt only checks locally what it was given (gateway address, certificate validity, that
// the key signs for the certificate) and then reports connecting and connected, or the status
// code of the failed check; terminating a running connection reports the end (99). Every report
// is posted to the main looper, and reports of an attempt that was replaced are dropped.
package ikev2;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

public class IkeEngine {
    /** The key does not sign for the certificate (IKE_AUTH would fail). */
    public static final int STATUS_AUTH_FAILED = 3;
    /** The certificate is outside its validity period. */
    public static final int STATUS_CERTIFICATE_INVALID = 4;
    /** The gateway is not an IP address. */
    public static final int STATUS_UNREACHABLE = 5;
    /** The connection ended. */
    public static final int STATUS_TERMINATED = 99;

    public interface Listener {
        void onConnecting();

        void onConnected();

        void onStatus(int code);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private int attempt;
    private boolean running;

    public IkeEngine(Listener listener) {
        this.listener = listener;
    }

    public synchronized void initiate(String gateway, X509Certificate certificate, PrivateKey key) {
        final int id = ++attempt;
        final int failure = check(gateway, certificate, key);
        running = failure == 0;

        post(id, new Runnable() {
            @Override
            public void run() {
                listener.onConnecting();
            }
        });
        post(id, new Runnable() {
            @Override
            public void run() {
                if (failure == 0)
                    listener.onConnected();
                else
                    listener.onStatus(failure);
            }
        });
    }

    public synchronized void terminate() {
        final int id = ++attempt;

        if (running) {
            running = false;
            post(id, new Runnable() {
                @Override
                public void run() {
                    listener.onStatus(STATUS_TERMINATED);
                }
            });
        }
    }

    private void post(final int id, final Runnable report) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (IkeEngine.this) {
                    if (id != attempt)
                        return;
                }
                report.run();
            }
        });
    }

    private static int check(String gateway, X509Certificate certificate, PrivateKey key) {
        if (gateway == null || !isAddress(gateway))
            return STATUS_UNREACHABLE;

        try {
            certificate.checkValidity();
        } catch (Exception e) {
            return STATUS_CERTIFICATE_INVALID;
        }

        try {
            String algorithm = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
            byte[] challenge = "IKE_AUTH".getBytes("US-ASCII");

            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(key);
            signer.update(challenge);
            byte[] signature = signer.sign();

            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(challenge);
            return verifier.verify(signature) ? 0 : STATUS_AUTH_FAILED;
        } catch (Exception e) {
            return STATUS_AUTH_FAILED;
        }
    }

    private static boolean isAddress(String gateway) {
        // Only literals: a name would need a lookup, and the service hands over resolved addresses.
        if (gateway.indexOf(':') >= 0) {
            try {
                InetAddress.getByName(gateway);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        String[] parts = gateway.split("\\.", -1);

        if (parts.length != 4)
            return false;

        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255)
                return false;
        }
        return true;
    }
}
