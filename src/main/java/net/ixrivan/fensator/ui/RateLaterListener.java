/*
 * A dialog button listener that restarts the rating prompt's delay by storing the current time as
 * the last prompt time.
 */
package net.ixrivan.fensator.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * The user will rate the app later: the prompt waits its delay again from now.
 */
class RateLaterListener implements DialogInterface.OnClickListener {
	private final SharedPreferences prefs;

	RateLaterListener(Activity activity, SharedPreferences prefs) {
		this.prefs = prefs;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The time is stored in whole seconds, for example 5500 ms becomes 5; commit() writes
		// synchronously before returning.
		prefs.edit().putLong("lastPopUpRate", System.currentTimeMillis() / 1000L).commit();
	}
}
