package net.welrania.protoconfid.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.VPNApplication;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardEntry;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardedAppInstallRow;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardsActivity;

/**
 * Reward for installing offered apps: one row per offer the OfferLoader found and the user has not
 * completed; a row's install button opens the offer with the referer code as sub id.
 */
public class AppInstallRewardSection extends RewardSectionBase implements OfferLoader.OfferCallback {
    private ViewGroup rowContainer;
    private OfferLoader offerLoader;
    private List<Offer> offers = new ArrayList<>();

    public AppInstallRewardSection(RewardsActivity rewardsActivity) {
        super(rewardsActivity, "cpi");

        try {
            bindSection(R.id.app_install_reward_section, R.string.reward_app_install_title,
                    R.string.reward_app_install_description, 0, null);

            rowContainer = (ViewGroup) sectionView.findViewById(R.id.reward_section_rows);

            VPNApplication app = VPNApplication.from(activity);

            if (app != null) {
                offerLoader = app.getOfferLoader();
                offerLoader.setCallback(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    /**
     * Called on the loader's thread, or at once for offers it already has.
     */
    @Override
    public void onOffersLoaded(final List<Offer> loaded) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                offers = new ArrayList<>();

                for (Offer offer : loaded) {
                    if (!offer.isCompleted(activity))
                        offers.add(offer);
                }

                showRows();
                updateSectionView();
            }
        });
    }

    @Override
    public void applyRewardState(RewardEntry entry) {
        super.applyRewardState(entry);
        showRows();
    }

    /**
     * Hidden also while no offer is left.
     */
    @Override
    public boolean isHidden() {
        return super.isHidden() || offers.isEmpty();
    }

    @Override
    public void stop() {
        if (offerLoader != null)
            offerLoader.setCallback(null);
    }

    private void showRows() {
        if (rowContainer == null)
            return;

        rowContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(activity);

        for (Offer offer : offers) {
            RewardedAppInstallRow row = (RewardedAppInstallRow) inflater.inflate(R.layout.row_rewarded_app_install, rowContainer, false);

            row.bind(new RewardedApp(offer), reward.getReward(), new RewardedAppInstallRow.OnInstallClickListener() {
                @Override
                public void onInstallClick(View view, RewardedApp app) {
                    if (!isLocked())
                        app.open(activity, refererCode);
                }
            });

            rowContainer.addView(row);
        }
    }
}
