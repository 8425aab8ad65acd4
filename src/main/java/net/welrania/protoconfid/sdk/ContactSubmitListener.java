/*
 * Checks the contact form when submit is pressed and sends it through
 * ContactUsDialog.sendContactMessage. While the send runs, the form is swapped for a progress
 * indicator. ContactSubmitCallback later reads this listener's fields to restore the form or close
 * the dialog, so the fields have to stay set for the lifetime of the request.
 */
package net.welrania.protoconfid.sdk;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import net.welrania.free.vpn.proxy.client.R;

final class ContactSubmitListener implements View.OnClickListener {
	final ProgressBar progressBar;
	final View content;
	final EditText messageField;
	final EditText mailField;
	final Activity activity;
	final EditText requestField;
	final AlertDialog dialog;
	ContactSubmitListener(ProgressBar progressBar, View content,
			EditText messageField, EditText mailField, Activity activity, EditText requestField, AlertDialog dialog) {
		this.progressBar = progressBar;
		this.content = content;
		this.messageField = messageField;
		this.mailField = mailField;
		this.activity = activity;
		this.requestField = requestField;
		this.dialog = dialog;
	}
	
	/**
	 * Shows either the progress bar or the form, never both. If either view is missing it changes
	 * nothing.
	 */
	final void setLoading(boolean loading) {
		if (progressBar == null || content == null) return;
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		content.setVisibility(!loading ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		String message = (messageField == null) ? null : messageField.getText().toString();
		String mail = (mailField == null) ? null : mailField.getText().toString();
	
		// An empty address puts an error on the mail field and stops. An empty message stops
		// without any hint.
		if (mail == null || mail.length() < 1) {
			if (mailField != null) {
				mailField.setError(activity.getString(R.string.please_check_email));
			}
			return;
		}
	
		if (message == null || message.length() <= 0) {
			return;
		}
	
		// Only ContactSubmitCallback turns loading off again, once the request reports its
		// outcome.
		setLoading(true);
		
		String request = requestField.getText().toString();
		// A request type left blank is sent as the "other" reason text.
		if (request.length() < 1) request = activity.getString(R.string.reason_other);
		
		ContactUsDialog.sendContactMessage(activity, request, message, mail,
			new ContactSubmitCallback(this));
	}
}
