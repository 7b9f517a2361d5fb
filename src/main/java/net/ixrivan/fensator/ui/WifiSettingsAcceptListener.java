/*
 * A dialog button listener that opens the system Wi-Fi settings, then finishes the current
 * activity.
 */
package net.ixrivan.fensator.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * The user will turn Wi-Fi on: opens the Wi-Fi settings and closes the splash.
 */
class WifiSettingsAcceptListener implements DialogInterface.OnClickListener {
	private final Activity activity;

	WifiSettingsAcceptListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The settings are started before finish(), so they come up over the closing activity.
		activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		activity.finish();
	}
}
