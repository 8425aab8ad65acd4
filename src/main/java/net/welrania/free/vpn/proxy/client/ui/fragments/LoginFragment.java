package net.welrania.free.vpn.proxy.client.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.VPNApplication;
import net.welrania.free.vpn.proxy.client.ui.vip.SubscriptionState;
import net.welrania.protoconfid.sdk.AuthManager;
import net.welrania.protoconfid.sdk.DialogUtils;

/**
 * Mail and password form. A successful login is reported to the activity's LoginSuccessListener;
 * the host may add a bottom button (setBottomButton) before the view is built.
 */
public class LoginFragment extends BaseFragment
{
    private EditText mailField;
    private EditText passwordField;
    private View submitButton;
    private View progress;

    private int bottomButtonText;
    private View.OnClickListener bottomButtonListener;

    public void setBottomButton(int textRes, View.OnClickListener listener)
    {
        this.bottomButtonText = textRes;
        this.bottomButtonListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        mailField = (EditText) v.findViewById(R.id.login_mail);
        passwordField = (EditText) v.findViewById(R.id.login_password);
        progress = v.findViewById(R.id.login_progress);

        submitButton = v.findViewById(R.id.login_submit);
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                login();
            }
        });

        if (bottomButtonListener != null)
        {
            Button bottomButton = (Button) v.findViewById(R.id.login_bottom_button);
            bottomButton.setText(bottomButtonText);
            bottomButton.setOnClickListener(bottomButtonListener);
            bottomButton.setVisibility(View.VISIBLE);
        }

        return v;
    }

    private void login()
    {
        final Context context = getContext();
        String mail = mailField.getText().toString().trim();
        String password = passwordField.getText().toString();

        if (mail.length() == 0 || password.length() == 0)
        {
            DialogUtils.showOkDialogRes(context, R.string.login_fill_in, null);
            return;
        }

        setBusy(true);

        VPNApplication.from(context).getAuthManager().login(context, mail, password, new AuthManager.AuthCallback()
        {
            @Override
            public void onSuccess(SubscriptionState state)
            {
                setBusy(false);

                FragmentActivity activity = getActivity();

                if (activity instanceof LoginSuccessListener)
                    ((LoginSuccessListener) activity).onLoginSuccess();
            }

            @Override
            public void onFailure(int responseCode, AuthManager.AuthError error)
            {
                setBusy(false);

                if (context != null)
                    DialogUtils.showOkDialogText(context, context.getString(R.string.login_failed,
                            error == null ? String.valueOf(responseCode) : error.getMessage()), null);
            }
        });
    }

    private void setBusy(boolean busy)
    {
        submitButton.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }
}
