/*
 * Handles the choice of a contrast from the viewer's popup menu: it stores the chosen contrast,
 * closes the menu and reloads the image and its labels in that contrast.
 */
package net.ixrivan.fensator.ui;

import android.view.View;

import net.ixrivan.fensator.classes.IxrivanApp;

/**
 * A contrast of the menu: the image shows again in it, zoom kept, with its labels.
 */
class ContrastClickListener implements View.OnClickListener {
	private final ImgRadioActivity activity;
	private final String contrastId;

	ContrastClickListener(ImgRadioActivity activity, String contrastId) {
		this.activity = activity;
		this.contrastId = contrastId;
	}

	@Override
	public void onClick(View v) {
		// The contrast must be set before loadImage, which reads it to choose the image folder.
		IxrivanApp.getInstance().setContrastName(contrastId);
		activity.popupMenu.dismiss();
		activity.loadImage(true);
		// Pins of the previous rendering are removed before the new label loading starts, so old
		// and new pins never show together.
		activity.clearPins();
		activity.startLoading();
	}
}
