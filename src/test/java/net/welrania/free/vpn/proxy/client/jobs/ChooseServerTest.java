/*
 * Checks choosing a server in SelectServerActivity, reached from MainActivity's location row or
 * built on its own. Tests save a server from the servers' data with a chosen connection, open the
 * screen, click by visible text, then hand the list's result back to MainActivity by hand because
 * Robolectric does not route activity results. Private state is set by reflection: the server
 * cache's lastFetchTime to age it, and VpnClient's state to pose as connected. The count of
 * recorded op 21 requests shows when the list was fetched from the server.
 */
package net.welrania.free.vpn.proxy.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import java.lang.reflect.Field;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.AppDriver;
import net.welrania.free.vpn.proxy.client.AppTestRunner;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.StandInSetup;
import net.welrania.free.vpn.proxy.client.VPNApplication;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.ui.servers.SelectServerActivity;
import net.welrania.free.vpn.proxy.client.ui.vip.BecomeVIPActivity;
import net.welrania.free.vpn.proxy.client.ui.vip.LoginActivity;
import net.welrania.protoconfid.sdk.AppUtils;
import net.welrania.protoconfid.sdk.ServerInfo;
import net.welrania.protoconfid.sdk.VpnClient;
import net.welrania.protoconfid.sdk.VpnState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/** Choosing a server from the connection screen's location row. */
@RunWith(AppTestRunner.class)
public class ChooseServerTest {
    private StandIns standIns;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // start() points the app's endpoints at the loopback server and clears the session before
        // each test.
        standIns = StandInSetup.start();
        context = RuntimeEnvironment.getApplication();
    }

    private static boolean shows(Activity activity, String text) {
        return AppDriver.find(AppDriver.top(activity), text) != null;
    }

    private void save(int index, int connection) throws Exception {
        ServerInfo server = new ServerInfo();
        // index picks an entry of the servers' "servers" array; connection is passed unchanged to
        // setSelectedConnection.
        server.load(standIns.state.data().getJSONArray("servers").getJSONObject(index));
        server.setSelectedConnection(connection);
        AppConstants.tracker.getVpnServer().saveVpnServer(context, server);
    }

    private static Activity connectionScreen(String location) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 15 s for both the connect button and the saved location's text, since both
        // appear only after start-up.
        assertTrue(AppDriver.waitFor(15000, () -> main.findViewById(R.id.connect_button) != null && shows(main, location)));
        return main;
    }

    /** Taps the location row and opens the server list it starts. */
    private static Activity serverList(Activity main, String location) {
        assertTrue(AppDriver.click(main, location));
        Activity select = AppDriver.followStarted(main);
        assertTrue(select instanceof SelectServerActivity);
        // The list counts as loaded once "Frankfurt" is on screen.
        assertTrue(AppDriver.waitFor(5000, () -> shows(select, "Frankfurt")));
        return select;
    }

    /** Hands the closed list's result back to the main screen, as Android would. */
    private static void returnResult(Activity main, Activity select) {
        // The list must already have finished, or it has set no result to hand back.
        assertTrue(select.isFinishing());
        shadowOf(main).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Gives the main screen time to apply the returned server.
        AppDriver.settle(300);
    }

    private long op21Count() {
        // optInt yields 0 for requests with no op, so only op 21 requests are counted.
        return standIns.state.requests().stream().filter(r -> r.optInt("op") == 21).count();
    }

    private static void ageServerCache(long seconds) throws Exception {
        Field lastFetch = AppConstants.servers.getClass().getDeclaredField("lastFetchTime");
        lastFetch.setAccessible(true);
        // The fetch time is set back by the given seconds: 3601 puts it one hour and one second in
        // the past.
        lastFetch.setLong(AppConstants.servers, AppUtils.currentTimeSeconds() - seconds);
    }

    @Test
    public void aConnectionPickedInTheListReturnsToTheConnectionScreen() throws Exception {
        // Server 0 with its connection 1 saved, shown as "Netherlands - Amsterdam 2".
        save(0, 1);
        Activity main = connectionScreen("Netherlands - Amsterdam 2");
        Activity select = serverList(main, "Netherlands - Amsterdam 2");

        ListView list = select.findViewById(R.id.server_list);
        // Child 1 of the list is the Frankfurt row, whose icon must come from the German flag
        // drawable.
        ImageView germanFlag = list.getChildAt(1).findViewById(R.id.icon);
        assertEquals(R.drawable.flag_de, shadowOf(germanFlag.getDrawable()).getCreatedFromResId());
        assertTrue(shows(select, "Streaming"));
        // The saved server starts selected: its row offers its connections.
        assertTrue(AppDriver.waitFor(1000, () -> shows(select, "+")));
        // "+" opens the connections of the selected server so that another one can be picked.
        assertTrue(AppDriver.click(select, "+"));
        assertTrue(AppDriver.click(select, "Amsterdam 1"));
        assertTrue(AppDriver.click(select, "Select"));

        returnResult(main, select);
        assertTrue(shows(main, "Netherlands - Amsterdam 1"));
        // The picked connection's host is what gets stored.
        assertEquals("nl-ams-1a", AppConstants.tracker.getVpnServer().loadVpnServer(context).getSelectedConnectionHost());
    }

    @Test
    public void theListIsFetchedWithOp21OnceTheCacheIsAnHourOldAndAFailedFetchIsRetriedByTapping() throws Exception {
        ageServerCache(3601);
        long before = op21Count();
        Activity first = Robolectric.buildActivity(SelectServerActivity.class).setup().get();
        assertTrue(AppDriver.waitFor(5000, () -> shows(first, "Frankfurt")));
        // With the cache past an hour, opening the list sends exactly one op 21 request.
        assertEquals(before + 1, op21Count());

        Activity cached = Robolectric.buildActivity(SelectServerActivity.class).setup().get();
        assertTrue(AppDriver.waitFor(5000, () -> shows(cached, "Frankfurt")));
        // A second screen within the hour reads the cache, so the count stays the same.
        assertEquals(before + 1, op21Count());

        ageServerCache(3601);
        // Refusing op 21 makes the next fetch fail; it is undone in finally so the retry below can
        // succeed.
        standIns.state.setRefused(21, true);
        Activity failed;
        try {
            failed = Robolectric.buildActivity(SelectServerActivity.class).setup().get();
            assertTrue(AppDriver.waitFor(10000, () -> shows(failed, context.getString(R.string.server_list_failed))));
        } finally {
            standIns.state.setRefused(21, false);
        }
        // Tapping the failure message fetches again, this time with op 21 served.
        assertTrue(AppDriver.click(failed, context.getString(R.string.server_list_failed)));
        assertTrue(AppDriver.waitFor(5000, () -> shows(failed, "Frankfurt")));
    }

    @Test
    public void aPremiumServerOffersVipOrLoginToAFreeUserAndIsRefusedOutsideASubscribersPlan() throws Exception {
        // No VIP plan is loaded here, so the user counts as free.
        Activity select = Robolectric.buildActivity(SelectServerActivity.class).setup().get();
        assertTrue(AppDriver.waitFor(5000, () -> shows(select, "New York")));
        assertTrue(AppDriver.click(select, "New York"));
        assertTrue(AppDriver.click(select, "Select"));
        assertTrue(shows(select, context.getString(R.string.you_have_selected_premium_server)));
        assertTrue(AppDriver.click(select, "Log in"));
        // Log in starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());

        assertTrue(AppDriver.click(select, "Select"));
        // Yes on the premium offer starts BecomeVIPActivity.
        assertTrue(AppDriver.click(select, context.getString(android.R.string.yes)));
        Intent vip = shadowOf(select).getNextStartedActivity();
        assertEquals(BecomeVIPActivity.class.getName(), vip.getComponent().getClassName());
        // Back from a purchase, the premium server is returned, marked as bought.
        shadowOf(select).receiveResult(vip, Activity.RESULT_OK, null);
        assertTrue(select.isFinishing());
        assertTrue(shadowOf(select).getResultIntent().getBooleanExtra("vip_purchased", false));
        // The returned result carries the premium server's JSON, which contains its host us-nyc-1.
        assertTrue(shadowOf(select).getResultIntent().getStringExtra("server_item_json").contains("us-nyc-1"));

        // Loads a Text & browse subscription, whose plan does not include the New York server.
        AppConstants.tracker.getVip().loadFromJson(context, new JSONObject(
                "{\"service\": {\"planId\": 1, \"name\": \"Text & browse\", \"namespace\": \"monthly1text_and_browse\"}}"));
        Activity subscriber = Robolectric.buildActivity(SelectServerActivity.class).setup().get();
        assertTrue(AppDriver.waitFor(5000, () -> shows(subscriber, "New York")));
        assertTrue(AppDriver.click(subscriber, "New York"));
        assertTrue(AppDriver.click(subscriber, "Select"));
        assertTrue(shows(subscriber, context.getString(R.string.you_have_selected_server_which_is_not_available_with_your_subscription)));
        // A subscriber is not offered a login, and OK only closes the message while the list stays
        // open.
        assertFalse(shows(subscriber, "Log in"));
        assertTrue(AppDriver.click(subscriber, context.getString(android.R.string.ok)));
        assertFalse(subscriber.isFinishing());
    }

    @Test
    public void switchingWhileConnectedAsksFirstAndDropsTheConnection() throws Exception {
        save(1, -1);
        Activity main = connectionScreen("Germany - Frankfurt");
        VpnClient manager = VPNApplication.getInstance().getConnectionManager();
        // The state a running connection leaves (connecting itself is ConnectTest's).
        Field state = VpnClient.class.getDeclaredField("state");
        state.setAccessible(true);
        // Writes Connected into the client's private state field directly, without connecting.
        state.set(manager, VpnState.Connected);

        Activity select = serverList(main, "Germany - Frankfurt");
        assertTrue(AppDriver.click(select, "Prague"));
        assertTrue(AppDriver.click(select, "Select"));
        assertTrue(shows(select, context.getString(R.string.change_of_server_will_disconnect_your_vpn)));
        assertTrue(AppDriver.click(select, context.getString(android.R.string.no)));
        // Answering no keeps the list open with nothing changed.
        assertFalse(select.isFinishing());

        assertTrue(AppDriver.click(select, "Select"));
        assertTrue(AppDriver.click(select, context.getString(android.R.string.yes)));
        returnResult(main, select);
        assertTrue(shows(main, "Czechia - Prague"));
        // Confirming the switch leaves the client Disconnected.
        assertEquals(VpnState.Disconnected, manager.getState());
    }

    @Test
    public void aSavedServerThePlanCannotUseGivesWayToTheFirstFreeServer() throws Exception {
        // Server 2 with no particular connection, one the current plan cannot use.
        save(2, -1);
        connectionScreen("Netherlands - Amsterdam");
        // The main screen replaced it with nl-ams-1, the first free server, and saved that one.
        assertEquals("nl-ams-1", AppConstants.tracker.getVpnServer().loadVpnServer(context).getHost());
    }
}
