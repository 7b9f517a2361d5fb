/*
 * A background thread that reloads the search list from the label database and stores it app-wide.
 * It then fills the search fragment on the UI thread from that stored state.
 */
package net.ixrivan.fensator.ui;

import java.util.ArrayList;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.db.LabelDatabase;
import net.ixrivan.fensator.fragments.SearchFragment;

/**
 * Reads the search list again, in the language chosen, and fills the open search panel with it.
 */
class RefreshThread extends Thread {
	private final ImgRadioActivity activity;

	RefreshThread(ImgRadioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		LabelDatabase labelDatabase = new LabelDatabase(activity);
		labelDatabase.open();
		// Read on this thread, so the database work stays off the UI thread.
		ArrayList searchList = labelDatabase.getSearchList();
		labelDatabase.close();
		// Stored app-wide before populating, so the fragment sees the new list when it is filled.
		IxrivanApp.getInstance().setHistory(searchList);
		// Fragment work must happen on the UI thread, so it is posted back; the fragment must
		// exist under that id, or the call fails.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_fragment))
						.populate(activity, activity);
			}
		});
	}
}
