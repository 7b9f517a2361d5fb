/*
 * A dialog button listener that flags the exit request on the activity, then finishes the
 * activity.
 */
package net.ixrivan.fensator.ui;

import android.content.DialogInterface;

/**
 * The user quits: the catalogue closes and asks for the app to end.
 */
class QuitYesListener implements DialogInterface.OnClickListener {
	private final HomeActivity activity;

	QuitYesListener(HomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The flag is set before finish(), so it is already true when the finishing activity's
		// lifecycle callbacks run.
		activity.exitRequested = true;
		activity.finish();
	}
}
