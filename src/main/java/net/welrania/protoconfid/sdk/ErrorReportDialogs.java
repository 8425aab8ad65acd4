/*
 * Shows a non-cancelable error dialog from any thread for failures worth reporting. The error's
 * name is logged to analytics at once on the caller's thread. The dialog is then built on the main
 * looper, and its neutral button opens the contact dialog so the user can report the error.
 */
package net.welrania.protoconfid.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import java.util.HashMap;

import net.welrania.free.vpn.proxy.client.R;

/**
 * Error dialog for failures the user can report: the message, OK, and a button opening the
 * contact dialog. The error is logged to analytics; the dialog is shown on the main looper.
 */
public class ErrorReportDialogs {
    public static void showReportDialog(final Activity activity, final ErrorCode error, final String message) {
        if (activity == null)
            return;

        // Logged before the post, so the event is counted even when the activity finishes before
        // the dialog appears; a null error is logged as "None".
        Analytics.logEvent("error_dialog", new HashMap<String, String>() {{
            put("error", error == null ? ErrorCode.None.name() : error.name());
        }});

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The activity may finish between the post and the run.
                if (activity.isFinishing())
                    return;

                try {
                    // Not cancelable, so back or an outside tap cannot dismiss it; OK closes it,
                    // and the neutral button passes the same activity to ContactUsDialog.
                    new AlertDialog.Builder(activity, R.style.ApplicationTheme_AlertDialog)
                            .setTitle(android.R.string.dialog_alert_title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, null)
                            .setNeutralButton(R.string.report_error, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ContactUsDialog.show(activity);
                                }
                            })
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Analytics.logException(e);
                }
            }
        });
    }
}
