/*
 * Handles the choice of a contrast in the settings. The picked display name is turned into its
 * contrast value for the viewer, and the shown title is updated.
 */
package net.ixrivan.fensator.ui;

import android.content.DialogInterface;

import net.ixrivan.fensator.classes.IxrivanApp;

/**
 * A contrast picked in the settings: the viewer shows it.
 */
class ContrastPickListener implements DialogInterface.OnClickListener {
	private final ReglagesActivity activity;
	private final String[] names;

	ContrastPickListener(ReglagesActivity activity, String[] names) {
		this.activity = activity;
		this.names = names;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which indexes names, so names must list the contrasts in the same order as the dialog's
		// items. findContrastValue maps a display name to its value.
		IxrivanApp.getInstance().setContrastName(activity.findContrastValue(names[which]));
		activity.currentTitleView.setText(names[which]);
	}
}
