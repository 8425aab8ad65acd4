/*
 * Hosts a LoginFragment in fragment_container and finishes with RESULT_OK when the fragment
 * reports success through LoginSuccessListener. start launches the screen for a result under
 * LOGIN_REQCODE. handleActivityResult treats only an OK result under that code as handled and
 * shows a logged-in message for it.
 */
package net.welrania.free.vpn.proxy.client.ui.vip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alloc64.lib.views.MessageHelper;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.VPNFragmentActivity;
import net.welrania.free.vpn.proxy.client.ui.fragments.LoginFragment;
import net.welrania.free.vpn.proxy.client.ui.fragments.LoginSuccessListener;

public class LoginActivity extends VPNFragmentActivity implements LoginSuccessListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // If the transaction throws, the exception is only printed and the container stays empty.
        try
        {
            LoginFragment loginFragment = new LoginFragment();
            android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();

            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

            // Runs on every onCreate, including recreation, so a new fragment replaces any
            // fragment the system restored.
            ft.replace(R.id.fragment_container, loginFragment);
            ft.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoginSuccess()
    {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private static final int LOGIN_REQCODE = 50;

    public static void start(Activity activity)
    {
        if(activity == null)
            return;

        activity.startActivityForResult(new Intent(activity, LoginActivity.class), LOGIN_REQCODE);
    }

    public static boolean handleActivityResult(Activity activity, int reqCode, int resultCode)
    {
        if (activity == null)
            return false;

        // A canceled login under this code returns false, so the caller treats it as not handled.
        boolean intercepted = (reqCode == LOGIN_REQCODE) && (resultCode == Activity.RESULT_OK);

        if (intercepted)
            MessageHelper.showMessage(activity, R.string.you_have_been_logged_in);

        return intercepted;
    }
}
