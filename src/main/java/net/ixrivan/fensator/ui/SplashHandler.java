/*
 * A Handler that shows the startup's reports on its own thread, switching on the message's what
 * code. Progress messages create the progress dialog once and update it. Check failures show a
 * message or the Wi-Fi dialog. The done message closes the dialog and moves to the catalogue when
 * the activity's flags allow it.
 */
package net.ixrivan.fensator.ui;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import net.ixrivan.fensator.R;

/**
 * Shows on the UI thread what the startup reports: its progress, a failed check, its end (then
 * the catalogue opens unless the download failed).
 */
class SplashHandler extends Handler {
	private final SplashScreenActivity activity;

	SplashHandler(SplashScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case SplashScreenActivity.MSG_PROGRESS:
			ProgressMessage progress = (ProgressMessage) msg.obj;
			// The dialog is created lazily on the first progress message and reused after that.
			boolean created = activity.progressDialog == null;
			if (created) {
				activity.progressDialog = new ProgressDialog(activity);
				activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// Not cancelable, so the user cannot close it during the startup.
				activity.progressDialog.setCancelable(false);
			}
			// An empty string leaves the current text; a null title is not equal to "" and is
			// passed on to be set.
			if (!"".equals(progress.title)) {
				activity.progressDialog.setTitle(progress.title);
			}
			if (!"".equals(progress.message)) {
				activity.progressDialog.setMessage(progress.message);
			}
			// The progress is always applied, even when title and message are empty.
			activity.progressDialog.setProgress(progress.progress);
			// Shown only once, when first created, and not while the activity is finishing, so no
			// window opens for an activity that is going away.
			if (created && !activity.isFinishing()) {
				activity.progressDialog.show();
			}
			break;
		case SplashScreenActivity.MSG_NO_NETWORK:
			// An empty title is passed with the message text.
			activity.showMessageDialog("", activity.getString(R.string.noNetwork));
			break;
		case SplashScreenActivity.MSG_WIFI_DISABLED:
			activity.showWifiDialog();
			break;
		case SplashScreenActivity.MSG_NO_SDCARD:
			activity.showMessageDialog("", activity.getString(R.string.noSdCard));
			break;
		case SplashScreenActivity.MSG_LOW_SPACE:
			activity.showMessageDialog("", activity.getString(R.string.lowSpace));
			break;
		case SplashScreenActivity.MSG_DONE:
			// A done message may come before any progress message, so the dialog may still be
			// null.
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
			}
			// Both flags are needed; otherwise the splash stays on whatever dialog is shown.
			if (activity.modulesReady && !activity.downloadFailed) {
				activity.launchHomeActivity();
			}
			break;
		default:
			break;
		}
	}
}
