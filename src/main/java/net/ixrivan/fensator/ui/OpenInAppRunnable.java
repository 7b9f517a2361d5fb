/*
 * A Runnable that calls the activity's purchase click as if its in-app icon had been tapped.
 */
package net.ixrivan.fensator.ui;

/**
 * Opens the products to buy, as the catalogue was asked to ("openInApp").
 */
class OpenInAppRunnable implements Runnable {
	private final HomeActivity activity;

	OpenInAppRunnable(HomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.onPurchaseClick(activity.inAppIcon);
	}
}
