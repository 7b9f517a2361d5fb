/*
 * Opens a series in the viewer. The click takes the series id from the row's tag and finds the
 * series in the open module's list. It then resets the app-wide viewer state, restarts the worker,
 * and starts the viewer on top of a cleared stack.
 */
package net.ixrivan.fensator.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.ui.model.Serie;

/**
 * A series of the list, its id as the row's tag: opens the viewer on it.
 */
class SerieClickListener implements View.OnClickListener {
	private final Activity activity;

	SerieClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The tag must be an Integer; a null tag fails when it is unboxed.
		openSerie(activity, findSerie((Integer) v.getTag()));
	}

	/**
	 * The series of the open module with this id.
	 */
	static Serie findSerie(int id) {
		// A linear search over the open module's series; the first series with this id wins.
		for (Serie serie : IxrivanApp.getInstance().getCategories()) {
			if (serie.getId() == id) {
				return serie;
			}
		}
		// null when no series matches, and openSerie then throws on it.
		return null;
	}

	/**
	 * Starts loading the series' labels.plist and opens the viewer on the first image of the series, with the default contrast, out of search
	 * mode; a viewer already open, and what is above it, is closed.
	 */
	static void openSerie(Activity activity, Serie serie) {
		IxrivanApp app = IxrivanApp.getInstance();
		// The bundle name and context are set before the worker restarts.
		app.setBundleName(serie.getBundleName());
		app.setContext(activity.getApplicationContext());
		app.restartWorker();
		app.setImageCount(serie.getImageCount());
		app.setZoomLevel(1);
		app.setContrastMode(0);
		// Not ready and no selected indices: this is the non-search state, the opposite of what a
		// search pick sets.
		app.setReady(false);
		app.setSelectedIndices(null);
		// CLEAR_TOP reuses a viewer already in the stack and closes the activities above it.
		activity.startActivity(new Intent(activity, ImgRadioActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
}
