/*
 * Checks startup in three cases: a first run, a run with a saved server, and a session init that
 * keeps failing. Each test builds MainActivity with Robolectric and polls the top window for text
 * until a timeout. The first test also checks values the session fills, such as the server list,
 * the resolved ip-info entry point, remote notifications and the coins-to-days ratio. The failure
 * test refuses op 19 in standIns.state and counts those requests to show how many attempts come
 * before the error dialog.
 */
package net.welrania.free.vpn.proxy.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.AppDriver;
import net.welrania.free.vpn.proxy.client.AppTestRunner;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.StandInSetup;
import net.welrania.free.vpn.proxy.client.VPNApplication;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.protoconfid.sdk.EntryPointSource;
import net.welrania.protoconfid.sdk.ServerInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/** The app starts, initialises its session against the stand-in and shows its first screen. */
@RunWith(AppTestRunner.class)
public class StartAppTest {
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandInSetup.start();
    }

    private static boolean shows(Activity activity, String text) {
        return AppDriver.find(AppDriver.top(activity), text) != null;
    }

    @Test
    public void firstRunInitialisesTheSessionAndShowsTheWelcomeScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VPNApplication app = VPNApplication.getInstance();
        assertNotNull(app.getConnectionManager());
        assertNotNull(app.getSessionManager());

        // Begin on the welcome screen marks the end of startup; the values below are read only
        // after it shows.
        assertTrue(AppDriver.waitFor(15000, () -> shows(main, "Begin")));
        assertFalse(AppConstants.servers.getServers().isEmpty());
        assertTrue(EntryPointSource.resolve("ip-info").endsWith("/ip-info"));
        assertTrue(AppConstants.remoteNotifications.hasNotifications());
        // The 0.5 ratio is the one the coin exchange uses to turn coins into VIP days.
        assertEquals(0.5f, AppConstants.allPlans.getVcmToDayRatio(), 0.001f);
    }

    @Test
    public void aRunWithASavedServerShowsTheConnectionScreen() throws Exception {
        ServerInfo saved = new ServerInfo();
        // Saving the second server entry before MainActivity starts makes it open the connection
        // screen, whose texts name that server's city.
        saved.load(standIns.state.data().getJSONArray("servers").getJSONObject(1));
        AppConstants.tracker.getVpnServer().saveVpnServer(RuntimeEnvironment.getApplication(), saved);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(AppDriver.waitFor(15000, () -> main.findViewById(R.id.connect_button) != null));
        assertTrue(AppDriver.texts(AppDriver.top(main)).stream().anyMatch(t -> t.contains("Frankfurt")));
    }

    private long sessionRequests() {
        // Each recorded op 19 request counts as one session attempt.
        return standIns.state.requests().stream().filter(r -> r.optInt("op") == 19).count();
    }

    @Test
    public void aSessionFailingTwiceShowsTheErrorDialog() {
        // The refusal lasts for the whole test and is lifted in finally, so a failed assertion
        // cannot leave it on for later tests.
        standIns.state.setRefused(19, true);
        try {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            String text = main.getString(R.string.error_session_init_failed);
            // The text is matched by prefix, so anything the dialog adds after the resource string
            // still matches.
            assertTrue(AppDriver.waitFor(15000, () -> AppDriver.dialog() != null
                    && AppDriver.texts(AppDriver.top(main)).stream().anyMatch(t -> t.startsWith(text))));
            assertFalse(shows(main, "Begin"));

            // Opened again, the app asks twice again (the second time after rotating) before failing.
            long asked = sessionRequests();
            Robolectric.buildActivity(MainActivity.class).setup();
            // The count taken just before means only the new activity's attempts are measured, and
            // there must be exactly two.
            assertTrue(AppDriver.waitFor(15000, () -> sessionRequests() == asked + 2));
        } finally {
            standIns.state.setRefused(19, false);
        }
    }
}
