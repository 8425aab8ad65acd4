/*
 * Drives the rewards screens through the UI and checks both what is shown and which requests reach
 * the server state held by standIns. Helpers open the rewards screen either through MainActivity
 * with a saved server or directly. They register an account under a mail unique to each test, open
 * the verification dialog and submit the code that standIns.state stored for that account. sent
 * and last read the recorded request log by op number, so assertions compare counts taken before
 * and after an action rather than totals. Verification needs a prior register call, since
 * openVerification relies on the Register button then opening the verification dialog.
 */
package net.welrania.free.vpn.proxy.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;

import java.time.Duration;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.AppDriver;
import net.welrania.free.vpn.proxy.client.AppTestRunner;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.StandInSetup;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardsActivity;
import net.welrania.free.vpn.proxy.client.ui.vip.ExchangeVCMActivity;
import net.welrania.protoconfid.sdk.AccountPreferences;
import net.welrania.protoconfid.sdk.ServerInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Rewards by section, account registration and verification; coins exchanged for VIP days. */
@RunWith(AppTestRunner.class)
public class RewardsTest {
    private StandIns standIns;
    private String mail;

    @Before
    public void setUp() throws Exception {
        standIns = StandInSetup.start();
        // System.nanoTime makes each test register a fresh address.
        mail = "rewards" + System.nanoTime() + "@example.org";
    }

    private static boolean shows(Activity activity, String text) {
        // Looks in the activity's topmost window, so text inside a dialog shown over the activity
        // counts too.
        return AppDriver.find(AppDriver.top(activity), text) != null;
    }

    /** Through the connection screen, after the session init that loads the catalogue. */
    private Activity rewardsFromTheConnectionScreen() throws Exception {
        ServerInfo saved = new ServerInfo();
        // The second server entry is saved so that MainActivity opens the connection screen, whose
        // connect button is awaited below.
        saved.load(standIns.state.data().getJSONArray("servers").getJSONObject(1));
        AppConstants.tracker.getVpnServer().saveVpnServer(RuntimeEnvironment.getApplication(), saved);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppDriver.waitFor(15000, () -> main.findViewById(R.id.connect_button) != null));
        assertTrue(AppDriver.click(main, "Rewards"));
        Activity rewards = AppDriver.followStarted(main);
        // Invite shows once the reward sections have loaded, so waiting for it means the screen is
        // populated.
        assertTrue(AppDriver.waitFor(15000, () -> shows(rewards, "Invite")));
        return rewards;
    }

    private static RewardsActivity launchRewards() {
        RewardsActivity rewards = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        assertTrue(AppDriver.waitFor(15000, () -> shows(rewards, "Invite")));
        return rewards;
    }

    private long sent(int op) {
        // Counts every recorded request whose op equals the given number.
        return standIns.state.requests().stream().filter(r -> r.optInt("op") == op).count();
    }

    private JSONObject last(int op) {
        // The loop keeps overwriting found, so the result is the request body of the latest
        // matching entry, or null when none matched.
        JSONObject found = null;
        for (JSONObject r : standIns.state.requests()) {
            if (r.optInt("op") == op) found = r.optJSONObject("request");
        }
        return found;
    }

    private static void type(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private void register(Activity rewards) {
        assertTrue(AppDriver.click(rewards, "Register"));
        Dialog dialog = AppDriver.dialog();
        type(dialog, R.id.acc_mail, mail);
        type(dialog, R.id.acc_password, "secret1");
        dialog.findViewById(R.id.acc_submit).performClick();
        // The dialog closing and the account appearing in standIns.state together show the
        // registration completed.
        assertTrue(AppDriver.waitFor(10000, () -> AppDriver.dialog() == null));
        assertNotNull(standIns.state.account(mail));
    }

    private Dialog openVerification(Activity rewards) {
        assertTrue(AppDriver.click(rewards, "Register"));
        // After registration the same Register button opens the verification dialog instead of the
        // account form.
        assertTrue(shows(rewards, "Verify your e-mail"));
        return AppDriver.dialog();
    }

    private void verify(Activity rewards, Dialog dialog) {
        // The code is read from the account record in standIns.state, so this submit is expected
        // to pass.
        type(dialog, R.id.acc_code, standIns.state.account(mail).verificationCode);
        dialog.findViewById(R.id.acc_submit).performClick();
        // Success means the dialog is gone, the sections still show and the account prompt has
        // disappeared.
        assertTrue(AppDriver.waitFor(10000, () -> AppDriver.dialog() == null && shows(rewards, "Invite")
                && !shows(rewards, "Create an account")));
    }

    @Test
    public void rewardsBySectionWithRegistrationAndVerification() throws Exception {
        Activity rewards = rewardsFromTheConnectionScreen();
        // Each expected label is asserted with the label itself as the failure message, so a
        // missing row is named.
        assertTrue(AppDriver.waitFor(15000, () -> shows(rewards, "Quick Notes")));
        for (String shown : new String[] {"Create an account", "+5.0", "Become a beta tester", "+0.5",
                "Chess Trainer", "Subscribe to the newsletter", "Invite friends", "0.0"}) {
            assertTrue(shown, shows(rewards, shown));
        }

        register(rewards);
        Dialog verification = openVerification(rewards);
        // A wrong code keeps the dialog open with an error; the same dialog is then reused with
        // the right code.
        type(verification, R.id.acc_code, "1");
        verification.findViewById(R.id.acc_submit).performClick();
        assertTrue(AppDriver.waitFor(10000, () -> shows(rewards, "This code is not valid.")));
        verify(rewards, verification);
        // Once verified, the balance reads 5.0, the same figure as the +5.0 on the account row.
        assertTrue(shows(rewards, "5.0"));

        String unavailable = rewards.getString(R.string.rewarded_video_not_available_please_try_again_later);
        assertTrue(AppDriver.click(rewards, "Video 1"));
        assertEquals(unavailable, ShadowToast.getTextOfLatestToast());
        // Clearing the toast record lets the following wait pass only on a new toast, since the
        // third video's toast may arrive later than the first's.
        ShadowToast.reset();
        assertTrue(AppDriver.click(rewards, "Video 3"));
        assertTrue(AppDriver.waitFor(3000, () -> unavailable.equals(ShadowToast.getTextOfLatestToast())));

        String code = AppConstants.tracker.getRewards().getRefererCode();
        assertTrue(shows(rewards, "Your code: " + code + ". You get coins when an invited friend registers."));
        assertTrue(AppDriver.click(rewards, "Install"));
        assertFalse(code.isEmpty());
        // The referral code in the shown text must also be the aff_sub5 query parameter of the
        // link Install opens, and it must not be empty.
        assertEquals(code, shadowOf(rewards).getNextStartedActivity().getData().getQueryParameter("aff_sub5"));

        assertTrue(AppDriver.click(rewards, "Subscribe"));
        assertTrue(AppDriver.waitFor(10000, () -> shows(rewards, "Resend confirmation mail")));
        // The subscribe request carries the registered mail, and the row then offers a resend.
        assertEquals(mail, last(32).getString("mail"));

        ((EditText) AppDriver.top(rewards).findViewById(R.id.refer_friends_reward_section)
                .findViewById(R.id.reward_section_input)).setText("friend@example.org");
        // The op 30 count is taken before Invite: the invite must trigger one refetch, and after
        // settling, the last op 33 request carries the typed friend address.
        long fetches = sent(30);
        assertTrue(AppDriver.click(rewards, "Invite"));
        assertTrue(AppDriver.waitFor(10000, () -> sent(30) > fetches));
        AppDriver.settle(1000);
        assertEquals("friend@example.org", last(33).getString("mail"));

        // The balance is polled every 10 s: a reward confirmed meanwhile shows without a reload.
        standIns.state.confirmReward(mail, "newsletter");
        long polls = sent(31);
        // Advancing the main looper by 10 s lets the balance poll run; 6.0 must show while op 30
        // stays at exactly one above the earlier mark, so no refetch was needed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(AppDriver.waitFor(10000, () -> shows(rewards, "6.0")));
        assertTrue(sent(31) > polls);
        assertEquals(fetches + 1, sent(30));
    }

    @Test
    public void sectionsAreLockedUntilVerifiedAndHiddenOnceCompleted() throws Exception {
        // Refusing op 30 while the screen opens makes the first load fail; the refusal is lifted
        // in finally so the retry and later tests get normal answers.
        standIns.state.setRefused(30, true);
        Activity rewards;
        try {
            rewards = Robolectric.buildActivity(RewardsActivity.class).setup().get();
            assertTrue(AppDriver.waitFor(15000, () -> shows(rewards, "Loading failed.")));
        } finally {
            standIns.state.setRefused(30, false);
        }
        // Try again loads the sections again now that op 30 is answered.
        assertTrue(AppDriver.click(rewards, "Try again"));
        assertTrue(AppDriver.waitFor(15000, () -> shows(rewards, "Invite")));

        // Without a session the balance is not polled.
        long polls = sent(31);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppDriver.settle(500);
        assertEquals(polls, sent(31));

        // Counts of op 34 and op 30 are taken here, so later asserts measure only what the Join
        // taps send.
        long joins = sent(34), fetches = sent(30);

        // Without an account a section's action asks for one; without verification, for the code.
        assertTrue(AppDriver.click(rewards, "Join"));
        assertTrue(shows(rewards, "Create account"));
        AppDriver.dialog().dismiss();
        register(rewards);
        assertTrue(AppDriver.click(rewards, "Join"));
        assertTrue(shows(rewards, "Verify your e-mail"));
        AppDriver.dialog().cancel();
        // Neither blocked attempt sent an op 34 request or started another activity.
        assertEquals(joins, sent(34));
        assertNull(shadowOf(rewards).getNextStartedActivity());

        verify(rewards, openVerification(rewards));
        assertTrue(AppDriver.click(rewards, "Join"));
        // Once verified, Join opens a link containing /apps/testing/, the sections are fetched
        // twice more and exactly one op 34 request is recorded.
        assertTrue(shadowOf(rewards).getNextStartedActivity().getDataString().contains("/apps/testing/"));
        assertTrue(AppDriver.waitFor(10000, () -> sent(30) == fetches + 2 && shows(rewards, "Become a beta tester")));
        assertEquals(joins + 1, sent(34));

        standIns.state.confirmReward(mail, "betatester");
        // With the betatester reward confirmed in standIns.state, a freshly launched screen hides
        // that section and shows a balance of 8.0.
        Activity again = launchRewards();
        assertFalse(shows(again, "Become a beta tester"));
        assertTrue(shows(again, "8.0"));
    }

    @Test
    public void theVerificationMailGoesOutAtMostOncePerHourPerType() throws Exception {
        Activity rewards = launchRewards();
        register(rewards);
        Dialog verification = openVerification(rewards);
        // Op 40 is counted around each Resend tap: the first adds one request, and the second
        // within the hour adds none.
        long before = sent(40);
        assertTrue(AppDriver.click(rewards, "Resend mail"));
        assertTrue(AppDriver.waitFor(10000, () -> sent(40) == before + 1));
        assertTrue(AppDriver.click(rewards, "Resend mail"));
        AppDriver.settle(1000);
        assertEquals(before + 1, sent(40));

        // Another type has its own hour.
        verify(rewards, verification);
        assertTrue(AppDriver.click(rewards, "Subscribe"));
        assertTrue(AppDriver.waitFor(10000, () -> shows(rewards, "Resend confirmation mail")));
        assertTrue(AppDriver.click(rewards, "Resend confirmation mail"));
        assertTrue(AppDriver.waitFor(10000, () -> sent(40) == before + 2));
        // The newsletter resend is recorded with type newsletter, and a second tap again sends
        // nothing.
        assertEquals("newsletter", last(40).getString("type"));
        assertTrue(AppDriver.click(rewards, "Resend confirmation mail"));
        AppDriver.settle(1000);
        assertEquals(before + 2, sent(40));

        // An hour later it may go again.
        AccountPreferences.getInstance(rewards).edit().putLong("resend_verification_mail_newsletter_timestamp",
                System.currentTimeMillis() / 1000 - 3601).commit();
        // The newsletter timestamp, stored in seconds, was set 3601 s back, just over an hour, so
        // this tap may send again.
        assertTrue(AppDriver.click(rewards, "Resend confirmation mail"));
        assertTrue(AppDriver.waitFor(10000, () -> sent(40) == before + 3));
    }

    @Test
    public void exchangingCoinsForVipDays() throws Exception {
        Activity rewards = rewardsFromTheConnectionScreen();
        register(rewards);
        verify(rewards, openVerification(rewards));
        assertTrue(AppDriver.click(rewards, "5.0"));
        // The intent is peeked, not consumed, so followStarted can still open it and its result
        // can be fed back to rewards later.
        Intent started = shadowOf(rewards).peekNextStartedActivity();
        Activity exchange = AppDriver.followStarted(rewards);
        assertTrue(AppDriver.waitFor(10000, () -> shows(exchange, "Exchange 50% of your coins")));

        // Coins = balance x percent, days = coins x the catalogue's days per coin (0.5).
        assertTrue(shows(exchange, "2.5") && shows(exchange, "1.3"));
        // At the default 50%, 5.0 coins give 2.5 coins and 2.5 x 0.5 = 1.25 days, shown as 1.3; at
        // 20%, 1.0 coin gives 0.5 days.
        SeekBar seekBar = exchange.findViewById(R.id.exchange_seekbar);
        seekBar.setProgress(20);
        assertTrue(shows(exchange, "1.0") && shows(exchange, "0.5"));
        seekBar.setProgress(0);
        // Progress 0 still reads 20%, so 20 is the lowest percent offered; at 100 all 5.0 coins
        // buy 2.5 days.
        assertTrue(shows(exchange, "Exchange 20% of your coins"));
        seekBar.setProgress(100);
        assertTrue(shows(exchange, "5.0") && shows(exchange, "2.5"));

        assertTrue(AppDriver.click(exchange, "Exchange"));
        assertTrue(AppDriver.waitFor(10000, exchange::isFinishing));
        assertEquals(100, last(29).getInt("amount"));
        assertTrue(AppConstants.tracker.isVipActive());
        assertEquals("monthly1streamer", AppConstants.tracker.getVip().getPlanNamespace());

        // receiveResult passes the exchange screen's result to rewards, which then shows the VIP
        // toast and a balance of 0.0.
        shadowOf(rewards).receiveResult(started, shadowOf(exchange).getResultCode(), shadowOf(exchange).getResultIntent());
        assertEquals(rewards.getString(R.string.now_you_are_vip), ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.waitFor(10000, () -> shows(rewards, "0.0")));
    }

    @Test
    public void anEmptyWalletGivesTheErrorDialog() throws Exception {
        Activity noAccount = Robolectric.buildActivity(ExchangeVCMActivity.class).setup().get();
        // Without an account, the exchange screen ends on an offer to try again.
        assertTrue(AppDriver.waitFor(10000, () -> shows(noAccount, "Try again")));

        RewardsActivity rewards = launchRewards();
        register(rewards);
        assertTrue(AppDriver.click(rewards, "0.0"));
        // A registered but unverified account with 0.0 coins gets the pending toast and no
        // exchange screen.
        assertNull(shadowOf(rewards).getNextStartedActivity());
        assertEquals(rewards.getString(R.string.vcm_transaction_pending_please_wait), ShadowToast.getTextOfLatestToast());

        Activity exchange = Robolectric.buildActivity(ExchangeVCMActivity.class).setup().get();
        assertTrue(AppDriver.waitFor(10000, () -> shows(exchange, "Exchange")));
        long exchanges = sent(29);
        assertTrue(AppDriver.click(exchange, "Exchange"));
        // The failure text is formatted with -2; the unchanged op 29 count shows the exchange
        // failed without sending a request.
        String failed = exchange.getString(R.string.exchange_vcm_transaction_failed, -2);
        assertTrue(AppDriver.waitFor(10000, () -> AppDriver.dialog() != null && shows(exchange, failed)));
        assertEquals(exchanges, sent(29));
        assertFalse(AppConstants.tracker.isVipActive());
    }
}
