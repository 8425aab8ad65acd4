/*
 * Checks the remote notification list through the app and the store behind it. The first test
 * saves a server from the standIns data and stores a last-seen date older than the newest
 * notification. It then starts MainActivity, expects the badge, opens the list, checks that rows
 * run newest first, and checks that clicking a row loads that row's page in a web view. The second
 * test feeds NotificationStore JSON directly to check ordering, the unseen rule tied to the saved
 * last-seen preference, and how null and empty input are handled.
 */
package net.welrania.free.vpn.proxy.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.Arrays;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.AppDriver;
import net.welrania.free.vpn.proxy.client.AppTestRunner;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.StandInSetup;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.ui.notifications.remote.NotificationListActivity;
import net.welrania.free.vpn.proxy.client.ui.notifications.remote.NotificationStore;
import net.welrania.free.vpn.proxy.client.ui.web.SimpleWebViewActivity;
import net.welrania.protoconfid.sdk.PrefsStore;
import net.welrania.protoconfid.sdk.ServerInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/** The bell lists the session's notifications newest first and a row opens its page. */
@RunWith(AppTestRunner.class)
public class NotificationsTest {
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandInSetup.start();
    }

    @Test
    public void theBellListsNotificationsNewestFirstAndARowOpensItsPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ServerInfo saved = new ServerInfo();
        // A server is saved before MainActivity starts; the first entry of the servers array in
        // the standIns data is used.
        saved.load(standIns.state.data().getJSONArray("servers").getJSONObject(0));
        AppConstants.tracker.getVpnServer().saveVpnServer(app, saved);
        // The user opened the list when only the older notification existed.
        PrefsStore.putString(app, "last_seen_notification", "15.11.2026");

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls for up to 15000 ms until the badge view exists, then asserts it is visible because
        // the seen date predates the newest notification.
        assertTrue(AppDriver.waitFor(15000, () -> main.findViewById(R.id.notification_badge) != null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.notification_badge).getVisibility());

        assertTrue(AppDriver.click(main, "Notifications"));
        // followStarted hands back the activity that main started, so the list is checked as a
        // live activity.
        Activity list = AppDriver.followStarted(main);
        assertTrue(list instanceof NotificationListActivity);
        // Opening the list must record the newest date as seen, so the unseen check turns false at
        // once.
        assertFalse(AppConstants.remoteNotifications.hasUnseenNotification(app));
        ListView rows = list.findViewById(R.id.list);
        // Two rows are expected, and texts yields each row's title then its date, with 01.12.2026
        // before 15.11.2026.
        assertTrue(AppDriver.waitFor(2000, () -> rows.getChildCount() == 2));
        assertEquals(Arrays.asList("New servers in Prague", "01.12.2026", "Faster DTLS tunnels", "15.11.2026"),
                AppDriver.texts(rows));

        // Position 1 is the older notification, so its page is the URL the web view must have
        // loaded last.
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        Activity page = AppDriver.followStarted(list);
        assertTrue(page instanceof SimpleWebViewActivity);
        WebView web = page.findViewById(R.id.webView);
        assertEquals("https://api.acmenet.example/news/dtls", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theNewestDateDecidesWhatIsUnseen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationStore store = new NotificationStore();
        // Ordering must follow the parsed dd.MM.yyyy date rather than the string: as text
        // 31.12.2026 sorts after 02.01.2027, yet it is older. The entry keyed x is left out, so
        // three remain.
        store.load(new JSONObject("{\"31.12.2026\": {\"title\": \"old\"}, \"02.01.2027\": {\"title\": \"new\"},"
                + " \"15.03.2026\": {\"title\": \"oldest\"}, \"x\": 1}"));
        assertEquals(3, store.getNotifications().size());
        assertEquals("new", store.getNotifications().get(0).getTitle());
        assertEquals("oldest", store.getNotifications().get(2).getTitle());

        // Never having opened the list shows no badge; a seen date older than the newest does.
        assertFalse(store.hasUnseenNotification(app));
        // With 31.12.2026 stored as seen and 02.01.2027 the newest, an unseen notification exists;
        // markNotificationSeen then stores the newest date and the check turns false.
        PrefsStore.putString(app, "last_seen_notification", "31.12.2026");
        assertTrue(store.hasUnseenNotification(app));
        store.markNotificationSeen(app);
        assertFalse(store.hasUnseenNotification(app));

        // load(null) keeps the three earlier entries, whereas an empty object clears them all.
        store.load(null);
        assertEquals(3, store.getNotifications().size());
        store.load(new JSONObject());
        assertFalse(store.hasNotifications());
    }
}
