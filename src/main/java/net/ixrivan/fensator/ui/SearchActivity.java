/*
 * Search screen that shows an indeterminate loading dialog, hides the soft keyboard and starts a
 * SearchLoaderThread. The thread gets a Handler plus result and error callbacks, each holding this
 * activity. A back press clears the selected indices in IxrivanApp.
 */
package net.ixrivan.fensator.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.classes.IxrivanApp;

public class SearchActivity extends IxrivanActivity {
	private static final String TAG = "SEARCH_ACTIVITY";
	String[] entries;
	ArrayAdapter adapter;
	AutoCompleteTextView searchInput;
	HashMap itemsById;
	TextView statusText;
	LinearLayout resultLayout;
	ArrayList results;
	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		// The dialog is shown before the loader thread starts, so it covers the whole load.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		itemsById = new HashMap<String, Integer>();
		searchInput = (AutoCompleteTextView) findViewById(R.id.autocompletion);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		// Created in onCreate, the Handler is bound to the main thread's looper, which lets the
		// loader thread post its callbacks to the UI thread.
		final Handler mHandler = new Handler();
		SearchResultCallback srCallback = new SearchResultCallback(this);
		SearchErrorCallback seCallback = new SearchErrorCallback(this);
		SearchLoaderThread sl = new SearchLoaderThread(this, mHandler, srCallback, seCallback);
		sl.start();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default back handling has finished the activity.
		IxrivanApp.getInstance().setSelectedIndices(null);
	}
}
