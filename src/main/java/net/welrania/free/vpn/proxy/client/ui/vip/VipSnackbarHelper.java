/*
 * Pairs a boolean intent extra with a result check: markShowVipSnackbar tags an intent, and
 * handleVipResult shows the VIP snackbar only when the result is RESULT_OK and the returned data
 * is non-null with that extra not set to false.
 */
package net.welrania.free.vpn.proxy.client.ui.vip;

import android.app.Activity;
import android.content.Intent;

import com.alloc64.lib.views.SnackbarUtils;

import net.welrania.free.vpn.proxy.client.R;

public class VipSnackbarHelper
{
    /**
     * Key written by markShowVipSnackbar and read by handleVipResult, so both must keep using this
     * one value.
     */
    static private String snackbarExtraKey = "show_vip_snackbar";

    public static void markShowVipSnackbar(Intent intent)
    {
		if(intent!=null)
			intent.putExtra(snackbarExtraKey, true);
    }

	public static void handleVipResult(Activity activity, int resultCode, Intent data)
	{
        if(activity==null)
            return;

        boolean wasMarkedAsVip = (data!=null && data.getBooleanExtra(snackbarExtraKey, true));

        if(wasMarkedAsVip && resultCode==Activity.RESULT_OK)
            SnackbarUtils.show(activity, R.string.now_you_are_vip);
	}
}
