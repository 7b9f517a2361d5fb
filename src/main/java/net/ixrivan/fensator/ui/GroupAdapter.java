/*
 * Adapts a list of views built beforehand for a grid. Each position returns its own prebuilt view,
 * so the adapter never creates or recycles views.
 */
package net.ixrivan.fensator.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter of a grid over views made beforehand.
 */
class GroupAdapter extends BaseAdapter {
	private final ArrayList<View> views;

	GroupAdapter(ArrayList<View> views) {
		// The list is kept as given, not copied, and its size is the item count.
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object getItem(int position) {
		return views.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are the positions, which are stable because the list never changes order here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and the same view is returned for its position every time, so
		// each view stays bound to one cell.
		return views.get(position);
	}
}
