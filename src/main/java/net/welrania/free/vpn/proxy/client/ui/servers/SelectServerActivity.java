/*
 * Lets the user pick a VPN server and hands the choice back to the calling activity as a result.
 * start launches this screen for a result, passing the connection and preselect flags as extras;
 * onCreate reads them and places a server list fragment, which reports picks through
 * onServerSelected. A pick is returned at once, returned after a confirmation dialog, or held in
 * pendingServer while the VIP screen runs, in which case onActivityResult returns it when that
 * screen reports success. Every return path goes through returnSelectedServer, which saves the
 * server and finishes.
 */
package net.welrania.free.vpn.proxy.client.ui.servers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Window;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.VPNFragmentActivity;
import net.welrania.free.vpn.proxy.client.ui.fragments.ServerListFragment;
import net.welrania.free.vpn.proxy.client.ui.fragments.ServerSelectListener;
import net.welrania.free.vpn.proxy.client.ui.vip.BecomeVIPActivity;
import net.welrania.free.vpn.proxy.client.ui.vip.LoginActivity;
import net.welrania.protoconfid.sdk.DialogUtils;
import net.welrania.protoconfid.sdk.ServerInfo;

public class SelectServerActivity extends VPNFragmentActivity implements ServerSelectListener {

    /**
     * Whether a VPN session is up, read from the "is_connected" extra; when true, a pick asks for
     * confirmation before it is returned.
     */
    private boolean isConnected = false;
    private boolean preselectServer = false;
    /**
     * Server picked in the premium dialog just before the VIP screen opens; stays null until the
     * user takes that route.
     */
    private ServerInfo pendingServer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The no-title feature is requested above before super.onCreate and setContentView,
        // because window features must be requested before the content is set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_server);

        Intent intent = getIntent();
        if (intent != null) {
            isConnected = intent.getBooleanExtra("is_connected", false);
            preselectServer = intent.getBooleanExtra("preselect_server", false);
        }

        // Failures while building the fragment are only printed, which leaves the container empty.
        try {

            // build the server list fragment
            ServerListFragment fragment = new ServerListFragment();
            Bundle b = new Bundle();
            // The preselect flag is passed to the fragment unchanged, under the same key.
            b.putBoolean("preselect_server", preselectServer);
            fragment.setArguments(b);

            //Attach it to the layout containers.
            FragmentTransaction fmt = getSupportFragmentManager().beginTransaction();
            fmt.replace(R.id.select_server_fragment_container, fragment);
            fmt.commit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // returning from the VIP purchase screen
        if (requestCode == BecomeVIPActivity.VIP_REQCODE) {
            // A held server is returned, flagged as bought, only when the VIP screen reports
            // success; a cancelled purchase leaves this screen open. All other request codes go to
            // LoginActivity's handler.
            if (resultCode == RESULT_OK) {
                if (pendingServer != null) {


                    returnSelectedServer(pendingServer, true);
                }
            }
        }
        else {
            LoginActivity.handleActivityResult(this, requestCode, resultCode);
        }
    }


    /**
     * When needsUpgrade reports true, the server is returned straight away, or after confirmation
     * if a session is up; otherwise one of the two premium dialogs below is shown.
     */
    @Override
    public void onServerSelected(final ServerInfo server) {

        //check 1st if the user can access that server (if server is VIP)
        if (AppConstants.tracker.getVip().needsUpgrade(server)) {

            if (isConnected) {
                // Of the two listeners, the first does nothing and the second returns the server
                // without the VIP flag.
                DialogUtils.showYesNoRes(this, R.string.change_of_server_will_disconnect_your_vpn,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            returnSelectedServer(server, false);
                        }
                    });
            } else {
                returnSelectedServer(server, false);
            }
        }
        else {

            // server requires a premium account
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ApplicationTheme_AlertDialog);
            builder.setTitle(android.R.string.dialog_alert_title);
            // A user with an active VIP subscription gets only an OK button; a user without one
            // can decline, log in, or go to the VIP screen.
            if (AppConstants.tracker.isVipActive()) {
                builder.setMessage(R.string.you_have_selected_server_which_is_not_available_with_your_subscription);
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
            }
            else {
                builder.setMessage(R.string.you_have_selected_premium_server);
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                builder.setNeutralButton(R.string.login, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which){
                        // login
                        LoginActivity.start(SelectServerActivity.this);
                    }
                });
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // check out vip
                        pendingServer = server;
                        // The server is held first so that onActivityResult can return it once the
                        // purchase succeeds.
                        BecomeVIPActivity.start(SelectServerActivity.this);
                    }
                });
            }
            builder.show();
    
    
        }
    }

    /**
     * Saves the server through the tracker first. It then sets RESULT_OK with the server as JSON
     * under "server_item_json" and the purchase flag under "vip_purchased", and finishes; the
     * caller reads both from the result intent.
     */
    private void returnSelectedServer(ServerInfo server, boolean vipPurchased) {
        // stored the selected info
        AppConstants.tracker.getVpnServer().saveVpnServer(this, server);

        // return the selected server to the caller
        Intent serverIntent = new Intent();
        serverIntent.putExtra("server_item_json", server.toJsonString());
        serverIntent.putExtra("vip_purchased", vipPurchased);
        setResult(RESULT_OK, serverIntent);

        // now close this activity
        finish();
    }

    /**
     * A null activity starts nothing. The caller's onActivityResult receives this screen's result
     * under request code 21556.
     */
    public static void start(Activity activity, boolean isConnected, boolean preselectServer) {
        if (activity != null) {
            Intent listIntent = new Intent(activity, SelectServerActivity.class);
            listIntent.putExtra("is_connected", isConnected);
            listIntent.putExtra("preselect_server", preselectServer);
            activity.startActivityForResult(listIntent, 21556);
        }
    }
}
