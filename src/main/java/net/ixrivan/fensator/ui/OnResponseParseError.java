/*
 * An OnLoginFailure that shows the bad-response message instead of the login-failed one.
 */
package net.ixrivan.fensator.ui;

import net.ixrivan.fensator.R;

/**
 * The server's reply could not be read.
 */
class OnResponseParseError extends OnLoginFailure {

	OnResponseParseError(HomeActivity activity) {
		super(activity, R.string.errorBadResponse);
	}
}
