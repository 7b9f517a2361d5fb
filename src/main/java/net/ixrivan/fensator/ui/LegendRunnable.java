/*
 * Carries the labels found for the landscape legend from the label loader to the UI thread and
 * draws them there.
 */
package net.ixrivan.fensator.ui;

import java.util.ArrayList;

/**
 * On the UI thread, draws the landscape legend of the labels found.
 */
class LegendRunnable implements Runnable {
	private final ImgRadioActivity activity;
	private final ArrayList left;
	private final ArrayList right;
	private final int marginLeft;
	private final int marginRight;

	LegendRunnable(ImgRadioActivity activity, int imageId, ArrayList left, ArrayList right, int marginLeft,
			int marginRight) {
		this.activity = activity;
		this.left = left;
		this.right = right;
		this.marginLeft = marginLeft;
		this.marginRight = marginRight;
	}

	@Override
	public void run() {
		// The left and right lists and their margins are passed as they were built; drawing on the
		// UI thread is needed because it changes views.
		activity.drawLegend(left, right, marginLeft, marginRight);
	}
}
