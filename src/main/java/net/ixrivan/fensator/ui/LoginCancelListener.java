/*
 * Handles Cancel on the login dialog: the dialog closes without sending anything.
 */
package net.ixrivan.fensator.ui;

import android.content.DialogInterface;

/**
 * Closes the login without sending it.
 */
class LoginCancelListener implements DialogInterface.OnClickListener {

	LoginCancelListener(HomeActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// cancel() rather than dismiss(), so any cancel listener set on the dialog also runs.
		dialog.cancel();
	}
}
