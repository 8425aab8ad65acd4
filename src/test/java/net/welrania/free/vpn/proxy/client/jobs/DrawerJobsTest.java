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
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.AppDriver;
import net.welrania.free.vpn.proxy.client.AppTestRunner;
import net.welrania.free.vpn.proxy.client.DeviceHost;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.StandInSetup;
import net.welrania.free.vpn.proxy.client.VPNApplication;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardsActivity;
import net.welrania.free.vpn.proxy.client.ui.settings.SettingsActivity;
import net.welrania.free.vpn.proxy.client.ui.vip.LoginActivity;
import net.welrania.free.vpn.proxy.client.vpn.AppProtoconfidVPNService;
import net.welrania.free.vpn.proxy.client.vpn.ProtocolManager;
import net.welrania.protoconfid.sdk.DeviceIdProvider;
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
import org.robolectric.shadows.ShadowVpnService;

import standin.StandIns;

/** Drawer, settings, contact us, rating, deep links: reached from the main screen. */
@RunWith(AppTestRunner.class)
public class DrawerJobsTest {
    private StandIns standIns;
    private Application app;
    private ServerInfo server;
    /**
     * Null until a test builds it; connectionScreen builds it only then, so the drawer test can
     * create the activity first and inspect it locked.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        standIns = StandInSetup.start();
        app = RuntimeEnvironment.getApplication();
        server = new ServerInfo();
        // Server 1 becomes the selection; Contact us later sends its host as "server_id".
        server.load(standIns.state.data().getJSONArray("servers").getJSONObject(1));
        AppConstants.tracker.getVpnServer().saveVpnServer(app, server);
    }

    private MainActivity connectionScreen(Intent intent) {
        // The intent is used only when the controller is built here; a reused controller ignores
        // it.
        if (controller == null) {
            controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        }
        MainActivity main = controller.start().postCreate(null).resume().visible().get();
        // The connect button appears only once the connection screen is ready, which can take a
        // while.
        assertTrue(AppDriver.waitFor(15000, () -> main.findViewById(R.id.connect_button) != null));
        return main;
    }

    private static Activity fromDrawer(MainActivity main, String item) {
        // The Menu tap isn't asserted; only the item tap must find its text.
        AppDriver.click(main, "Menu");
        assertTrue(AppDriver.click(main, item));
        // Returns the activity the item started, or null when it opens none, as Contact us does
        // with its dialog.
        return AppDriver.followStarted(main);
    }

    /** The device's VPN services, bound as Android binds them, and the VPN permission held. */
    private void installVpnServices() {
        // A null prepare result means the VPN permission is already held, so connecting starts no
        // permission prompt.
        ShadowVpnService.setPrepareResult(null);
        DeviceHost.install(app);
    }

    private static void connect(MainActivity main) {
        AppDriver.click(main, "Connect");
        // Needs installVpnServices first, since no permission answer is given here.
        assertTrue(AppDriver.waitFor(10000, () -> VPNApplication.getInstance().getConnectionManager().isConnected()));
    }

    /** Protocol row, the choice in the dialog's list, OK. */
    private static void pickProtocol(Activity settings, String current, String choice) {
        AppDriver.click(settings, "VPN protocol: " + current);
        View row = AppDriver.find(AppDriver.top(settings), choice);
        // The clicked row's parent must be the dialog's ListView, or the cast throws.
        ListView list = (ListView) row.getParent();
        // Uses the child index as the list position, which holds while the list isn't scrolled.
        list.performItemClick(row, list.indexOfChild(row), 0);
        AppDriver.click(settings, "OK");
    }

    private boolean serviceStarted(Class<?> service) {
        boolean started = false;
        // Drains every queued start and returns true if any targeted the class; calling it once
        // first empties the queue so a later call sees only new starts.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started |= i.getComponent().getClassName().equals(service.getName());
        }
        return started;
    }

    private List<JSONObject> sent(int op, String deviceKey) {
        String device = DeviceIdProvider.getDeviceId(app);
        // The key holding the device id differs by op: "device_id" for 37 and 42, "did" for 36.
        return standIns.state.requests().stream().filter(r -> r.optInt("op") == op)
                .map(r -> r.optJSONObject("request")).filter(r -> device.equals(r.optString(deviceKey)))
                .collect(Collectors.toList());
    }

    private static boolean showing(Activity activity, String text) {
        // A prefix match, so a text with more after it still counts.
        return AppDriver.texts(AppDriver.top(activity)).stream().anyMatch(t -> t.startsWith(text));
    }

    @Test
    public void drawerUnlocksAfterLoginActionsShowsTheUserLogsOutAndBackClosesItFirst() {
        // nanoTime keeps the address unique per run.
        String mail = "drawer" + System.nanoTime() + "@example.test";
        AppConstants.tracker.getVip().setUserMail(app, mail);
        // Only created, so the drawer is still locked; connectionScreen then resumes this same
        // controller.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        DrawerLayout drawer = controller.get().findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        MainActivity main = connectionScreen(null);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        assertNull(AppDriver.dialog()); // not a store install: no rating dialog

        AppDriver.click(main, "Menu");
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(showing(main, mail + "\nPlan: FREE"));
        // With the drawer open, Back only closes it; the second Back below finishes the activity.
        main.onBackPressed();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        AppDriver.click(main, "Menu");
        AppDriver.click(main, "Log out");
        // Logging out clears the stored mail, and the drawer header falls back to Anonymous.
        assertNull(AppConstants.tracker.getVip().getUserMail());
        AppDriver.click(main, "Menu");
        assertTrue(showing(main, "Anonymous\nPlan: FREE"));
        assertTrue(AppDriver.click(main, "Log in"));
        assertTrue(AppDriver.followStarted(main) instanceof LoginActivity);

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** A device in Germany: the consent service finds it in the EEA, so Settings offers the consent. */
    @Test
    @Config(qualifiers = "en-rDE")
    public void settingsShowsTheProbedProtocolsStoresConsentAndProtocolAndLoadsTheLegalPages() throws Exception {
        MainActivity main = connectionScreen(null);
        ProtocolManager protocols = VPNApplication.getInstance().getSessionManager().getProtocolManager();
        // Settings' availability rows are read only after all three protocol probes report.
        assertTrue(AppDriver.waitFor(20000, () -> protocols.getSslAvailable() && protocols.getDtlsAvailable() && protocols.getIkev2Available()));
        Activity settings = fromDrawer(main, "Settings");
        List<String> texts = AppDriver.texts(AppDriver.top(settings));
        for (String t : new String[] {"VPN protocol: IKEv2", "DTLS: available", "SSL: available", "IKEv2: available", "2.10f2"}) {
            // Unlike showing, each text must equal a whole view text.
            assertTrue(t + " in " + texts, texts.contains(t));
        }

        View consent = settings.findViewById(R.id.gdpr_consent_checkbox);
        assertEquals(View.VISIBLE, consent.getVisibility());
        consent.performClick();
        assertTrue(AppConstants.tracker.getGdpr().isPersonalizedAdsAllowed(app));

        // Empties the started-service queue so the check below sees only the start caused by the
        // protocol change.
        serviceStarted(AppProtoconfidVPNService.class);
        pickProtocol(settings, "IKEv2", "SSL");
        assertTrue(showing(settings, "VPN protocol: SSL"));
        // SSL is stored as protocol 2.
        assertEquals(2, protocols.selectedProtocol(app));
        assertTrue(serviceStarted(AppProtoconfidVPNService.class));

        JSONObject pages = standIns.state.data().getJSONObject("pages");
        String[][] rows = {{"Terms of service", "tos"}, {"Privacy policy", "privacy"}, {"License information", "license"}};
        for (String[] row : rows) {
            AppDriver.click(settings, row[0]);
            Activity page = AppDriver.followStarted(settings);
            WebView web = page.findViewById(R.id.webView);
            assertTrue(AppDriver.waitFor(10000, () -> shadowOf(web).getLastLoadData() != null));
            String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
            assertTrue(html, html.contains(pages.getJSONObject(row[1]).getString("text")));
            assertEquals(row[0], page.getTitle().toString());
        }
    }

    @Test
    public void protocolChangeWhileConnectedAsksFirstThenDisconnectsStoresAndRebinds() {
        installVpnServices();
        MainActivity main = connectionScreen(null);
        connect(main);
        Activity settings = fromDrawer(main, "Settings");
        // The device is in the US, outside the EEA: no consent row.
        assertEquals(View.GONE, settings.findViewById(R.id.gdpr_consent_checkbox).getVisibility());
        String warning = settings.getString(R.string.change_of_protocol_will_disconnect_your_vpn);

        // OK with no protocol tapped keeps the protocol and the connection.
        AppDriver.click(settings, "VPN protocol: IKEv2");
        AppDriver.click(settings, "OK");
        // Even with no new choice, OK raises the disconnect warning; OK there still keeps the
        // connection.
        assertTrue(AppDriver.waitFor(2000, () -> showing(settings, warning)));
        AppDriver.click(settings, "OK");
        assertTrue(VPNApplication.getInstance().getConnectionManager().isConnected());

        pickProtocol(settings, "IKEv2", "DTLS");
        assertTrue(AppDriver.waitFor(2000, () -> showing(settings, warning)));
        // Cancel leaves the protocol at IKEv2 and the session up.
        AppDriver.click(settings, "Cancel");
        assertTrue(VPNApplication.getInstance().getConnectionManager().isConnected());
        assertTrue(showing(settings, "VPN protocol: IKEv2"));

        serviceStarted(AppProtoconfidVPNService.class);
        pickProtocol(settings, "IKEv2", "DTLS");
        assertTrue(AppDriver.waitFor(2000, () -> showing(settings, warning)));
        AppDriver.click(settings, "OK");
        // The state is Disconnected as soon as OK returns, without waiting.
        assertEquals(VpnState.Disconnected, VPNApplication.getInstance().getConnectionManager().getState());
        assertTrue(showing(settings, "VPN protocol: DTLS"));
        assertTrue(serviceStarted(AppProtoconfidVPNService.class));
    }

    @Test
    public void contactUsValidatesSendsOp37WithDeviceAndServerAndShowsTheFailure() {
        MainActivity main = connectionScreen(null);
        assertNull(fromDrawer(main, "Contact us"));
        EditText mail = AppDriver.top(main).findViewById(R.id.mail);
        EditText message = AppDriver.top(main).findViewById(R.id.message);

        AppDriver.click(main, "Send");
        // An empty address sets an error on the mail field and nothing is sent.
        assertEquals(main.getString(R.string.please_check_email), String.valueOf(mail.getError()));
        mail.setText("contact@example.test");
        AppDriver.click(main, "Send");
        message.setText("The tunnel drops");
        AppDriver.settle(500);
        assertTrue(sent(37, "device_id").isEmpty());

        AppDriver.click(main, "Send");
        // The dialog closes once the send succeeds.
        assertTrue(AppDriver.waitFor(10000, () -> AppDriver.dialog() == null));
        JSONObject request = sent(37, "device_id").get(0);
        assertEquals("The tunnel drops", request.optString("message"));
        // "request" carries the reason text, here the reason_other string.
        assertEquals(main.getString(R.string.reason_other), request.optString("request"));
        assertEquals(server.getHost(), request.optString("server_id"));

        // While op 37 is refused, the dialog reports the failure instead of closing; the finally
        // clears the refusal.
        standIns.state.setRefused(37, true);
        try {
            fromDrawer(main, "Contact us");
            ((EditText) AppDriver.top(main).findViewById(R.id.mail)).setText("contact@example.test");
            ((EditText) AppDriver.top(main).findViewById(R.id.message)).setText("Again");
            AppDriver.click(main, "Send");
            String failure = main.getString(R.string.failed_to_send_contact_message_please_try_again);
            assertTrue(AppDriver.waitFor(10000, () -> showing(main, failure)));
        } finally {
            standIns.state.setRefused(37, false);
        }
    }

    @Test
    public void storeInstallAsksForARatingSendsFeedbackAsOp36AndEngagedInstallOnce() {
        // Setting the Play Store as installer marks this a store install, which brings the rating
        // dialog (compare the drawer test).
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        MainActivity main = connectionScreen(null);
        assertTrue(AppDriver.waitFor(2000, () -> showing(main, "Enjoying the app?")));
        ((RatingBar) AppDriver.top(main).findViewById(R.id.rating_bar)).setRating(2);
        AppDriver.click(main, "Rate");
        ((EditText) AppDriver.top(main).findViewById(R.id.feedback_text)).setText("Slow at night");
        AppDriver.click(main, "Send");
        assertTrue(AppDriver.waitFor(10000, () -> !sent(36, "did").isEmpty()));
        assertEquals("Slow at night", sent(36, "did").get(0).optString("feedback"));

        // Pausing and resuming re-enters the screen; the dialog must not return and EngagedInstall
        // must stay at one send.
        controller.pause().resume();
        AppDriver.settle(1000);
        assertNull(AppDriver.dialog());
        assertEquals(1, sent(42, "device_id").stream().filter(r -> r.optString("type").equals("EngagedInstall")).count());
    }

    @Test
    public void deepLinkOpensItsScreenAndSkipsTheNextAdAndDisconnectIntentDisconnects() throws Exception {
        installVpnServices();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vpnproxy://settings"));
        // The manifest routes the vpnproxy link to MainActivity, which then opens Settings.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        MainActivity main = connectionScreen(link);
        assertTrue(AppDriver.followStarted(main) instanceof SettingsActivity);
        // Reads the private flag through reflection, since the activity exposes no getter for it.
        Field skip = MainActivity.class.getDeclaredField("skipNextAutoShow");
        skip.setAccessible(true);
        assertTrue(skip.getBoolean(main));
        AppDriver.click(main, "Notifications"); // a screen change that may show an ad
        assertFalse(skip.getBoolean(main));

        // A new intent on the running activity opens Rewards without rebuilding it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vpnproxy://open/rewards")));
        assertTrue(AppDriver.followStarted(main) instanceof RewardsActivity);

        connect(main);
        // The first active notification, posted by the connected service.
        Notification shown = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()[0].getNotification();
        Notification.Action action = Arrays.stream(shown.actions).filter(a -> "Disconnect".contentEquals(a.title)).findFirst().get();
        controller.newIntent(shadowOf(action.actionIntent).getSavedIntent());
        assertTrue(AppDriver.waitFor(2000, () -> showing(main, "Disconnect?")));
        AppDriver.click(main, "Disconnect");
        assertEquals(VpnState.Disconnected, VPNApplication.getInstance().getConnectionManager().getState());
        // The disconnect intent sets the skip flag again.
        assertTrue(skip.getBoolean(main));
    }
}
