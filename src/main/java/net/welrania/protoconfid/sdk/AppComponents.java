/*
 * Holds one instance of each app-wide state object (GDPR consent, subscription, VPN server
 * storage, rewards, flags and referrer tracking) and hands them out through getters. The
 * constructor fills every field without a Context, so the getters return non-null right away.
 * initialize(Context) then replaces the subscription state with one built from the Context and
 * starts the consent, server-data and referrer setup.
 */
package net.welrania.protoconfid.sdk;

import android.content.Context;

import net.welrania.free.vpn.proxy.client.ui.rewards.RewardsResponse;
import net.welrania.free.vpn.proxy.client.ui.vip.SubscriptionState;

/**
 * Facade for app components
 * -> getters return non-null values
 */
public class AppComponents {
    private GdprConsent gdpr;
    private SubscriptionState vip;
    private VpnServerStore vpnServer;
    private RewardsResponse rewards;
    private AppFlags flags;
    private ReferrerTracker referrer;

    public AppComponents() {
        gdpr = new GdprConsent();
        vip = new SubscriptionState();
        vpnServer = new VpnServerStore();
        rewards = new RewardsResponse();
        flags = new AppFlags();
        referrer = new ReferrerTracker();
    }

    public GdprConsent getGdpr() {
        return gdpr;
    }

    public SubscriptionState getVip() {
        return vip;
    }

    public boolean isVipActive() {
        return vip.hasPaidPlan();
    }

    public VpnServerStore getVpnServer() {
        return vpnServer;
    }

    public RewardsResponse getRewards() {
        return rewards;
    }

    public AppFlags getFlags() {
        return flags;
    }

    public ReferrerTracker getReferrer() {
        return referrer;
    }

    public void initialize(Context context) {
        // Replacing vip here means a SubscriptionState fetched through getVip before this call
        // keeps pointing at the old, Context-free object.
        vip = new SubscriptionState(context);
        gdpr.reinitConsent(context);
        vpnServer.clearServerData(context);
        referrer.initReferrer(context);
    }
}
