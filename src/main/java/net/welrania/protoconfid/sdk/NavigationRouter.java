/*
 * Maps each navigation event to the next fragment. Starting the wizard or having no server leads
 * to the server list. Login, subscribing or either GDPR answer leads to the connection screen.
 * Server selection and a declined subscription branch on subscription, login and EEA state. That
 * state comes from the global AppConstants.tracker, and screens are shown through the base class
 * helpers.
 */
package net.welrania.protoconfid.sdk;

import android.os.Bundle;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.ui.fragments.BecomeVIPFragment;
import net.welrania.free.vpn.proxy.client.ui.fragments.ConnectionFragment;
import net.welrania.free.vpn.proxy.client.ui.fragments.GdprFragment;
import net.welrania.free.vpn.proxy.client.ui.fragments.ServerListFragment;

/**
 * Handles navigation between fragments
 */
public class NavigationRouter extends BaseNavigator {
    public NavigationRouter(MainNavigator mainNavigator) {
        super(mainNavigator);
    }

    @Override
    public void handleEvent(MainNavigator.NavEvent ev) {
        // All nine NavEvent values have a case here, so a newly added value needs its own case or
        // it changes no screen.
        switch (ev) {
            case NoServerToConnect:
            case BeginWizardClicked:
                showFragment(new ServerListFragment());
                break;
            case ServerSelected:

                // A paid plan goes straight to the connection screen; otherwise users not marked as
                // needing a login see the VIP offer, and the others get the login prompt.
                if (AppConstants.tracker.getVip().hasPaidPlan()) {
                    showFragment(new ConnectionFragment());
                } else {
                    if (!AppConstants.tracker.getVip().isLoginNeeded(getActivity())) {
                        Bundle args = new Bundle();
                        // The incent argument carries whether the referrer was marked sent in this
                        // process; ReferrerTracker keeps that flag only in memory.
                        args.putBoolean("incent", AppConstants.tracker.getReferrer().isSent());

                        BecomeVIPFragment becomeVIPFragment = new BecomeVIPFragment();
                        becomeVIPFragment.setArguments(args);

                        showFragment(becomeVIPFragment);
                    } else {
                        showLoginPrompt();
                    }
                }

                break;
            case SubscriptionRejected:
                // In the EEA, a declined subscription leads to the consent screen first; elsewhere
                // it goes straight to the connection screen.
                if (!AppConstants.tracker.getGdpr().isInEea(getActivity()))
                    showFragment(new ConnectionFragment());
                else
                    showFragment(new GdprFragment());

                break;
            case HaveAnAccountClicked:
                showLoginPrompt();
                break;
            case LoginSucceeded:
            case GDPR_Granted:
            case GDPR_Rejected:
            case UserSubscribed:
                showFragment(new ConnectionFragment());
                break;
        }
    }
}
