/*
 * Binds the refer-friends section and reuses the shared input field as a mail box, made visible
 * here. A tap validates the trimmed mail, clears the field and sends op 33 with that mail. The
 * description is reformatted with the user's referer code each time the reward state is applied.
 */
package net.welrania.protoconfid.sdk;

import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardEntry;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardsActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reward for inviting friends: shows the user's referer code and sends an invitation to a
 * friend's mail (op 33); the coins come when the friend registers.
 */
public class ReferFriendsRewardSection extends RewardSectionBase {
    private EditText mailField;

    public ReferFriendsRewardSection(RewardsActivity rewardsActivity) {
        super(rewardsActivity, "refer_friends");

        try {
            bindSection(R.id.refer_friends_reward_section, R.string.reward_refer_friends_title,
                    R.string.reward_refer_friends_description, R.string.reward_action_invite,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            invite();
                        }
                    });

            // The input view belongs to the section layout bound above, so this lookup must follow
            // bindSection.
            mailField = (EditText) sectionView.findViewById(R.id.reward_section_input);
            mailField.setHint(R.string.reward_refer_friends_mail_hint);
            mailField.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    @Override
    public void applyRewardState(RewardEntry entry) {
        super.applyRewardState(entry);

        // Set again on every state update so the text shows the current referer code.
        if (descriptionView != null)
            descriptionView.setText(activity.getString(R.string.reward_refer_friends_description, refererCode));
    }

    private void invite() {
        // A locked reward ignores taps.
        if (isLocked())
            return;

        String mail = mailField.getText().toString().trim();

        // An address that fails Android's e-mail pattern marks the field with an error, and
        // nothing is sent.
        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            mailField.setError(activity.getString(R.string.please_check_email));
            return;
        }

        JSONObject params = new JSONObject();

        try {
            params.put("mail", mail);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Cleared before sending, so the next invite starts empty whatever the action's outcome.
        mailField.setText("");
        sendAction((byte) 33, params, R.string.reward_refer_friends_sent);
    }
}
