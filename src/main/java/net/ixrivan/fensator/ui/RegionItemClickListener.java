/*
 * A grid item listener for the tablet catalogue. It takes the module id from the tapped cell and
 * opens the module directly in the viewer.
 */
package net.ixrivan.fensator.ui;

import android.view.View;
import android.widget.AdapterView;

/**
 * A module of the tablet catalogue, its id as the cell's tag: opens the viewer on its first
 * series.
 */
class RegionItemClickListener implements AdapterView.OnItemClickListener {
	private final HomeActivity activity;

	RegionItemClickListener(HomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position and row id are ignored: the tag must be an Integer module id, and false skips
		// the series list.
		SingleClickListener.openModule(activity, (Integer) view.getTag(), false);
	}
}
