/*
 * A dialog button listener that turns the rating prompt off for good by clearing its permission
 * flag in the preferences.
 */
package net.ixrivan.fensator.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * The user will not rate the app: the prompt is not offered again.
 */
class RateNoListener implements DialogInterface.OnClickListener {
	private final SharedPreferences prefs;

	RateNoListener(Activity activity, SharedPreferences prefs) {
		this.prefs = prefs;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The flag is cleared with commit(), which writes to storage before it returns.
		prefs.edit().putBoolean("canProposeRate", false).commit();
	}
}
