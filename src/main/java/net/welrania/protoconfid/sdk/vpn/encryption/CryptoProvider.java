package net.welrania.protoconfid.sdk.vpn.encryption;

/**
 * Loads the native library once and holds the TLS and DTLS engines every connection shares.
 */
public class CryptoProvider {

    // Cipher list handed to both native contexts.
    private static final byte[] CIPHER_LIST = "HIGH:!aNULL:!MD5".getBytes();

    private static CryptoProvider instance;

    private SSLEncryption streamCrypto;
    private DTLSEncryption datagramCrypto;
    // 0 once the context is created; -1 while the library is not loaded.
    private int sslStatus = -1;
    private int dtlsStatus = -1;

    private CryptoProvider() {
        try {
            System.loadLibrary("protoconfid");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return;
        }
        streamCrypto = new SSLEncryption();
        sslStatus = (int) streamCrypto.createSSLContext(CIPHER_LIST);
        datagramCrypto = new DTLSEncryption();
        dtlsStatus = (int) datagramCrypto.createSSLContext(CIPHER_LIST);
    }

    public static synchronized CryptoProvider getInstance() {
        if (instance == null) {
            instance = new CryptoProvider();
        }
        return instance;
    }

    public static SSLEncryption getStreamCrypto() {
        return getInstance().streamCrypto;
    }

    public static DTLSEncryption getDatagramCrypto() {
        return getInstance().datagramCrypto;
    }

    public boolean isInitialized() {
        return sslStatus == 0 && dtlsStatus == 0;
    }

    public int getSslStatus() {
        return sslStatus;
    }

    public int getDtlsStatus() {
        return dtlsStatus;
    }
}
