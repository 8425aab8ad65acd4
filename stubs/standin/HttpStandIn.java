// Stand-in for the HTTPS hosts behind the app's entry points and offer page: ip-info (the
// caller's address), the legal pages, notification pages, the offer page and the update APK, served
// from ControlState's data on loopback.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpStandIn {
    private final ControlState state;
    private HttpsServer server;

    public HttpStandIn(ControlState state) {
        this.state = state;
    }

    /**
     * Serves HTTPS at the given port (443 is the one the app's https URLs reach) on 127.0.0.1, or
     * on the loopback address -Dstandin.https.address names.
     */
    public void start(int port) throws Exception {
        InetAddress address = InetAddress.getByName(System.getProperty("standin.https.address", "127.0.0.1"));
        server = HttpsServer.create(new InetSocketAddress(address, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(Keys.serverContext("TLS")));
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void serve(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            state.recordHttp(path);
            if (path.equals("/ip-info")) {
                // Reports the address this connection came from, which is a loopback address when
                // the server is bound to loopback as start sets it up, whereas an internet-facing
                // lookup reports the caller's public address.
                JSONObject ip = new JSONObject().put("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
                send(exchange, 200, "application/json", ip.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/legal/") || path.startsWith("/news/")) {
                JSONObject page = state.data().getJSONObject("pages").optJSONObject(path.substring(path.lastIndexOf('/') + 1));
                if (page == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String html = "<html><head><title>" + page.getString("title") + "</title></head><body><h1>"
                            + page.getString("title") + "</h1><p>" + page.getString("text") + "</p></body></html>";
                    send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/contentlockers/getlocker.php")) {
                send(exchange, 200, "text/html; charset=utf-8", offerPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/update/") && path.endsWith(".apk")) {
                send(exchange, 200, "application/vnd.android.package-archive", apk());
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String offerPage() throws Exception {
        StringBuilder html = new StringBuilder("<html><body>");
        JSONArray offers = state.data().getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject o = offers.getJSONObject(i);
            html.append("<div class=\"app\" data-url=\"").append(o.getString("url")).append("\">")
                .append("<span class=\"title\">").append(o.getString("title")).append("</span>")
                .append("<span class=\"desc\">").append(o.getString("desc")).append("</span></div>");
        }
        return html.append("</body></html>").toString();
    }

    /** An archive that names the release it stands for; nothing on the host installs it. */
    private byte[] apk() throws Exception {
        JSONObject release = state.data().getJSONObject("update");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A real Android APK carries an AndroidManifest.xml and signed code, while this zip holds
        // only release.txt, so a package installer would reject it.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("release.txt"));
            zip.write(("version_code=" + release.getInt("version_code") + "\nversion_name="
                    + release.getString("version_name") + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
