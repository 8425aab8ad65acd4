package net.welrania.protoconfid.sdk;

import java.security.KeyStore;

/**
 * Holds what the app hands the SDK once at start: the user agent, the control-request credentials,
 * the keystore (given to the signer and verifier), the entry points and the socket protector for
 * requests. The app marker is taken and not used.
 */
public class SdkBootstrap {
    private static String userAgent;
    private static String token;
    private static String secret;
    private static SocketProtector protector;

    /**
     * A null keystore leaves payloads unsigned and replies unverified; a null protector means
     * requests use plain sockets.
     */
    public static void configure(String userAgent, String token, String secret, String marker,
                                 KeyStore keyStore, EntryPointSource.Resolver entryPoints,
                                 SocketProtector protector) {
        SdkBootstrap.userAgent = userAgent;
        SdkBootstrap.token = token;
        SdkBootstrap.secret = secret;
        SdkBootstrap.protector = protector == null ? new NoOpSocketProtector() : protector;
        if (keyStore != null) {
            ClientSigner.setKeyStore(keyStore);
            ServerKeyVerifier.setKeyStore(keyStore);
        }
        EntryPointSource.setResolver(entryPoints);
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static String getToken() {
        return token;
    }

    public static String getSecret() {
        return secret;
    }

    /**
     * Never null: before configure runs it is a protector that does nothing.
     */
    public static SocketProtector getProtector() {
        return protector == null ? new NoOpSocketProtector() : protector;
    }
}
