/*
 * A base activity that gives subclasses a way to visit every attached fragment through a callback.
 * On each resume it asks the session manager, when one is available, to observe VIP status for
 * this activity.
 */
package net.welrania.free.vpn.proxy.client.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import net.welrania.free.vpn.proxy.client.vpn.SessionManager;
import net.welrania.protoconfid.sdk.ResultCallback;

public abstract class VPNFragmentActivity extends AppCompatActivity
{
    protected void forEachFragment(ResultCallback<Fragment> cbk)
    {
        FragmentManager fm = getSupportFragmentManager();
        if (fm == null) { return; }
        // Null entries in the fragment list are skipped, and nothing runs when the callback is
        // null.
        for (Fragment f : fm.getFragments()) {
            if (f != null && cbk != null) { cbk.onResult(f); }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SessionManager mgr = SessionManager.fromContext(this);
        // Runs on every resume, so the VIP observation is requested again each time the activity
        // returns to the foreground.
        if (mgr != null) { mgr.observeVip(this); }
    }
}
