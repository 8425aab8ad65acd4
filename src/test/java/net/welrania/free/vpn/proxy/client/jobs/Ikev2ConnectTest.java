/*
 * Runs an IKEv2 connection end to end against AppIKEv2VPNService inside Robolectric. setUp
 * installs the device host, makes VpnService preparation need no prompt, and saves the second
 * server from the data in standIns. connect clicks Connect and waits for Connected. It then reads
 * the op 20 requests that standIns.state recorded since the click and returns their gen flag. The
 * first test uses that flag to check that a key pair is requested only on the first connection and
 * then reused, checking the notification, widget and service state along the way. attempt bypasses
 * the UI and messages the bound service directly, to check how engine failures turn into ErrorCode
 * values.
 */
package net.welrania.free.vpn.proxy.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.AppDriver;
import net.welrania.free.vpn.proxy.client.AppTestRunner;
import net.welrania.free.vpn.proxy.client.DeviceHost;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.StandInSetup;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.vpn.AppIKEv2VPNService;
import net.welrania.free.vpn.proxy.client.vpn.SessionManager;
import net.welrania.free.vpn.proxy.client.widget.VPNWidget;
import net.welrania.protoconfid.sdk.CertVpnService;
import net.welrania.protoconfid.sdk.CertificateMessage;
import net.welrania.protoconfid.sdk.ErrorCode;
import net.welrania.protoconfid.sdk.MessageSender;
import net.welrania.protoconfid.sdk.ServerEndpoint;
import net.welrania.protoconfid.sdk.ServerInfo;
import net.welrania.protoconfid.sdk.StatusMessage;
import net.welrania.protoconfid.sdk.VpnState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowVpnService;

import standin.Keys;
import standin.StandIns;

/** Connect over IKEv2 (protocol 3, the default) with the key pair the server hands out. */
@RunWith(AppTestRunner.class)
public class Ikev2ConnectTest {
    private StandIns standIns;
    private Application app;
    private AppIKEv2VPNService service;

    @Before
    public void setUp() throws Exception {
        standIns = StandInSetup.start();
        app = RuntimeEnvironment.getApplication();
        // The host's part: the bound service and the granted VPN permission.
        service = DeviceHost.install(app).ikev2Service;
        // Idles the main looper so work posted during the install finishes before the permission
        // and server are set.
        shadowOf(Looper.getMainLooper()).idle();
        // A null prepare result means no permission prompt is needed, so Connect goes straight on
        // to the service.
        ShadowVpnService.setPrepareResult(null);
        ServerInfo saved = new ServerInfo();
        saved.load(standIns.state.data().getJSONArray("servers").getJSONObject(1));
        AppConstants.tracker.getVpnServer().saveVpnServer(app, saved);
    }

    private static boolean shows(Activity activity, String text) {
        return AppDriver.find(AppDriver.top(activity), text) != null;
    }

    /** Connects from the button; returns whether the one VPN server request (op 20) asked for a key pair. */
    private boolean connect(Activity main) {
        // Counts the recorded requests first, so only those sent by this connection are examined.
        int before = standIns.state.requests().size();
        AppDriver.click(main, "Connect");
        assertTrue(AppDriver.waitFor(15000, () -> shows(main, "Connected")));
        List<JSONObject> sent = new ArrayList<>();
        for (JSONObject r : standIns.state.requests().subList(before, standIns.state.requests().size())) {
            if (r.optInt("op") == 20) sent.add(r.optJSONObject("request"));
        }
        // Exactly one op 20 request is allowed per connection; a repeated request would fail here.
        assertEquals(1, sent.size());
        assertEquals(3, sent.get(0).optInt("pt"));
        // optBoolean yields false when gen is absent, so a request without the field counts as
        // reusing the stored pair.
        return sent.get(0).optBoolean("gen");
    }

    private static String widgetState(ShadowAppWidgetManager widgets, int widget) {
        // Reads the state text from the view Robolectric holds for this widget id, which reflects
        // the latest update the app pushed.
        return ((TextView) widgets.getViewFor(widget).findViewById(R.id.state)).getText().toString();
    }

    @Test
    public void connectsWithTheServersKeyPairDisconnectsAndReusesThePair() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(VPNWidget.class, R.layout.widget);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppDriver.waitFor(15000, () -> shows(main, "Connect")));
        // Waits until SessionManager reports IKEv2 as available before connecting, because connect
        // expects protocol 3 in the request.
        assertTrue(AppDriver.waitFor(10000, () -> SessionManager.fromContext(app).getProtocolManager().getIkev2Available()));

        assertTrue(connect(main));
        // The first connection must request a key pair. The certificate key stored afterwards is
        // kept as text, to compare once the app has reconnected.
        String cert = AppConstants.tracker.getVpnServer().loadCertificate(app).getKey().toString();
        assertEquals(VpnState.Connected, service.getState());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The connected state shows in the notification with id 16, whose title must read
        // Connected, just as the widget does.
        Notification shown = shadowOf(notifications).getNotification(16);
        assertEquals("Connected", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Connected", widgetState(widgets, widget));

        // Two Disconnect clicks come before the idle text is awaited; after that, no dialog may be
        // left open.
        AppDriver.click(main, "Disconnect");
        AppDriver.click(main, "Disconnect");
        assertTrue(AppDriver.waitFor(5000, () -> shows(main, "Tap the button to connect")));
        // Gives delayed work half a second, so a late dialog or state change would be caught by
        // the checks below.
        AppDriver.settle(500);
        assertNull(AppDriver.dialog());
        assertEquals(VpnState.Disconnected, service.getState());
        assertNull(shadowOf(notifications).getNotification(16));
        assertEquals("Disconnected", widgetState(widgets, widget));

        // The second connection must not ask for a new pair, and the stored certificate key must
        // stay the same.
        assertFalse(connect(main));
        assertEquals(cert, AppConstants.tracker.getVpnServer().loadCertificate(app).getKey().toString());
    }

    /** Sends the service a Connecting request as the app does; returns the error of the end. */
    private ErrorCode attempt(String gateway, X509Certificate cert, PrivateKey key) {
        // Collects every StatusMessage the service sends back. The handler runs on the main
        // looper, so the list fills only when that looper is idled.
        List<StatusMessage> reports = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reports.add((StatusMessage) msg.obj);
            }
        });
        // Builds a Connecting request with the gateway in both of the first two endpoint fields,
        // port 500, the given certificate and the given private key.
        CertificateMessage request = new CertificateMessage(VpnState.Connecting);
        request.setEndpoint(new ServerEndpoint(gateway, gateway, 500, true));
        request.setCertificate(cert);
        request.setPrivateKey(key);
        // Code 33 carries the request to the messenger built from onBind, with client as the reply
        // target. Nothing is handled until the looper is idled on the next line.
        MessageSender.send(33, new Messenger(service.onBind(null)), request, client);
        shadowOf(Looper.getMainLooper()).idle();
        // The first report must be Connecting and the last Disconnected, and the error on the last
        // report is what attempt returns. An empty report list would throw here.
        StatusMessage last = reports.get(reports.size() - 1);
        assertEquals(VpnState.Connecting, reports.get(0).getState());
        assertEquals(VpnState.Disconnected, last.getState());
        return last.getError();
    }

    @Test
    public void engineStatusCodesEndTheConnectionWithTheirErrors() throws Exception {
        // Reads the test certificate as ASCII PEM from the Keys data directory.
        String pem = new String(Files.readAllBytes(new File(Keys.dataDir(), "client-cert.pem").toPath()), "US-ASCII");
        X509Certificate cert = CertVpnService.parseCertificate(pem);
        // Generated fresh on each run, this key never belongs to the certificate. It is also
        // passed to the second attempt, where the gateway check fails first and sets the error.
        PrivateKey otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        // The key is not the certificate's (3).
        assertEquals(ErrorCode.HandshakeFailed, attempt("127.0.0.1", cert, otherKey));
        // The gateway is no IP address (5).
        assertEquals(ErrorCode.ConnectionFailed, attempt("localhost", cert, otherKey));
    }
}
