/*
 * Displays one rewarded app offer, with its title, description, reward amount and optional icon,
 * plus an install button that forwards clicks to a listener supplied by the caller. Child views
 * are looked up once after XML inflation; bind then fills them and wires the button, and the
 * listener receives this row and the bound app.
 */
package net.welrania.free.vpn.proxy.client.ui.rewards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.RewardedApp;

public class RewardedAppInstallRow extends RelativeLayout
{
    private TextView titleView;
    private TextView descriptionView;
    private VCMRewardIndicator rewardIndicator;
    private ImageView iconView;
    private Button ctaButton;

    private RewardedApp app;

    private OnInstallClickListener listener;

    /**
     * Callback for the install button, invoked with the row view and the app most recently passed
     * to bind.
     */
    public interface OnInstallClickListener
    {
        void onInstallClick(View view, RewardedApp app);
    }

    public RewardedAppInstallRow(Context context)
    {
        super(context);
    }

    public RewardedAppInstallRow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RewardedAppInstallRow(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Children are found only here, so the row must come from a layout containing these ids.
        // bind must not run before inflation finishes, or these fields are still null.
        iconView = (ImageView) findViewById(R.id.icon);
        descriptionView = (TextView) findViewById(R.id.description);
        titleView = (TextView) findViewById(R.id.title);
        rewardIndicator = (VCMRewardIndicator) findViewById(R.id.reward);
        ctaButton = (Button) findViewById(R.id.cta);
    }

    public void bind(RewardedApp app, float reward, OnInstallClickListener listener)
    {
        this.app = app;
        this.listener = listener;

        titleView.setText(app.getTitle());
        descriptionView.setText(app.getDescription());
        rewardIndicator.setAmount(reward);

        ctaButton.setText(getContext().getString(R.string.install));

        // Each bind replaces the handler. The handler reads the app and listener fields when
        // clicked, so a null listener makes the click a no-op, and exceptions thrown by the
        // listener are logged instead of propagating.
        ctaButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (RewardedAppInstallRow.this.listener != null && RewardedAppInstallRow.this.app != null)
                        RewardedAppInstallRow.this.listener.onInstallClick(RewardedAppInstallRow.this, RewardedAppInstallRow.this.app);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Analytics.logException(e);
                }
            }
        });

        String icon = app.getIconUrl();

        // URLs that are null, empty or one character long skip loading and leave the ImageView as
        // it was; Picasso gets the application context, and any exception while starting the load
        // is logged.
        if(icon != null && icon.length() > 1)
        {
            try
            {
                Picasso.with(getContext().getApplicationContext())
                        .load(icon)
                        .into(iconView);
            }
            catch (Exception e)
            {
                Analytics.logException(e);
            }
        }
    }
}
