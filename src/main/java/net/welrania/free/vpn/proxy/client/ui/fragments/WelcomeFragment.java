package net.welrania.free.vpn.proxy.client.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.views.AnimatedClickHelper;
import net.welrania.free.vpn.proxy.client.vpn.SessionManager;
import net.welrania.protoconfid.sdk.MainNavigator;

/**
 * First-run welcome screen. The begin button appears once the session is ready and starts the
 * wizard.
 */
public class WelcomeFragment extends BaseFragment implements SessionManager.SessionCallback
{
    private View beginButton;
    private View progress;
    private boolean sessionReady = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_welcome, container, false);

        progress = v.findViewById(R.id.welcome_progress);
        beginButton = v.findViewById(R.id.welcome_begin);
        AnimatedClickHelper.setAnimatedClickListener(beginButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dispatchNavEvent(MainNavigator.NavEvent.BeginWizardClicked);
            }
        });

        showSessionState();

        return v;
    }

    @Override
    public void onSessionReady()
    {
        sessionReady = true;
        showSessionState();
    }

    @Override
    public void onSessionFailed(int type, Object result)
    {
        // MainActivity shows the error dialog; the screen keeps waiting.
    }

    private void showSessionState()
    {
        if (beginButton == null || progress == null)
            return;

        beginButton.setVisibility(sessionReady ? View.VISIBLE : View.INVISIBLE);
        progress.setVisibility(sessionReady ? View.GONE : View.VISIBLE);
    }
}
