package net.welrania.free.vpn.proxy.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app as a user would under Robolectric: lets the main looper and the app's own
 * threads run, reads what the screen shows, clicks a view by its text, and opens the activity the
 * app started.
 */
public final class AppDriver {
    private AppDriver() {
    }

    /** Runs the main looper (its clock kept with real time) until done holds or ms have passed. */
    public static boolean waitFor(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void settle(long ms) {
        waitFor(ms, () -> false);
    }

    /** The showing dialog, or null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** What the user sees on top: the showing dialog, else the activity's window. */
    public static View top(Activity activity) {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out, null, 0);
        return out;
    }

    /** The view tree with ids, texts, ticks and errors, one visible view a line. */
    public static String dump(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, null, out, 0);
        return out.toString();
    }

    private static void collect(View v, List<String> texts, StringBuilder dump, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        if (texts != null && !text.isEmpty()) {
            texts.add(text);
        }
        if (dump != null) {
            String id = v.getId() == View.NO_ID ? "" : " #" + idName(v);
            CharSequence error = v instanceof TextView ? ((TextView) v).getError() : null;
            dump.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(id)
                .append(text.isEmpty() ? "" : " \"" + text.replace("\n", "\\n") + "\"")
                .append(v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "")
                .append(error == null ? "" : " (error: " + error + ")").append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts, dump, depth + 1);
            }
        }
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return String.valueOf(v.getId());
        }
    }

    /** The visible view showing this text (whole, ignoring case), or null. */
    public static View find(View root, String text) {
        return find(root, text, false);
    }

    private static View find(View root, String text, boolean clickable) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().equalsIgnoreCase(text) && (!clickable || root.isClickable())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first visible view of this type in the tree, or null. */
    public static <T extends View> T findOf(View root, Class<T> type) {
        if (root.getVisibility() != View.VISIBLE || type.isInstance(root)) {
            return root.getVisibility() == View.VISIBLE ? type.cast(root) : null;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = findOf(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view with this text on top of the screen (a clickable one first, else its clickable parent or its list row). */
    public static boolean click(Activity activity, String text) {
        View v = find(top(activity), text, true);
        v = v != null ? v : find(top(activity), text);
        while (v != null && !v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle(300);
                return true;
            }
            v = (View) v.getParent();
        }
        if (v == null) {
            return false;
        }
        v.performClick();
        settle(300);
        return true;
    }

    /** Opens the activity that this one started last, as Android would, or returns null. */
    public static Activity followStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
