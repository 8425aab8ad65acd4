/*
 * Tests when MainActivity shows its two interstitials, primary and secondary, which its
 * InterstitialAdManager holds. connectionScreen saves a server, launches the activity, waits for
 * the connect button and sets the manager's static lastShownTime to -1. ready then puts a ReadyAd
 * into one slot through reflection. The tests call maybeShowAd and maybeShowAdOnResume directly
 * and read each ReadyAd's shown counter. To get past the two-minute gap, they set lastShownTime
 * 121 seconds into the past.
 */
package net.welrania.free.vpn.proxy.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.AppDriver;
import net.welrania.free.vpn.proxy.client.AppTestRunner;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.StandInSetup;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.protoconfid.sdk.AppUtils;
import net.welrania.protoconfid.sdk.InterstitialAdManager;
import net.welrania.protoconfid.sdk.ServerInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.StandIns;

/** The main screen's interstitials; the stand-ins never fill, so the manager gets ready ads to show. */
@RunWith(AppTestRunner.class)
public class InterstitialAdsTest {
    private StandIns standIns;

    /** An interstitial with an ad ready; counts how often it is shown. */
    public static class ReadyAd extends InterstitialAd {
        /**
         * Incremented by show; the tests read it to count the shows in each slot.
         */
        int shown;

        ReadyAd(Context context) {
            super(context);
        }

        @Override
        public boolean isLoaded() {
            return true;
        }

        @Override
        public void show() {
            shown++;
        }
    }

    @Before
    public void setUp() throws Exception {
        standIns = StandInSetup.start();
    }

    private ActivityController<MainActivity> connectionScreen() throws Exception {
        ServerInfo saved = new ServerInfo();
        saved.load(standIns.state.data().getJSONArray("servers").getJSONObject(1));
        AppConstants.tracker.getVpnServer().saveVpnServer(RuntimeEnvironment.getApplication(), saved);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppDriver.waitFor(15000, () -> controller.get().findViewById(R.id.connect_button) != null));
        // lastShownTime is static, so a show from an earlier test would otherwise still hold back
        // the next one.
        setLastShown(-1);
        return controller;
    }

    /** Hands the main screen's ad manager a ready ad in this slot. */
    private static ReadyAd ready(MainActivity main, String slot) throws Exception {
        Field manager = MainActivity.class.getDeclaredField("adManager");
        Field ad = InterstitialAdManager.class.getDeclaredField(slot);
        manager.setAccessible(true);
        ad.setAccessible(true);
        // Replaces the ad object in the named private field of the activity's adManager, then
        // reads it back. The field names must match the manager's, or getDeclaredField throws.
        ad.set(manager.get(main), new ReadyAd(main));
        return (ReadyAd) ad.get(manager.get(main));
    }

    private static void setLastShown(long seconds) throws Exception {
        Field f = InterstitialAdManager.class.getDeclaredField("lastShownTime");
        f.setAccessible(true);
        f.setLong(null, seconds);
    }

    @Test
    public void adsAreRequestedAtStartAndShownAtMostEveryTwoMinutesNeverForVip() throws Exception {
        MainActivity main = connectionScreen().get();
        // Both interstitials were requested; each stand-in answers its load with a failure.
        assertEquals(2, ShadowLog.getLogsForTag("ExampleApp").size());

        ReadyAd primary = ready(main, "primaryInterstitial");
        ReadyAd secondary = ready(main, "secondaryInterstitial");
        // Enabled two seconds after the connection screen resumed.
        assertTrue(AppDriver.waitFor(5000, main::isAdLoaded));

        // With this plan loaded, isAdLoaded turns false and neither show method shows anything.
        AppConstants.tracker.getVip().loadFromJson(main, new JSONObject()
                .put("service", new JSONObject().put("planId", 2).put("namespace", "monthly1streamer")));
        assertFalse(main.isAdLoaded());
        main.maybeShowAd();
        main.maybeShowAdOnResume();
        assertEquals(0, primary.shown + secondary.shown);
        // Clearing the plan turns the user back into a free user for the checks that follow.
        AppConstants.tracker.getVip().clear(main);

        // With lastShownTime at -1, the first call shows primary. The calls right after it fall
        // inside the gap and show nothing on either path.
        main.maybeShowAd();
        assertEquals(1, primary.shown);
        main.maybeShowAd();
        main.maybeShowAdOnResume();
        assertEquals(1, primary.shown);
        assertEquals(0, secondary.shown);

        // A show 121 seconds ago is just past the two-minute gap, so shows are allowed again.
        setLastShown(AppUtils.currentTimeSeconds() - 121);
        // The first secondary chance right after a primary is skipped.
        main.maybeShowAdOnResume();
        assertEquals(0, secondary.shown);
        main.maybeShowAdOnResume();
        assertEquals(1, secondary.shown);
        // Right after the secondary show, maybeShowAd shows nothing, so primary stays at 1.
        main.maybeShowAd();
        assertEquals(1, primary.shown);
    }

    @Test
    public void aViewOrDisconnectIntentSkipsTheNextAutomaticShow() throws Exception {
        ActivityController<MainActivity> controller = connectionScreen();
        MainActivity main = controller.get();
        ReadyAd primary = ready(main, "primaryInterstitial");
        assertTrue(AppDriver.waitFor(5000, main::isAdLoaded));

        // A VIEW intent that arrives through newIntent makes the next maybeShowAd skip, and the
        // call after that shows as usual.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/open")));
        main.maybeShowAd();
        assertEquals(0, primary.shown);
        main.maybeShowAd();
        assertEquals(1, primary.shown);

        // Opens the gap again, so that only the DISCONNECT intent can account for the next skipped
        // show.
        setLastShown(AppUtils.currentTimeSeconds() - 121);
        controller.newIntent(new Intent("net.welrania.free.vpn.proxy.client.vpn.action.DISCONNECT"));
        main.maybeShowAd();
        assertEquals(1, primary.shown);
        main.maybeShowAd();
        assertEquals(2, primary.shown);
    }
}
