/*
 * Builds and shows the contact form dialog and sends its content to the server. show inflates the
 * layout and wires the request field to a picker of four fixed reasons. It also attaches
 * ContactSubmitListener to the submit view. That listener calls sendContactMessage, which posts a
 * JSON body through ApiRequest and reports back through a ContactCallback. If building the dialog
 * throws, the error is logged and no dialog appears.
 */
package net.welrania.protoconfid.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog which allows to send contact message
 */

public class ContactUsDialog {

	/**
	 * Show dialog to send contact message
	 */
	public static void show(final Activity activity) {
		// Without an activity, nothing is shown.
		if (activity == null) return;
		try {
			AlertDialog.Builder dialogBuilder;
			LayoutInflater inflater = activity.getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.dialog_contact_us,
					null);
			dialogBuilder = new AlertDialog.Builder(activity,
					R.style.ApplicationTheme_AlertDialog).setTitle(
					R.string.contact_us).setView(dialogView);
	
			// The dialog is created before the listeners so the submit listener can hold it and
			// dismiss it on success.
			final AlertDialog dialog = dialogBuilder.create();
			
			final EditText requestField = (EditText) dialogView.findViewById(R.id.request);
			final EditText messageField = (EditText) dialogView.findViewById(R.id.message),
					mailField = (EditText) dialogView.findViewById(R.id.mail);
			final ProgressBar progressBar = (ProgressBar) dialogView
					.findViewById(R.id.progress);
			final View content = dialogView.findViewById(R.id.content);
			
			// The array order is the picker order, and the picker's index is used directly on this
			// array.
			final String[] requests = { 
					activity.getString(R.string.reason_no_connection),
					activity.getString(R.string.reason_application_crash),
					activity.getString(R.string.reason_refund),
					activity.getString(R.string.reason_other) };
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity,
					R.style.ApplicationTheme_AlertDialog);
			builder.setTitle(R.string.select_request_type);
			builder.setItems(requests, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// For example, picking index 2 writes the refund reason text into the field.
					if (requestField != null) requestField.setText(requests[which]);
				}
			});
			
			// The same builder is shown on every tap, so each tap opens a new picker dialog.
			requestField.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					builder.show();
				}
			});
	
			// With the keyboard off, the field acts only as a selector that the picker fills.
			EditTextUtils.disableSoftKeyboard(requestField);
	
			final View submit = dialogView
					.findViewById(R.id.submit);
			submit.setOnClickListener(new ContactSubmitListener(progressBar, content, messageField, mailField, activity, requestField, dialog));
	
			dialog.show();
		} catch (Exception e) {
			Analytics.logException(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports the outcome of sendContactMessage. A JSON result from the request counts as success,
	 * while the request's error path and any exception count as failure.
	 */
	interface ContactCallback {
		void onSuccess();
		void onFailure();
	}

	/**
	 * Send contact message
	 */

	static void sendContactMessage(Activity activity,
			String request, String message, String mail,
			final ContactCallback callback) {
		// Nothing is sent here, but failure is still reported so the caller leaves its loading
		// state.
		if (activity == null) {
            if (callback != null) {
            	callback.onFailure();
            }
            return;
        }
		try {
			ApiRequest apiRequest = new ApiRequest((byte) 37,
				AppConstants.getSession(), activity, new ResultListenerAdapter() {
	
	            @Override
	            public void onJsonResult(int responseCode, JSONObject result) {
	                if (callback != null) callback.onSuccess();
	            }
	
	            @Override
	            public void onResult(int responseCode, Object error) {
	                if (callback != null) callback.onFailure();
	            }
	        });
			JSONObject args = new JSONObject();
			ServerInfo selectedServerInfo = AppConstants.tracker.getVpnServer().loadVpnServer(activity);
			// A JSONException is only printed. The request is still sent with whatever keys were
			// added before the error.
			try {
		        // putOpt ignores null values, so a missing field is left out of the body rather
		        // than sent as null.
		        args.putOpt("request", request);
		        args.putOpt("message", message);
		        args.putOpt("mail", mail);
		        args.putOpt("device_id", DeviceIdProvider.getDeviceId(activity));
		        // When no server is loaded, both server fields are sent as "unknown".
		        args.putOpt("server_id", selectedServerInfo == null ? "unknown" : selectedServerInfo.getHost());
		        args.putOpt("server_name", selectedServerInfo == null ? "unknown" : selectedServerInfo.formatLabel(activity));
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
			apiRequest.setParams(args);
			apiRequest.execute();
		} catch (Exception e) {
			e.printStackTrace();
			Analytics.logException(e);
			// Any other error also reports failure, so the form does not stay stuck in loading.
			if (callback != null) callback.onFailure();
		}
	}
	
}
