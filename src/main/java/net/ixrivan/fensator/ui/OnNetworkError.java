/*
 * An OnLoginFailure that shows the cannot-connect message instead of the login-failed one.
 */
package net.ixrivan.fensator.ui;

import net.ixrivan.fensator.R;

/**
 * The server could not be reached.
 */
class OnNetworkError extends OnLoginFailure {

	OnNetworkError(HomeActivity activity) {
		super(activity, R.string.cannot_connect_message);
	}
}
