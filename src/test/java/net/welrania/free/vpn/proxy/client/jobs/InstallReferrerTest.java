/*
 * Checks how the app handles install referrers: the INSTALL_REFERRER broadcast, the Install and
 * EngagedInstall events sent as op 42, and the Play install referrer service. broadcastReferrer
 * delivers the broadcast and idles the main looper, so the receiver's work is done before any
 * assertion. events narrows everything standIns.state recorded down to op 42 payloads whose
 * broadcast_referer contains a mark unique to the test, which keeps events from other tests out.
 * The referrer's sent flag lives on AppConstants.tracker, so tearDown clears it after every test.
 */
package net.welrania.free.vpn.proxy.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.net.URLEncoder;
import java.util.List;
import java.util.stream.Collectors;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.AppDriver;
import net.welrania.free.vpn.proxy.client.AppTestRunner;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.StandInSetup;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.protoconfid.sdk.ReferrerTracker;
import net.welrania.protoconfid.sdk.ServerInfo;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/** The store's referrer broadcast sets the flags and goes out with the Install and EngagedInstall events. */
@RunWith(AppTestRunner.class)
public class InstallReferrerTest {
    private StandIns standIns;
    private Application app;

    @Before
    public void setUp() throws Exception {
        standIns = StandInSetup.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppConstants.tracker.getReferrer().setSent(false);
    }

    private void broadcastReferrer(String referrer) {
        // Targets the app's own package so the app's receiver gets the broadcast. A null referrer
        // sends the intent with no extra at all.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        app.sendBroadcast(referrer == null ? intent : intent.putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The op 42 events whose referrer carries this mark, as the stand-in recorded them. */
    private List<JSONObject> events(String mark) {
        return standIns.state.requests().stream().filter(r -> r.optInt("op") == 42)
                .map(r -> r.optJSONObject("request"))
                .filter(r -> r.optJSONObject("referer").optString("broadcast_referer").contains(mark))
                .collect(Collectors.toList());
    }

    @Test
    public void theReferrerSetsTheFlagsAndGoesOutWithTheInstallEvents() throws Exception {
        // System.nanoTime makes the mark unique, so events finds only the requests of this run.
        String mark = "utm_source=partner" + System.nanoTime();
        // The referrer is sent URL-encoded and stored decoded, as the broadcast_referer check
        // below shows. inc=1 and login_needed=1 set the two flags checked next.
        broadcastReferrer(URLEncoder.encode("inc=1&login_needed=1&" + mark, "UTF-8"));
        assertTrue(AppConstants.tracker.getReferrer().isSent());
        assertTrue(AppConstants.tracker.getVip().isLoginNeeded(app));

        ServerInfo saved = new ServerInfo();
        saved.load(standIns.state.data().getJSONArray("servers").getJSONObject(0));
        AppConstants.tracker.getVpnServer().saveVpnServer(app, saved);
        // Launching with a saved server is what sends the events. The wait needs exactly two
        // marked events to have been recorded.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppDriver.waitFor(15000, () -> events(mark).size() == 2));

        List<JSONObject> sent = events(mark);
        // Install is recorded before EngagedInstall.
        assertEquals("Install", sent.get(0).getString("type"));
        assertEquals("EngagedInstall", sent.get(1).getString("type"));
        JSONObject referer = sent.get(0).getJSONObject("referer");
        assertEquals("inc=1&login_needed=1&" + mark, referer.getString("broadcast_referer"));
        // No store on this device: the Play install referrer reports unavailable and adds nothing.
        assertFalse(referer.has("referer"));
        // The install begin timestamp is 0 when no Play referrer was read.
        assertEquals(0, referer.getLong("install_begin_timestamp"));

        // EngagedInstall goes out once: not again when the connection screen comes back.
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppDriver.waitFor(15000, () -> again.findViewById(R.id.connect_button) != null));
        // Waits two more seconds after the connect button appears, so that a late EngagedInstall
        // would already be recorded; the count must still be 2.
        AppDriver.settle(2000);
        assertEquals(2, events(mark).size());
    }

    @Test
    public void onlyTheExactNamesSetTheFlags() {
        ReferrerTracker referrer = AppConstants.tracker.getReferrer();
        // Names that only extend inc or login_needed must set neither flag, yet the whole string
        // is still kept as the broadcast referrer.
        broadcastReferrer("utm_source=ads&inc_x=1&login_needed_=1");
        assertFalse(referrer.isSent());
        assertFalse(AppConstants.tracker.getVip().isLoginNeeded(app));
        assertEquals("utm_source=ads&inc_x=1&login_needed_=1", referrer.getReferrerJson(app).optString("broadcast_referer"));

        // A broadcast without the referrer extra leaves the stored value as it was, rather than
        // clearing it.
        broadcastReferrer(null);
        assertEquals("utm_source=ads&inc_x=1&login_needed_=1", referrer.getReferrerJson(app).optString("broadcast_referer"));
    }

    @Test
    public void thePlayReferrerIsStoredWhenTheStoreAnswers() throws Exception {
        // The store's referrer service, as a device with the store binds it.
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 80837300;
        // Registers the store package, its service and the bind action filter, so that an attempt
        // to bind the referrer service finds them.
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding that component returns this stub, whose c method answers the referrer request
        // with fixed details.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=store");
                // The service reports seconds under _seconds names. The stored JSON keeps the same
                // numbers under the names without that suffix.
                details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                details.putLong("install_begin_timestamp_seconds", 1700000100L);
                return details;
            }
        });

        // initReferrer starts the binding. Idling the main looper lets the connection and the
        // reply be handled before the JSON is read.
        AppConstants.tracker.getReferrer().initReferrer(app);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject json = AppConstants.tracker.getReferrer().getReferrerJson(app);
        assertEquals("utm_source=store", json.getString("referer"));
        assertEquals(1700000000L, json.getLong("referrer_click_timestamp"));
        assertEquals(1700000100L, json.getLong("install_begin_timestamp"));
    }
}
