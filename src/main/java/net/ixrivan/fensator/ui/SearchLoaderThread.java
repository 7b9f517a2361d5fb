/*
 * A background thread that loads the search list into the activity's results field. It then posts
 * either the result callback or the error callback to the handler, so the UI step always runs on
 * the handler's thread.
 */
package net.ixrivan.fensator.ui;

import android.os.Handler;
import android.util.Log;

import net.ixrivan.fensator.db.LabelDatabase;

/**
 * Reads the structures to search among away from the UI thread, then hands them on.
 */
class SearchLoaderThread extends Thread {
	private final SearchActivity activity;
	private final Handler handler;
	private final SearchResultCallback resultCallback;
	private final SearchErrorCallback errorCallback;

	SearchLoaderThread(SearchActivity activity, Handler handler, SearchResultCallback resultCallback,
			SearchErrorCallback errorCallback) {
		this.activity = activity;
		this.handler = handler;
		this.resultCallback = resultCallback;
		this.errorCallback = errorCallback;
	}

	@Override
	public void run() {
		try {
			LabelDatabase labelDatabase = new LabelDatabase(activity);
			labelDatabase.open();
			// The results are written before the post, so the callback runs after this write.
			activity.results = labelDatabase.getSearchList();
			labelDatabase.close();
			handler.post(resultCallback);
		} catch (RuntimeException e) {
			Log.e("SearchLoaderThread", e.toString());
			handler.post(errorCallback);
		}
	}
}
