/*
 * A dialog button listener that dismisses the dialog it belongs to and does nothing else; the
 * activity passed in is not kept.
 */
package net.ixrivan.fensator.ui;

import android.content.DialogInterface;

/**
 * Closes the message about the Market's internal error.
 */
class MarketCloseListener implements DialogInterface.OnClickListener {

	MarketCloseListener(HomeActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Uses dismiss rather than cancel, so an OnCancelListener set on the dialog does not run.
		dialog.dismiss();
	}
}
