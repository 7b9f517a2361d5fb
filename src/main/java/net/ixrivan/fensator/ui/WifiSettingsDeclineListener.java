/*
 * A dialog button listener that only finishes the activity it was given.
 */
package net.ixrivan.fensator.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The user keeps Wi-Fi off: the modules are not downloaded and the splash closes.
 */
class WifiSettingsDeclineListener implements DialogInterface.OnClickListener {
	private final Activity activity;

	WifiSettingsDeclineListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
