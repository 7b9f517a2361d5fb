/*
 * Handles the case where an image of the series could not be read, showing a short toast for each
 * message received.
 */
package net.ixrivan.fensator.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import net.ixrivan.fensator.R;

/**
 * An image of the series could not be read: tells the user, a placeholder shows instead.
 */
class ImageErrorHandler extends Handler {
	private final ImgRadioActivity activity;

	ImageErrorHandler(ImgRadioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// What the message holds is ignored; every message gives the same toast. A Handler built
		// with no Looper argument runs this on the thread that created it.
		Toast.makeText(activity, R.string.imageNotFound, Toast.LENGTH_SHORT).show();
	}
}
