/*
 * Reports a failed download of the modules on the splash screen. It marks the download as failed
 * and shows its message; subclasses change only the message text.
 */
package net.ixrivan.fensator.ui;

import net.ixrivan.fensator.R;

/**
 * The download of the modules failed: tells the user, and the catalogue is not opened.
 */
class GenericErrorDialog implements Runnable {
	private final SplashScreenActivity activity;
	private final int messageId;

	GenericErrorDialog(SplashScreenActivity activity) {
		// Without a message id, the general download error text is used.
		this(activity, R.string.errorDownload);
	}

	GenericErrorDialog(SplashScreenActivity activity, int messageId) {
		this.activity = activity;
		this.messageId = messageId;
	}

	@Override
	public void run() {
		// The failure flag is set before the dialog shows, so the splash screen already knows the
		// download failed when the user closes it.
		activity.downloadFailed = true;
		activity.showMessageDialog("", activity.getString(messageId));
	}
}
