/*
 * Handles a tap on a search result row by passing the row's IndexEntry and the fragment's search
 * field to the activity.
 */
package net.ixrivan.fensator.fragments;

import android.view.View;

import net.ixrivan.fensator.ui.ImgRadioActivity;
import net.ixrivan.fensator.ui.model.IndexEntry;

/**
 * A structure of the search panel, as the row's tag: the viewer shows the images with it.
 */
class IndexClickListener implements View.OnClickListener {
	private final SearchFragment fragment;
	private final ImgRadioActivity activity;

	IndexClickListener(SearchFragment fragment, ImgRadioActivity activity) {
		this.fragment = fragment;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The tag must be an IndexEntry or the cast throws. The search field is read when the
		// click happens, not when the listener is built.
		activity.selectSearchResult((IndexEntry) v.getTag(), fragment.searchField);
	}
}
