/*
 * A Runnable that shows a non-cancelable alert with resume and cancel buttons. Both buttons set
 * the acknowledgement flag under the activity's monitor; cancel also clears the downloading flag,
 * then finishes the activity.
 */
package net.ixrivan.fensator.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import net.ixrivan.fensator.R;

/**
 * Asks, after a download timed out, whether to resume it (the download is tried again) or to
 * cancel it (the splash closes).
 */
class TimeoutNotifier implements Runnable {
	private final SplashScreenActivity activity;

	TimeoutNotifier(SplashScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Not cancelable, so the user must pick one of the buttons.
		new AlertDialog.Builder(activity).setMessage(R.string.downloadTimeout).setCancelable(false)
				.setPositiveButton(R.string.resume, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Written under the activity's monitor, so code reading these flags under
						// the same lock sees them.
						synchronized (activity) {
							activity.timeoutAcknowledged = true;
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						synchronized (activity) {
							// Both flags change in one locked block, so no reader under the lock
							// sees one without the other.
							activity.downloading = false;
							activity.timeoutAcknowledged = true;
						}
						// finish() is called outside the lock, after the flags are set.
						activity.finish();
					}
				}).show();
	}
}
