/*
 * A generic error dialog fixed to the low-space string resource; the activity goes straight to the
 * parent.
 */
package net.ixrivan.fensator.ui;

import net.ixrivan.fensator.R;

/**
 * No space is left for the modules.
 */
class NoSpaceErrorDialog extends GenericErrorDialog {

	NoSpaceErrorDialog(SplashScreenActivity activity) {
		super(activity, R.string.lowSpace);
	}
}
