/*
 * Posted by the loader thread on failure. It closes the loading dialog, then shows a long toast
 * with the search error message.
 */
package net.ixrivan.fensator.ui;

import android.widget.Toast;

import net.ixrivan.fensator.R;

/**
 * The structures to search among could not be read: tells the user.
 */
class SearchErrorCallback implements Runnable {
	private final SearchActivity activity;

	SearchErrorCallback(SearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.progressDialog.dismiss();
		Toast.makeText(activity, R.string.searchError, Toast.LENGTH_LONG).show();
	}
}
