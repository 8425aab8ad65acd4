/*
 * Drives the rewarded-video block of the rewards screen, which has one tile per ad network: AdMob,
 * Unity and AdColony. The constructor finds each tile and its reward indicator under
 * rewarded_videos_container. It wires a click that asks the application's rewarded ad manager to
 * play that network's video, and a false result shows a not-available message. applyRewardState
 * shows or hides the container and puts the same reward amount on all three indicators.
 */
package net.welrania.protoconfid.sdk;

import android.view.View;

import com.alloc64.lib.views.ViewUtils;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.VPNApplication;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardEntry;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardsActivity;
import net.welrania.free.vpn.proxy.client.ui.rewards.VCMRewardIndicator;

public class RewardedVideosSection extends RewardSectionBase {

    private final View rewardsContainer;
    private VCMRewardIndicator admobIndicator;
    private VCMRewardIndicator unityIndicator;
    private VCMRewardIndicator adcolonyIndicator;

    public RewardedVideosSection(RewardsActivity rewardsActivity) {
        super(rewardsActivity, "video");

        rewardsContainer = activity.findViewById(R.id.rewarded_videos_container);

        // A missing view or failed lookup is logged, and every step after it is skipped, so the
        // remaining listeners and indicators stay unset.
        try {
            final VPNApplication app = VPNApplication.from(activity);

            final View rewardedVideoAdmob = rewardsContainer.findViewById(R.id.admob_rewarded_video);

            rewardedVideoAdmob.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click does nothing while the section is locked or no application is found.
                    // The message appears only when the manager reports that the video could not
                    // be shown.
                    if (!isLocked() && app != null && !app.getRewardedAdManager().showRewardedVideo())
                        showUnavailableMessage();
                }
            });

            admobIndicator = (VCMRewardIndicator) rewardedVideoAdmob.findViewById(R.id.admob_rewarded_video_reward_indicator);

            final View rewardedVideoUnity = rewardsContainer.findViewById(R.id.unity_rewarded_video);

            rewardedVideoUnity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isLocked() && app != null && !app.getRewardedAdManager().showUnityVideo(activity))
                        showUnavailableMessage();
                }
            });

            unityIndicator = (VCMRewardIndicator) rewardedVideoUnity.findViewById(R.id.unity_rewarded_video_reward_indicator);

            final View rewardedVideoAdcolony = rewardsContainer.findViewById(R.id.adcolony_rewarded_video);

            rewardedVideoAdcolony.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the other two tiles, the AdColony call receives this section instead
                    // of the activity.
                    if (!isLocked() && app != null && !app.getRewardedAdManager().showAdColonyVideo(RewardedVideosSection.this))
                        showUnavailableMessage();
                }
            });

            adcolonyIndicator = (VCMRewardIndicator) rewardedVideoAdcolony.findViewById(R.id.adcolony_rewarded_video_reward_indicator);

        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    @Override
    public void applyRewardState(RewardEntry entry) {
        super.applyRewardState(entry);

        if (activity == null)
            return;

        // Visibility follows isHidden from the base class, read after super has applied the entry.
        rewardsContainer.setVisibility(isHidden() ? View.GONE : View.VISIBLE);

        float reward = entry.getReward();

        admobIndicator.setAmount(reward);
        unityIndicator.setAmount(reward);
        adcolonyIndicator.setAmount(reward);
    }

    public void showUnavailableMessage() {
        ViewUtils.showMessage(activity, R.string.rewarded_video_not_available_please_try_again_later);
    }
}
