package net.welrania.protoconfid.sdk;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.rewards.RewardsActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that verifies the account's mail with the code the server mailed (op 41); it can also
 * have the mail sent again (op 40, at most hourly).
 */
public class AccountVerificationDialog {

    public interface VerificationListener {
        void onVerified();

        void onVerificationDismissed();
    }

    public static void show(final RewardsActivity activity, final VerificationListener listener) {
        if (activity == null)
            return;

        try {
            View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_account_verification, null);

            final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.ApplicationTheme_AlertDialog)
                    .setTitle(R.string.acc_verify_title)
                    .setView(dialogView)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            listener.onVerificationDismissed();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            listener.onVerificationDismissed();
                        }
                    })
                    .create();

            String mail = AppConstants.tracker.getVip().getUserMail();

            ((TextView) dialogView.findViewById(R.id.acc_message)).setText(activity.getString(R.string.acc_verify_message, mail));

            final EditText codeField = (EditText) dialogView.findViewById(R.id.acc_code);
            final TextView errorText = (TextView) dialogView.findViewById(R.id.acc_error);
            final View progress = dialogView.findViewById(R.id.progress);
            final View content = dialogView.findViewById(R.id.content);

            dialogView.findViewById(R.id.acc_resend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.sendVerificationMail("registration");
                }
            });

            dialogView.findViewById(R.id.acc_submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String code = codeField.getText().toString().trim();

                    if (code.length() == 0) {
                        codeField.setError(activity.getString(R.string.acc_verify_wrong_code));
                        return;
                    }

                    errorText.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    content.setVisibility(View.GONE);

                    ApiRequest request = new ApiRequest((byte) 41, AppConstants.getSession(), activity, new ResultListenerAdapter() {
                        @Override
                        public void onJsonResult(int responseCode, JSONObject json) {
                            dialog.dismiss();
                            listener.onVerified();
                        }

                        @Override
                        public void onResult(int responseCode, Object payload) {
                            // A JSON payload is the server rejecting the code; anything else is a
                            // failed request.
                            errorText.setText(payload instanceof JSONObject ? R.string.acc_verify_wrong_code : R.string.reward_action_failed);
                            errorText.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                            content.setVisibility(View.VISIBLE);
                        }
                    });

                    JSONObject params = new JSONObject();

                    try {
                        params.put("type", "registration");
                        params.put("code", code);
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
