/*
 * Drives the VIP purchase screens under Robolectric against the StandIns servers started before
 * each test. Helpers reach the connection screen with a saved server, mark the app as installed by
 * the store, and flip the private static paid field of billing.BillingService by reflection so
 * that a store purchase is either rejected or paid. The tests click by visible text, then read the
 * requests the servers recorded, filtering on their "op" value, to check whether a purchase was
 * sent for validation. The paid switch is static, so the test that sets it puts it back in a
 * finally block.
 */
package net.welrania.free.vpn.proxy.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.AppDriver;
import net.welrania.free.vpn.proxy.client.AppTestRunner;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.StandInSetup;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.ui.vip.BecomeVIPPlanView;
import net.welrania.free.vpn.proxy.client.ui.vip.LoginActivity;
import net.welrania.protoconfid.sdk.AccountRegistrationDialog;
import net.welrania.protoconfid.sdk.ServerInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** The VIP plans, purchase through the store stand-in (unpaid, or paid by the test's switch), the web order page. */
@RunWith(AppTestRunner.class)
public class BecomeVipTest {
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        // start() also rewrites every endpoint entry to the loopback control server and clears the
        // session, so each test begins without one.
        standIns = StandInSetup.start();
    }

    private Activity connectionScreen() throws Exception {
        ServerInfo saved = new ServerInfo();
        // Entry 1 of the servers' "servers" array is saved before MainActivity is built, so the
        // screen starts with that server already stored.
        saved.load(standIns.state.data().getJSONArray("servers").getJSONObject(1));
        AppConstants.tracker.getVpnServer().saveVpnServer(RuntimeEnvironment.getApplication(), saved);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The connect button appears only after asynchronous start-up; waitFor polls up to 15 s,
        // and the assertion fails the test on timeout.
        assertTrue(AppDriver.waitFor(15000, () -> main.findViewById(R.id.connect_button) != null));
        return main;
    }

    /** Installed by the store: in-app purchase may be used. */
    private static void storeInstall() {
        Application app = RuntimeEnvironment.getApplication();
        // The installer name of the store app decides whether in-app purchase is offered; the
        // wizard test never calls this and so is sent to the web order page.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    }

    private static void setStorePaid(boolean paid) throws Exception {
        Field field = billing.BillingService.class.getDeclaredField("paid");
        field.setAccessible(true);
        // The target is null because the field is static; this throws if the field is missing or
        // is not a boolean.
        field.setBoolean(null, paid);
    }

    private static BecomeVIPPlanView row(Activity activity, String name) {
        View v = AppDriver.find(AppDriver.top(activity), name);
        // Climbs from the view showing the plan name through its parents until the enclosing plan
        // row is reached.
        while (!(v instanceof BecomeVIPPlanView)) {
            v = (View) v.getParent();
        }
        return (BecomeVIPPlanView) v;
    }

    private static void assertOnlyChecked(Activity activity, String name) {
        for (String plan : Arrays.asList("Text & browse", "Streamer", "Paranoid T0R", "Ultimate")) {
            RadioButton radio = row(activity, plan).findViewById(R.id.radio);
            // Each of the four rows must be checked exactly when it is the named plan; the plan
            // name is the failure message, so a wrong row is named.
            assertEquals(plan, plan.equals(name), radio.isChecked());
        }
    }

    private static boolean dialogShows(Activity activity, int text) {
        // True only while a dialog is open and the topmost window shows the given string resource.
        return AppDriver.dialog() != null && AppDriver.texts(AppDriver.top(activity)).contains(activity.getString(text));
    }

    @Test
    public void unpaidPurchaseFromTheBecomeVipButtonEndsInTheRejectionDialog() throws Exception {
        Activity main = connectionScreen();
        storeInstall();
        assertTrue(AppDriver.click(main, "Become VIP"));
        // Builds the VIP activity from the intent the main screen started.
        Activity vip = AppDriver.followStarted(main);

        // The session's catalogue replaced the built-in plans: its fourth is yearly.
        assertTrue(AppDriver.texts(AppDriver.top(vip)).containsAll(Arrays.asList("Ultimate", "1 year", "€8.45", "Save 15%")));
        assertOnlyChecked(vip, "Text & browse");
        AppDriver.click(vip, "Streamer");
        assertOnlyChecked(vip, "Streamer");

        AppDriver.click(vip, "Purchase");
        // With paid left false, the purchase fails and the dialog carrying payment info appears.
        assertTrue(AppDriver.waitFor(3000, () -> dialogShows(vip, R.string.vip_upsell_dialog_with_payment_info)));
        Dialog rejected = AppDriver.dialog();
        AppDriver.click(vip, "Become VIP");
        assertTrue(AppDriver.waitFor(3000, () -> dialogShows(vip, R.string.vip_upsell_dialog_with_payment_info)));
        // Trying again from the dialog's own "Become VIP" button opens a new dialog instance
        // rather than reusing the first.
        assertNotSame(rejected, AppDriver.dialog());
        AppDriver.click(vip, "No thanks");
        assertEquals(null, AppDriver.dialog());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(vip).getResultCode());
        // Nothing was paid, so no op 26 request carrying the purchase reached the server.
        assertFalse(standIns.state.requests().stream().anyMatch(r -> r.optInt("op") == 26));

        AppDriver.click(vip, "I already have an account");
        // The account link both finishes the VIP screen and starts LoginActivity.
        assertTrue(vip.isFinishing());
        assertTrue(AppDriver.followStarted(vip) instanceof LoginActivity);
    }

    @Test
    public void paidPurchaseOfThePlanInTheDetailIsValidatedAndMakesTheUserVip() throws Exception {
        setStorePaid(true);
        try {
            Activity main = connectionScreen();
            // The account is registered through the dialog first; nanoTime gives each run a
            // different address.
            AccountRegistrationDialog.show(main, null);
            AppDriver.settle(300);
            ((EditText) AppDriver.dialog().findViewById(R.id.acc_mail)).setText("vip" + System.nanoTime() + "@mail.example");
            ((EditText) AppDriver.dialog().findViewById(R.id.acc_password)).setText("secret123");
            AppDriver.dialog().findViewById(R.id.acc_submit).performClick();
            // The dialog closing is the sign that registration finished.
            assertTrue(AppDriver.waitFor(10000, () -> AppDriver.dialog() == null));
            storeInstall();

            assertTrue(AppDriver.click(main, "Become VIP"));
            Activity vip = AppDriver.followStarted(main);
            // Opening a plan's detail also selects that plan, which the next assertions check.
            row(vip, "Paranoid T0R").findViewById(R.id.plan_detail_click).performClick();
            AppDriver.settle(500);
            View detail = vip.findViewById(R.id.plan_detail_container);
            assertEquals("Paranoid T0R", ((TextView) detail.findViewById(R.id.title)).getText().toString());
            assertOnlyChecked(vip, "Paranoid T0R");
            detail.findViewById(R.id.purchase_detail).performClick();
            // A paid, validated purchase finishes the VIP screen.
            assertTrue(AppDriver.waitFor(10000, vip::isFinishing));

            // The first op 26 request; get() throws, failing the test, if none was sent.
            JSONObject validated = standIns.state.requests().stream().filter(r -> r.optInt("op") == 26)
                    .findFirst().get().getJSONObject("request");
            assertEquals("monthly1paranoid_t0r", validated.getString("sku"));
            // "Paranoid T0R" is the third plan in the order assertOnlyChecked lists, and its
            // planId is 3.
            assertEquals(3, validated.getInt("planId"));
            assertTrue(validated.getString("orderId").startsWith("STANDIN."));
            assertTrue(AppConstants.tracker.isVipActive());
            assertTrue(AppConstants.tracker.getVip().isGooglePlay());

            // Robolectric does not pass results between activities, so the VIP screen's code and
            // intent are handed back by hand; the main screen then shows the toast.
            shadowOf(main).receiveResult(vip.getIntent(), shadowOf(vip).getResultCode(), shadowOf(vip).getResultIntent());
            assertEquals(main.getString(R.string.now_you_are_vip), ShadowToast.getTextOfLatestToast());
        } finally {
            setStorePaid(false);
        }
    }

    @Test
    public void wizardOfferFillsTheBannerOrdersOnTheWebWithoutAStoreAndAsksOnceMoreWhenDeclined() throws Exception {
        // No server is saved and the app is not store-installed, so MainActivity opens the wizard
        // with its "Begin" button.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppDriver.waitFor(15000, () -> AppDriver.find(AppDriver.top(main), "Begin") != null));
        AppDriver.click(main, "Begin");
        // The click is retried until the location list shows "Frankfurt".
        assertTrue(AppDriver.waitFor(5000, () -> AppDriver.click(main, "Frankfurt")));
        AppDriver.click(main, "Select");

        // Touches on the offer fill the banner (each touch has an even chance) from a country flag.
        String banner = main.getString(R.string.another_vip_was_purchased_from).split("%s")[0];
        // Up to 40 touches; at an even chance each, all 40 missing has odds of 0.5^40.
        for (int i = 0; i < 40 && AppDriver.texts(AppDriver.top(main)).stream().noneMatch(t -> t.startsWith(banner)); i++) {
            long now = SystemClock.uptimeMillis();
            main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        }
        // No "%" left means the placeholder was replaced by a country.
        assertTrue(AppDriver.texts(AppDriver.top(main)).stream().anyMatch(t -> t.startsWith(banner) && !t.contains("%")));

        // Not a store install: the selected plan is ordered on the web page, in a browser.
        AppDriver.click(main, "Ultimate");
        AppDriver.click(main, "Purchase");
        Intent order = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, order.getAction());
        // Ultimate is the catalogue's yearly plan, hence the yearly1ultimate plan in the URL.
        assertTrue(order.getDataString().endsWith("order.html?plan=yearly1ultimate"));

        AppDriver.click(main, "No thanks");
        // Declining the web order asks once more with the upsell dialog.
        assertTrue(dialogShows(main, R.string.vip_upsell_dialog));
    }
}
