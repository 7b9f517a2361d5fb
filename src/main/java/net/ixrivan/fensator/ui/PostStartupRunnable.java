/*
 * A Runnable wrapper, so the icon refresh can be posted and run later on the activity.
 */
package net.ixrivan.fensator.ui;

/**
 * Once the catalogue and its billing are set up: shows each module's icon as bought or not.
 */
class PostStartupRunnable implements Runnable {
	private final HomeActivity activity;

	PostStartupRunnable(HomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.refreshIcons();
	}
}
