/*
 * Converts part of the user's unlocked currency balance into VIP days. onCreate wires the views
 * and loads the balance, using showState to switch between progress, error (with a retry button)
 * and content. The seek bar drives a preview of the amount and of the resulting days. Purchase
 * reloads the balance and, when it is positive, sends API request 29 with the seek bar position as
 * "amount". A JSON reply is loaded into the tracker's VIP state and the screen finishes with
 * RESULT_OK marked for the VIP snackbar. Callers start it with start and send results through
 * handleActivityResult.
 */
package net.welrania.free.vpn.proxy.client.ui.vip;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.rewards.VPNAsyncFetchToolbarActivity;
import net.welrania.free.vpn.proxy.client.ui.views.VPNProgressBar;
import net.welrania.protoconfid.sdk.ApiRequest;
import net.welrania.protoconfid.sdk.Balance;
import net.welrania.protoconfid.sdk.DialogUtils;
import net.welrania.protoconfid.sdk.ResultListenerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeVCMActivity extends VPNAsyncFetchToolbarActivity
{
    private TextView        progressText;
    private VPNProgressBar  progressBar;

    private View progressContainer;
    private View errorContainer;
    private View contentContainer;

    private TextView    vcmValue;
    private TextView    daysVipValue;

    private SeekBar     exchangeSeekBar;
    private TextView    exchangePercents;

    private Button      purchaseButton;

    /**
     * Starts as an empty balance so the preview can be computed before the first load completes.
     * It is replaced after every successful load.
     */
    private Balance wallet = Balance.empty();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_vcm);

        progressBar = (VPNProgressBar) findViewById(R.id.progress);
        progressBar.loadSpinner(R.drawable.vicerum_v2);
        progressBar.startSpinner();

        progressText        = (TextView) findViewById(R.id.progress_text);

        progressContainer   =  findViewById(R.id.progress_container);
        errorContainer      =  findViewById(R.id.error_container);

        Button   tryAgainButton     = (Button) findViewById(R.id.try_again);
        tryAgainButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loadWallet();
            }
        });

        contentContainer    =  findViewById(R.id.content_container);

        // Registers the three containers that showState switches between, so it must run before
        // the first showState in loadWallet.
        setStateViews(progressContainer, errorContainer, contentContainer);

        vcmValue        = (TextView) findViewById(R.id.vcm_value);
        daysVipValue    = (TextView) findViewById(R.id.days_vip_value);

        exchangeSeekBar =  (SeekBar) findViewById(R.id.exchange_seekbar);
        // The listener also fires on programmatic changes, so setProgress(50) in loadWallet
        // refreshes the preview too.
        exchangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                updatePreview(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)   {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)    {}
        });

        exchangePercents =  (TextView) findViewById(R.id.exchange_percents);

        purchaseButton      =  (Button)     findViewById(R.id.purchase);
        purchaseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                purchase();
            }
        });

        loadWallet();
    }

    /**
     * Runs at startup and from the try-again button, and each successful load resets the seek bar
     * to 50.
     */
    private void loadWallet()
    {
        progressText.setText(R.string.loading_wallet);
        showState(ViewState.Progress);

        Balance.load(this, new Balance.BalanceCallback()
        {
            @Override
            public void onSuccess(Balance wallet)
            {
                ExchangeVCMActivity.this.wallet = wallet;

                // start at 50%
                exchangeSeekBar.setProgress(50);

                showState(ViewState.Gone);
            }

            @Override
            public void onError(int responseCode, Object payload)
            {
                showState(ViewState.Error);
            }
        });
    }

    private void updatePreview(int percents)
    {
        // At 0% the method returns early, so the labels keep whatever values they showed before.
        if(percents < 1)
            return;

        exchangePercents.setText(String.format(Locale.US, getString(R.string.exchange_vcm_percents), percents));
        // Example: an unlocked balance of 20 at 50% shows "10.0", and the days label shows 10
        // times getVcmToDayRatio().
        vcmValue.setText(String.format(Locale.US, "%.1f", (wallet.getUnlockedBalance() * (percents / 100.0f))));
        daysVipValue.setText(String.format(Locale.US, "%.1f", (wallet.getUnlockedBalance() * (percents / 100.0f) * AppConstants.allPlans.getVcmToDayRatio())));
    }

    private void purchase()
    {
        progressText.setText(R.string.processing_transaction);
        showState(ViewState.Progress);

        // The balance is fetched again instead of reusing the cached wallet, so the
        // positive-balance check uses fresh data.
        Balance.load(this, new Balance.BalanceCallback()
        {
            @Override
            public void onSuccess(Balance wallet)
            {
                ExchangeVCMActivity.this.wallet = wallet;

                // When there is no unlocked balance, -2 is the code shown in the failure dialog.
                if((wallet != null) && (wallet.getUnlockedBalance() > 0))
                    submitExchange();
                else
                    showTransactionError(-2);
            }

            @Override
            public void onError(int responseCode, Object payload)
            {
                showTransactionError(responseCode);
                showState(ViewState.Gone);
            }
        });
    }

    private void submitExchange()
    {
        // The request is built with its listener first and only executes after setParams, so the
        // amount is always attached.
        ApiRequest request = new ApiRequest((byte) 29, AppConstants.getSession(), this, new ResultListenerAdapter()
        {
            @Override
            public void onJsonResult(int httpStatusCode, JSONObject response)
            {
                // A JSON reply counts as success: the VIP state is updated from the response
                // before the result is set and the screen closes.
                AppConstants.tracker.getVip().loadFromJson(ExchangeVCMActivity.this, response);

                Intent intent = new Intent();
                VipSnackbarHelper.markShowVipSnackbar(intent);
                setResult(RESULT_OK, intent);

                finish();
            }

            // Any other outcome shows its code in the failure dialog and then calls
            // showState(Gone).
            @Override
            public void onResult(int responseCode, Object payload)
            {
                showTransactionError(responseCode);
                showState(ViewState.Gone);
            }
        });

        JSONObject data = new JSONObject();

        try
        {
            // The seek bar position, a percentage, is sent rather than the previewed currency
            // value. With a balance of 20 at 50%, the preview shows 10.0 but the amount sent is
            // 50.
            data.put("amount", exchangeSeekBar.getProgress());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        request.setParams(data);
        request.execute();
    }

    private void showTransactionError(final int errorCode)
    {
        // The response code is formatted into the failure message, and the dialog's button takes
        // no further action.
        DialogUtils.showAlertDialog(this, String.format(getString(R.string.exchange_vcm_transaction_failed), errorCode), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            { }
        });
    }

    public static void start(Activity activity)
    {
        if(activity != null)
            activity.startActivityForResult(new Intent(activity, ExchangeVCMActivity.class), OFFER_VIRTUAL_CURRENCY_REQCODE);
    }

    /**
     * handleActivityResult matches results against this same code.
     */
    private static final int OFFER_VIRTUAL_CURRENCY_REQCODE = 1108;

    public static boolean handleActivityResult(Activity activity, int reqCode, int resultCode, Intent resultData)
    {
        if (activity == null)
            return false;

        // Any result code counts as handled once the request code matches.
        boolean intercepted = reqCode == OFFER_VIRTUAL_CURRENCY_REQCODE;

        if (intercepted)
            VipSnackbarHelper.handleVipResult(activity, resultCode, resultData);

        return intercepted;
    }
}
