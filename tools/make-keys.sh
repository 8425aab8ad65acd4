#!/usr/bin/env bash
# Remakes the key material. The app's BKS keystore src/main/res/raw/keystore (password AAAAAA)
# holds the control server's signing certificate ("server") and the client's signing key pair
# ("client", key password empty). stubs/data gets what the stand-in servers use: the server's
# signing key, the client's certificate, and the self-signed certificate of their TLS, DTLS and
# HTTPS (https.p12, with the trust store the JVM is pointed at: truststore.p12).
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
bc="$(find ~/.m2 -name 'bcprov-jdk18on-*.jar' | head -n 1)"
tmp="$(mktemp -d)"
trap 'rm -rf "$tmp"' EXIT
mkdir -p "$base/stubs/data" "$base/src/main/res/raw"
cd "$tmp"

cert() {
  openssl req -x509 -newkey "rsa:$2" -nodes -days 36500 -subj "/CN=$3" \
    -keyout "$1-key.pem" -out "$1-cert.pem" 2>/dev/null
}
cert server 1024 "control server signing key"
cert client 1024 "client signing key"
cp server-key.pem client-cert.pem "$base/stubs/data/"
rm -f "$base/stubs/data/https.p12" "$base/stubs/data/truststore.p12"
keytool -genkeypair -keystore "$base/stubs/data/https.p12" -storetype PKCS12 -storepass standin \
  -alias server -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=stand-in servers" \
  -ext "SAN=dns:api.acmenet.example,dns:www.liveappsearch.com,dns:localhost,ip:127.0.0.1"
keytool -exportcert -keystore "$base/stubs/data/https.p12" -storepass standin -alias server -file https.cer
keytool -importcert -noprompt -keystore "$base/stubs/data/truststore.p12" -storetype PKCS12 \
  -storepass standin -alias standin -file https.cer

cat > MakeKeyStore.java <<'EOF'
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class MakeKeyStore {
    public static void main(String[] args) throws Exception {
        Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        CertificateFactory certs = CertificateFactory.getInstance("X.509");
        String pem = new String(Files.readAllBytes(Paths.get("client-key.pem")));
        byte[] der = Base64.getDecoder().decode(pem.replaceAll("-----[^-]+-----|\\s", ""));
        PrivateKey clientKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        KeyStore ks = KeyStore.getInstance("BKS");
        ks.load(null, null);
        ks.setCertificateEntry("server", certs.generateCertificate(new FileInputStream("server-cert.pem")));
        ks.setKeyEntry("client", clientKey, new char[0],
                new Certificate[] {certs.generateCertificate(new FileInputStream("client-cert.pem"))});
        try (FileOutputStream out = new FileOutputStream(args[0])) {
            ks.store(out, "AAAAAA".toCharArray());
        }
    }
}
EOF
java -cp "$bc" MakeKeyStore.java "$base/src/main/res/raw/keystore"
