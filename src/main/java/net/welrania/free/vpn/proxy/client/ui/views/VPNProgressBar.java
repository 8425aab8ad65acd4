/*
 * A progress bar whose indeterminate drawable can be replaced by a pulsing spinner drawable.
 * startSpinner and stopSpinner act only once loadSpinner has assigned the spinner.
 */
package net.welrania.free.vpn.proxy.client.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.CycleInterpolator;
import android.widget.ProgressBar;

public class VPNProgressBar extends ProgressBar
{
    private com.alloc64.lib.views.AnimatedSpinnerDrawable spinner;

    public VPNProgressBar(Context context)
    {
        super(context);
    }

    public VPNProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public VPNProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void loadSpinner(int spinnerDrawableRes)
    {
        try
        {
            // INDEFINITE PROGRESS BAR
            this.spinner = new com.alloc64.lib.views.AnimatedSpinnerDrawable(getResources().getDrawable(spinnerDrawableRes));
            // One cycle swings the scale out and back between 0.78 and 0.74 every 2000 ms,
            // repeating.
            this.spinner.setInterpolator(new CycleInterpolator(1f));
            this.spinner.setRepeating(true);
            this.spinner.setStartScale(0.78f);
            this.spinner.setEndScale(0.74f);
            this.spinner.setDuration(2000);

            // Set last, so if any step above throws, the bar keeps its earlier indeterminate
            // drawable and the exception is printed.
            setIndeterminateDrawable(this.spinner);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void startSpinner()
    {
        if(spinner != null)
        {
            spinner.start();
        }
    }

    public void stopSpinner()
    {
        if(spinner != null)
        {
            spinner.stop();
        }
    }
}
