/*
 * Rewards screen: it fetches the reward list and the balance in one API request, shows a progress,
 * error or content view through the base class, and hands each reward type's entry to a matching
 * section object. Section objects and rewarded ads are set up only on the first successful fetch
 * and reused by later fetches. A Handler refreshes the balance every 10 seconds from creation
 * until destruction. The activity also acts as the registration and verification listener, limits
 * verification mail per reward type, and gates the exchange screen on VIP status and unlocked
 * balance.
 */
package net.welrania.free.vpn.proxy.client.ui.rewards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alloc64.lib.views.Toasts;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.ui.vip.ExchangeVCMActivity;
import net.welrania.free.vpn.proxy.client.ui.vip.SubscriptionState;
import net.welrania.protoconfid.sdk.AccountPreferences;
import net.welrania.protoconfid.sdk.AccountRegistrationDialog;
import net.welrania.protoconfid.sdk.AccountVerificationDialog;
import net.welrania.protoconfid.sdk.ApiRequest;
import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.AppInstallRewardSection;
import net.welrania.protoconfid.sdk.AppUtils;
import net.welrania.protoconfid.sdk.Balance;
import net.welrania.protoconfid.sdk.BetaTesterRewardSection;
import net.welrania.protoconfid.sdk.NewsletterRewardSection;
import net.welrania.protoconfid.sdk.ReferFriendsRewardSection;
import net.welrania.protoconfid.sdk.RegistrationRewardSection;
import net.welrania.protoconfid.sdk.RewardSectionBase;
import net.welrania.protoconfid.sdk.RewardedAdManager;
import net.welrania.protoconfid.sdk.ResultListenerAdapter;
import net.welrania.protoconfid.sdk.RewardedVideosSection;

import org.json.JSONObject;

public class RewardsActivity extends VPNAsyncFetchToolbarActivity implements AccountRegistrationDialog.RegistrationListener, AccountVerificationDialog.VerificationListener
{
    private Balance balance;

    private View progressContainer;
    private View errorContainer;
    private View contentContainer;

    private TextView balanceText;

    /**
     * Maps response type keys to section objects. The map is empty until the first successful
     * fetch, and its keys must match the type strings that RewardsResponse stores entries under.
     */
    HashMap<String, RewardSectionBase> providers = new HashMap<>();

    /**
     * rewardedAdsStarted makes section and ad setup run once per activity instance. resumed is set
     * in onCreate and cleared in onDestroy, so it gates the balance poll over the whole lifetime,
     * not only while the screen is in the foreground.
     */
    private boolean rewardedAdsStarted = false, resumed = false;

    private RewardedAdManager adManager;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rewards);

        resumed = true;
        setupToolbar();

        // The balance indicator lives in the toolbar, so setupToolbar must run first; tapping the
        // indicator starts the exchange flow.
        balanceText = (TextView) toolbar.findViewById(R.id.toolbar_balance_indicator);
        balanceText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exchangeVcm();
            }
        });
        // Shows 0.0 until a fetch or a refresh supplies a real balance.
        showBalance(0);

        progressContainer = findViewById(R.id.progress_container);
        errorContainer = findViewById(R.id.error_container);
        contentContainer = findViewById(R.id.content_container);

        // Must come before any showState call, because showState uses these three views.
        setStateViews(progressContainer, errorContainer, contentContainer);

        ((Button) findViewById(R.id.try_again)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fetchRewards();
            }
        });

        fetchRewards();
        // The first timed refresh comes 10 seconds after creation; the fetch sets a balance on its
        // own before that.
        handler.postDelayed(balanceRefresher, 10000);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(adManager != null)
            adManager.resume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if(adManager != null)
            adManager.pause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(adManager != null)
            adManager.destroy();

        // Stops the poll: a tick that is already queued still runs, but it sees false and does not
        // reschedule.
        resumed = false;
    }

    /**
     * Re-posts itself after each refresh, giving a fixed 10-second cycle while resumed is true.
     */
    private Runnable balanceRefresher = new Runnable()
    {
        @Override
        public void run()
        {
            if(resumed)
            {
                refreshBalance();
                handler.postDelayed(balanceRefresher, 10000);
            }
        }
    };

    public void fetchRewards()
    {
        // Also called by the retry button, onVerified and reloadRewards.
        showState(ViewState.Progress);

        new ApiRequest((byte) 30, AppConstants.getSession(), this, new ResultListenerAdapter()
        {
            @Override
            public void onJsonResult(int responseCode, JSONObject json)
            {
                // The tracker's response object is parsed in place, so entries from earlier
                // fetches stay unless a new entry of the same type replaces them.
                RewardsResponse rewardsResponse = AppConstants.tracker.getRewards();
                rewardsResponse.parse(json);

                // parse balance along with rewards
                Balance balance = new Balance(json.optJSONObject("balance"));
                // The balance comes from the same JSON, so the toolbar updates without a separate
                // balance request.
                setBalance(balance);

                applyRewards(rewardsResponse);

                showState(ViewState.Gone);
            }

            @Override
            public void onResult(int responseCode, Object result)
            {
                // Shows the error view, whose retry button calls fetchRewards again.
                showState(ViewState.Error);
            }

            private void applyRewards(RewardsResponse response)
            {
                if(!rewardedAdsStarted)
                {
                    // The flag is set before setup runs, so a failure below is logged and is not
                    // retried on later fetches.
                    rewardedAdsStarted = true;

                    try
                    {
                        // Runs before the sections are built and skips the ad manager when the
                        // referer code is null.
                        initRewardedAds();

                        providers.put("registration", new RegistrationRewardSection(RewardsActivity.this));
                        providers.put("betatester", new BetaTesterRewardSection(RewardsActivity.this));
                        providers.put("video", new RewardedVideosSection(RewardsActivity.this));
                        providers.put("cpi", new AppInstallRewardSection(RewardsActivity.this));
                        providers.put("newsletter", new NewsletterRewardSection(RewardsActivity.this));
                        providers.put("refer_friends", new ReferFriendsRewardSection(RewardsActivity.this));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Analytics.logException(e);
                    }
                }

                if(providers.size() > 0)
                {
                    try
                    {
                        for (Map.Entry<String, RewardSectionBase> provider : providers.entrySet())
                        {
                            RewardSectionBase rewardSection = provider.getValue();
                            // The entry may be null when the response has no entry of that type;
                            // each section still receives the current referer code.
                            RewardEntry entry = response.getEntry(provider.getKey());

                            rewardSection.setRefererCode(response.getRefererCode());
                            rewardSection.setReward(entry);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Analytics.logException(e);
                    }
                }
            }
        })
                .execute();
    }

    private void initRewardedAds()
    {
        String refCode = AppConstants.tracker.getRewards().getRefererCode();

        if(refCode == null)
        {
            // Without a referer code no ad manager is created, and the resume, pause and destroy
            // hooks then do nothing.
            Log.i("21VPN", "Ignoring rewarded ads initialization, because of missing ref code");
            return;
        }

        adManager = RewardedAdManager.from(this);

        // from may return null, in which case init is skipped.
        if(adManager != null)
        {
            adManager.init(this, refCode);
        }
    }

    private void stopProviders()
    {
        // Before the first successful fetch has created any sections, this is a no-op; otherwise
        // every section is stopped.
        if(providers.size() < 1)
            return;

        for(Map.Entry<String, RewardSectionBase> provider : providers.entrySet())
        {
            RewardSectionBase rewardSection = provider.getValue();
            rewardSection.stop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A result consumed by the exchange flow stops all sections and refreshes the balance.
        // Other results matter only for request code 50 with RESULT_OK, which fetches the rewards
        // again.
        if(ExchangeVCMActivity.handleActivityResult(this, requestCode, resultCode, data))
        {
            stopProviders();
            refreshBalance();
        }
        else if(requestCode == 50)
        {
            if(resultCode == Activity.RESULT_OK)
                reloadRewards();
        }
    }

    private void refreshBalance()
    {
        SubscriptionState subState = AppConstants.tracker.getVip();

        if(subState == null)
            return;

        // The balance is loaded only for users with a free session or a paid plan; load errors are
        // ignored and the shown value stays.
        if(subState.isFreeSessionActive() || subState.hasPaidPlan())
        {
            Balance.load(this, new Balance.BalanceCallback()
            {
                @Override
                public void onSuccess(Balance balance)
                {
                    setBalance(balance);
                }

                @Override
                public void onError(int result, Object response)
                {

                }
            });
        }
    }

    private void setBalance(Balance balance)
    {
        // The balance is stored even when null, so a null balance makes exchangeVcm show the
        // pending message while the toolbar keeps its last text.
        this.balance = balance;

        if(balance != null)
            showBalance(balance.getUnlockedBalance());
    }

    private void showBalance(double balanceValue)
    {
        // Locale.US keeps a dot separator whatever the device locale; 12.34 shows as 12.3.
        balanceText.setText(String.format(Locale.US, "%.1f", balanceValue));
    }

    public boolean requestVerificationIfNeeded()
    {
        SubscriptionState subscriptionState = AppConstants.tracker.getVip();

        // Registration is checked first: a user with neither a paid plan nor a free session gets
        // the registration dialog even if verification is also missing.
        boolean userBasicallyRegistered = subscriptionState.hasPaidPlan() || subscriptionState.isFreeSessionActive();
        boolean userFullyRegistered = AppConstants.tracker.getRewards().isRegistrationCompleted();

        boolean needsRegistration = !userBasicallyRegistered;
        boolean needsVerification = !userFullyRegistered;

        if(needsRegistration)
        {
            AccountRegistrationDialog.show(this, this);
        }
        else if(needsVerification)
        {
            AccountVerificationDialog.show(this, this);
        }

        // Returns true whenever a dialog was shown. For example, a paid-plan user whose
        // registration entry is not completed gets the verification dialog and true.
        return needsRegistration || needsVerification;
    }

    public void sendVerificationMail(String rewardType)
    {
        AccountPreferences preferences = AccountPreferences.getInstance(this);

        if(preferences == null)
            return;

        // Each reward type gets its own timestamp key, so the limit is applied per type.
        String timestampKey = String.format(Locale.US, "resend_verification_mail_%s_timestamp", rewardType);

        // -1 means the mail was never sent. Times are in seconds, so a send at 1000 blocks resends
        // until 4600, and a retry at 4000 only shows the hint.
        long lastSendTime = preferences.getLong(timestampKey, -1);

        // allow resending at most once per hour
        if(lastSendTime != -1 && AppUtils.currentTimeSeconds() - lastSendTime < 3600)
        {
            Toasts.show(this, R.string.acc_reg_mail_verification_hint);
            return;
        }

        // The timestamp is saved before the request is sent, so the hour-long block applies even
        // if the request fails; commit writes synchronously.
        preferences.edit().putLong(timestampKey, AppUtils.currentTimeSeconds()).commit();

        // Only a JSON result shows the confirmation toast; any other result is ignored.
        ApiRequest request = new ApiRequest((byte) 40, AppConstants.getSession(), this, new ResultListenerAdapter()
        {
            @Override
            public void onJsonResult(int responseCode, JSONObject json)
            {
                Toasts.show(RewardsActivity.this, R.string.acc_reg_mail_verification_hint);
            }

            @Override
            public void onResult(int responseCode, Object result)
            {

            }
        });

        JSONObject json = new JSONObject();

        try
        {
            // putOpt leaves the key out when rewardType is null, so the request is then sent
            // without a type.
            json.putOpt("type", rewardType);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Analytics.logException(e);
        }

        request.setParams(json);
        request.execute();
    }

    @Override
    public void onRegistered()
    {
        // After registration, ad setup is tried again, the balance is fetched and every section is
        // stopped.
        initRewardedAds();
        refreshBalance();
        stopProviders();
    }

    private void reloadRewards()
    {
        fetchRewards();
    }

    @Override
    public void onVerified()
    {
        fetchRewards();
    }

    @Override
    public void onVerificationDismissed()
    {

    }

    public void exchangeVcm()
    {
        // VIP users are turned away before the balance is checked.
        if(AppConstants.tracker.isVipActive())
        {
            Toasts.show(this, R.string.you_already_have_vip);
            return;
        }

        // The exchange opens only with a positive unlocked balance; 0.0, or no balance loaded yet,
        // shows the pending-transaction message.
        if(balance != null && balance.getUnlockedBalance() > 0.0)
            ExchangeVCMActivity.start(this);
        else
            Toasts.show(this, R.string.vcm_transaction_pending_please_wait);
    }

    public static void start(MainActivity mainActivity)
    {
        if(mainActivity == null)
            return;

        // Ads on the main screen are switched off before the rewards screen starts; a null caller
        // does nothing.
        mainActivity.setAdsEnabled(false);
        mainActivity.startActivity(new Intent(mainActivity, RewardsActivity.class));
    }
}
