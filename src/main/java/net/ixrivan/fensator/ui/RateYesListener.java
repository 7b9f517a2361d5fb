/*
 * A dialog button listener that turns the rating prompt off, then opens the app's store page
 * through a market: URI view intent.
 */
package net.ixrivan.fensator.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The user will rate the app: its Market page opens and the prompt is not offered again.
 */
class RateYesListener implements DialogInterface.OnClickListener {
	private final Activity activity;
	private final SharedPreferences prefs;

	RateYesListener(Activity activity, SharedPreferences prefs) {
		this.activity = activity;
		this.prefs = prefs;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The flag is saved before leaving the app, so the prompt stays off even if starting the
		// store page throws.
		prefs.edit().putBoolean("canProposeRate", false).commit();
		// The URI names this app by its own package name, so no id is hard-coded.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
				+ activity.getPackageName())));
	}
}
