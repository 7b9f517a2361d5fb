/*
 * Cancels the dialog, so an OnCancelListener set on it runs; the activity stays open.
 */
package net.ixrivan.fensator.ui;

import android.content.DialogInterface;

/**
 * The user stays: the question closes.
 */
class QuitNoListener implements DialogInterface.OnClickListener {

	QuitNoListener(HomeActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
