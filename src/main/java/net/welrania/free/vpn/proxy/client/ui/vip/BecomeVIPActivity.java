/*
 * Hosts the become-VIP screen as a fragment activity with no title bar. It passes touches,
 * activity results and back presses on to its fragments, and turns the fragment's
 * ProgressCallbacks into a result for the caller. Callers launch it with start and send their
 * onActivityResult through handleActivityResult, which matches VIP_REQCODE and hands the outcome
 * to VipSnackbarHelper. A subscription finishes the screen with RESULT_OK and a show_vip_snackbar
 * extra, while a rejection only sets RESULT_CANCELED and leaves the screen open.
 */
package net.welrania.free.vpn.proxy.client.ui.vip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.TouchInterceptor;
import net.welrania.free.vpn.proxy.client.ui.VPNFragmentActivity;
import net.welrania.free.vpn.proxy.client.ui.fragments.BecomeVIPFragment;
import net.welrania.free.vpn.proxy.client.ui.fragments.ProgressCallbacks;
import net.welrania.protoconfid.sdk.ResultCallback;

public class BecomeVIPActivity extends VPNFragmentActivity implements ProgressCallbacks
{
    /**
     * Set once the fragment's interceptor consumes a touch. Nothing resets it, so every later
     * event skips the fragment and goes straight to normal dispatch.
     */
    private boolean fragmentTouchHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A window feature has to be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_become_vip);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (!fragmentTouchHandled)
        {
            android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.become_vip_fragment);
            // Only the fragment in become_vip_fragment is asked. When it consumes the event, the
            // event never reaches the view hierarchy.
            if (fragment instanceof TouchInterceptor)
                if (((TouchInterceptor) fragment).onTouch(ev))
                {
                    fragmentTouchHandled = true;
                    return true;
                }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Each fragment that forEachFragment visits gets the same request code, result code and
        // data.
        forEachFragment(new ResultCallback<android.support.v4.app.Fragment>()
        {
            @Override
            public void onResult(android.support.v4.app.Fragment v4Fragment)
            {
                v4Fragment.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        forEachFragment(new ResultCallback<android.support.v4.app.Fragment>()
        {
            @Override
            public void onResult(android.support.v4.app.Fragment v4Fragment)
            {
                // The default back action runs only when a BecomeVIPFragment reports that it had
                // no plan detail to dismiss. Fragments of other types never trigger it, so a back
                // press that only reaches them does nothing.
                boolean superHandle = false;

                if (v4Fragment instanceof BecomeVIPFragment)
                    superHandle = !((BecomeVIPFragment) v4Fragment).dismissPlanDetail();

                if (superHandle)
                    BecomeVIPActivity.super.onBackPressed();
            }
        });
    }

    @Override
    public void onUserSubscribed(boolean showVipSnackbar)
    {
        Intent intent = new Intent();
        intent.putExtra("show_vip_snackbar", showVipSnackbar);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onSubscriptionRejected()
    {
        // The result is set but the activity is not finished, so the user stays on this screen.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onHaveAnAccountClicked()
    {
        // The login screen is started and this screen then closes.
        LoginActivity.start(this);
        finish();
    }

    public static final int VIP_REQCODE = 25955;

    public static void start(Activity activity)
    {
        if(activity != null)
            activity.startActivityForResult(new Intent(activity, BecomeVIPActivity.class), VIP_REQCODE);
    }

    public static boolean handleActivityResult(Activity activity, int reqCode, int resultCode, Intent resultData)
    {
        if (activity == null)
            return false;

        // Any result code counts as handled once the request code matches, and VipSnackbarHelper
        // decides what to do with it.
        boolean intercepted = reqCode == VIP_REQCODE;

        if (intercepted)
            VipSnackbarHelper.handleVipResult(activity, resultCode, resultData);

        return intercepted;
    }
}
