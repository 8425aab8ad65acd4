package net.welrania.protoconfid.sdk;

import android.app.Activity;

import net.welrania.free.vpn.proxy.client.subscription.plans.SubscriptionPlan;

public class PlanOrderOpener {

    /**
     * Opens the order page for the given plan
     *
     * @param current Activity to open the page from
     * @param plan    SubscriptionPlan to subscribe to
     */
    public static void openPlanOrder(Activity current, SubscriptionPlan plan) {
        // Without an activity or a plan, no page is opened.
        if (current == null || plan == null)
            return;

        // The plan's namespace goes into the plan query parameter.
        String url = "https://www.shop.example/order.html?plan=" + plan.getNamespace();
        CustomTabLauncher.from(current).openUrl(current, url);
    }
}
