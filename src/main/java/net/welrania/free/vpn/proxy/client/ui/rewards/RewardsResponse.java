/*
 * Collects reward entries from a response's list array, keyed by type, together with a
 * registration-completed flag and a referer code.
 */
package net.welrania.free.vpn.proxy.client.ui.rewards;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardsResponse
{
    /**
     * The map is never cleared, so repeated parse calls add or replace entries by type and keep
     * types that later responses omit.
     */
    private HashMap<String, RewardEntry> entries = new HashMap<>();
    private boolean registrationCompleted;
    private String refererCode;

    public void parse(JSONObject json)
    {
        if(json == null)
            return;

        JSONArray listArray = json.optJSONArray("list");

        if(listArray != null)
        {
            for(int i = 0; i < listArray.length(); i++)
            {
                JSONObject rewardObject = listArray.optJSONObject(i);

                RewardEntry reward = new RewardEntry();

                // Null array elements and entries without a positive reward are dropped; for a
                // duplicate type the later element wins.
                if(reward.parse(rewardObject))
                {
                    String type = reward.getType();

                    // The flag is updated only when a registration entry is present; otherwise the
                    // previous value stays.
                    if("registration".equals(type))
                        registrationCompleted = reward.isCompleted();

                    entries.put(type, reward);
                }
            }
        }

        // Unlike setRefererCode, this assignment overwrites the code on every parse.
        refererCode = json.optString("refererCode");
    }

    public boolean isRegistrationCompleted()
    {
        return registrationCompleted;
    }

    public RewardEntry getEntry(String key)
    {
        return entries.get(key);
    }

    public String getRefererCode()
    {
        return refererCode;
    }

    public void setRefererCode(String refererCode)
    {
        // Null or empty input is ignored, so this setter never clears an existing code.
        if(refererCode == null || refererCode.length() == 0)
            return;

        this.refererCode = refererCode;
    }
}
