/*
 * Shows the connection-failure dialog from any thread by posting its construction to the main
 * looper. The message carries the server's label and the error's enum name, and a positive attempt
 * count adds a hint to try another server. The positive button hands control back to the caller
 * through RetryCallback; cancel only dismisses.
 */
package net.welrania.protoconfid.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import net.welrania.free.vpn.proxy.client.R;

/**
 * The connection error dialog: names the server and the error, offers a retry and, from the
 * second failure on the same server, suggests another server. Shown on the main looper.
 */
public class ErrorDialogs {
    /**
     * Called on the main thread when the user taps retry; the caller decides how to reconnect.
     */
    public interface RetryCallback {
        void onRetry();
    }

    public static void showConnectionError(final Activity activity, final ServerInfo server, final ErrorCode error,
                                           final int attempt, final RetryCallback callback) {
        if (activity == null)
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted task, because the activity may have started finishing
                // between the post and the run.
                if (activity.isFinishing())
                    return;

                try {
                    // A missing server or label becomes an empty string and a missing error shows
                    // as "None", so the format arguments are never null.
                    String serverName = (server == null) ? null : server.formatLabel(activity);
                    String message = activity.getString(R.string.connection_error_message,
                            serverName == null ? "" : serverName,
                            error == null ? ErrorCode.None.name() : error.name());

                    // Any attempt above zero, e.g. attempt 1 after the first retry, appends the
                    // suggestion after a blank line.
                    if (attempt > 0)
                        message += "\n\n" + activity.getString(R.string.connection_error_try_another_server);

                    new AlertDialog.Builder(activity, R.style.ApplicationTheme_AlertDialog)
                            .setTitle(R.string.connection_error_title)
                            .setMessage(message)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(R.string.connection_error_retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The callback is optional; without one, retry just closes the
                                    // dialog.
                                    if (callback != null)
                                        callback.onRetry();
                                }
                            })
                            .show();
                } catch (Exception e) {
                    // Failures while building or showing the dialog are printed and sent to
                    // analytics instead of crashing the main thread.
                    e.printStackTrace();
                    Analytics.logException(e);
                }
            }
        });
    }
}
