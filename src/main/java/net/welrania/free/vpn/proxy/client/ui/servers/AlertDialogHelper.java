/*
 * Builds and shows a themed alert dialog from string resource ids, with the first button as the
 * positive button and the second as the negative button.
 */
package net.welrania.free.vpn.proxy.client.ui.servers;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import net.welrania.free.vpn.proxy.client.R;

public class AlertDialogHelper {
    public static void showAlertDialog(Activity activity, int title, int message, int button1, DialogInterface.OnClickListener button1Listener, int button2, DialogInterface.OnClickListener button2Listener) {
        // A null activity shows nothing, and neither listener is ever called.
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ApplicationTheme_AlertDialog);

        builder.setTitle(title);

        builder.setMessage(message);
        builder.setPositiveButton(button1, button1Listener);
        builder.setNegativeButton(button2, button2Listener);
        builder.show();
    }

}
