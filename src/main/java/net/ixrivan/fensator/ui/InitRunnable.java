/*
 * Run once the catalogue is laid out, so the status bar's height can be measured.
 */
package net.ixrivan.fensator.ui;

/**
 * Once the catalogue is laid out: measures the status bar.
 */
class InitRunnable implements Runnable {
	private final HomeActivity activity;

	InitRunnable(HomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.computeStatusBarHeight();
	}
}
