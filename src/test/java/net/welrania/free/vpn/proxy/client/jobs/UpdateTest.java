/*
 * Checks the in-app update path for the release described under update in the standIns data. setUp
 * installs DeviceHost, reads the app's own versionCode, and keeps the release's version_code so
 * tearDown can restore it after tests raise it to local + 1. answerStorage answers storage
 * permission requests: it consumes the permission intent the activity started and returns results
 * as the system dialog would. The tests cover a download handed to the package installer through a
 * file provider, a store-installed app sent to the store page, and a denied permission followed by
 * a failed download and a retry.
 */
package net.welrania.free.vpn.proxy.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

import net.welrania.free.vpn.proxy.client.AppDriver;
import net.welrania.free.vpn.proxy.client.AppTestRunner;
import net.welrania.free.vpn.proxy.client.DeviceHost;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.StandInSetup;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.updater.UpdateActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A newer release from session init is downloaded from the stand-in and handed to the installer. */
@RunWith(AppTestRunner.class)
public class UpdateTest {
    /**
     * The names are kept in the same order as the two-element results array that answerStorage
     * sends back.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;
    private JSONObject release;
    private int shipped;
    private int local;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceHost.install(app);
        local = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        release = StandInSetup.start().state.data().getJSONObject("update");
        shipped = release.getInt("version_code");
    }

    @After
    public void tearDown() throws Exception {
        // release is the JSON object inside the standIns data that the app reads, so the raised
        // version_code must be put back for later tests.
        release.put("version_code", shipped);
    }

    /** Answers the storage permission request the activity made, as the system's dialog would. */
    private static void answerStorage(Activity activity, int result) {
        // getNextStartedActivity also removes the intent, so each call answers the next pending
        // request in turn.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting through the shadow makes later permission checks pass, not only the result
            // callback.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result, result}));
    }

    private boolean dialogSays(Activity activity, String text) {
        return AppDriver.dialog() != null && AppDriver.texts(AppDriver.top(activity)).contains(text);
    }

    @Test
    public void aNewerReleaseIsDownloadedAndHandedToTheInstaller() throws Exception {
        // One above the installed versionCode counts as a newer release.
        release.put("version_code", local + 1);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String question = main.getString(R.string.new_version_available, release.getString("version_name"));
        assertTrue(AppDriver.waitFor(15000, () -> dialogSays(main, question)));
        assertTrue(AppDriver.click(main, main.getString(android.R.string.yes)));

        Activity update = AppDriver.followStarted(main);
        assertTrue(update instanceof UpdateActivity);
        answerStorage(update, PackageManager.PERMISSION_GRANTED);

        // The install intent is started only after the download finishes; by then the progress bar
        // must read 100.
        assertTrue(AppDriver.waitFor(10000, () -> shadowOf(update).peekNextStartedActivity() != null));
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("net.welrania.free.vpn.proxy.client.provider", install.getData().getAuthority());
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.progress)).getProgress());
        // The installer reads the APK through the file provider.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData()); ZipInputStream zip = new ZipInputStream(in)) {
            assertNotNull(zip.getNextEntry());
            assertTrue(new String(zip.readAllBytes(), "UTF-8").contains("version_code=" + (local + 1)));
        }
    }

    @Test
    public void onlyANewerVersionAsksAndAStoreInstallOpensTheStorePage() throws Exception {
        String pkg = app.getPackageName();
        // Marking the store as installer makes the yes answer open the market details page instead
        // of downloading.
        app.getPackageManager().setInstallerPackageName(pkg, "com.android.vending");
        release.put("version_code", local + 1);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String question = main.getString(R.string.new_version_available, release.getString("version_name"));
        assertTrue(AppDriver.waitFor(15000, () -> dialogSays(main, question)));
        assertTrue(AppDriver.click(main, main.getString(android.R.string.yes)));
        assertEquals(Uri.parse("market://details?id=" + pkg), shadowOf(main).getNextStartedActivity().getData());

        // A google_play_ entry for this package with the installed versionCode is not newer, so no
        // dialog appears.
        UpdateActivity.checkForUpdate(main, new JSONObject().put("google_play_" + pkg, new JSONObject().put("version_code", local)));
        AppDriver.settle(300);
        assertNull(AppDriver.dialog());
    }

    @Test
    public void deniedStorageAsksAgainAndAFailedDownloadOffersARetry() {
        Intent intent = new Intent(app, UpdateActivity.class).putExtra("apk_url", "https://api.acmenet.example/update/missing");
        // UpdateActivity is started directly with an apk_url, and the download from it is expected
        // to fail after permission is granted.
        Activity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        answerStorage(update, PackageManager.PERMISSION_DENIED);
        // A denial brings up an explaining dialog; its OK button requests the permission again,
        // which is then granted.
        assertTrue(AppDriver.waitFor(2000, () -> dialogSays(update, update.getString(R.string.permission_is_needed_for_update_download))));
        assertTrue(AppDriver.click(update, update.getString(android.R.string.ok)));
        answerStorage(update, PackageManager.PERMISSION_GRANTED);
        String retry = update.getString(R.string.patch_error_unknown);
        assertTrue(AppDriver.waitFor(10000, () -> dialogSays(update, retry)));
        // Yes retries and fails with the same dialog; no finishes the activity without starting an
        // installer.
        assertTrue(AppDriver.click(update, update.getString(android.R.string.yes)));
        assertTrue(AppDriver.waitFor(10000, () -> dialogSays(update, retry)));
        assertTrue(AppDriver.click(update, update.getString(android.R.string.no)));
        assertTrue(update.isFinishing());
        assertNull(shadowOf(update).getNextStartedActivity());
    }
}
