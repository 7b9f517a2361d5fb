/*
 * Tells the user that an old images folder could not be deleted, while the startup goes on.
 */
package net.ixrivan.fensator.ui;

import net.ixrivan.fensator.R;

/**
 * An old images folder could not be deleted: tells the user while the startup goes on.
 */
class ImagesFolderErrorDialog implements Runnable {
	private final SplashScreenActivity activity;

	ImagesFolderErrorDialog(SplashScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Unlike GenericErrorDialog, this does not mark the download as failed.
		activity.showMessageDialog("", activity.getString(R.string.errorDeleteImages));
	}
}
