/*
 * Builds the settings screen with three parts: a personalized-ads consent checkbox shown only to
 * users in the EEA, links to the legal documents, and a VPN protocol picker with per-protocol
 * availability text. The protocol picker is wired only when a SessionManager with a
 * ProtocolManager exists; otherwise its row is hidden. Tapping the row opens a single-choice
 * dialog whose positions 0 to 2 map to protocol ids 1 to 3. OK applies the choice, asking first
 * when a connection is up, because applying disconnects. Applying stores the id and refreshes the
 * label held in protocolText, which onCreate also fills.
 */
package net.welrania.free.vpn.proxy.client.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.VPNApplication;
import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.ui.VPNToolbarActivity;
import net.welrania.free.vpn.proxy.client.ui.web.TOSWebViewActivity;
import net.welrania.free.vpn.proxy.client.vpn.ProtocolManager;
import net.welrania.free.vpn.proxy.client.vpn.SessionManager;
import net.welrania.protoconfid.sdk.DialogUtils;
import net.welrania.protoconfid.sdk.VersionUtils;

public class SettingsActivity extends VPNToolbarActivity
{
    /**
     * Label showing the current protocol name. It stays null when the protocol row is hidden, and
     * updateProtocolText then does nothing.
     */
    private AppCompatTextView protocolText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        setupToolbar();

        // GDPR CONSENT
        AppCompatCheckBox gdprCheckbox = (AppCompatCheckBox) findViewById(R.id.gdpr_consent_checkbox);
        gdprCheckbox.setVisibility(!AppConstants.tracker.getGdpr().isInEea(this) ? View.GONE : View.VISIBLE);
        gdprCheckbox.setChecked(AppConstants.tracker.getGdpr().isPersonalizedAdsAllowed(this));
        // The listener is attached after setChecked, so loading the stored value does not write it
        // back through setGdprConsent.
        gdprCheckbox.setOnCheckedChangeListener((compoundButton, checked) -> AppConstants.tracker.getGdpr().setGdprConsent(SettingsActivity.this, checked));

        // LEGAL DOCUMENTS
        findViewById(R.id.privacy_policy).setOnClickListener((view) -> TOSWebViewActivity.launchPrivacyPolicy(SettingsActivity.this));
        findViewById(R.id.license_info).setOnClickListener((view) -> TOSWebViewActivity.launchLicense(SettingsActivity.this));
        findViewById(R.id.tos).setOnClickListener((view) -> TOSWebViewActivity.launchTerms(SettingsActivity.this));

        // CHANGE PROTOCOL
        View protocolView = findViewById(R.id.protocol);

        SessionManager sessionManager = SessionManager.fromContext(this);

        // Both must be present; otherwise the row is hidden, and the availability and version
        // texts below are left unset.
        if(sessionManager != null && sessionManager.getProtocolManager() != null)
        {
            protocolView.setOnClickListener(new View.OnClickListener()
            {
                // The protocol id of the tapped item; -1 means none was tapped. The dialog is
                // given the stored protocol's list position, one lower than its id.
                private int selectedProtocol = -1;

                @Override
                public void onClick(View v)
                {
                    final Context context = SettingsActivity.this;

                    // Read again on every tap rather than reusing the onCreate value, so the
                    // checked item always follows the currently stored id.
                    SessionManager sessionManager = SessionManager.fromContext(context);
                    int storedProtocol = -1;
                    // Reset on every open so that a choice made in an earlier, cancelled dialog is
                    // not applied when OK is pressed without a new tap.
                    selectedProtocol = -1;

                    if (sessionManager != null)
                    {
                        storedProtocol = sessionManager
                                .getProtocolManager().selectedProtocol(context);
                    }

                    // Any stored id below -1 is clamped to -1, and the dialog opens with nothing
                    // checked.
                    if (storedProtocol < -1)
                        storedProtocol = -1;

                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

                    builder.setTitle(R.string.select_protocol);

                    // The checked position is the stored id minus one; for example, stored id 3
                    // checks position 2, the third item.
                    builder.setSingleChoiceItems(new CharSequence[]
                                    {
                                            SettingsActivity.this.getString(R.string.dtls),
                                            SettingsActivity.this.getString(R.string.ssl),
                                            SettingsActivity.this.getString(R.string.ikev2)
                                    },
                            storedProtocol - 1,
                            (dialog1, which) -> {
                                // A tap only records the id; nothing is saved until OK, and the
                                // dialog stays open.
                                switch (which)
                                {
                                    case 0:
                                        selectedProtocol = 1;
                                        break;
                                    case 1:
                                        selectedProtocol = 2;
                                        break;
                                    case 2:
                                        selectedProtocol = 3;
                                        break;
                                }
                            });

                    builder.setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                        VPNApplication app = VPNApplication.from(context);

                        // A disconnect warning is needed only when the application object exists
                        // and its connection manager reports a live connection.
                        boolean disconnect = (
                                app != null
                                && app.getConnectionManager().isConnected());

                        if (disconnect)
                        {
                            // The first listener does nothing, so the choice is dropped; only the
                            // second applies the selection.
                            DialogUtils.showYesNoRes(
                                    SettingsActivity.this,
                                    R.string.change_of_protocol_will_disconnect_your_vpn,
                                    (dialog2, which1) -> {
                                    },
                                    (dialog2, which1) -> {
                                        applySelection();
                                    });
                        }
                        else
                        {
                            applySelection();
                        }
                    });

                    // Cancel applies nothing; any exception from dismissing is printed and
                    // ignored.
                    builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        try
                        {
                            dialog.dismiss();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    });

                    builder.show();
                }

                // Does nothing when no item was tapped or the application is missing. Otherwise it
                // disconnects first, then stores the new id and refreshes the label, so a live
                // session never keeps running under a changed setting.
                private void applySelection()
                {
                    if (selectedProtocol == -1)
                        return;

                    SettingsActivity activity = SettingsActivity.this;

                    VPNApplication app = VPNApplication.from(activity);

                    if (app == null)
                        return;

                    app.getConnectionManager().disconnect(activity, false);

                    SessionManager sessionManager = app.getSessionManager();

                    if (sessionManager != null)
                        sessionManager.getProtocolManager().setSelectedProtocol(activity, selectedProtocol);

                    // Also runs when sessionManager is null; updateProtocolText then returns
                    // unchanged.
                    updateProtocolText(sessionManager);
                }
            });

            // Assigned before any tap can reach applySelection, so the refresh there finds the
            // label.
            protocolText = (AppCompatTextView) protocolView.findViewById(R.id.protocol_text);

            updateProtocolText(sessionManager);

            ProtocolManager protocolManager = sessionManager.getProtocolManager();

            if(protocolManager != null)
            {
                // The view id is spelled "dlts" in the layout and is used as it stands.
                AppCompatTextView dtls = (AppCompatTextView) findViewById(R.id.dlts_protocol_availability);
                dtls.setText(protocolManager.dtlsStatusText(this));

                AppCompatTextView ssl = (AppCompatTextView) findViewById(R.id.ssl_protocol_availability);
                ssl.setText(protocolManager.sslStatusText(this));
    
                AppCompatTextView ikev2 = (AppCompatTextView) findViewById(R.id.ikev2_protocol_availability);
                ikev2.setText(protocolManager.ikev2StatusText(this));

                AppCompatTextView version = (AppCompatTextView) findViewById(R.id.app_version);
                // The version name is set only inside this branch.
                version.setText(VersionUtils.getVersionName(this));
            }
        }
        else
        {
            protocolView.setVisibility(View.GONE);
        }

    }

    /**
     * Writes "<vpn_protocol text>: <protocol name>", and skips the update when the label or the
     * session manager is missing.
     */
    private void updateProtocolText(SessionManager sessionManager)
    {
        if(protocolText == null || sessionManager == null)
            return;

        protocolText.setText(String.format("%s: %s",
                getString(R.string.vpn_protocol),
                sessionManager.getProtocolManager().protocolName(this)));
    }

    public static void start(Activity activity)
    {
        // A null activity is ignored and no screen is started.
        if(activity == null)
            return;

        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }
}
