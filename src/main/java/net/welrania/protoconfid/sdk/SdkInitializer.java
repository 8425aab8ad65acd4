package net.welrania.protoconfid.sdk;

import android.content.Context;

import net.welrania.protoconfid.sdk.vpn.encryption.CryptoProvider;

/**
 * First SDK step, run from attachBaseContext: loads the native TLS/DTLS library. Safe to call
 * more than once.
 */
public class SdkInitializer {

    public static void init(Context context) {
        CryptoProvider provider = CryptoProvider.getInstance();
        Logger.info("protoconfid", "SDK initialized for " + context.getPackageName()
                + ", crypto ready: " + provider.isInitialized());
    }
}
