package net.ixrivan.fensator.ui;

/**
 * The licence checks: shows the user logged in.
 */
class LoginSuccessRunnable implements Runnable {
	private final HomeActivity activity;

	LoginSuccessRunnable(HomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.showLoggedIn();
	}
}
