package net.welrania.free.vpn.proxy.client.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.web.SimpleWebViewActivity;
import net.welrania.protoconfid.sdk.AdProvider;
import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.MainNavigator;

/**
 * GDPR consent screen shown in the EEA: lists the ad vendors and stores the user's grant or
 * rejection before going on.
 */
public class GdprFragment extends BaseFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_gdpr, container, false);

        LinearLayout vendorContainer = (LinearLayout) v.findViewById(R.id.gdpr_vendors);
        List<AdProvider> vendors = AppConstants.tracker.getGdpr().getConsentVendors();

        // Each vendor row opens its privacy policy.
        for (final AdProvider vendor : vendors)
        {
            TextView row = (TextView) inflater.inflate(R.layout.fragment_gdpr_vendor, vendorContainer, false);
            row.setText(vendor.getName());
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SimpleWebViewActivity.launch(getActivity(), vendor.getPrivacyPolicyUrlString());
                }
            });
            vendorContainer.addView(row);
        }

        v.findViewById(R.id.gdpr_grant).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                answer(true, MainNavigator.NavEvent.GDPR_Granted);
            }
        });

        v.findViewById(R.id.gdpr_reject).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                answer(false, MainNavigator.NavEvent.GDPR_Rejected);
            }
        });

        return v;
    }

    private void answer(boolean granted, MainNavigator.NavEvent event)
    {
        AppConstants.tracker.getGdpr().setGdprConsent(getContext(), granted);
        Analytics.logEvent(event.name());
        dispatchNavEvent(event);
    }
}
