/*
 * Shows modal alert dialogs with the app's alert theme from any thread. The yes/no and OK variants
 * each build their dialog inside a Runnable posted to the main looper, so callers may be off the
 * UI thread. The public helpers only resolve string resources, default titles and button labels
 * before delegating. Dialogs are not cancelable, so the user must press a button. Display
 * failures, such as a Context whose window is gone, are caught and logged, not thrown.
 */
package net.welrania.protoconfid.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import net.welrania.free.vpn.proxy.client.R;

public class DialogUtils {
    public static void showYesNoDialog(final Context context, final String message, final int textNo,
                                       final DialogInterface.OnClickListener clickNo, final int textYes,
                                       final DialogInterface.OnClickListener clickYes) {
        // A null Context shows nothing and posts nothing.
        if (context == null)
            return;

        // Context, message and listeners are captured as finals so that the posted Runnable can
        // build the dialog later on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ApplicationTheme_AlertDialog)
                            .setTitle(context.getString(android.R.string.dialog_alert_title)).setMessage(message).setCancelable(false);

                    // A button is added only when its listener is non-null; otherwise the matching
                    // textNo or textYes label is ignored.
                    if (clickNo != null)
                        builder.setNegativeButton(textNo, clickNo);

                    if (clickYes != null)
                        builder.setPositiveButton(textYes, clickYes);

                    builder.create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("SampleApp", "Failed to show yesNo alertbox: " + message);
                }
            }
        });
    }

    public static void showYesNoText(Context context,
                                     String message, DialogInterface.OnClickListener clickNo, DialogInterface.OnClickListener clickYes) {
        if (context == null)
            return;

        // Uses the platform's yes and no strings as the button labels.
        showYesNoDialog(context, message, android.R.string.no, clickNo, android.R.string.yes, clickYes);
    }

    public static void showYesNoRes(Context context,
                                    int stringId, DialogInterface.OnClickListener clickNo, DialogInterface.OnClickListener clickYes) {
        if (context == null)
            return;

        String message = null;

        // getString throws for an unknown id. If the lookup failed, message is still null when the
        // catch logs it.
        try {
            message = context.getString(stringId);
            showYesNoText(context, message, clickNo, clickYes);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SampleApp", "Failed show dialog - activity not active " + message);
        }
    }

    /**
     * Private core for all OK-style dialogs: it shows one positive OK button, whose listener may
     * be null and which still dismisses the dialog.
     */
    private static void showOkDialog(final Context context, final String title,
                                     final String message, final DialogInterface.OnClickListener click) {
        if (context == null)
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    new AlertDialog.Builder(context, R.style.ApplicationTheme_AlertDialog)
                            .setTitle(title).setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, click).create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("SampleApp", "Failed show dialog - activity not active " + message);
                }
            }
        });
    }

    public static void showOkDialogRes(Context context,
                                       int stringId, DialogInterface.OnClickListener click) {
        // Both title and message are resolved here, on the caller's thread, before the post; a
        // failed lookup is caught and logged.
        try {
            showOkDialog(context, context.getString(android.R.string.dialog_alert_title), context.getString(stringId), click);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SampleApp", "Failed show dialog - activity not active 16908299");
        }
    }

    public static void showOkDialogText(Context context,
                                        String message, DialogInterface.OnClickListener click) {
        if (context == null)
            return;

        // The title is always the platform's generic alert title.
        showOkDialog(context, context.getString(android.R.string.dialog_alert_title), message, click);
    }

    public static void showAlertDialog(Context context,
                                       String message, DialogInterface.OnClickListener click) {
        // Produces the same dialog as showOkDialogText.
        showOkDialog(context, context.getString(android.R.string.dialog_alert_title), message, click);
    }

    public static void showAlertDialogRes(Context context,
                                          int stringId, DialogInterface.OnClickListener click) {
        if (context == null)
            return;

        String message = null;

        // Resolves the resource and shows it through showAlertDialog. As in showYesNoRes, message
        // is still null in the log if the lookup threw.
        try {
            message = context.getString(stringId);
            showAlertDialog(context, message, click);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SampleApp", "Failed show dialog - activity not active " + message);
        }
    }
}
