/*
 * Shows one subscription plan as a row inflated from XML, displaying its title, price, period and
 * discount along with a radio button that setChecked drives. Taps on the click area or the detail
 * area are reported to listeners with this view as the source, so a listener can call getPlan to
 * find the tapped plan.
 */
package net.welrania.free.vpn.proxy.client.ui.vip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.subscription.plans.SubscriptionPlan;

public class BecomeVIPPlanView extends RelativeLayout
{
    public SubscriptionPlan getPlan()
    {
        return plan;
    }

    private TextView        nameView;
    private TextView        priceView;
    private TextView        durationView;
    private TextView        discountView;
    private RadioButton     radioButton;
    private View            detailClickView;

    /**
     * Stays null until setPlan receives a non-null plan.
     */
    private SubscriptionPlan plan;
    private OnClickListener clickListener;

    public BecomeVIPPlanView(Context context)
    {
        super(context);
    }

    public BecomeVIPPlanView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BecomeVIPPlanView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Child views are looked up here, so setPlan, setDetailClickListener and setChecked may only
     * be called after inflation has finished.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        radioButton         = (RadioButton) findViewById(R.id.radio);
        nameView            =  (TextView)   findViewById(R.id.name);
        priceView           =  (TextView)   findViewById(R.id.price);
        durationView        =  (TextView)   findViewById(R.id.duration);
        discountView        =  (TextView)   findViewById(R.id.discount);
        detailClickView     =   findViewById(R.id.plan_detail_click);

        // The tap target is the click child rather than the layout itself, and the stored
        // clickListener is read at tap time, so it can be set before or after inflation.
        findViewById(R.id.click).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(clickListener != null)
                    clickListener.onClick(BecomeVIPPlanView.this);
            }
        });
    }

    public void setPlan(SubscriptionPlan plan)
    {
        // A null plan is ignored, and the previous plan and texts stay in place.
        if(plan == null)
            return;

        this.plan = plan;

        nameView.setText(            plan.getTitle(getContext()));
        priceView.setText(           plan.getPrice());
        durationView.setText(        plan.getPeriodName(getContext()));
        discountView.setText(        plan.getDiscountLabel(getContext()));
    }

    /**
     * The listener is stored instead of being attached to the layout, so only taps on the click
     * child reach it.
     */
    @Override
    public void setOnClickListener(OnClickListener listener)
    {
        clickListener = listener;
    }

    /**
     * Each call replaces the previous detail listener, and a null listener makes detail taps do
     * nothing.
     */
    public void setDetailClickListener(final OnClickListener listener)
    {
        detailClickView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(listener != null)
                    listener.onClick(BecomeVIPPlanView.this);
            }
        });
    }

    public void setChecked(boolean checked)
    {
        radioButton.setChecked(checked);
    }
}
