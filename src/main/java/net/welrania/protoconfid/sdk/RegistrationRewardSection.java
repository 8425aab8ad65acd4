/*
 * Binds the registration reward section; its button leaves the choice of dialog to the activity's
 * requestVerificationIfNeeded. The button label tracks the reward state, reading verify while a
 * verification is pending and register otherwise.
 */
package net.welrania.protoconfid.sdk;

import android.view.View;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardEntry;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardsActivity;

/**
 * Reward for creating an account and verifying its mail: the button opens the registration or
 * the verification dialog, whichever step is missing.
 */
public class RegistrationRewardSection extends RewardSectionBase {

    public RegistrationRewardSection(RewardsActivity rewardsActivity) {
        super(rewardsActivity, "registration");

        try {
            bindSection(R.id.registration_reward_section, R.string.reward_registration_title,
                    R.string.reward_registration_description, R.string.reward_action_register,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The activity decides which step is missing, so this handler keeps no
                            // state of its own.
                            activity.requestVerificationIfNeeded();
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

        // Skipped when the section has no button.
        if (actionButton != null)
            actionButton.setText(entry.isVerificationPending() ? R.string.reward_action_verify : R.string.reward_action_register);
    }
}
