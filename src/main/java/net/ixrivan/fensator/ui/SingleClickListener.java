/*
 * A click listener for one-series modules that shows the progress bar, then opens the module by
 * id. The shared openModule step is also used by the other catalogue listeners.
 */
package net.ixrivan.fensator.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.database.InAppManager;
import net.ixrivan.fensator.ui.model.ModuleInfo;

/**
 * A module of one series, its id as the row's tag: opens the viewer on it.
 */
class SingleClickListener implements View.OnClickListener {
	private final Activity activity;
	private final ProgressBar progressBar;

	SingleClickListener(Activity activity, ProgressBar progressBar) {
		this.activity = activity;
		this.progressBar = progressBar;
	}

	@Override
	public void onClick(View v) {
		// The bar is shown before the module lookup and the activity start, which run on the UI
		// thread.
		progressBar.setVisibility(View.VISIBLE);
		// The tag must be an Integer module id.
		openModule(activity, (Integer) v.getTag(), false);
	}

	/**
	 * Makes the module the open one (its icon name is the folder of its series' icons), then shows
	 * the list of its series or opens the viewer on its first series.
	 */
	static void openModule(Activity activity, int id, boolean seriesList) {
		// The module is read from a database that is opened and closed around this single lookup.
		InAppManager inAppManager = new InAppManager(activity);
		inAppManager.open();
		ModuleInfo module = inAppManager.getModule(id);
		inAppManager.close();
		IxrivanApp app = IxrivanApp.getInstance();
		// The app-wide module state is set before either screen starts, so that screen reads it.
		app.setCategories(module.getSeries());
		app.setBundleName(module.getIconName());
		app.setTheme(module.getName());
		app.setPurchased(module.isPurchased());
		if (seriesList) {
			activity.startActivity(new Intent(activity, SerieMobileActivity.class));
		} else {
			// The module must have at least one series, or index 0 throws.
			SerieClickListener.openSerie(activity, module.getSeries()[0]);
		}
	}
}
