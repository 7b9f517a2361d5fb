/*
 * Handles OK on a message that stops the startup: it closes the dialog and finishes the activity.
 */
package net.ixrivan.fensator.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK of a message that stops the startup: closes the screen.
 */
class DialogOkListener implements DialogInterface.OnClickListener {
	private final Activity activity;

	DialogOkListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog is dismissed before the activity finishes, so the window is not left attached
		// to a closing activity.
		dialog.dismiss();
		activity.finish();
	}
}
