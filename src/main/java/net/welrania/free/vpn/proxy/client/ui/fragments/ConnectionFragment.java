/*
 * Drives the main connection screen: it shows the saved server, the connect or disconnect button
 * and the status text, and opens the notifications, rewards, VIP purchase and server selection
 * screens and the drawer. A connect click reads the VpnConnectionManager state: an active
 * connection is ended after confirmation, while a disconnected one loads the saved server, may
 * first require a Tor acknowledgement dialog, then connects and records connectPending and
 * connectStartTime. State changes come back through onDispatch, which redraws the status views
 * and, on the first Connected after a connect request, runs an ad countdown and shows an IP
 * snackbar. Connection errors reach notifyError, which shows a retry dialog numbered by
 * serverAttempt, and showServer resets that count whenever a server is displayed. refresh toggles
 * the VIP button and may replace the saved server with a free one.
 */
package net.welrania.free.vpn.proxy.client.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.ui.notifications.remote.NotificationListActivity;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardsActivity;
import net.welrania.free.vpn.proxy.client.ui.servers.SelectServerActivity;
import net.welrania.free.vpn.proxy.client.ui.views.AnimatedClickHelper;
import net.welrania.free.vpn.proxy.client.ui.views.ConnectButton;
import net.welrania.free.vpn.proxy.client.ui.views.IpInfoSnackbar;
import net.welrania.free.vpn.proxy.client.ui.vip.BecomeVIPActivity;
import net.welrania.free.vpn.proxy.client.vpn.VpnConnectionManager;
import net.welrania.free.vpn.proxy.client.widget.VPNWidget;
import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.AppLauncher;
import net.welrania.protoconfid.sdk.AppUtils;
import net.welrania.protoconfid.sdk.ErrorCode;
import net.welrania.protoconfid.sdk.ErrorDialogs;
import net.welrania.protoconfid.sdk.MainNavigator;
import net.welrania.protoconfid.sdk.PayloadMessage;
import net.welrania.protoconfid.sdk.Refreshable;
import net.welrania.protoconfid.sdk.ServerInfo;
import net.welrania.protoconfid.sdk.StatusMessage;
import net.welrania.protoconfid.sdk.VpnClient;
import net.welrania.protoconfid.sdk.VpnState;

public class ConnectionFragment extends BaseFragment implements Refreshable, VpnClient.Listener
{
    private View becomeVipButton;

    private View notificationsButton;
    private View notificationBadge;
    private View rewardsButton;
    private View moreButton;

    private ConnectButton connectButton;
    private TextView stateText;
    private TextView statusHint;
    private ProgressBar connectionProgress;

    private TextView locationName;
    private TextView locationTag;
    private ImageView locationIcon;
    private View locationContainer;

    /**
     * True only between onResume and onPause; the post-connect countdown reads it to decide
     * whether to try an ad.
     */
    private boolean resumed;
    /**
     * Set right after each connect request and cleared on the first Connected status, so the
     * post-connect actions run once per request.
     */
    private boolean connectPending = false;
    /**
     * Seconds from AppUtils.currentTimeSeconds at the last connect request; stays -1 until this
     * screen has started a connection.
     */
    private long connectStartTime = -1L;

    /**
     * Passed to the error dialog and incremented per error; showServer resets it to 0.
     */
    private int serverAttempt = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_connection_manager, null);

        stateText = (TextView) v.findViewById(R.id.state);

        connectionProgress = (ProgressBar) v.findViewById(R.id.connection_progress);
        // The bar is preset and hidden; onDispatch shows it only while the state is Connecting.
        connectionProgress.setProgress(50);
        connectionProgress.setVisibility(View.GONE);

        notificationsButton = v.findViewById(R.id.notifications);
        // Visibility is decided once when the view is built, from whether any remote notifications
        // exist at that moment.
        notificationsButton.setVisibility(AppConstants.remoteNotifications.hasNotifications() ? View.VISIBLE : View.GONE);
        AnimatedClickHelper.setAnimatedClickListener(notificationsButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Called before the notifications screen starts, as on the rewards button below.
                maybeShowAdOnResume();

                NotificationListActivity.start(getActivity());
            }
        });

        notificationBadge = v.findViewById(R.id.notification_badge);
        notificationBadge.setVisibility(AppConstants.remoteNotifications.hasUnseenNotification(getContext()) ? View.VISIBLE : View.GONE);

        rewardsButton = v.findViewById(R.id.rewards);

        AnimatedClickHelper.setAnimatedClickListener(rewardsButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                maybeShowAdOnResume();

                RewardsActivity.start(getMainActivity());
            }
        });

        // The shake animation starts each time the view is created.
        rewardsButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));

        becomeVipButton = v.findViewById(R.id.become_vip);

        AnimatedClickHelper.setAnimatedClickListener(becomeVipButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity activity = getMainActivity();

                if(activity != null)
                {
                    // Ads are turned off on the host before the VIP screen opens.
                    activity.setAdsEnabled(false);
                }

                BecomeVIPActivity.start(activity);
            }
        });

        moreButton = v.findViewById(R.id.more);
        AnimatedClickHelper.setAnimatedClickListener(moreButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity activity = getMainActivity();

                if (activity != null)
                {
                    activity.openDrawer();
                }
            }
        });

        connectButton = (ConnectButton) v.findViewById(R.id.connect_button);
        AnimatedClickHelper.setAnimatedClickListener(connectButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onConnectClicked();
            }
        });

        statusHint = (TextView) v.findViewById(R.id.tap_the_button_to_connect);

        locationContainer = v.findViewById(R.id.location_container);
        AnimatedClickHelper.setAnimatedClickListener(locationContainer, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentActivity activity = getActivity();
                VpnConnectionManager manager = getVpnManager();
                // Computed at click time; a missing manager counts as not connected.
                boolean connectedOrConnecting = manager != null && manager.isConnectedOrConnecting();

                SelectServerActivity.start(activity, connectedOrConnecting, true);
            }
        });

        locationIcon = (ImageView) v.findViewById(R.id.location_icon);
        locationName = (TextView) v.findViewById(R.id.location_name);
        locationTag = (TextView) v.findViewById(R.id.location_tag);

        // The saved server is shown at once; if it is null, showServer leaves the location area
        // invisible.
        showServer(AppConstants.tracker.getVpnServer().loadVpnServer(getActivity()));

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        MainActivity activity = getMainActivity();

        if (activity != null)
        {
            // Post-login actions run on every resume, not only the first.
            activity.runPostLoginActions();
        }

        VpnConnectionManager manager = getVpnManager();

        if (manager != null)
        {
            // Asks the manager for its current status each time the screen returns.
            manager.refreshStatus();
        }

        resumed = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        resumed = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the server selection screen
        if(requestCode == 21556)
        {
            // Only a successful result with data is handled; the server arrives as JSON in the
            // server_item_json extra.
            if(resultCode == Activity.RESULT_OK && data != null)
            {
                try
                {
                    String item = data.getStringExtra("server_item_json");

                    ServerInfo serverInfo = new ServerInfo();

                    // If parsing fails, the display and the connection are left as they were.
                    if (serverInfo.parse(item))
                    {
                        showServer(serverInfo);
                        VpnConnectionManager manager = getVpnManager();

                        // After a new server is shown, any current connection is dropped; this
                        // method does not save the chosen server.
                        if (manager != null)
                            manager.disconnect(getActivity(), false);
                    }

                    // Checked even when parsing failed, but an exception thrown earlier in the try
                    // skips it.
                    if(data.getBooleanExtra("vip_purchased", false))
                    {
                        com.alloc64.lib.views.SnackbarUtils.show(getActivity(), R.string.now_you_are_vip);
                    }
                }
                catch (Exception e)
                {
                    // Any failure is only logged; the screen keeps its previous server.
                    Analytics.logError("exception", "failed to set server", e);
                }
            }
        }
    }

    private void onConnectClicked()
    {
        final VpnConnectionManager vpnManager = getVpnManager();

        // Without a manager the click does nothing; only the three listed states act in the
        // switch.
        if(vpnManager == null)
            return;

        switch (vpnManager.getState())
        {
            case Connecting:
            case Connected:
                // The callback checks the state again when the dialog button is pressed. Example:
                // connectStartTime 1000 and now 1150 gives 150 > 120, so an ad is attempted; with
                // connectStartTime still -1 the difference is always large enough.
                vpnManager.disconnectWithConfirmation(getActivity(), true, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // only once the connection has lasted over two minutes
                        if (vpnManager != null)
                        {
                            if (vpnManager.getState() == VpnState.Connected)
                            {
                                if (AppUtils.currentTimeSeconds() - connectStartTime > 60 * 2)
                                {
                                    maybeShowAdOnResume();
                                }
                            }
                        }
                    }
                });
                break;
            case Disconnected:
                final FragmentActivity activity = getActivity();

                // The server is reloaded from storage at click time, not taken from the displayed
                // one.
                final ServerInfo serverInfo = AppConstants.tracker.getVpnServer().loadVpnServer(activity);

                if (serverInfo == null)
                {
                    // With no saved server, a navigation event is sent and no connection starts.
                    dispatchNavEvent(MainNavigator.NavEvent.NoServerToConnect);
                    return;
                }
                else
                {
                    // The warning applies only to Tor servers while the stored flag still asks for
                    // it.
                    boolean showTorWarning = serverInfo.isTor() && AppConstants.tracker.getFlags().shouldShowWarning(activity);

                    if (showTorWarning)
                    {
                        if (activity != null)
                        {
                            try
                            {
                                final LayoutInflater layoutInflater = LayoutInflater.from(activity);
                                View ackView = layoutInflater.inflate(R.layout.dialog_tor_only_for_advanced_users_ack, null, false);
                                CheckBox checkBoxAck = ((CheckBox) ackView.findViewById(R.id.checkbox));
                                // Ticking the box turns off future warnings immediately, even if
                                // the user then cancels this dialog.
                                checkBoxAck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                                {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
                                    {
                                        AppConstants.tracker.getFlags().setShowWarning(getContext(), !checked);
                                    }
                                });

                                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(activity, R.style.ApplicationTheme_AlertDialog).setTitle(android.R.string.dialog_alert_title).setMessage(R.string.tor_only_for_advanced_users);

                                // Not cancelable, so the dialog closes only through one of its
                                // three buttons.
                                alertBuilder.setCancelable(false);

                                alertBuilder.setView(ackView);

                                // The neutral button launches the Tor Browser package through
                                // AppLauncher and does not connect.
                                alertBuilder.setNeutralButton(R.string.install_tor_browser, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        AppLauncher.launch(getContext(), "org.torproject.torbrowser_alpha");
                                    }
                                });

                                alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                });

                                // OK connects to the server captured at click time and records the
                                // request the same way as the path without a warning.
                                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        vpnManager.connect(getActivity(), serverInfo);

                                        connectPending = true;
                                        connectStartTime = AppUtils.currentTimeSeconds();
                                    }
                                });

                                android.support.v7.app.AlertDialog alertDialog = alertBuilder.create();
                                alertDialog.show();
                            }
                            catch (Exception e)
                            {
                                // An error while building the dialog is logged, and no connection
                                // starts.
                                e.printStackTrace();
                                Analytics.logError(e);
                            }
                        }
                    }
                    else
                    {
                        vpnManager.connect(getActivity(), serverInfo);

                        connectPending = true;
                        // Both connect paths set these two fields only after calling connect.
                        connectStartTime = AppUtils.currentTimeSeconds();
                    }
                }
                break;
        }
    }

    @Override
    public void onDispatch(int what, final PayloadMessage payload)
    {
        switch(what)
        {
            // Messages 32 and 33 are treated as status updates and their payload is cast to
            // StatusMessage; other messages are ignored.
            case 32:
            case 33:
                if (payload != null)
                {
                    StatusMessage msg = (StatusMessage) payload;

                    switch (msg.getState())
                    {
                        case Disconnected:
                            // Disconnected restores the connect label and hint and hides the
                            // progress bar.
                            connectButton.setText(R.string.connect);
                            stateText.setText(R.string.state_disabled);

                            statusHint.setText(R.string.tap_the_button_to_connect);
                            statusHint.setVisibility(View.VISIBLE);

                            connectionProgress.setVisibility(View.GONE);
                            break;
                        case Connecting:
                            // Connecting shows the progress bar and hides the hint.
                            connectButton.setText(R.string.disconnect);
                            stateText.setText(R.string.state_connecting);

                            statusHint.setVisibility(View.GONE);
                            connectionProgress.setVisibility(View.VISIBLE);
                            break;
                        case Connected:
                            connectButton.setText(R.string.disconnect);
                            stateText.setText(R.string.state_connected);
                            connectionProgress.setVisibility(View.GONE);

                            statusHint.setText(R.string.vpn_is_connected);
                            statusHint.setVisibility(View.VISIBLE);

                            // Repeated Connected statuses, such as the one after refreshStatus on
                            // resume, skip this block because the flag is already cleared.
                            if(connectPending)
                            {
                                connectPending = false;

                                // With no ad loaded, the hint switches straight to the connected
                                // text.
                                if (isAdLoaded())
                                {
                                    // Runs 2200 ms with 50 ms ticks. The shown seconds are
                                    // truncated: 2150 ms shows 2, 1999 shows 1, 950 shows 0.
                                    CountDownTimer timer = new CountDownTimer(2200, 50)
                                    {
                                        @Override
                                        public void onTick(long millisUntilFinished)
                                        {
                                            try
                                            {
                                                // getString needs the fragment attached; a failure
                                                // only skips that tick's text.
                                                statusHint.setText(String.format(getString(R.string.now_you_are_connected_ad_countdown), (int) (millisUntilFinished / 1000)));
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFinish()
                                        {
                                            try
                                            {
                                                statusHint.setText(R.string.vpn_is_connected);

                                                // A refresh is only requested while resumed is set,
                                                // between onResume() and onPause(); otherwise the text is just
                                                // reset.
                                                if (resumed)
                                                {
                                                    maybeShowAd();
                                                }
                                            }
                                            catch(Exception e)
                                            {
                                                Analytics.logError(e);
                                            }
                                        }
                                    };

                                    // Sets the first countdown text to 2 before the timer's first
                                    // tick.
                                    statusHint.setText(String.format(getString(R.string.now_you_are_connected_ad_countdown), 2));

                                    timer.start();
                                }
                                else
                                {
                                    statusHint.setText(R.string.vpn_is_connected);
                                }

                                // Shown after the first Connected of each request, whether or not
                                // an ad was loaded.
                                IpInfoSnackbar.showIpSnackbar(getActivity());
                            }
                            break;
                    }

                    // The widget is updated for every status message with a payload, whatever its
                    // state.
                    VPNWidget.sendUpdateBroadcast(getActivity());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void notifyError(final ErrorCode error)
    {
        final FragmentActivity activity = getActivity();
        // The server is reloaded at error time so the dialog describes the currently saved one.
        final ServerInfo serverInfo = AppConstants.tracker.getVpnServer().loadVpnServer(activity);

        // Post-increment passes the count before this error: 0 for the first error, 1 for the
        // second, until showServer resets it.
        ErrorDialogs.showConnectionError(activity, serverInfo, error, serverAttempt++, new ErrorDialogs.RetryCallback()
        {
            @Override
            public void onRetry()
            {
                // Retry goes back through the normal click path, so it acts on whatever state the
                // manager has then.
                onConnectClicked();
            }
        });
    }

    /**
     * Acts only when a saved server exists and needsUpgrade returns false for it; then it saves
     * and shows the first free server in the list. A null saved server, or one that needs an
     * upgrade, is left unchanged.
     */
    private void selectFirstServer()
    {
        ServerInfo server = AppConstants.tracker.getVpnServer().loadVpnServer(getActivity());
        boolean mustReplace = server != null && !AppConstants.tracker.getVip().needsUpgrade(server);

        if(mustReplace)
        {
            List<ServerInfo> servers = AppConstants.servers.getServers();

            if (servers != null && servers.size() > 0)
            {
                // Servers are scanned in list order; if none is free, nothing changes, and the one
                // found may be the server already saved.
                for (ServerInfo item : servers)
                {
                    if (item != null && !item.isPaid())
                    {
                        AppConstants.tracker.getVpnServer().saveVpnServer(getActivity(), item);
                        showServer(item);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void refresh()
    {
        // The null check covers a refresh that arrives before onCreateView has built the view.
        if(becomeVipButton != null)
        {
            // The button is hidden while VIP is active and shown otherwise, on every refresh.
            becomeVipButton.setVisibility(AppConstants.tracker.isVipActive() ? View.GONE : View.VISIBLE);
        }

        selectFirstServer();
    }

    private void showServer(ServerInfo serverInfo)
    {
        try
        {
            // Each displayed server starts its error count from 0, so retry numbering restarts
            // after a server change.
            serverAttempt = 0;

            if (locationContainer != null)
            {
                // Hidden first and made visible only when a label exists, so a null server or a
                // null label leaves the area invisible, while its space is kept.
                locationContainer.setVisibility(View.INVISIBLE);
            }

            if (serverInfo != null)
            {
                Context context = getContext();
                locationIcon.setImageResource(serverInfo.getFlagResId(context));

                String formattedLabel = serverInfo.formatLabel(context);

                if (formattedLabel != null)
                {
                    if (locationName != null)
                    {
                        locationName.setText(formattedLabel);
                    }

                    if (locationContainer != null)
                    {
                        locationContainer.setVisibility(View.VISIBLE);
                    }
                }

                // The tag is applied even when the label is null.
                serverInfo.applyTag(locationTag);

                VPNWidget.sendUpdateBroadcast(getActivity());
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Analytics.logError(ex);
        }
    }
}
