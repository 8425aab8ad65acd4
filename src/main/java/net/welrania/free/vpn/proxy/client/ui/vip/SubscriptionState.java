/*
 * Holds the user's plan and account tokens and mirrors them in AccountPreferences. The object can
 * be built from saved preferences, updated from a server JSON reply (which saves right away),
 * saved, or cleared. Getters and checks read only the in-memory fields. needsUpgrade compares the
 * plan with a server's access policy.
 */
package net.welrania.free.vpn.proxy.client.ui.vip;

import android.content.Context;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.protoconfid.sdk.AccountPreferences;
import net.welrania.protoconfid.sdk.PrefsStore;
import net.welrania.protoconfid.sdk.ServerInfo;

import org.json.JSONObject;

public class SubscriptionState
{
    /**
     * These defaults describe the free plan. The preferences constructor and clear use the same
     * values.
     */
    private int    planId           = 0;
    private String planName         = "FREE";
    private String planNamespace    = "free";
    private String planExpiry;
    private String paymentType;
    private String userMail;
    private String accessToken;
    private String refreshToken;

    public SubscriptionState()
    { }

    /**
     * Any key missing from preferences falls back to the same free-plan defaults as the fields.
     */
    public SubscriptionState(Context context)
    {
        this();

        AccountPreferences pref = AccountPreferences.getInstance(context);

        if(pref != null)
        {
            planId           = pref.getInt(     "planId",           0);
            planName         = pref.getString(  "planName",         "FREE");
            planNamespace    = pref.getString(  "planNamespace",    "free");
            planExpiry       = pref.getString(  "planExpiry",       null);
            paymentType      = pref.getString(  "paymentType",      null);
            userMail         = pref.getString(  "userMail",         null);
            accessToken      = pref.getString(  "accessToken",      null);
            refreshToken     = pref.getString(  "refreshToken",     null);
        }
    }

    /**
     * When a service block is present, a missing id, name or namespace resets that field to its
     * free default, while a missing expiry or payment type keeps the current value. Tokens also
     * keep their current values when absent. userMail is never taken from JSON. The state is saved
     * whenever the JSON is non-null, even if neither block is present.
     */
    public void loadFromJson(Context context, JSONObject subscriptionInfo)
    {
        if(subscriptionInfo != null)
        {
            JSONObject serviceInfo  = subscriptionInfo.optJSONObject("service");
            JSONObject oauth2Info   = subscriptionInfo.optJSONObject("oauth2");

            if(serviceInfo != null)
            {
                planId           = serviceInfo.optInt(      "planId",          0);
                planName         = serviceInfo.optString(   "name",            "FREE");
                planNamespace    = serviceInfo.optString(   "namespace",       "free");
                planExpiry       = serviceInfo.optString(   "expiry",          planExpiry);
                paymentType      = serviceInfo.optString(   "paymentType",     paymentType);
            }

            if(oauth2Info != null)
            {
                accessToken      = oauth2Info.optString("access_token",   accessToken);
                refreshToken     = oauth2Info.optString("refresh_token",  refreshToken);
            }

            // save all user info to prefs
            save(context);
        }
    }

    /**
     * All eight fields are written in one commit, including any that are null.
     */
    public void save(Context context)
    {
        AccountPreferences pref = AccountPreferences.getInstance(context);

        if (pref != null)
        {
            PrefsStore.Editor editor = pref.edit();

            editor.putInt(    "planId",          planId);
            editor.putString( "planName",        planName);
            editor.putString( "planNamespace",   planNamespace);
            editor.putString( "planExpiry",      planExpiry);
            editor.putString( "paymentType",     paymentType);
            editor.putString( "userMail",        userMail);

            editor.putString( "accessToken",     accessToken);
            editor.putString( "refreshToken",    refreshToken);

            editor.commit();
        }
    }

    public boolean hasPaidPlan()
    {
        // Any namespace other than exactly "free" counts as paid.
        return !"free".equals(planNamespace);
    }

    public String getPlanNamespace()
    {
        return planNamespace;
    }

    public String getUserMail()
    {
        return userMail;
    }

    public void setUserMail(Context context, String userMail)
    {
        // A null value is ignored, so this method cannot clear the mail. A non-null value is saved
        // at once.
        if(userMail == null)
            return;

        this.userMail = userMail;

        AccountPreferences pref = AccountPreferences.getInstance(context);
        if (pref != null)
            pref.edit().putString("userMail", userMail).commit();
    }

    public String describeUser(Context context)
    {
        if(context == null)
            return "";

        String userMail = getUserMail();

        if(userMail == null)
            userMail = context.getString(R.string.anonymous);

        // Expiry reads as "never" during a free session that has a token; otherwise it is
        // planExpiry, which may be null.
        String expiryAsString   = isFreeSessionActive() ?
                                    context.getString(R.string.never)
                                :
                                    planExpiry;

        return String.format(context.getString(R.string.user_info_placeholder), userMail, planName, expiryAsString);
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public String getRefreshToken()
    {
        return refreshToken;
    }

    /**
     * Besides the eight fields, this also removes the loginNeeded key through the same editor.
     */
    public void clear(Context context)
    {
        planId           = 0;
        planName         = "FREE";
        planNamespace    = "free";
        planExpiry       = null;
        paymentType      = null;
        userMail         = null;
        accessToken      = null;
        refreshToken     = null;

        AccountPreferences pref = AccountPreferences.getInstance(context);

        if(pref != null)
        {
            PrefsStore.Editor editor = pref.edit();

            editor.remove("planId");
            editor.remove("planName");
            editor.remove("planNamespace");
            editor.remove("planExpiry");
            editor.remove("paymentType");
            editor.remove("userMail");
            editor.remove("accessToken");
            editor.remove("refreshToken");
            editor.remove("loginNeeded");

            editor.commit();
        }
    }

    public boolean isLoginNeeded(Context context)
    {
        // The flag is read through PrefsStore on every call and is never cached in a field.
        return PrefsStore.getBoolean(context, "loginNeeded");
    }

    public void setLoginNeeded(Context context, boolean loginNeeded)
    {
        PrefsStore.putBoolean(context, "loginNeeded", loginNeeded);
    }

    public boolean isGooglePlay()
    {
        return "GooglePlay".equals(paymentType);
    }

    public boolean isFreeSessionActive()
    {
        // A free session needs the free namespace plus a non-empty access token.
        return "free".equals(planNamespace) &&
                (accessToken != null) &&
                (accessToken.length() > 0);
    }

    /**
     * Returns true when the current plan covers the server. A null server gives false. On a free
     * plan, the result is true only for unpaid servers. On a paid plan, the two cross cases
     * between the streamer and paranoid plans give false, and otherwise the plan id is compared
     * with the server policy.
     */
    public boolean needsUpgrade(ServerInfo server)
    {
        if(server == null)
            return false;

        if(!hasPaidPlan())
            return !server.isPaid();

        final int streamerPlanId = AppConstants.streamerPlan.getId();
        final int paranoidPlanId = AppConstants.paranoidT0rPlan.getId();

        int serverAccessPolicyId = server.getAccessPolicy();

        // special case: streamer plan against a paranoid plan server
        if (((planId == streamerPlanId) && (serverAccessPolicyId == paranoidPlanId)))
            return false;

        // special case: paranoid plan against a streamer plan server
        if (((planId == paranoidPlanId) && (serverAccessPolicyId == streamerPlanId)))
            return false;

        // For example, plan id 3 against policy 2 gives true, while plan id 1 against policy 2
        // gives false.
        return (planId >= serverAccessPolicyId);
    }
}
