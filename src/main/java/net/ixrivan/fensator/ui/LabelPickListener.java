/*
 * Handles the pick of how labels are shown, in a popup or as a toast. The choice is stored as
 * "label_popup" and its name is shown in the settings.
 */
package net.ixrivan.fensator.ui;

import android.content.DialogInterface;

/**
 * A way to show labels picked in the settings, popup (0) or toast (1): stored as "label_popup".
 */
class LabelPickListener implements DialogInterface.OnClickListener {
	private final ReglagesActivity activity;
	private final String[] names;

	LabelPickListener(ReglagesActivity activity, String[] names) {
		this.activity = activity;
		this.names = names;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Item 0 stores true (popup) and item 1 stores false (toast); the change is committed at
		// once.
		activity.mPrefs.edit().putBoolean("label_popup", which == 0).commit();
		activity.typeLabel.setText(names[which]);
	}
}
