/*
 * Refuses the login because its licence does not check, showing the invalidLicense message.
 */
package net.ixrivan.fensator.ui;

import net.ixrivan.fensator.R;

/**
 * The licence of the login does not check: the user stays out.
 */
class InvalidLicenseRunnable extends OnLoginFailure {

	InvalidLicenseRunnable(HomeActivity activity) {
		super(activity, R.string.invalidLicense);
	}
}
