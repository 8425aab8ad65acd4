package net.welrania.protoconfid.sdk;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alloc64.lib.views.Toasts;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardEntry;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardsActivity;
import net.welrania.free.vpn.proxy.client.ui.rewards.VCMRewardIndicator;

import org.json.JSONObject;

/**
 * One section of the rewards screen. Each rewards fetch hands it the reward entry of its type and
 * the referer code. Sections built on layout/reward_section bind their card with bindSection; the
 * card is hidden while there is nothing to earn.
 */
public abstract class RewardSectionBase {
    protected final RewardsActivity activity;
    protected final String type;
    protected RewardEntry reward = new RewardEntry();
    protected String refererCode;

    protected View sectionView;
    protected TextView descriptionView;
    protected Button actionButton;
    private VCMRewardIndicator rewardIndicator;

    public RewardSectionBase(RewardsActivity activity, String type) {
        this.activity = activity;
        this.type = type;
    }

    /**
     * Looks up the section's card (an include of layout/reward_section) and fills its texts; an
     * action of 0 leaves the button hidden.
     */
    protected void bindSection(int sectionId, int titleRes, int descriptionRes, int actionRes, View.OnClickListener action) {
        sectionView = activity.findViewById(sectionId);

        ((TextView) sectionView.findViewById(R.id.reward_section_title)).setText(titleRes);
        descriptionView = (TextView) sectionView.findViewById(R.id.reward_section_description);
        descriptionView.setText(descriptionRes);
        rewardIndicator = (VCMRewardIndicator) sectionView.findViewById(R.id.reward_section_reward);
        actionButton = (Button) sectionView.findViewById(R.id.reward_section_action);

        if (actionRes != 0) {
            actionButton.setText(actionRes);
            actionButton.setOnClickListener(action);
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    public void setRefererCode(String refererCode) {
        this.refererCode = refererCode;
    }

    /**
     * A type missing from the rewards answer arrives as null and counts as an empty entry, which
     * is hidden.
     */
    public void setReward(RewardEntry reward) {
        applyRewardState(reward != null ? reward : new RewardEntry());
    }

    public void applyRewardState(RewardEntry reward) {
        this.reward = reward;
        updateSectionView();
    }

    protected void updateSectionView() {
        if (sectionView == null)
            return;

        sectionView.setVisibility(isHidden() ? View.GONE : View.VISIBLE);
        rewardIndicator.setAmount(reward.getReward());
    }

    /**
     * Nothing to earn: no positive reward, or the reward was already completed.
     */
    public boolean isHidden() {
        return !(reward.getReward() > 0) || reward.isCompleted();
    }

    /**
     * Rewards need a verified account: true when the user must register or verify first, in which
     * case the matching dialog is shown.
     */
    public boolean isLocked() {
        return activity.requestVerificationIfNeeded();
    }

    /**
     * Ends what the section keeps running; most sections run nothing.
     */
    public void stop() {
    }

    /**
     * Sends a section's request; success shows the given text and fetches the rewards again.
     */
    protected void sendAction(byte operation, JSONObject params, final int successText) {
        ApiRequest request = new ApiRequest(operation, AppConstants.getSession(), activity, new ResultListenerAdapter() {
            @Override
            public void onJsonResult(int responseCode, JSONObject json) {
                Toasts.show(activity, successText);
                activity.fetchRewards();
            }

            @Override
            public void onResult(int responseCode, Object payload) {
                Toasts.show(activity, R.string.reward_action_failed);
            }
        });

        request.setParams(params);
        request.execute();
    }
}
