/*
 * Shows a reward amount in a child text view, formatted with one decimal and a leading plus sign.
 */
package net.welrania.free.vpn.proxy.client.ui.rewards;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import net.welrania.free.vpn.proxy.client.R;

public class VCMRewardIndicator extends LinearLayout
{
    private TextView amountText;

    public VCMRewardIndicator(Context context)
    {
        super(context);
    }

    public VCMRewardIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public VCMRewardIndicator(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        amountText = (TextView) findViewById(R.id.amount);
        // Resets the display to +0.0 after inflation; calling setAmount before this point would
        // hit a null text view.
        setAmount(0f);
    }

    public void setAmount(float amount)
    {
        // Locale.US forces a dot separator, so 2.5 shows as +2.5.
        amountText.setText(String.format(Locale.US,"+%.1f", amount));
    }
}
