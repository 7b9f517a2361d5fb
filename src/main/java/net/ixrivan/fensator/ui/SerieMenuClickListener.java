/*
 * A menu item listener inside the viewer that closes the popup menu, then reopens the viewer on
 * the series whose id was given at construction.
 */
package net.ixrivan.fensator.ui;

import android.view.View;

/**
 * A series of the viewer's menu: the viewer opens again on it.
 */
class SerieMenuClickListener implements View.OnClickListener {
	private final ImgRadioActivity activity;
	private final int serieId;

	SerieMenuClickListener(ImgRadioActivity activity, int serieId) {
		this.activity = activity;
		this.serieId = serieId;
	}

	@Override
	public void onClick(View v) {
		// The popup is closed first, because the viewer is about to be brought up again.
		activity.popupMenu.dismiss();
		SerieClickListener.openSerie(activity, SerieClickListener.findSerie(serieId));
	}
}
