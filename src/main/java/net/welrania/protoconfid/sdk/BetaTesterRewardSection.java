package net.welrania.protoconfid.sdk;

import android.view.View;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardsActivity;

import org.json.JSONObject;

/**
 * Reward for joining the app's beta programme: the button opens the store's testing page and tells
 * the server (op 34), which credits the reward once the store lists the user as a tester.
 */
public class BetaTesterRewardSection extends RewardSectionBase {

    public BetaTesterRewardSection(RewardsActivity rewardsActivity) {
        super(rewardsActivity, "betatester");

        try {
            bindSection(R.id.betatester_reward_section, R.string.reward_betatester_title,
                    R.string.reward_betatester_description, R.string.reward_action_join,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            join();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    private void join() {
        if (isLocked())
            return;

        AppUtils.openUrl(activity, "https://play.google.com/apps/testing/" + activity.getPackageName());

        sendAction((byte) 34, new JSONObject(), R.string.reward_betatester_joined);
    }
}
