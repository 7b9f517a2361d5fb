/*
 * A Handler that ends the login request on its own thread. It always closes the progress dialog
 * first, then runs the Runnable carried as the message's obj, which is how the failure and success
 * reports reach the screen.
 */
package net.ixrivan.fensator.ui;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

/**
 * On the UI thread, when the login request is over: closes its progress dialog, then runs the
 * Runnable the message holds, if any.
 */
class OnResponseHandler extends Handler {
	private final ProgressDialog progressDialog;

	OnResponseHandler(HomeActivity activity, ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	@Override
	public void handleMessage(Message msg) {
		// Dismissed first, so the dialog is already gone when the follow-up Runnable shows its own
		// alert.
		progressDialog.dismiss();
		// A message without an obj only closes the dialog; a non-null obj must be a Runnable, or
		// the cast throws.
		if (msg.obj != null) {
			((Runnable) msg.obj).run();
		}
	}
}
