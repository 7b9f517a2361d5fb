/*
 * The error shown when a module zip kept arriving without its size.
 */
package net.ixrivan.fensator.ui;

import net.ixrivan.fensator.R;

/**
 * A module zip kept coming without its size.
 */
class InvalidSizeErrorDialog extends GenericErrorDialog {

	InvalidSizeErrorDialog(SplashScreenActivity activity) {
		super(activity, R.string.errorInvalidSize);
	}
}
