package net.welrania.protoconfid.sdk;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.vip.SubscriptionState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that creates an account on the control server (op 25) from a mail and a password. The
 * answer is the new (free) subscription with its tokens; the server then mails the verification
 * code.
 */
public class AccountRegistrationDialog {

    public interface RegistrationListener {
        void onRegistered();
    }

    public static void show(final Activity activity, final RegistrationListener listener) {
        if (activity == null)
            return;

        try {
            View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_account_registration, null);

            final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.ApplicationTheme_AlertDialog)
                    .setTitle(R.string.acc_reg_title)
                    .setView(dialogView)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();

            final EditText mailField = (EditText) dialogView.findViewById(R.id.acc_mail);
            final EditText passwordField = (EditText) dialogView.findViewById(R.id.acc_password);
            final TextView errorText = (TextView) dialogView.findViewById(R.id.acc_error);
            final View progress = dialogView.findViewById(R.id.progress);
            final View content = dialogView.findViewById(R.id.content);

            dialogView.findViewById(R.id.acc_submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String mail = mailField.getText().toString().trim();
                    String password = passwordField.getText().toString();

                    if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                        mailField.setError(activity.getString(R.string.please_check_email));
                        return;
                    }

                    if (password.length() < 6) {
                        passwordField.setError(activity.getString(R.string.acc_reg_password_too_short));
                        return;
                    }

                    errorText.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    content.setVisibility(View.GONE);

                    ApiRequest request = new ApiRequest((byte) 25, AppConstants.getSession(), activity, new ResultListenerAdapter() {
                        @Override
                        public void onJsonResult(int responseCode, JSONObject json) {
                            SubscriptionState state = AppConstants.tracker.getVip();
                            state.loadFromJson(activity, json);
                            state.setUserMail(activity, mail);

                            dialog.dismiss();

                            if (listener != null)
                                listener.onRegistered();
                        }

                        @Override
                        public void onResult(int responseCode, Object payload) {
                            AuthManager.AuthError error = AuthManager.AuthError.fromPayload(payload);

                            errorText.setText(activity.getString(R.string.acc_reg_failed,
                                    error == null ? String.valueOf(responseCode) : error.getMessage()));
                            errorText.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                            content.setVisibility(View.VISIBLE);
                        }
                    });

                    JSONObject params = new JSONObject();

                    try {
                        params.put("mail", mail);
                        params.put("password", password);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    request.setParams(params);
                    request.execute();
                }
            });

            dialog.show();
        } catch (Exception e) {
            Analytics.logException(e);
            e.printStackTrace();
        }
    }
}
