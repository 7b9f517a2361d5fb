/*
 * Handles a pick from the search field's suggestion list: it maps the item shown back to its
 * IndexEntry and passes that to the activity.
 */
package net.ixrivan.fensator.fragments;

import android.view.View;
import android.widget.AdapterView;

import net.ixrivan.fensator.ui.ImgRadioActivity;
import net.ixrivan.fensator.ui.model.IndexEntry;

/**
 * A name picked in the search field: the viewer shows the images with its structure.
 */
class ItemSelectListener implements AdapterView.OnItemClickListener {
	private final SearchFragment fragment;
	private final ImgRadioActivity activity;

	ItemSelectListener(SearchFragment fragment, ImgRadioActivity activity) {
		this.fragment = fragment;
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item at the position is the key into itemsByLabel, so an item missing from the map
		// passes null to selectSearchResult.
		activity.selectSearchResult((IndexEntry) fragment.itemsByLabel.get(parent.getItemAtPosition(position)),
				fragment.searchField);
	}
}
