package net.welrania.free.vpn.proxy.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.AppDriver;
import net.welrania.free.vpn.proxy.client.AppTestRunner;
import net.welrania.free.vpn.proxy.client.DeviceHost;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.StandInSetup;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.vpn.AppProtoconfidVPNService;
import net.welrania.free.vpn.proxy.client.widget.VPNWidget;
import net.welrania.protoconfid.sdk.AccountPreferences;
import net.welrania.protoconfid.sdk.ServerInfo;
import net.welrania.protoconfid.sdk.VpnState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/**
 * Connect/disconnect over SSL and DTLS, Tor warning, widget, with the host's part that
 * DeviceHost plays.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {DeviceHost.TunDevice.class, DeviceHost.Protector.class})
public class ConnectTest {
    // Holds the request log that lastRequest reads and the per-op refusal switches the failure
    // test flips.
    private StandIns standIns;
    private Application app;
    // The VPN service DeviceHost installed; tests read its state and foreground status and call
    // onDestroy on it directly.
    private AppProtoconfidVPNService service;
    private ShadowAppWidgetManager widgets;
    // Widget id returned by createWidget; widgetShows renders the views for this id.
    private int widget;

    @Before
    public void setUp() throws Exception {
        standIns = StandInSetup.start();
        app = RuntimeEnvironment.getApplication();
        service = DeviceHost.install(app).protoService;
        // The count is static, so it is zeroed per test; the DTLS test expects exactly 1 after one
        // connection.
        DeviceHost.Protector.count = 0;
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widget = widgets.createWidget(VPNWidget.class, R.layout.widget);
    }

    private static boolean shows(Activity activity, String text) {
        // Looks for a view with this text in AppDriver.top of the activity, so an open dialog
        // counts.
        return AppDriver.find(AppDriver.top(activity), text) != null;
    }

    private boolean widgetShows(String... texts) {
        // True when every given text is among the widget's texts, in any order; extra texts don't
        // matter.
        return AppDriver.texts(widgets.getViewFor(widget)).containsAll(List.of(texts));
    }

    private ActivityController<MainActivity> launch(int protocol, int serverIndex) throws Exception {
        // Protocol and server are stored before the activity is built so it starts with them; the
        // tests use 2 for SSL and 1 for DTLS.
        AccountPreferences.getInstance(app).edit().putInt("selectedProtocol", protocol).commit();
        ServerInfo server = new ServerInfo();
        server.load(standIns.state.data().getJSONArray("servers").getJSONObject(serverIndex));
        AppConstants.tracker.getVpnServer().saveVpnServer(app, server);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertTrue(AppDriver.waitFor(15000, () -> shows(main, "Connect") && shows(main, "Disconnected")));
        return controller;
    }

    private static void answerPermission(Activity main, int result) {
        // The VPN permission prompt is started for a result; wait for it, pop it, and hand the
        // given result back to the activity.
        assertTrue(AppDriver.waitFor(15000, () -> shadowOf(main).peekNextStartedActivityForResult() != null));
        Intent permission = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(permission, result, null);
    }

    private JSONObject lastRequest(int op) {
        // reduce((a, b) -> b) keeps the last matching log entry; get() throws if no request with
        // this op was recorded.
        return standIns.state.requests().stream().filter(r -> r.optInt("op") == op).reduce((a, b) -> b).get().optJSONObject("request");
    }

    /** Taps connect on the first server, grants the VPN permission and checks what Connected brings. */
    private MainActivity connect(ActivityController<MainActivity> controller, int protocol) throws Exception {
        MainActivity main = controller.get();
        assertTrue(AppDriver.click(main, "Connect"));
        assertTrue(shows(main, "Connecting…"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.connection_progress).getVisibility());
        answerPermission(main, Activity.RESULT_OK);
        assertTrue(AppDriver.waitFor(20000, () -> shows(main, "Connected") && shows(main, "VPN is connected")));
        // The op 20 request names the chosen server in "guid" and the protocol in "pt".
        assertEquals("nl-ams-1", lastRequest(20).getString("guid"));
        assertEquals(protocol, lastRequest(20).getInt("pt"));
        assertEquals(View.GONE, main.findViewById(R.id.connection_progress).getVisibility());
        // String.valueOf turns a missing toast into "null", so the poll keeps waiting instead of
        // throwing.
        assertTrue(AppDriver.waitFor(5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("Your IP address is 127(\\.\\d+){3}")));
        assertTrue(AppDriver.waitFor(2000, () -> widgetShows("Netherlands - Amsterdam", "Connected", "Disconnect")));
        // The app's refresh is addressed to the widget's provider, as Android delivers no implicit one.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction()))
                .allMatch(i -> i.getComponent() != null && i.getComponent().getClassName().equals(VPNWidget.class.getName())));

        // An ICMP echo request (10.8.0.9 to 10.8.0.1) written into the tun device is answered through the tunnel.
        ByteBuffer echo = ByteBuffer.allocate(36).putInt(0x45000024).putInt(0).putInt(0x40010000)
                .putInt(0x0a080009).putInt(0x0a080001).putInt(0x08000000).putInt(0x00070001).putLong(42).flip();
        // 36 bytes: a 20-byte IPv4 header, an 8-byte ICMP header and 8 payload bytes.
        SocketChannel tun = DeviceHost.TunDevice.deviceEnd;
        tun.write(echo);
        ByteBuffer reply = ByteBuffer.allocate(2048);
        // reply's position carries over between polls, so reads add up until a whole 36-byte
        // packet has arrived.
        assertTrue(AppDriver.waitFor(5000, () -> read(tun, reply) >= 36));
        assertEquals(0x0a0800010a080009L, reply.getLong(12));
        // Byte 20 is the ICMP type; 0 is an echo reply.
        assertEquals(0, reply.get(20));
        return main;
    }

    // Returns the total buffered so far rather than this read's count, and wraps the checked
    // exception so a lambda can call it.
    private static int read(SocketChannel tun, ByteBuffer into) {
        try {
            tun.read(into);
            return into.position();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void assertDisconnected(MainActivity main) {
        // Both the screen and the service must reach Disconnected, and the service must leave the
        // foreground.
        assertTrue(AppDriver.waitFor(5000, () -> shows(main, "Disconnected") && service.getState() == VpnState.Disconnected));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AppDriver.waitFor(2000, () -> widgetShows("Disconnected", "Connect")));
    }

    @Test
    public void connectsOverSslAndTheNotificationDisconnects() throws Exception {
        ActivityController<MainActivity> controller = launch(2, 0);
        MainActivity main = connect(controller, 2);

        // Reads the notification posted under id 16 and checks its title and text.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(16);
        assertEquals("Connected", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Netherlands - Amsterdam", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Disconnect", n.actions[0].title.toString());
        // Feeds the Disconnect action's saved intent to the activity as a new intent, as tapping
        // it would; a confirmation should appear.
        controller.newIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertTrue(AppDriver.waitFor(2000, () -> shows(main, main.getString(R.string.disconnect_active_connection))));
        assertTrue(AppDriver.click(main, "Disconnect"));
        assertDisconnected(main);
    }

    @Test
    public void connectsOverDtlsAndTheButtonAsksBeforeDisconnecting() throws Exception {
        MainActivity main = connect(launch(1, 0), 1);
        // One socket was passed to the protector during the DTLS connection.
        assertEquals(1, DeviceHost.Protector.count);

        // The first Disconnect only opens the confirmation; Cancel keeps the session.
        assertTrue(AppDriver.click(main, "Disconnect"));
        assertTrue(AppDriver.click(main, "Cancel"));
        assertTrue(shows(main, "Connected"));
        assertTrue(AppDriver.click(main, "Disconnect"));
        // The second tap opens the confirmation again, and this one confirms it.
        assertTrue(AppDriver.click(main, "Disconnect"));
        assertDisconnected(main);
    }

    private static Set<Thread> tunnelThreads() {
        // Exact name match, so only threads named "TUN-" are collected.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("TUN-")).collect(Collectors.toSet());
    }

    /**
     * Op 20 refused, permission refused, the tunnel refused: each ends disconnected; retry connects.
     * The system destroying the service then ends the session.
     */
    @Test
    public void failuresShowTheErrorDialogWhoseRetryConnectsAgain() throws Exception {
        MainActivity main = launch(2, 0).get();
        try {
            // With op 20 refused, the server lookup fails and the dialog names GetServerFailed.
            standIns.state.setRefused(20, true);
            assertTrue(AppDriver.click(main, "Connect"));
            assertTrue(AppDriver.waitFor(15000, () -> shows(main, "Could not connect to Netherlands - Amsterdam (GetServerFailed).")));
            // Every failure counts: the next op 20 carries the count as "sid".
            int sid = lastRequest(20).getInt("sid");
            standIns.state.setRefused(20, false);

            assertTrue(AppDriver.click(main, "Retry"));
            // A refused permission ends quietly in Disconnected with no dialog, yet still raises
            // sid by one.
            answerPermission(main, Activity.RESULT_CANCELED);
            assertTrue(AppDriver.waitFor(2000, () -> shows(main, "Disconnected") && AppDriver.dialog() == null));
            assertEquals(sid + 1, lastRequest(20).getInt("sid"));

            // Refusing op 1 makes the tunnel's login fail, shown as UserAuthenticationFailed with
            // the advice to try another server.
            standIns.state.setRefused(1, true);
            assertTrue(AppDriver.click(main, "Connect"));
            answerPermission(main, Activity.RESULT_OK);
            String refused = "Could not connect to Netherlands - Amsterdam (UserAuthenticationFailed).\n\n"
                    + main.getString(R.string.connection_error_try_another_server);
            assertTrue(AppDriver.waitFor(15000, () -> shows(main, refused)));
        } finally {
            // Both refusals are cleared even when an assertion fails, so the retry below meets an
            // answering server.
            standIns.state.setRefused(20, false);
            standIns.state.setRefused(1, false);
        }
        // Snapshot taken before the retry, while the refused session's threads may still be alive.
        Set<Thread> refused = tunnelThreads();
        assertTrue(AppDriver.click(main, "Retry"));
        answerPermission(main, Activity.RESULT_OK);
        assertTrue(AppDriver.waitFor(20000, () -> shows(main, "Connected")));
        // The refused session's tunnel thread has ended with it.
        assertTrue(AppDriver.waitFor(2000, () -> refused.stream().noneMatch(Thread::isAlive)));
        Set<Thread> live = tunnelThreads();
        // Calls onDestroy directly, as the system would when it destroys the service.
        service.onDestroy();
        // The tun device's next packet wakes the tunnel thread, which ends.
        DeviceHost.TunDevice.deviceEnd.write(ByteBuffer.allocate(20));
        assertTrue(AppDriver.waitFor(2000, () -> live.stream().noneMatch(Thread::isAlive)));
        service.disconnect();
    }

    /** A Tor server warns until the box is ticked; install opens the store page; OK connects. */
    @Test
    public void torServerWarnsUntilTheBoxIsTicked() throws Exception {
        // Forces the warning flag on, so the Tor dialog appears whatever earlier runs stored.
        AppConstants.tracker.getFlags().setShowWarning(app, true);
        MainActivity main = launch(2, 3).get();
        String warning = main.getString(R.string.tor_only_for_advanced_users);

        assertTrue(AppDriver.click(main, "Connect"));
        assertTrue(shows(main, warning));
        assertTrue(AppDriver.click(main, "Install Tor Browser"));
        // The install button opens the Tor Browser store page instead of connecting.
        assertEquals("https://play.google.com/store/apps/details?id=org.torproject.torbrowser_alpha",
                shadowOf(main).getNextStartedActivity().getDataString());

        assertTrue(AppDriver.click(main, "Connect"));
        ((CheckBox) AppDriver.dialog().findViewById(R.id.checkbox)).setChecked(true);
        // Ticking the box clears the flag at once, before OK is pressed.
        assertFalse(AppConstants.tracker.getFlags().shouldShowWarning(app));
        assertTrue(AppDriver.click(main, "OK"));
        answerPermission(main, Activity.RESULT_CANCELED);
        // The op 20 request for the Tor server was sent before the permission was refused.
        assertEquals("cz-prg-tor", lastRequest(20).getString("guid"));

        assertTrue(AppDriver.waitFor(2000, () -> shows(main, "Disconnected")));
        assertTrue(AppDriver.click(main, "Connect"));
        // With the flag cleared, a second Connect skips the warning.
        assertFalse(shows(main, warning));
        answerPermission(main, Activity.RESULT_CANCELED);
    }

    /** The widget shows the selected server and the service's state; both targets open the app. */
    @Test
    public void widgetShowsServerAndStateAndOpensTheApp() throws Exception {
        // Server 1 is Germany - Frankfurt; the widget shows it before any connection.
        launch(2, 1);
        assertTrue(AppDriver.waitFor(2000, () -> widgetShows("Germany - Frankfurt", "Disconnected", "Connect")));
        // Both the widget's root view and its connect button start MainActivity.
        for (int target : new int[] {R.id.vpn_widget, R.id.connect_button}) {
            widgets.getViewFor(widget).findViewById(target).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
