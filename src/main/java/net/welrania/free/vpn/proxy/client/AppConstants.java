/*
 * Holds process-wide static settings and shared objects: a table of encoded endpoint strings, a
 * replaceable current ServerEndpoint, the user agent and API host strings, four built-in monthly
 * plans collected into a PlanCatalog, shared repository, tracker and notification-store instances,
 * and two notification channel ids. VPNApplication.onCreate reads the user agent and channel ids
 * and initializes the tracker; all other members are read directly through the static fields and
 * getters.
 */
package net.welrania.free.vpn.proxy.client;

import net.welrania.free.vpn.proxy.client.subscription.plans.PlanCatalog;
import net.welrania.free.vpn.proxy.client.subscription.plans.SubscriptionPlan;
import net.welrania.free.vpn.proxy.client.ui.notifications.remote.NotificationStore;
import net.welrania.free.vpn.proxy.client.ui.servers.ServerListRepository;
import net.welrania.protoconfid.sdk.AppComponents;
import net.welrania.protoconfid.sdk.ServerEndpoint;

public class AppConstants
{
  /**
   * Opaque hex strings; getEndpoints returns this array itself rather than a copy.
   */
  private static String[] endpoints = new String[] {
      "0050c0d5f3000001bb77213d717667723d7e7876776b7c607e627f72786b3d6b6a69",
      "0100131313000001bb77213d717667723d7e7876776b7c607e627f72786b3d6b6a69",
      "00c368c77e000001bb72637a3d7e70777c7d3d7a7d757c",
      "0100131313000001bb72637a3d7e70777c7d3d7a7d757c",
      "005111eb2d000001bb69617a6676696466613d7e7876776b7c607e627f72786b3d6b6a69",
      "005ea2f51a000001bb77203d717667723d7e7876776b7c607e627f72786b3d6b6a69",
      "00c2a54783000001bc75713d72637a3d212265637d3d7d7667"
  };

  /**
   * Starts null and holds whichever endpoint setSession last stored, so getSession returns null
   * before the first call.
   */
  private static ServerEndpoint session;

  public static String[] getEndpoints() {
    return endpoints;
  }

  public static ServerEndpoint getSession() {
    return session;
  }

  public static void setSession(ServerEndpoint session) {
    AppConstants.session = session;
  }

  public static String userAgent = "Acme Android Client V2 / 2.10f2";

  public static String apiHost = "fb.api.acme.example";


  /**
   * Each built-in plan uses a 0.05 discount, which getDiscountLabel rounds to 5 percent; the price
   * is a display string, not a number, and the title text is used only when the resource lookup
   * fails.
   */
  public static final SubscriptionPlan textAndBrowsePlan = new SubscriptionPlan.Builder()
      .setId(1)
      .setNamespace("monthly1text_and_browse")
      .setTitle(R.string.text_and_browse_plan, "Text & browse")
      .setDescriptionRes(R.string.text_and_browse_plan_description)
      .setMonths(1)
      .setPeriod(SubscriptionPlan.Builder.BillingPeriod.Monthly)
      .setPrice("€2.95")
      .setDiscount(.05f).build();

  public static final SubscriptionPlan streamerPlan = new SubscriptionPlan.Builder()
      .setId(2)
      .setNamespace("monthly1streamer")
      .setTitle(R.string.streamer_plan, "Streamer")
      .setDescriptionRes(R.string.streamer_plan_description)
      .setMonths(1)
      .setPeriod(SubscriptionPlan.Builder.BillingPeriod.Monthly)
      .setPrice("€5.95")
      .setDiscount(.05f).build();

  public static final SubscriptionPlan paranoidT0rPlan = new SubscriptionPlan.Builder()
      .setId(3)
      .setNamespace("monthly1paranoid_t0r")
      .setTitle(R.string.paranoid_t0r_plan, "Paranoid T0R")
      .setDescriptionRes(R.string.paranoid_t0r_plan_description)
      .setMonths(1)
      .setPeriod(SubscriptionPlan.Builder.BillingPeriod.Monthly)
      .setPrice("€7.95")
      .setDiscount(.05f).build();

  public static final SubscriptionPlan ultimatePlan = new SubscriptionPlan.Builder()
      .setId(4)
      .setNamespace("monthly1ultimate")
      .setTitle(R.string.ultimate_plan, "Ultimate")
      .setDescriptionRes(R.string.ultimate_plan_description)
      .setMonths(1)
      .setPeriod(SubscriptionPlan.Builder.BillingPeriod.Monthly)
      .setPrice("€9.95")
      .setDiscount(.05f).build();

  /**
   * Must stay below the four plan fields: static initializers run top to bottom, so if it were
   * moved above them the plans would still be null and addPlan would throw on getNamespace. The
   * catalog keeps this insertion order, and a repeated namespace would replace the earlier plan.
   */
  public static final PlanCatalog allPlans = new PlanCatalog() {{
    addPlan(textAndBrowsePlan);
    addPlan(streamerPlan);
    addPlan(paranoidT0rPlan);
    addPlan(ultimatePlan);
  }};

  public static final ServerListRepository servers =  new ServerListRepository();

  /**
   * Shared instance; VPNApplication.onCreate calls initialize on it as its last step.
   */
  public static final AppComponents tracker = new AppComponents();
  public static final NotificationStore remoteNotifications = new NotificationStore();

  /**
   * Ids of the two channels created in VPNApplication.onCreate, the first at default importance
   * and the second at minimum importance.
   */
  public static String highChannelId = "21VPN_notification_channel_high";
  public static String lowChannelId = "21VPN_notification_channel_low";
}
