/*
 * Applies on the UI thread one step that the label loader produced off it. The step depends on
 * mode: set the image bitmap, add a pin with its layout params, add a legend view underneath the
 * others, empty the legend, or hide the loading indicator.
 */
package net.ixrivan.fensator.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * On the UI thread, what the label loader made for an image: the image with its label layers
 * (MODE_IMAGE), a pin or dot (MODE_PIN), the shade of the landscape legend (MODE_LABELS, below the
 * legend), an empty legend (3), or the end of the loading (-1).
 */
class LabelViewRunnable implements Runnable {
	private final ImgRadioActivity activity;
	private final int mode;
	private final Bitmap bitmap;
	private final RelativeLayout.LayoutParams params;
	private final ImageView view;

	LabelViewRunnable(ImgRadioActivity activity, int imageId, int mode, Bitmap bitmap,
			RelativeLayout.LayoutParams params, ImageView view) {
		this.activity = activity;
		this.mode = mode;
		this.bitmap = bitmap;
		this.params = params;
		this.view = view;
	}

	@Override
	public void run() {
		// Only the fields for the current mode are used: bitmap for MODE_IMAGE, view and params
		// for MODE_PIN, view for MODE_LABELS.
		switch (mode) {
		case ImgRadioActivity.MODE_IMAGE:
			activity.imageRadio.setImageBitmap(bitmap);
			break;
		case ImgRadioActivity.MODE_PIN:
			activity.imageLayout.addView(view, params);
			break;
		case ImgRadioActivity.MODE_LABELS:
			// Index 0 puts the view first in drawing order, so it is drawn under the legend's
			// other children.
			activity.legendLayout.addView(view, 0);
			break;
		case 3:
			activity.legendLayout.removeAllViews();
			break;
		// Any mode not listed, -1 included, hides the loading indicator.
		default:
			activity.loader.setVisibility(View.GONE);
			break;
		}
	}
}
