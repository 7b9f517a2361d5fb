/*
 * Behaves exactly as its parent: the progress dialog is dismissed, then any Runnable carried in
 * the message's obj runs.
 */
package net.ixrivan.fensator.ui;

import android.app.ProgressDialog;

/**
 * On the UI thread, when the login request failed: closes its progress dialog, then reports the
 * failure the message holds.
 */
class OnErrorHandler extends OnResponseHandler {

	OnErrorHandler(HomeActivity activity, ProgressDialog progressDialog) {
		super(activity, progressDialog);
	}
}
