/*
 * Drives login, logout and access-token refresh through MainActivity, using the accounts held by
 * standIns.state. setUp saves a server, and launch waits until the screen shows Connect. register
 * creates an account through the Register dialog on the Rewards screen and waits for the session
 * check after returning. The first test logs out from the drawer and logs back in through the
 * login screen, covering the empty-form and wrong-password errors. The second test expires the
 * token in standIns.state and uses sessionOpsSince to check which of ops 20, 23 and 24 go out on
 * resume and on connect, and in what order.
 */
package net.welrania.free.vpn.proxy.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.AppDriver;
import net.welrania.free.vpn.proxy.client.AppTestRunner;
import net.welrania.free.vpn.proxy.client.DeviceHost;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.StandInSetup;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.ui.vip.SubscriptionState;
import net.welrania.protoconfid.sdk.ServerInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import standin.StandIns;

/** Log in from the drawer against the stand-in's accounts, session refresh, log out. */
@RunWith(AppTestRunner.class)
public class LoginTest {
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandInSetup.start();
        ServerInfo saved = new ServerInfo();
        saved.load(standIns.state.data().getJSONArray("servers").getJSONObject(1));
        AppConstants.tracker.getVpnServer().saveVpnServer(RuntimeEnvironment.getApplication(), saved);
    }

    private static boolean shows(Activity activity, String text) {
        return AppDriver.find(AppDriver.top(activity), text) != null;
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The Connect text is the sign that the main screen is ready for the drawer and Rewards
        // clicks.
        assertTrue(AppDriver.waitFor(15000, () -> shows(main.get(), "Connect")));
        return main;
    }

    /** Creates the account as a user does: rewards screen, Register, the dialog (op 25). */
    private void register(ActivityController<MainActivity> main, String mail, String password) {
        AppDriver.click(main.get(), "Rewards");
        // The main screen is paused while another activity is in front. followStarted yields the
        // activity that the Rewards click started.
        main.pause();
        Activity activity = AppDriver.followStarted(main.get());
        assertTrue(AppDriver.waitFor(10000, () -> shows(activity, "Register")));
        AppDriver.click(activity, "Register");
        View dialog = AppDriver.top(activity);
        type(dialog, R.id.acc_mail, mail);
        type(dialog, R.id.acc_password, password);
        dialog.findViewById(R.id.acc_submit).performClick();
        // Registration counts as done once no dialog is left open.
        assertTrue(AppDriver.waitFor(10000, () -> AppDriver.dialog() == null));
        activity.finish();
        // Counted before resuming, so only the requests caused by the return to the main screen
        // are looked at.
        int before = standIns.state.requests().size();
        main.resume();
        // Back on the main screen, the session check (op 24) runs.
        assertTrue(AppDriver.waitFor(10000, () -> sessionOpsSince(before).contains(24)));
    }

    @Test
    public void logsOutAndLogsInFromTheDrawer() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        // A nanoTime-based mail makes each run register an account that does not exist yet.
        String mail = "login-" + System.nanoTime() + "@example.com";
        register(controller, mail, "secret1");
        SubscriptionState vip = AppConstants.tracker.getVip();
        assertEquals(mail, vip.getUserMail());

        // Each drawer action needs a Menu click first to open the drawer.
        AppDriver.click(main, "Menu");
        assertTrue(AppDriver.click(main, "Log out"));
        assertNull(vip.getUserMail());
        assertNull(vip.getAccessToken());

        AppDriver.click(main, "Menu");
        assertTrue(AppDriver.click(main, "Log in"));
        // As in register, the main screen is paused while the login activity is in front.
        controller.pause();
        Activity login = AppDriver.followStarted(main);
        AppDriver.click(login, "Log in");
        assertTrue(shows(login, login.getString(R.string.login_fill_in)));
        AppDriver.dialog().dismiss();

        type(AppDriver.top(login), R.id.login_mail, mail);
        type(AppDriver.top(login), R.id.login_password, "wrong-secret");
        AppDriver.click(login, "Log in");
        assertTrue(AppDriver.waitFor(10000, () -> shows(login, "Login failed: Wrong e-mail or password")));
        // A wrong password keeps the login screen open for another try.
        assertFalse(login.isFinishing());
        AppDriver.dialog().dismiss();

        type(AppDriver.top(login), R.id.login_password, "secret1");
        AppDriver.click(login, "Log in");
        assertTrue(AppDriver.waitFor(10000, login::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(mail, vip.getUserMail());
        assertNotNull(vip.getAccessToken());
        // Feeds the login result back to the main screen by hand. After resume, the toast and the
        // drawer reflect the login.
        shadowOf(main).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
        controller.resume();
        assertEquals("You have been logged in.", ShadowToast.getTextOfLatestToast());
        String drawer = ((TextView) main.findViewById(R.id.drawer_user_info)).getText().toString();
        assertTrue(drawer.startsWith(mail));
    }

    private List<Integer> sessionOpsSince(int from) {
        // Keeps only ops 20, 23 and 24 from the given index on, in the order they were recorded.
        List<JSONObject> all = standIns.state.requests();
        List<Integer> ops = new ArrayList<>();
        for (JSONObject r : all.subList(from, all.size())) {
            int op = r.optInt("op");
            if (op == 20 || op == 23 || op == 24) ops.add(op);
        }
        return ops;
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedOnResumeAndForTheVpnServerRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device host and the granted permission let the Connect click later in this test
        // reach Connected.
        DeviceHost.install(app);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowVpnService.setPrepareResult(null);
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        String mail = "refresh-" + System.nanoTime() + "@example.com";
        register(controller, mail, "secret1");
        SubscriptionState vip = AppConstants.tracker.getVip();

        String expired = vip.getAccessToken();
        // Once the token has expired, a resume sends op 24 and then op 23, and the stored token
        // changes.
        standIns.state.expireAccessToken(mail);
        int before = standIns.state.requests().size();
        controller.pause().resume();
        // Waits for any token other than the expired one, not for a specific value.
        assertTrue(AppDriver.waitFor(10000, () -> !expired.equals(vip.getAccessToken())));
        assertEquals(Arrays.asList(24, 23), sessionOpsSince(before));

        String refreshed = vip.getAccessToken();
        standIns.state.expireAccessToken(mail);
        before = standIns.state.requests().size();
        AppDriver.click(main, "Connect");
        assertTrue(AppDriver.waitFor(15000, () -> shows(main, "Connected")));
        // With an expired token, connecting sends 20, then 23, then 20 again, and ends with yet
        // another token for the same mail.
        assertEquals(Arrays.asList(20, 23, 20), sessionOpsSince(before));
        assertNotEquals(refreshed, vip.getAccessToken());
        assertEquals(mail, vip.getUserMail());
    }
}
