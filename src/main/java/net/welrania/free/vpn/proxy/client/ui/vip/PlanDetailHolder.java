/*
 * Shows a sliding overlay with the full details of one subscription plan inside the
 * BecomeVIPFragment's layout. The constructor passes the background and container views from
 * parent to SlidingOverlay, finds the text fields, and wires the purchase button to the fragment.
 * The button buys whatever plan the fragment has selected, which bindPlan does not set. bindPlan
 * fills in the texts and then shows the overlay.
 */
package net.welrania.free.vpn.proxy.client.ui.vip;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.subscription.plans.SubscriptionPlan;
import net.welrania.free.vpn.proxy.client.ui.fragments.BecomeVIPFragment;
import net.welrania.free.vpn.proxy.client.ui.views.SlidingOverlay;

public class PlanDetailHolder extends SlidingOverlay
{
    private final BecomeVIPFragment fragment;

    private final TextView titleView;
    private final TextView discountView;
    private final TextView priceView;
    private final TextView durationView;
    private final TextView descriptionView;

    public PlanDetailHolder(BecomeVIPFragment fragment, View parent, HiddenListener hiddenListener)
    {
        // parent must contain both the background container and the detail container. The
        // container field used below is inherited and set by this super call.
        super(parent.findViewById(R.id.plan_detail_background_container), (RelativeLayout) parent.findViewById(R.id.plan_detail_container), hiddenListener);

        this.fragment = fragment;

        titleView           = (TextView) container.findViewById(R.id.title);
        discountView        = (TextView) container.findViewById(R.id.discount);
        priceView           = (TextView) container.findViewById(R.id.price);
        durationView        = (TextView) container.findViewById(R.id.duration);
        descriptionView     = (TextView) container.findViewById(R.id.description);

        Button purchaseButton = (Button) container.findViewById(R.id.purchase_detail);
        purchaseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PlanDetailHolder.this.fragment.purchaseSelectedPlan();
            }
        });
    }

    public void bindPlan(SubscriptionPlan plan)
    {
        // With no plan or no fragment the method returns early, and the overlay is not shown.
        if(plan == null || fragment == null)
            return;

        Context ctx = fragment.getContext();

        titleView.setText(          plan.getTitle(ctx));
        discountView.setText(       plan.getDiscountLabel(ctx));
        priceView.setText(          plan.getPrice());
        durationView.setText(       plan.getPeriodName(ctx));
        descriptionView.setText(    plan.getDescription(ctx));

        // The overlay appears only after every field has been filled, so it never shows stale text
        // from the previous plan.
        show(200);
    }
}
