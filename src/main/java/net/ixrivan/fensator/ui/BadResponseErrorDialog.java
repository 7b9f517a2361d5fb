/*
 * The message shown when the server's list of modules could not be read; it uses
 * GenericErrorDialog's flow with its own text.
 */
package net.ixrivan.fensator.ui;

import net.ixrivan.fensator.R;

/**
 * The server's list of modules could not be read.
 */
class BadResponseErrorDialog extends GenericErrorDialog {

	BadResponseErrorDialog(SplashScreenActivity activity) {
		super(activity, R.string.errorBadResponse);
	}
}
