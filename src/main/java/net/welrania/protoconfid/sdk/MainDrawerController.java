/*
 * Wires the main screen's drawer items once, in the constructor, and keeps the drawer locked
 * closed until unlockDrawer. Every item first closes the drawer, then starts its screen or dialog.
 * Login state is read fresh each time from the tracker's subscription state, where a non-null mail
 * means logged in. refresh redraws the header text and the login label from that state, and the
 * activity's refresh is called after a logout.
 */
package net.welrania.protoconfid.sdk;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardsActivity;
import net.welrania.free.vpn.proxy.client.ui.settings.SettingsActivity;
import net.welrania.free.vpn.proxy.client.ui.vip.LoginActivity;
import net.welrania.free.vpn.proxy.client.ui.vip.SubscriptionState;

/**
 * The main screen's navigation drawer: a header describing the user and items for settings,
 * contact, rewards and log in / log out. It stays locked shut until unlockDrawer.
 */
public class MainDrawerController {
    private MainActivity activity;
    private DrawerLayout drawerLayout;
    private TextView userInfo;
    private TextView loginItem;

    public MainDrawerController(MainActivity mainActivity) {
        this.activity = mainActivity;

        // Views are looked up once here, so the activity's layout must already be set when this is
        // constructed.
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        userInfo = (TextView) activity.findViewById(R.id.drawer_user_info);
        loginItem = (TextView) activity.findViewById(R.id.drawer_login);

        // The wizard runs without the drawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        activity.findViewById(R.id.drawer_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                SettingsActivity.start(activity);
            }
        });

        activity.findViewById(R.id.drawer_contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                ContactUsDialog.show(activity);
            }
        });

        activity.findViewById(R.id.drawer_rewards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                RewardsActivity.start(activity);
            }
        });

        // One item serves both actions, chosen at tap time rather than from its label, so it acts
        // on the current state even if refresh has not run yet.
        loginItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();

                if (isLoggedIn()) {
                    // The activity's refresh is called right after logout so the screen reflects
                    // the logged-out state.
                    AuthManager.get(activity).logout(activity);
                    activity.refresh();
                } else {
                    LoginActivity.start(activity);
                }
            }
        });
    }

    /**
     * Opens and closes without the slide animation, whose steps only run while the window draws.
     */
    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START, false);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Closes an open drawer and returns true; returns false when the drawer was shut.
     */
    public boolean handleBackPress() {
        // Lets the activity consume back only when the drawer was open.
        if (!drawerLayout.isDrawerOpen(GravityCompat.START))
            return false;

        closeDrawer();
        return true;
    }

    public void refresh() {
        // Both texts derive from the subscription state, so refresh must run again after a login
        // or logout changes the mail.
        userInfo.setText(AppConstants.tracker.getVip().describeUser(activity));
        loginItem.setText(isLoggedIn() ? R.string.drawer_log_out : R.string.drawer_log_in);
    }

    private void closeDrawer() {
        // Closed without animation, matching openDrawer.
        drawerLayout.closeDrawer(GravityCompat.START, false);
    }

    private boolean isLoggedIn() {
        // Only the presence of a mail is checked; any non-null value counts as logged in.
        SubscriptionState vip = AppConstants.tracker.getVip();
        return vip.getUserMail() != null;
    }
}
