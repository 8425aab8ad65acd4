/*
 * Drives the main activity's fragment screens inside main_fragment_container. It builds a
 * NavigationRouter bound to itself and passes it each NavEvent from dispatchEvent. The router
 * calls back into the package-private slide and prompt methods to swap screens. showMainMenu adds
 * the first fragment, and later moves replace the current one with a slide or fade animation.
 * Every transition does nothing when no activity is held.
 */
package net.welrania.protoconfid.sdk;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.ui.fragments.ConnectionFragment;
import net.welrania.free.vpn.proxy.client.ui.fragments.LoginFragment;
import net.welrania.free.vpn.proxy.client.ui.fragments.WelcomeFragment;

public class MainNavigator {
    private MainActivity activity;
    private BaseNavigator navigator;

    public MainActivity getActivity() {
        return activity;
    }

    public MainNavigator(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.navigator = new NavigationRouter(this);
    }

    public void showMainMenu() {
        if (activity == null)
            return;

        FragmentTransaction tx = activity.getSupportFragmentManager().beginTransaction();
        // Adds rather than replaces, and without animation; later transitions replace whatever
        // this put in the container.
        tx.add(R.id.main_fragment_container, new WelcomeFragment());
        tx.commit();
    }

    public void dispatchEvent(NavEvent ev) {
        if (activity == null || navigator == null)
            return;

        navigator.handleEvent(ev);
    }

    public void showHomeFragment() {
        fadeToFragment(new ConnectionFragment());
    }

    void showContinueDialog() {
        LoginFragment loginFragment = new LoginFragment();
        // The login screen's bottom button skips login by sliding to the connection screen.
        loginFragment.setBottomButton(R.string.continue_without_login, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideToFragment(new ConnectionFragment());
            }
        });

        slideToFragment(loginFragment);
    }

    void slideToFragment(final Fragment fragment) {
        if (activity == null)
            return;

        // Commit failures, such as committing after the activity has saved its state, are caught
        // and printed instead of crashing the app.
        try {
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();

            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.main_fragment_container, fragment);

            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void fadeToFragment(final Fragment fragment) {
        if (activity == null)
            return;

        try {
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();

            // Does the same replace as slideToFragment but with a fade; showHomeFragment uses this
            // one.
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            fragmentTransaction.replace(R.id.main_fragment_container, fragment);

            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These are the events fed to dispatchEvent; NavigationRouter decides which screen each one
     * leads to.
     */
    public enum NavEvent {
        SubscriptionRejected,
        HaveAnAccountClicked,
        UserSubscribed,
        LoginSucceeded,
        ServerSelected,
        GDPR_Granted,
        GDPR_Rejected,
        BeginWizardClicked,
        NoServerToConnect
    }
}
