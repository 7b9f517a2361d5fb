/*
 * One listener with two modes, chosen by constructor. The home constructor keeps a progress bar
 * and opens the module's series list. The gallery constructor has no progress bar and opens its
 * fixed series in the viewer.
 */
package net.ixrivan.fensator.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

/**
 * In the catalogue, a module of several series, its id as the row's tag: shows the list of its
 * series. In the gallery, a series: opens the viewer on it.
 */
class SeriesClickListener implements View.OnClickListener {
	private final Activity activity;
	private final ProgressBar progressBar;
	private final int serieId;

	SeriesClickListener(HomeActivity activity, ProgressBar progressBar) {
		this.activity = activity;
		this.progressBar = progressBar;
		// -1 is only a filler here; the home mode never reads serieId.
		this.serieId = -1;
	}

	SeriesClickListener(GalleryActivity activity, int serieId) {
		this.activity = activity;
		this.progressBar = null;
		this.serieId = serieId;
	}

	@Override
	public void onClick(View v) {
		// A non-null progress bar marks the catalogue mode, since the gallery constructor always
		// sets it to null.
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			// true asks openModule for the series list rather than the viewer.
			SingleClickListener.openModule(activity, (Integer) v.getTag(), true);
		} else {
			SerieClickListener.openSerie(activity, SerieClickListener.findSerie(serieId));
		}
	}
}
