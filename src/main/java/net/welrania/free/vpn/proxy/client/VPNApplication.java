/*
 * Builds the app's long-lived managers once per process and hands them out through getters, with
 * getInstance and from giving access to the single application object. Setup follows platform
 * order: the instance initializer creates the AuthManager, attachBaseContext initializes the SDK,
 * and onCreate publishes the instance and creates notification channels. It then builds the config
 * store and the connection and session managers, and configures SdkBootstrap with the session
 * manager's entry points and a keystore. Last, it creates the subscription, ad, offer and tab
 * helpers and initializes the tracker. Getters other than getAuthManager return null until
 * onCreate reaches their assignment.
 */
package net.welrania.free.vpn.proxy.client;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.security.KeyStore;

import net.welrania.free.vpn.proxy.client.vpn.SessionManager;
import net.welrania.free.vpn.proxy.client.vpn.VpnConnectionManager;
import net.welrania.protoconfid.sdk.AccountPreferences;
import net.welrania.protoconfid.sdk.AppConfigStore;
import net.welrania.protoconfid.sdk.AuthManager;
import net.welrania.protoconfid.sdk.CustomTabLauncher;
import net.welrania.protoconfid.sdk.OfferLoader;
import net.welrania.protoconfid.sdk.ProtoApplication;
import net.welrania.protoconfid.sdk.RewardedAdManager;
import net.welrania.protoconfid.sdk.SdkBootstrap;
import net.welrania.protoconfid.sdk.SdkInitializer;
import net.welrania.protoconfid.sdk.SubscriptionManager;

public class VPNApplication extends ProtoApplication {
  /**
   * Set in onCreate, so getInstance returns null before then.
   */
  static private VPNApplication instance;

  static public VPNApplication getInstance() {
    return instance;
  }

  private VpnConnectionManager connectionManager;
  private SessionManager sessionManager;
  private SubscriptionManager subscriptionManager;
  private RewardedAdManager rewardedAdManager;
  private AuthManager authManager;
  private AppConfigStore sdkConfig;
  private CustomTabLauncher customTabLauncher;
  private OfferLoader offerLoader;

  public VpnConnectionManager getConnectionManager() {
    return connectionManager;
  }

  public SessionManager getSessionManager() {
    return sessionManager;
  }

  public SubscriptionManager getSubscriptionManager() {
    return subscriptionManager;
  }

  public RewardedAdManager getRewardedAdManager() {
    return rewardedAdManager;
  }

  public OfferLoader getOfferLoader() {
    return offerLoader;
  }

  public AuthManager getAuthManager() {
    return authManager;
  }

  public AppConfigStore getSdkConfig() {
    return sdkConfig;
  }

  public CustomTabLauncher getCustomTabLauncher() {
    return customTabLauncher;
  }


  {
    // Runs at construction, before attachBaseContext, so getAuthManager is non-null from the
    // start. The other managers stay null until onCreate.
    authManager = new AuthManager();
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    SdkInitializer.init(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Published before any manager is built, so code reached from the rest of onCreate that calls
    // getInstance gets an object whose later getters still return null.
    instance = this;

    // NotificationChannel exists only from API 26, so older versions skip channel setup; a null
    // NotificationManager also skips it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      if (notificationManager != null) {
        notificationManager.createNotificationChannel(new NotificationChannel(AppConstants.highChannelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        notificationManager.createNotificationChannel(new NotificationChannel(AppConstants.lowChannelId, getString(R.string.app_name) + " low", NotificationManager.IMPORTANCE_MIN));
      }
    }

    // The returned value is discarded; the call is made for its effect before the config store and
    // managers are created.
    AccountPreferences.getInstance(this);

    sdkConfig = new AppConfigStore(this);

    connectionManager = new VpnConnectionManager();
    sessionManager = new SessionManager();

    // sessionManager must already exist here for its entry points. loadKeyStore may hand over null.
    SdkBootstrap.configure(
      AppConstants.userAgent,
      "iasXYj ]sUI6WC^7.;!<ARAV6-g;m]~Pk5@I>~:nM(u]0z30TKz=FA-M/MMx*ByZ",
      "#Gp8Xb+3}(bkGdg=40;:a)Ugy,9a38i~?E&mJ8+llB+SXr9[o}SqZhmh5J#FI|nk",
      "X$X21VPNX$X",
      loadKeyStore(),
      sessionManager.getEntryPoints(),
      null
    );
    subscriptionManager = new SubscriptionManager(this);
    rewardedAdManager = new RewardedAdManager();
    offerLoader = new OfferLoader(this);
    offerLoader.start();

    customTabLauncher = new CustomTabLauncher();
    AppConstants.tracker.initialize(this);
  }

  /**
   * Reads the raw keystore resource as a BKS store; any failure, such as an unsupported store type
   * or an unreadable resource, is printed and null is returned, and that null is passed on to
   * SdkBootstrap.configure.
   */
  private KeyStore loadKeyStore() {
    try {
      KeyStore ks = KeyStore.getInstance("BKS");
      ks.load(getResources().openRawResource(R.raw.keystore), new char[] {'A', 'A', 'A', 'A', 'A', 'A'});
      return ks;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * A null context gives null; otherwise the application context is cast, which throws
   * ClassCastException if the running application is not a VPNApplication.
   */
  public static VPNApplication from(Context context) {
    if (context == null)
      return null;

    return ((VPNApplication) context.getApplicationContext());
  }
}
