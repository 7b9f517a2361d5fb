/*
 * Shows the series of one module. On layouts containing the two_pane view, the selected series'
 * slice grid appears beside the list; otherwise, picking a series opens SlicesActivity. The
 * arguments bundle starts as the saved state or the launch extras, is replaced on each selection
 * and is saved again, so a recreated activity rebuilds with the last chosen series. The module id
 * is read from it for the title and handed to the superclass.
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
import fensator.library.fragments.SeriesListFragment;
import fensator.library.fragments.SliceGridFragment;
import fensator.library.session.ModuleBundles;

public class SeriesActivity extends AbstractTrackedActionBarActivity 
		implements SeriesListFragment.OnSeriesSelectedListener {

	/**
	 * Set when the layout contains the two_pane view; it decides between replacing the side
	 * fragment and starting SlicesActivity.
	 */
	boolean twoPane = false;
	/**
	 * The bundle used for fragment arguments and saved state; it must contain module_id.
	 */
	Bundle arguments = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_series);
		
		// A restored state takes priority, because it holds the last series chosen rather than the
		// launch extras.
		if (savedInstanceState != null)
			this.arguments = savedInstanceState;
	      
	    else
	    	this.arguments = getIntent().getExtras();
		
		// Display home icon in the Action Bar
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
	    // Associate title to this view
		final int moduleId = arguments.getInt("module_id");
		String title = ModuleQueries.moduleName(FensaTorApplication.getDatabase(),
				FensaTorApplication.getAppLanguageId(), moduleId);
		actionBar.setTitle(title);
		
		// Create series list if doesn't exist
		Fragment seriesListFragment = getSupportFragmentManager().findFragmentById(R.id.series_list_fragment);
		// After recreation the fragment manager has already restored the fragment, so a new one is
		// created only on first launch.
		if (seriesListFragment == null) {
			seriesListFragment = new SeriesListFragment();
			seriesListFragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(R.id.series_list_fragment, seriesListFragment).commit();
		}
		
		// Will contain slices list in two pane mode
		if (findViewById(R.id.two_pane) != null) {
			twoPane = true;
			
			Fragment sliceGridFragment = getSupportFragmentManager().findFragmentById(R.id.slice_grid_fragment);
			if (sliceGridFragment == null) {
				sliceGridFragment = new SliceGridFragment();
				sliceGridFragment.setArguments(arguments);
				getSupportFragmentManager().beginTransaction().replace(R.id.slice_grid_fragment, sliceGridFragment).commit();
			}
		}
		
		setModuleId(arguments.getInt("module_id"));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current arguments, including any series chosen since launch, so onCreate can
		// restore them.
		outState.putAll(arguments);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home: {
	    		// Uses the launch extras rather than arguments, so module_id and module_code come
	    		// from the intent that opened this screen.
	    		Bundle args = getIntent().getExtras();
				Bundle rangeArgs = ModuleBundles.sliceRangeArgs(args.getInt("module_id"), args.getString("module_code"));
				Intent intent = new Intent(getApplicationContext(), ViewerActivity.class);
				// CLEAR_TOP with SINGLE_TOP returns to an existing ViewerActivity in the task and
				// delivers the intent to it rather than stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtras(rangeArgs);
				startActivity(intent);

	    		return true;
	    	}
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onSeriesSelected(Bundle args) {
		// Keep args
		this.arguments = args;
		
		// In two-pane mode the side grid is replaced with one for the new series; otherwise a
		// separate activity gets the same arguments.
		if (twoPane) {
			// Update slice list
			Fragment seriesFragment = new SliceGridFragment();
			seriesFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.slice_grid_fragment, seriesFragment).commit();
		}
		else {
			// Open slice list activity
			Intent intent = new Intent(this, SlicesActivity.class);
			intent.putExtras(args);
			startActivity(intent);
		}
		
		// GA tracking
        int selectedSeriesId = args.getInt("series_id");
        Integer seriesSortOrder = SeriesQueries.seriesSortOrder(FensaTorApplication.getDatabase(), selectedSeriesId);
        // A null sort order is logged as the text "null".
        FensaTorApplication.getAnalytics().trackEvent("Navigation", "SelectSeries", "" +
        		seriesSortOrder, null, getScreenName(), null);
	}
	
	/**
	 * Stores the module id in the inherited moduleId field.
	 */
	public void setModuleId(Integer id) {
		this.moduleId = id;
	}

}
