/*
 * Persists the chosen VPN server and an IKEv2 certificate with its private key. The server is
 * stored as JSON in PrefsStore and rebuilt by ServerInfo.parse on load. The certificate and key
 * are stored as strings in AccountPreferences and parsed back by CertVpnService.
 */
package net.welrania.protoconfid.sdk;

import android.content.Context;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.HashMap;

public class VpnServerStore {
    public void saveVpnServer(final Context context, final ServerInfo server) {
        if (server == null)
            return;

        String json = server.toJsonString();

        // Nothing is logged or saved when the server cannot be serialized, so a previously saved
        // server stays in place.
        if (json == null)
            return;

        // The analytics event is sent before the write, with the server label formatted for the
        // given Context.
        Analytics.logEvent("set_vpn_server", new HashMap<String, String>() {{
            put("server", server.formatLabel(context));
        }});

        PrefsStore.putString(context, "VpnServerV2", json);
    }

    public ServerInfo loadVpnServer(Context context) {
        String server = PrefsStore.getString(context, "VpnServerV2", null);

        if (server == null)
            return null;

        ServerInfo serverInfo = new ServerInfo();

        // Stored JSON that fails to parse is treated like having no saved server.
        if (!serverInfo.parse(server))
            return null;

        return serverInfo;
    }

    public void saveCertificate(Context context, String cert, String pk) {
        try {
            final AccountPreferences accountPreferences = AccountPreferences.getInstance(context);

            if (accountPreferences != null)
                accountPreferences
                        .edit()
                        .putString("ikev2Cert", cert)
                        .putString("ikev2PK", pk)
                        .commit();
        } catch (Exception ex) {
            Analytics.logException(ex);
            ex.printStackTrace();
        }
    }

    public AbstractMap.SimpleEntry<X509Certificate, PrivateKey> loadCertificate(Context context) {
        X509Certificate certificate = null;
        PrivateKey pk = null;

        try {
            final AccountPreferences accountPreferences = AccountPreferences.getInstance(context);

            if (accountPreferences != null) {
                certificate = CertVpnService.parseCertificate(accountPreferences.getString("ikev2Cert", null));
                pk = CertVpnService.parsePrivateKey(accountPreferences.getString("ikev2PK", null));
            }
        } catch (Exception ex) {
            Analytics.logException(ex);
            ex.printStackTrace();
        }

        // The pair is returned only when both halves parsed; a missing or unparseable certificate
        // or key, or a thrown exception, gives null.
        if (certificate == null || pk == null)
            return null;

        return new AbstractMap.SimpleEntry<>(certificate, pk);
    }

    public void clearServerData(Context context) {
    }
}
