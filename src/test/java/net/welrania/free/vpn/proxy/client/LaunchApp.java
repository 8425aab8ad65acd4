/*
 * Runs the app in one JUnit test: launch() readies the device and opens the first screen, then
 * act() does each step and step() lets the app run, follows its screens and prints. The deque
 * screens is the back stack, with its top at the head; open() pushes or reuses a screen,
 * followScreens() drops finished ones and opens the ones the app started, and close() takes one
 * down. A Screen's resumed flag tells these methods whether its controller still needs pause and
 * stop. print() reports toasts, the web page, notifications and the widget only where they changed
 * since its last call.
 */
package net.welrania.free.vpn.proxy.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.widget.VPNWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIns;

/**
 * The README's start command (mvn -B test -Dtest=LaunchApp): starts the stand-in servers, plays the
 * device's part (DeviceHost: bound VPN services, tun device, protect; the VPN consent and runtime
 * permissions answered as a user allowing them; one home-screen widget; the installer and the
 * store's referrer broadcast; AppTestRunner sets the country), launches MainActivity as the
 * launcher icon (or a link) would and runs the -Dclick steps, keeping the app's screens as
 * Android's back stack does. After each step it prints the screen and what else the user saw
 * change: toasts, web pages, notifications, the widget.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {DeviceHost.TunDevice.class, DeviceHost.Protector.class})
public class LaunchApp {
    /** The consent dialog that VpnService.prepare hands out on a device. */
    private static final ComponentName VPN_CONSENT = new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");

    /** A running activity and the intent and request code it was started with. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        /**
         * Holds -1 when the screen was not started for a result; followScreens() hands a result to
         * the screen below only for a code of 0 or more.
         */
        final int requestCode;
        /**
         * Stays true while the controller is resumed; a screen covered by a newer one is paused,
         * stopped and set false, and close() pauses and stops only a resumed one.
         */
        boolean resumed = true;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    // Sets the milliseconds each settle lets the app run, from -Dwait; one step settles at most
    // six times, so with the default 4000 a step can take up to 24 seconds.
    private final long wait = Long.getLong("wait", 4000);
    private final Deque<Screen> screens = new ArrayDeque<>();
    private Application app;
    private ShadowAppWidgetManager widgets;
    private int widget;
    // Counts the shown toasts already printed, so print() lists only newer ones.
    private int toasts;
    // Keeps what print() last showed for the web view, notifications and widget; an entry is
    // printed again only when its value differs.
    private Map<String, String> seen = new HashMap<>();
    private int shots = 0;

    @Test
    public void launch() throws Exception {
        StandInSetup.start();
        app = RuntimeEnvironment.getApplication();
        // Runs before any screen opens, so bindService from the first activity already reaches the
        // services.
        DeviceHost.install(app);
        // A non-null prepare result makes VpnService.prepare hand out the consent intent, as for
        // an app without the VPN permission; open() clears it once consent is granted, so later
        // prepare calls return null.
        ShadowVpnService.setPrepareResult(new Intent().setComponent(VPN_CONSENT));
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widget = widgets.createWidget(VPNWidget.class, R.layout.widget);
        String installer = System.getProperty("installer");
        if (installer != null) {
            app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
        }
        String referrer = System.getProperty("referrer");
        if (referrer != null) {
            // The referrer goes out URL-encoded, so utm_source=a&b=c becomes
            // utm_source%3Da%26b%3Dc; setPackage keeps the broadcast inside the app.
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                    .putExtra("referrer", URLEncoder.encode(referrer, "UTF-8")));
            System.out.println("(the store sent INSTALL_REFERRER: " + referrer + ")");
        }
        String link = System.getProperty("link");
        // -Dlink opens the app through an ACTION_VIEW of that URI instead of the launcher; the
        // request code is -1 because no screen waits for a result.
        open(link == null ? launcherIntent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link)), -1);
        step("started");
        // Steps are split at commas, trimmed, and blank ones are skipped: -Dclick="Connect, back"
        // gives Connect, then back, so a step's own text cannot hold a comma.
        for (String text : System.getProperty("click", "").split(",")) {
            if (!text.trim().isEmpty()) {
                step(act(text.trim()));
            }
        }
    }

    private Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
    }

    /** Does one -Dclick step and says what was done. */
    private String act(String step) throws Exception {
        Activity top = screens.isEmpty() ? null : screens.peek().controller.get();
        // This is checked before the empty-stack test so that restart also works from the home
        // screen; every screen is closed top down before the launcher opens a fresh one.
        if (step.equals("restart")) {
            while (!screens.isEmpty()) {
                close(screens.pop());
            }
            open(launcherIntent(), -1);
            return "after tapping the launcher icon again";
        }
        if (top == null) {
            return "nothing to do for \"" + step + "\"";
        }
        // A showing dialog takes the back press first; the activity gets it only when no dialog
        // shows.
        if (step.equals("back")) {
            Dialog dialog = AppDriver.dialog();
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                top.onBackPressed();
            }
            return "after pressing back";
        }
        int eq = step.indexOf('=');
        if (eq > 0 && step.substring(0, eq).matches("\\w+")) {
            String name = step.substring(0, eq);
            View field = AppDriver.top(top).findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
            String value = step.substring(eq + 1).replace("{code}", StandIns.start().state.lastMail().replaceAll("\\D", ""));
            // RatingBar is tested before ProgressBar because a RatingBar is itself a ProgressBar;
            // the TextView case last also covers EditText.
            if (field instanceof RatingBar) {
                ((RatingBar) field).setRating(Float.parseFloat(value));
                return "after giving " + value + " stars on #" + name;
            } else if (field instanceof ProgressBar) {
                ((ProgressBar) field).setProgress(Integer.parseInt(value));
                return "after moving #" + name + " to " + value;
            } else if (!(field instanceof TextView)) {
                return "no field #" + name;
            }
            ((TextView) field).setText(value);
            return "after typing into #" + name;
        }
        return AppDriver.click(top, step) ? "after clicking \"" + step + "\"" : "no view shows \"" + step + "\"";
    }

    /** Lets the app run, follows the screens it opened or closed, then prints what the user sees. */
    private void step(String what) throws Exception {
        // Up to five more rounds run while screens keep opening or closing, so chains of screens
        // are followed without looping forever.
        AppDriver.settle(wait);
        for (int i = 0; i < 5 && followScreens(); i++) {
            AppDriver.settle(wait);
        }
        print(what);
    }

    /** Closes finished screens (their result goes to the one below) and opens started ones. */
    private boolean followScreens() {
        boolean changed = false;
        // The loop iterates over a copy because finished screens are removed from the stack inside
        // it.
        for (Screen done : new ArrayList<>(screens)) {
            if (!done.controller.get().isFinishing()) {
                continue;
            }
            // A finished screen below the top is only removed; the screen under it comes back only
            // when the top itself finished.
            boolean wasTop = done == screens.peek();
            screens.remove(done);
            close(done);
            Screen below = screens.peek();
            if (wasTop && below != null) {
                // The screen is restarted from stopped and given its result before resume,
                // matching Android calling onActivityResult ahead of onResume.
                below.controller.restart();
                if (done.requestCode >= 0) {
                    ShadowActivity result = shadowOf(done.controller.get());
                    shadowOf(below.controller.get()).receiveResult(done.intent, result.getResultCode(), result.getResultIntent());
                }
                below.controller.resume();
                below.resumed = true;
            }
            changed = true;
        }
        // Each intent is put at the front, which reverses the order the shadow hands them out, so
        // the one handed out first is opened last and ends on top.
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, i);
        }
        // Only the top screen's for-result starts are matched; FilterComparison ignores extras, so
        // two such starts differing only in extras share one entry and the later code wins.
        Map<Intent.FilterComparison, Integer> requestCodes = new HashMap<>();
        for (ShadowActivity.IntentForResult r; !screens.isEmpty() && (r = shadowOf(screens.peek().controller.get()).getNextStartedActivityForResult()) != null; ) {
            requestCodes.put(new Intent.FilterComparison(r.intent), r.requestCode);
        }
        for (Intent intent : started) {
            open(intent, requestCodes.getOrDefault(new Intent.FilterComparison(intent), -1));
            changed = true;
        }
        return changed;
    }

    /** Starts an activity as Android would: the app's own on top of the stack, the system's answered. */
    private void open(Intent intent, int requestCode) {
        Activity top = screens.isEmpty() ? null : screens.peek().controller.get();
        // The consent never becomes a screen; the top one gets RESULT_OK at once.
        if (top != null && VPN_CONSENT.equals(intent.getComponent())) {
            ShadowVpnService.setPrepareResult(null);
            shadowOf(top).receiveResult(intent, Activity.RESULT_OK, null);
            System.out.println("(granted: the VPN connection request, as the user tapping OK)");
            return;
        }
        if (top != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // Every requested permission is granted; the fresh int array is all zeros, which is
            // PERMISSION_GRANTED for each name.
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(app).grantPermissions(names);
            shadowOf(top).receiveResult(intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
            System.out.println("(granted: " + String.join(", ", names) + ", as the user tapping Allow)");
            return;
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // An explicit component is used as it stands, otherwise the package manager's resolution;
        // no target, or one in another package, leaves the app and is only printed.
        ComponentName target = intent.getComponent() != null ? intent.getComponent()
                : info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        if (target == null || !target.getPackageName().equals(app.getPackageName())) {
            System.out.println("(leaves the app: " + intent.getAction() + " " + intent.getDataString()
                    + (intent.getType() != null ? " " + intent.getType() : "") + ")");
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(target.getClassName()).asSubclass(Activity.class);
            Screen running = screens.stream().filter(s -> type.isInstance(s.controller.get())).findFirst().orElse(null);
            // A singleTask activity already on the stack is reused: the screens above it close, it
            // resumes if stopped and gets the intent through onNewIntent. Other launch modes push
            // a new instance even when one is running.
            if (running != null && app.getPackageManager().getActivityInfo(target, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                while (screens.peek() != running) {
                    close(screens.pop());
                }
                if (!running.resumed) {
                    running.controller.restart().resume();
                    running.resumed = true;
                }
                running.controller.newIntent(intent);
                return;
            }
            // The covered screen is paused and stopped before the new one is set up.
            if (!screens.isEmpty() && screens.peek().resumed) {
                screens.peek().controller.pause().stop();
                screens.peek().resumed = false;
            }
            // The activity gets a copy that carries the resolved component, while the Screen keeps
            // the intent as started, which followScreens() later passes back with the result.
            screens.push(new Screen(Robolectric.buildActivity(type, new Intent(intent).setComponent(target)).setup(), intent, requestCode));
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void close(Screen screen) {
        // finish is skipped for an activity that is already finishing, and pause and stop for one
        // that is already stopped, so close() works on a screen in either state.
        if (!screen.controller.get().isFinishing()) {
            screen.controller.get().finish();
        }
        if (screen.resumed) {
            screen.controller.pause().stop();
        }
        screen.controller.destroy();
    }

    private void print(String when) throws Exception {
        if (screens.isEmpty()) {
            System.out.println("=== the home screen (no screen of the app is open), " + when);
        } else {
            Activity screen = screens.peek().controller.get();
            System.out.println("=== " + screen.getClass().getSimpleName() + ", " + when
                    + (AppDriver.dialog() != null ? " (dialog on top)" : ""));
            System.out.print(AppDriver.dump(AppDriver.top(screen)));
            if (drawsPictures()) {
                View top = AppDriver.top(screen);
                Bitmap picture = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
                top.draw(new Canvas(picture));
                // Files are numbered in order: screen-0.png, screen-1.png and so on.
                File file = new File("target/screen-" + (shots++) + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("(picture: " + file + ")");
            }
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (Toast toast : shown.subList(toasts, shown.size())) {
            // The toast text sits in a private field of the shadow and is read by reflection.
            System.out.println("(toast: " + ReflectionHelpers.getField(shadowOf(toast), "text") + ")");
        }
        toasts = shown.size();
        Map<String, String> now = new LinkedHashMap<>();
        // The web view entry is absent when the top screen has no WebView, so nothing about it is
        // printed then.
        WebView web = screens.isEmpty() ? null : AppDriver.findOf(screens.peek().controller.get().getWindow().getDecorView(), WebView.class);
        if (web != null) {
            now.put("web view", page(shadowOf(web)));
        }
        List<String> posted = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Each notification becomes one line: title VPN, text Connected and one action
            // Disconnect give VPN - Connected [Disconnect].
            StringBuilder line = new StringBuilder().append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" - ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                line.append(" [").append(n.actions[i].title).append(']');
            }
            posted.add(line.toString());
        }
        now.put("notifications", posted.isEmpty() ? "none" : String.join("; ", posted));
        now.put("widget", String.join(" | ", AppDriver.texts(widgets.getViewFor(widget))));
        for (Map.Entry<String, String> e : now.entrySet()) {
            // On the first print seen is empty, so every entry shows.
            if (!Objects.equals(e.getValue(), seen.get(e.getKey()))) {
                System.out.println("(" + e.getKey() + ": " + e.getValue() + ")");
            }
        }
        seen = now;
    }

    /** The URL a web view loaded, or the start of the page it was given. */
    private static String page(ShadowWebView web) {
        // A loaded URL wins; otherwise the data of loadData, then of loadDataWithBaseURL, is
        // summarised.
        if (web.getLastLoadedUrl() != null) {
            return web.getLastLoadedUrl();
        }
        String html = web.getLastLoadData() != null ? web.getLastLoadData().data
                : web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : null;
        if (html == null) {
            return "nothing loaded";
        }
        // Only loadData carries an encoding here, so only its base64 data is decoded.
        if (web.getLastLoadData() != null && "base64".equals(web.getLastLoadData().encoding)) {
            html = new String(Base64.decode(html, Base64.DEFAULT), java.nio.charset.StandardCharsets.UTF_8);
        }
        // Head, style and script blocks are dropped with their contents, along with every other
        // tag, and whitespace is collapsed: <head><title>T</title></head><p>Hi</p> becomes Hi.
        // Text over 120 characters is cut with an ellipsis.
        String text = html.replaceAll("(?s)<(head|style|script).*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return "a page: " + (text.length() > 120 ? text.substring(0, 120) + "…" : text);
    }

    /** Only LaunchAppPicture draws, in Robolectric's native graphics (x86_64 only). */
    protected boolean drawsPictures() {
        return false;
    }
}
