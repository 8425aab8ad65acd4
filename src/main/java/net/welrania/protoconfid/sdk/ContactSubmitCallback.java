/*
 * Hides the listener's progress indicator, then closes the contact dialog after a successful send
 * or shows an error dialog after a failed one.
 */
package net.welrania.protoconfid.sdk;

import net.welrania.free.vpn.proxy.client.R;

class ContactSubmitCallback implements ContactUsDialog.ContactCallback {
	final ContactSubmitListener listener;
	ContactSubmitCallback(ContactSubmitListener listener) {
		this.listener = listener;
	}
	@Override
	public void onSuccess() {
		listener.setLoading(false);
		try {
			if (listener.dialog != null) {
				listener.dialog.dismiss();
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	@Override
	public void onFailure() {
		// The dialog is not dismissed on failure and the fields are not cleared, so the user can
		// press submit again.
		listener.setLoading(false);
		DialogUtils.showOkDialogRes(
				listener.activity,
				R.string.failed_to_send_contact_message_please_try_again, null);
	}
}
