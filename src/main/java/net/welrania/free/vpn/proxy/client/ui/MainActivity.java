/*
 * Hosts the app's fragment screens and ties them to the session, subscription, custom tab and VPN
 * services. onCreate builds the navigator, ad manager and drawer controller, then registers this
 * activity with those services and passes any launching view intent to the deep link handler.
 * Session, login, subscription and server-selection callbacks become navigator events, while VPN
 * client callbacks and refreshes are forwarded to each attached fragment that implements the
 * matching interface. Two flags are shared across methods: started is true between onStart and
 * onStop and is passed to disconnect, and skipNextAutoShow lets a deep link or disconnect intent
 * suppress exactly one automatic ad.
 */
package net.welrania.free.vpn.proxy.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.VPNApplication;
import net.welrania.free.vpn.proxy.client.ui.fragments.LoginSuccessListener;
import net.welrania.free.vpn.proxy.client.ui.fragments.ProgressCallbacks;
import net.welrania.free.vpn.proxy.client.ui.fragments.ServerSelectListener;
import net.welrania.free.vpn.proxy.client.ui.vip.BecomeVIPActivity;
import net.welrania.free.vpn.proxy.client.ui.vip.LoginActivity;
import net.welrania.free.vpn.proxy.client.vpn.SessionManager;
import net.welrania.free.vpn.proxy.client.vpn.VpnConnectionManager;
import net.welrania.protoconfid.sdk.AnalyticsReporter;
import net.welrania.protoconfid.sdk.AppConfigStore;
import net.welrania.protoconfid.sdk.AppFlags;
import net.welrania.protoconfid.sdk.ApiRequest;
import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.CustomTabLauncher;
import net.welrania.protoconfid.sdk.DeepLinkHandler;
import net.welrania.protoconfid.sdk.DeviceIdProvider;
import net.welrania.protoconfid.sdk.DialogUtils;
import net.welrania.protoconfid.sdk.ErrorCode;
import net.welrania.protoconfid.sdk.ErrorReportDialogs;
import net.welrania.protoconfid.sdk.FeedbackCallbacks;
import net.welrania.protoconfid.sdk.InterstitialAdManager;
import net.welrania.protoconfid.sdk.MainDrawerController;
import net.welrania.protoconfid.sdk.MainNavigator;
import net.welrania.protoconfid.sdk.PackageUtils;
import net.welrania.protoconfid.sdk.PayloadMessage;
import net.welrania.protoconfid.sdk.RatingDialog;
import net.welrania.protoconfid.sdk.Refreshable;
import net.welrania.protoconfid.sdk.ResultListenerAdapter;
import net.welrania.protoconfid.sdk.ServerInfo;
import net.welrania.protoconfid.sdk.VpnClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends VPNFragmentActivity
        implements ProgressCallbacks, LoginSuccessListener, ServerSelectListener,
                   SessionManager.SessionCallback, Refreshable, VpnClient.Listener
{
    private MainNavigator navigator;
    private InterstitialAdManager adManager;
    private MainDrawerController drawerController;
    /**
     * True only between onStart and onStop; onNewIntent passes it to disconnect as the current
     * visibility state.
     */
    private boolean started = false;
    /**
     * Set by a view intent or a disconnect intent. The next call to maybeShowAd or
     * maybeShowAdOnResume clears it and shows nothing.
     */
    private boolean skipNextAutoShow = false;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity; it is
     * used for the delayed ad enabling after login.
     */
    private Handler handler = new Handler();
    private DeepLinkHandler deepLinkHandler = new DeepLinkHandler();

    public MainDrawerController getDrawerController() { return drawerController; }

    public MainNavigator getNavigator() { return navigator; }

    /**
     * Returns null when the application object is unavailable, so every caller checks the result
     * before using it.
     */
    public VpnConnectionManager getVpnManager() {
        VPNApplication app = VPNApplication.from(this);
        return (app == null) ? null : app.getConnectionManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Analytics is initialised before the application check, so it is set up even on the path
        // that finishes early.
        Analytics.init(this);
        VPNApplication app = VPNApplication.from(this);
        // On this path the fields below stay null. That is why the ad manager and drawer controller are
        // null-checked elsewhere.
        if (app == null) {
            DialogUtils.showOkDialogText(this, "Fatal error occcured while initiating application - VPNApplication " +
                                         "is null. Please contact developers of this application.", null);
            finish();
            return;
        }

        // The listener callbacks dereference navigator, so it is created before this activity
        // registers itself with the tunnel, API client and VPN manager.
        navigator = new MainNavigator(this);
        adManager = new InterstitialAdManager(this);
        drawerController = new MainDrawerController(this);

        navigator.showMainMenu();

        // This activity implements SessionManager.SessionCallback and is passed in as that
        // callback's receiver.
        app.getSessionManager().initSession(this);
        app.getSubscriptionManager().register(this);
        app.getCustomTabLauncher().connect();

        VpnConnectionManager vpnManager = app.getConnectionManager();
        // The listener is set before bind and startVpnService, so events raised during binding can
        // reach onDispatch and notifyError.
        vpnManager.setListener(this);
        vpnManager.bind(this);
        vpnManager.startVpnService(app);

        // A launching ACTION_VIEW intent is routed here as a deep link and also sets
        // skipNextAutoShow.
        handleViewIntent(getIntent());

        // A failed topic subscription is only logged and does not stop startup.
        try {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news");
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A view intent takes priority. For example, an ACTION_VIEW intent makes handleViewIntent
        // return true, so the DISCONNECT check is skipped; only a non-view intent with the
        // DISCONNECT action disconnects.
        if (!handleViewIntent(intent) &&
            "net.welrania.free.vpn.proxy.client.vpn.action.DISCONNECT".equals(intent.getAction()))
        {
            skipNextAutoShow = true;
            VpnConnectionManager vpnManager = getVpnManager();
            if (vpnManager != null) {
                vpnManager.disconnect(this, started);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        CustomTabLauncher cct = CustomTabLauncher.from(this);
        // The launcher is bound while the activity is visible and unbound again in onStop.
        if (cct != null) { cct.bind(this); }
        started = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // adManager is null when onCreate finished early, hence the check here and in onPause.
        if (adManager != null) { adManager.onResume(this); }
        // Each return to the foreground refreshes the drawer and every Refreshable fragment.
        refresh();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (adManager != null) { adManager.onPause(this); }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        CustomTabLauncher cct = CustomTabLauncher.from(this);
        if (cct != null) { cct.unbind(this); }
        started = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        CustomTabLauncher cct = CustomTabLauncher.from(this);
        if (cct != null) { cct.clearListener(); }
        VpnConnectionManager vpnManager = getVpnManager();
        // Releases the VPN manager using the application object rather than the activity that is
        // being destroyed.
        if (vpnManager != null) { vpnManager.release(getApplication()); }
    }

    @Override
    public void onBackPressed()
    {
        // The drawer controller gets the first chance at the back press; default back navigation
        // runs only when it returns false.
        if (!drawerController.handleBackPress()) { super.onBackPressed(); }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        VpnConnectionManager vpnManager = getVpnManager();
        // The VPN manager gets the first chance at the result. Only a result it does not handle is
        // passed to every attached fragment.
        boolean handled = vpnManager != null && vpnManager.handleActivityResult(this, requestCode, resultCode, data);
        if (!handled) { forEachFragment(f -> f.onActivityResult(requestCode, resultCode, data)); }
        // These checks run whether or not the VPN manager handled the result. BecomeVIPActivity is
        // tried only when LoginActivity returns false, and a handled VIP result triggers refresh.
        if (!LoginActivity.handleActivityResult(this, requestCode, resultCode)) {
            if (BecomeVIPActivity.handleActivityResult(this, requestCode, resultCode, data)) {
                refresh();
            }
        }
    }

    @Override
    public void onSessionReady()
    {
        // With a saved VPN server the home screen is shown directly; otherwise onSessionReady is
        // forwarded to fragments that implement SessionCallback.
        if (AppConstants.tracker.getVpnServer().loadVpnServer(this) != null) {
            navigator.showHomeFragment();
        } else {
            forEachFragment(f -> {
                if (f instanceof SessionManager.SessionCallback) {
                    ((SessionManager.SessionCallback) f).onSessionReady();
                }
            });
        }
    }

    @Override
    public void onSessionFailed(int code, Object data)
    {
        // Data that is not an ErrorCode counts as ErrorCode.None. ConnectionFailed gets the
        // master-server message; any other case gets the generic message with the code appended,
        // so code 5 ends in "Error: 5".
        ErrorCode err = (data instanceof ErrorCode) ? (ErrorCode) data : null;
        if (err == null) { err = ErrorCode.None; }
        ErrorReportDialogs.showReportDialog(this, err, (err == ErrorCode.ConnectionFailed) ?
                                            getString(R.string.failed_to_connect_to_master_server) :
                                            (getString(R.string.error_session_init_failed) + "\n\nError: " + code));
    }

    @Override
    public void onServerSelected(ServerInfo info)
    {
        // The server is saved before the navigator event is dispatched.
        AppConstants.tracker.getVpnServer().saveVpnServer(this, info);
        navigator.dispatchEvent(MainNavigator.NavEvent.ServerSelected);
    }

    /**
     * Returns true only for ACTION_VIEW intents, which go to the deep link handler and suppress
     * the next automatic ad. A null intent or any other action returns false and changes nothing.
     */
    private boolean handleViewIntent(Intent intent)
    {
        if (intent == null) { return false; }
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            skipNextAutoShow = true;
            deepLinkHandler.handleIntent(this, intent);
            return true;
        }
        return false;
    }

    @Override
    public void onDispatch(final int what, final PayloadMessage payload)
    {
        forEachFragment(f -> {
            if (f instanceof VpnClient.Listener) { ((VpnClient.Listener) f).onDispatch(what, payload); }
        });
    }

    @Override
    public void notifyError(final ErrorCode errorCode)
    {
        // When the service is not bound, the VPN service is started again before the error reaches
        // the fragments.
        if (errorCode == ErrorCode.ServiceNotBound) {
            VpnConnectionManager vpnManager = getVpnManager();
            if (vpnManager != null) { vpnManager.startVpnService(getApplication()); }
        }
        forEachFragment(f -> {
            if (f instanceof VpnClient.Listener) { ((VpnClient.Listener) f).notifyError(errorCode); }
        });
    }

    public void openDrawer()
    {
        if (drawerController != null) { drawerController.openDrawer(); }
    }

    public void runPostLoginActions()
    {
        refresh();
        if (drawerController != null) { drawerController.unlockDrawer(); }
        // Ads are enabled 2000 ms later on the handler's thread, not immediately.
        handler.postDelayed(() -> {
            if (adManager != null) { adManager.setEnabled(true); }
        }, 2000L);
        // The rating dialog appears only for Play Store installs; submitted feedback is sent as an
        // API request with the current session.
        if (PackageUtils.isInstalledFromPlayStore(this)) {
            RatingDialog.show(this, R.color.accent, R.color.grey_500, new FeedbackCallbacks.Feedback.Listener() {
                @Override
                public void onFeedback(String feedback) {
                    ApiRequest req = new ApiRequest((byte) 36,
                            AppConstants.getSession(),
                            MainActivity.this, new ResultListenerAdapter() {
                        // The feedback request's outcome is not used
                        @Override
                        public void onResult(int code, Object error) {}

                        @Override
                        public void onJsonResult(int code, JSONObject response) {}
                    });
                    // The payload holds the device id, the feedback text and a fixed rating of 1.
                    // putOpt leaves out a key whose value is null.
                    JSONObject data = new JSONObject();
                    try {
                        data.putOpt("did", DeviceIdProvider.getDeviceId(MainActivity.this));
                        data.putOpt("feedback", feedback);
                        data.putOpt("rating", 1);
                    } catch (JSONException e) { e.printStackTrace(); }
                    req.setParams(data);
                    req.execute();
                }
            });
        }
        AppFlags flags = AppConstants.tracker.getFlags();
        // The flag is set right after the event is sent, so later calls skip the event while the
        // flag reads true.
        if (!flags.isEngagedInstallLogged(this)) {
            AppConfigStore.sendEvent(this, AnalyticsReporter.EventType.EngagedInstall);
            flags.setEngagedInstallLogged(this, true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // A fragment in the main container (the VIP offer) that implements TouchInterceptor sees
        // each touch first. Returning true stops normal dispatch.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        if ((f instanceof TouchInterceptor) && ((TouchInterceptor) f).onTouch(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void refresh()
    {
        // Refreshes the drawer first and then each Refreshable fragment.
        drawerController.refresh();
        notifyFragmentsRefresh();
    }

    private void notifyFragmentsRefresh()
    {
        forEachFragment(f -> {
            if (f instanceof Refreshable) { ((Refreshable) f).refresh(); }
        });
    }

    @Override
    public void onLoginSuccess()
    {
        navigator.dispatchEvent(MainNavigator.NavEvent.LoginSucceeded);
    }

    @Override
    public void onUserSubscribed(boolean showVipSnackbar)
    {
        navigator.dispatchEvent(MainNavigator.NavEvent.UserSubscribed);
    }

    @Override
    public void onSubscriptionRejected()
    {
        navigator.dispatchEvent(MainNavigator.NavEvent.SubscriptionRejected);
    }

    @Override
    public void onHaveAnAccountClicked()
    {
        navigator.dispatchEvent(MainNavigator.NavEvent.HaveAnAccountClicked);
    }

    /**
     * False when the ad manager is missing or cannot show the primary ad.
     */
    public boolean isAdLoaded() { return (adManager != null) && adManager.canShowPrimary(); }

    public void maybeShowAd()
    {
        // A pending skip consumes only this call. For example, after a deep link the first
        // maybeShowAd shows nothing and the second one shows the primary ad.
        if (skipNextAutoShow) { skipNextAutoShow = false; return; }
        if (adManager != null) { adManager.showPrimary(); }
    }

    public void maybeShowAdOnResume()
    {
        // Shares the flag with maybeShowAd, so whichever of the two runs first consumes the skip.
        if (skipNextAutoShow) { skipNextAutoShow = false; return; }
        if (adManager != null) { adManager.showSecondary(); }
    }

    public void setAdsEnabled(boolean enable)
    {
        // Forwards to setShowPending, which is separate from the setEnabled call made after login.
        if (adManager != null) { adManager.setShowPending(enable); }
    }
}
