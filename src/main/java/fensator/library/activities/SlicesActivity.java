/*
 * Shows the slice grid for one series or, when series_id is missing, for a whole module, on narrow
 * layouts only. When the layout has the two_pane view, it passes its extras to SeriesActivity,
 * which then shows the grid beside the list, and closes itself.
 */
package fensator.library.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;
import fensator.library.database.query.ModuleQueries;
import fensator.library.database.query.SeriesQueries;
import fensator.library.fragments.SliceGridFragment;

public class SlicesActivity extends AbstractTrackedActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slices);
		
		final Bundle arguments = getIntent().getExtras();
		
		// The returned intent carries the same extras, so SeriesActivity opens on the same module
		// and series.
		if (findViewById(R.id.two_pane) != null) {
			// Switch to parent if we are in two-panel view
			Intent intent = new Intent(this, SeriesActivity.class);
			intent.putExtras(arguments);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			finish();
			// Returning here skips the title and fragment setup for an activity that is already
			// finishing.
			return;
		}
		
		// Display Home icon in Action Bar
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
	    // Associate title to this view
		String title = null;
		// The title is the series title when a series was chosen, and the module name otherwise.
		if (arguments.containsKey("series_id")) {
			final int seriesId = arguments.getInt("series_id");
			title = SeriesQueries.seriesTitle(FensaTorApplication.getDatabase(), FensaTorApplication.getAppLanguageId(),
					seriesId);
		}
		else {
			final int moduleId = arguments.getInt("module_id"); 
			title = ModuleQueries.moduleName(FensaTorApplication.getDatabase(), FensaTorApplication.getAppLanguageId(),
					moduleId);
		}
		actionBar.setTitle(title);
		
		// Create slice list if doesn't exist
		Fragment sliceFragment = getSupportFragmentManager().findFragmentById(R.id.slice_grid_fragment);
		// After recreation the restored fragment is kept; a new grid is created only on first
		// launch.
		if (sliceFragment == null) {
			sliceFragment = new SliceGridFragment();
			sliceFragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(R.id.slice_grid_fragment, sliceFragment).commit();
		}
		
		setModuleId(arguments.getInt("module_id"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
				// Starting ModulesActivity first with CLEAR_TOP and SINGLE_TOP clears the
				// activities above it. SeriesActivity is then started with this screen's extras,
				// so it opens on top for the same module.
				Intent intent = new Intent(FensaTorApplication.getAppContext(), ModulesActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				intent = new Intent(FensaTorApplication.getAppContext(), SeriesActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(getIntent().getExtras());
				startActivity(intent);
	            return true;

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Stores the module id in the inherited moduleId field.
	 */
	public void setModuleId(Integer id) {
		this.moduleId = id;
	}

}
