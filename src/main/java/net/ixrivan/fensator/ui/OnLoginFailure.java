/*
 * A Runnable that shows a one-button alert with a string resource. The one-argument constructor
 * uses the login-failed text, while subclasses pass their own message id. It must run on the UI
 * thread, because it builds and shows a dialog on the activity.
 */
package net.ixrivan.fensator.ui;

import android.app.AlertDialog;

import net.ixrivan.fensator.R;

/**
 * The server refused the login: tells the user.
 */
class OnLoginFailure implements Runnable {
	private final HomeActivity activity;
	private final int messageId;

	OnLoginFailure(HomeActivity activity) {
		this(activity, R.string.loginFailed);
	}

	OnLoginFailure(HomeActivity activity, int messageId) {
		this.activity = activity;
		this.messageId = messageId;
	}

	@Override
	public void run() {
		// A null listener on the OK button still closes the alert; nothing else happens on the
		// click.
		new AlertDialog.Builder(activity).setMessage(messageId).setPositiveButton(R.string.ok, null).show();
	}
}
