/*
 * Binds the newsletter reward section and, on a tap, sends op 32 with the account mail. The
 * button's label and its action both follow the reward's verification-pending flag. While a
 * confirmation is pending, the tap resends the confirmation mail through the activity; otherwise a
 * subscription request goes out.
 */
package net.welrania.protoconfid.sdk;

import android.view.View;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardEntry;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardsActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reward for subscribing the account's mail to the newsletter (op 32). While the subscription
 * waits for its confirmation mail, the button sends that mail again.
 */
public class NewsletterRewardSection extends RewardSectionBase {

    public NewsletterRewardSection(RewardsActivity rewardsActivity) {
        super(rewardsActivity, "newsletter");

        try {
            bindSection(R.id.newsletter_reward_section, R.string.reward_newsletter_title,
                    R.string.reward_newsletter_description, R.string.reward_action_subscribe,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            subscribe();
                        }
                    });
        } catch (Exception e) {
            // A binding failure is logged instead of crashing the rewards screen.
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    @Override
    public void applyRewardState(RewardEntry entry) {
        super.applyRewardState(entry);

        // Skipped when there is no button.
        if (actionButton != null)
            actionButton.setText(entry.isVerificationPending() ? R.string.reward_action_resend : R.string.reward_action_subscribe);
    }

    private void subscribe() {
        // A locked reward ignores taps.
        if (isLocked())
            return;

        if (reward.isVerificationPending()) {
            activity.sendVerificationMail(type);
            return;
        }

        JSONObject params = new JSONObject();

        try {
            // With no mail on the subscription, org.json's put with null drops the key rather than
            // storing a null value.
            params.put("mail", AppConstants.tracker.getVip().getUserMail());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAction((byte) 32, params, R.string.reward_newsletter_subscribed);
    }
}
