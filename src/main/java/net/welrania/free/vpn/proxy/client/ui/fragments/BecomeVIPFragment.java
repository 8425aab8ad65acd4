/*
 * Builds a subscription screen that shows one selectable row per configured plan, buys the
 * selected plan and reports the outcome to the hosting activity. The nested PlanSelector owns the
 * rows and the single checked plan; the purchase button and the rejection dialog's accept action
 * both go through purchaseSelectedPlan. A plan with a positive month count opens an external order
 * page when the store is missing or disabled; otherwise SubscriptionManager runs the purchase, and
 * its listener turns success, cancel and failure into ProgressCallbacks calls on the activity. A
 * PurchaseReceiver registered between onCreate and onDestroy reports a subscription that arrives
 * by broadcast in the same way, and touches forwarded through TouchInterceptor show an upsell
 * banner.
 */
package net.welrania.free.vpn.proxy.client.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Map;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.subscription.plans.SubscriptionPlan;
import net.welrania.free.vpn.proxy.client.ui.MainActivity;
import net.welrania.free.vpn.proxy.client.ui.TouchInterceptor;
import net.welrania.free.vpn.proxy.client.ui.views.AnimatedClickHelper;
import net.welrania.free.vpn.proxy.client.ui.vip.BecomeVIPPlanView;
import net.welrania.free.vpn.proxy.client.ui.vip.PlanDetailHolder;
import net.welrania.free.vpn.proxy.client.ui.vip.RejectionReason;
import net.welrania.free.vpn.proxy.client.ui.vip.SubscriptionState;
import net.welrania.free.vpn.proxy.client.ui.vip.UpsellBanner;
import net.welrania.free.vpn.proxy.client.ui.vip.UpsellDialog;
import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.PlanOrderOpener;
import net.welrania.protoconfid.sdk.Purchase;
import net.welrania.protoconfid.sdk.PurchaseReceiver;
import net.welrania.protoconfid.sdk.Store;
import net.welrania.protoconfid.sdk.SubscriptionManager;

public class BecomeVIPFragment extends android.support.v4.app.Fragment implements TouchInterceptor
{
    private Button purchaseButton;
    private View upsellView;
    private LinearLayout planContainer;
    private View haveAccountView;
    private View noThanksView;
    private PlanSelector planSelector = new PlanSelector();
    private PlanDetailHolder planDetail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_become_vip, null);

        upsellView = v.findViewById(R.id.upsell);

        planContainer = (LinearLayout) v.findViewById(R.id.plan_container);

        // Rows are inflated in the iteration order of the plan map, and the first row added
        // becomes the default selection inside PlanSelector.addPlanView.
        for(Map.Entry<String, SubscriptionPlan> pair : AppConstants.allPlans.getPlans().entrySet())
        {
            BecomeVIPPlanView planView = (BecomeVIPPlanView) inflater.inflate(R.layout.fragment_become_vip_plan, null);

            // A row whose inflation yields null is skipped, so the container can hold fewer rows
            // than there are plans.
            if(planView != null)
            {
                SubscriptionPlan plan = pair.getValue();
                planView.setPlan(plan);
                // The detail click selects this row through the shared selector and fills the
                // detail panel with the same plan, so the panel shows the plan that was just
                // checked.
                planView.setDetailClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        planSelector.onClick(view);
                        // planDetail is assigned further down, before this method returns,
                        // so it is set by the time a click arrives.
                        planDetail.bindPlan(plan);
                    }
                });

                planContainer.addView(planView);
                // Registering the row with the selector also replaces its ordinary click listener
                // with the selector itself.
                planSelector.addPlanView(planView);
            }
        }


        purchaseButton = (Button) v.findViewById(R.id.purchase);
        purchaseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                purchaseSelectedPlan();
            }
        });

        haveAccountView = v.findViewById(R.id.have_an_account);
        AnimatedClickHelper.setAnimatedClickListener(haveAccountView, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openLogin();
            }
        });

        // Arguments may be null when the fragment was created without any; then only the activity
        // type decides whether the decline link shows.
        Bundle args = getArguments();

        noThanksView = v.findViewById(R.id.no_thanks);

        // The decline link starts visible only when getActivity() returns a MainActivity; the args check
        // below can only hide it further.
        boolean showNoThanksButton = getActivity() instanceof MainActivity;

        // incentivized visits hide the button unless purchases go through the external order page
        if (args != null)
        {
            // Example: with incent true and a working, enabled store (isPlanLocked false), the
            // link is hidden; with incent true and no store, it stays as the activity check left
            // it.
            if (args.getBoolean("incent") && !isPlanLocked())
            {
                showNoThanksButton = false;
            }
        }

        noThanksView.setVisibility(showNoThanksButton ? View.VISIBLE : View.GONE);

        AnimatedClickHelper.setAnimatedClickListener(noThanksView, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showRejectionDialog(RejectionReason.UserRejected);
            }
        });

        planDetail = new PlanDetailHolder(this, v, null);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registered here and removed in onDestroy(); keep the two calls paired so every registration has
        // a matching removal.
        subscriptionReceiver.register(getContext());
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Logged on every resume, so returning to this screen from another one counts again.
        Analytics.logEvent("screen_become_vip");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        subscriptionReceiver.unregister(getContext());
    }

    @Override
    public boolean onTouch(MotionEvent ev)
    {
        // Every intercepted touch shows the banner; returning false leaves the event unconsumed so
        // normal touch handling continues.
        showUpsellTooltip();
        return false;
    }

    /**
     * Returns whether the detail panel was visible, hiding it with hide(200) if so, so the caller
     * knows whether anything was dismissed.
     */
    public boolean dismissPlanDetail()
    {
        boolean shown = planDetail.isShown();

        if (shown)
            planDetail.hide(200);

        return shown;
    }

    /**
     * Example traces: no manager gives hasSubscription false, so the result is true; a store that
     * exists and is not disabled gives false; a store that exists but is disabled gives true.
     */
    private boolean isPlanLocked()
    {
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(getContext());

        boolean hasSubscription =  subscriptionManager != null && subscriptionManager.hasStore();
        boolean isForeign = subscriptionManager != null && subscriptionManager.isStoreDisabled();
        return !hasSubscription || isForeign;
    }

    public void purchaseSelectedPlan()
    {
        // The selection is null when no rows were added, which purchasePlan logs as missing_plan
        // and then stops.
        purchasePlan(planSelector.getSelectedPlan());
    }

    private void purchasePlan(final SubscriptionPlan plan)
    {
        SubscriptionManager processor = SubscriptionManager.getInstance(getContext());

        if(plan == null)
        {
            Analytics.logEvent("missing_plan");
            return;
        }

        // Example: a 12-month plan with a disabled store opens the order page; a plan with 0
        // months takes the in-app path even when the store is locked, and logs instead if the
        // manager is null.
        boolean openExternal = plan.getMonths() > 0 && isPlanLocked();

        if(openExternal)
        {
            PlanOrderOpener.openPlanOrder(getActivity(), plan);
        }
        else if (processor != null)
        {
            // Success reports a purchase, cancel offers the rejection dialog, and unsupported or
            // error end the flow; onInvalid takes no action.
            processor.purchase(getActivity(), plan, new Store.PurchaseListener()
            {
                @Override
                public void onUnsupported()
                {
                    notifyFlowFinished();
                }

                @Override
                public void onSuccess(Purchase purchase, SubscriptionState state)
                {
                    showVipSnack(true);
                }

                @Override
                public void onCanceled()
                {
                    showRejectionDialog(RejectionReason.PaymentRejected);
                }

                @Override
                public void onError(Exception err)
                {
                    notifyFlowFinished();
                }

                @Override
                public void onInvalid()
                {

                }
            });
        }
        else Analytics.logEvent("subscription_processor_not_initialized");
    }

    private void showUpsellTooltip()
    {
        // The banner is anchored to the upsell view inflated in onCreateView, with 10500 passed
        // through unchanged.
        UpsellBanner.showUpsellBanner(getContext(), upsellView, 10500);
    }

    private void openLogin()
    {
        FragmentActivity activity = getActivity();

        // Activities that do not implement ProgressCallbacks ignore the tap.
        if(activity instanceof ProgressCallbacks)
        {
            ((ProgressCallbacks)activity).onHaveAnAccountClicked();
        }
    }

    /**
     * Created as a field initializer, so it exists before onCreate registers it; any broadcast it
     * receives is reported as a completed purchase.
     */
    private PurchaseReceiver subscriptionReceiver = new PurchaseReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            showVipSnack(true);
        }
    };

    /**
     * The flag is forwarded unchanged; every caller in this class passes true.
     */
    private void showVipSnack(boolean hasPurchased)
    {
        Log.d("21VPN", "onUserSubscribed: showVipSnack: " + hasPurchased);

        FragmentActivity activity = getActivity();

        if(activity instanceof ProgressCallbacks)
        {
            ((ProgressCallbacks)activity).onUserSubscribed(hasPurchased);
        }
    }

    private void showRejectionDialog(final RejectionReason reason)
    {
        FragmentActivity activity = getActivity();

        // A None reason or a detached fragment skips the dialog; with no activity,
        // notifyFlowFinished then does nothing because the instanceof check fails.
        if(reason == RejectionReason.None || activity == null)
        {
            notifyFlowFinished();
        }
        else
        {
            // Accepting buys the currently selected plan again, so cancel, dialog and accept can
            // repeat as a cycle until the user declines or succeeds.
            new UpsellDialog().showRejectionDialog(activity, reason, new UpsellDialog.UpsellCallback()
            {
                @Override
                public void onAccept()
                {
                    purchaseSelectedPlan();
                }

                @Override
                public void onDecline()
                {
                    notifyFlowFinished();
                }
            });
        }
    }

    /**
     * Reports every ending other than success here: decline, purchase error, unsupported store and
     * a None reason.
     */
    private void notifyFlowFinished()
    {
        FragmentActivity activity = getActivity();

        if(activity instanceof ProgressCallbacks)
        {
            ((ProgressCallbacks)activity).onSubscriptionRejected();
        }
    }

    /**
     * Acts as the click listener of every row, keeping exactly one row checked and remembering its
     * plan.
     */
    private class PlanSelector implements View.OnClickListener
    {
        private ArrayList<BecomeVIPPlanView> planViews = new ArrayList<>();
        /**
         * Stays null until the first row is added.
         */
        private SubscriptionPlan selectedPlan;

        public void addPlanView(BecomeVIPPlanView planView)
        {
            SubscriptionPlan plan = planView.getPlan();

            planViews.add(planView);

            if (planViews.size() == 1)
            {
                planView.setChecked(true);
                selectedPlan = plan;
            }

            planView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // Views are compared by reference; a view not in the list unchecks every row and
            // leaves selectedPlan unchanged.
            for (BecomeVIPPlanView planView : planViews)
            {
                if (planView != view)
                {
                    planView.setChecked(false);
                }
                else
                {
                    planView.setChecked(true);
                    selectedPlan = planView.getPlan();
                }
            }
        }

        public SubscriptionPlan getSelectedPlan()
        {
            return selectedPlan;
        }
    }
}
