/*
 * The message shown when downloading the modules failed on an unexpected error.
 */
package net.ixrivan.fensator.ui;

import net.ixrivan.fensator.R;

/**
 * The download of the modules failed on an unexpected error.
 */
class DownloadErrorDialog extends GenericErrorDialog {

	DownloadErrorDialog(SplashScreenActivity activity) {
		super(activity, R.string.errorDownload);
	}
}
