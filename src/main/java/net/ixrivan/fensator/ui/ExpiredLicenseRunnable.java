/*
 * Refuses the login because its licence has expired, showing the expiredLicense message.
 */
package net.ixrivan.fensator.ui;

import net.ixrivan.fensator.R;

/**
 * The licence of the login has expired: the user stays out.
 */
class ExpiredLicenseRunnable extends OnLoginFailure {

	ExpiredLicenseRunnable(HomeActivity activity) {
		super(activity, R.string.expiredLicense);
	}
}
