/*
 * A thread that runs the activity's network and storage check, then the module download, in that
 * order.
 */
package net.ixrivan.fensator.ui;

/**
 * Checks network and storage, then installs the modules, away from the UI thread.
 */
class StartupTask extends Thread {
	private final SplashScreenActivity activity;

	StartupTask(SplashScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Deleting and downloading happen only if the check returns true.
		if (activity.checkNetworkAndStorage()) {
			activity.deleteImagesAndDownloadModules();
		}
	}
}
