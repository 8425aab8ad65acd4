/*
 * Holds one reward offer parsed from a JSON object: completion and pending-verification flags, a
 * type key, a reward amount and a limit.
 */
package net.welrania.free.vpn.proxy.client.ui.rewards;

import org.json.JSONObject;

public class RewardEntry
{
    private boolean completed;
    private boolean verificationPending;
    private String type;
    private float reward;
    private int limit;

    public boolean isCompleted()
    {
        return completed;
    }

    public boolean isVerificationPending()
    {
        return verificationPending;
    }

    public void setVerificationPending(boolean verificationPending)
    {
        this.verificationPending = verificationPending;
    }

    public String getType()
    {
        return type;
    }

    public float getReward()
    {
        return reward;
    }

    public boolean parse(JSONObject rewardEntry)
    {
        if(rewardEntry == null)
            return false;

        completed = rewardEntry.optBoolean("completed", false);
        verificationPending = rewardEntry.optBoolean("verificationPending", false);
        type = rewardEntry.optString("type");
        // optDouble yields NaN when the field is missing, and NaN > 0 is false, so such entries
        // are rejected below.
        reward = (float) rewardEntry.optDouble("reward");
        limit = rewardEntry.optInt("limit");

        // Only a positive reward counts as valid: 0.5 passes, while 0 or a negative value returns
        // false, although the fields stay assigned.
        return reward > 0;
    }
}
