/*
 * Drives MainActivity through the first-run flow in Robolectric and checks where each kind of user
 * ends up and what gets stored. Each test first calls StandInSetup.start and sets any flag or plan
 * it needs on AppConstants.tracker. wizard then launches the activity, passes the welcome screen
 * and clicks a route through the server list. The test answers the screens that follow, such as
 * the account offer, the login prompt or the consent screen, and then polls onConnectionScreen.
 * The AdColony consent string is static and keeps values from earlier tests, so the consent test
 * clears it before agreeing.
 */
package net.welrania.free.vpn.proxy.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.jirbo.adcolony.AdColonyBundleBuilder;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.AppDriver;
import net.welrania.free.vpn.proxy.client.AppTestRunner;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.StandInSetup;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.protoconfid.sdk.ServerInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The first-run wizard, from the welcome screen through NavigationRouter to the connection screen. */
@RunWith(AppTestRunner.class)
public class FirstRunWizardTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of reading the application context and ahead of anything
        // that launches MainActivity.
        StandInSetup.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Looks for the text under whatever AppDriver.top returns for the activity. The result is a
     * snapshot, so callers that wait for a screen poll it through AppDriver.waitFor.
     */
    private static boolean shows(Activity activity, String text) {
        return AppDriver.find(AppDriver.top(activity), text) != null;
    }

    /** Launches the app and clicks through the welcome screen and the server list. */
    private static Activity wizard(String... clicks) {
        // setup() takes the activity through create, start and resume. The 15 second wait below
        // covers the startup work that runs before Begin appears.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppDriver.waitFor(15000, () -> shows(main, "Begin")));
        assertTrue(AppDriver.click(main, "Begin"));
        // Frankfurt showing is the sign that the server list has loaded, so none of the given
        // clicks is tried before that.
        assertTrue(AppDriver.waitFor(5000, () -> shows(main, "Frankfurt")));
        for (String text : clicks) {
            // The clicked text is the assertion message, so a failing run names the step that
            // found nothing to click.
            assertTrue(text, AppDriver.click(main, text));
        }
        return main;
    }

    private static boolean onConnectionScreen(Activity main, String location) {
        // Both the connect button and the location text are required, so a screen that only
        // mentions the location does not count.
        return main.findViewById(R.id.connect_button) != null && shows(main, location);
    }

    @Test
    public void aFreeUserChoosesAConnectionDeclinesVipAndReachesTheConnectionScreen() {
        Activity main = wizard("Amsterdam", "+", "Amsterdam 2", "Select");
        assertTrue(shows(main, "I already have an account"));

        // No thanks is clicked twice: the first click opens a dialog, which the next line checks,
        // and the second click answers that dialog.
        assertTrue(AppDriver.click(main, "No thanks"));
        assertTrue(AppDriver.dialog() != null);
        assertTrue(AppDriver.click(main, "No thanks"));

        assertTrue(AppDriver.waitFor(3000, () -> onConnectionScreen(main, "Netherlands - Amsterdam 2")));
        // The saved server keeps the location host and the chosen connection host apart: nl-ams-1
        // for Amsterdam, and nl-ams-1b for the second connection picked through "+".
        ServerInfo saved = AppConstants.tracker.getVpnServer().loadVpnServer(context);
        assertEquals("nl-ams-1", saved.getHost());
        assertEquals("nl-ams-1b", saved.getSelectedConnectionHost());
    }

    @Test
    public void aUserMarkedLoginNeededGetsTheLoginPromptAndMayContinueWithout() {
        // The flag is set before launch, so the login form appears after Select in place of the
        // account offer.
        AppConstants.tracker.getVip().setLoginNeeded(context, true);

        Activity main = wizard("Frankfurt", "Select");
        assertTrue(main.findViewById(R.id.login_submit) != null);
        assertTrue(AppDriver.click(main, "Continue without login"));

        assertTrue(AppDriver.waitFor(3000, () -> onConnectionScreen(main, "Germany - Frankfurt")));
    }

    @Test
    public void aPaidPlanGoesStraightToTheConnectionScreen() throws Exception {
        // A stored plan makes Select lead straight to the connection screen, without any No thanks
        // clicks.
        AppConstants.tracker.getVip().loadFromJson(context, new org.json.JSONObject(
                "{\"service\": {\"planId\": 1, \"name\": \"Text & browse\", \"namespace\": \"monthly1text_and_browse\"}}"));

        Activity main = wizard("Frankfurt", "Select");

        assertTrue(AppDriver.waitFor(3000, () -> onConnectionScreen(main, "Germany - Frankfurt")));
    }

    /** A device in Germany: the consent service finds it in the EEA. */
    @Test
    @Config(qualifiers = "en-rDE")
    public void insideTheEeaTheGdprScreenComesFirstAndTheConsentIsStoredAndPassedToTheAds() {
        // The two No thanks clicks pass the account offer and its dialog, as in the free-user
        // test. With the EEA locale, the consent screen comes next.
        Activity main = wizard("Frankfurt", "Select", "No thanks", "No thanks");
        assertTrue(AppDriver.waitFor(3000, () -> shows(main, "I agree")));
        // The first ads were requested before the consent service answered; earlier tests' choices stay in the stand-in.
        AdColonyBundleBuilder.setGdprConsentString(null);

        assertTrue(AppDriver.click(main, "I agree"));

        // Agreeing stores the personalized-ads choice and passes it on to AdColony, whose built
        // bundle then carries the consent string "1".
        assertTrue(AppConstants.tracker.getGdpr().isPersonalizedAdsAllowed(context));
        assertEquals("1", AdColonyBundleBuilder.build().getString("gdpr_consent_string"));
        assertTrue(AppDriver.waitFor(3000, () -> onConnectionScreen(main, "Germany - Frankfurt")));
    }
}
