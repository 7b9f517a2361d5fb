/*
 * Two roles share the activity's fields. As a Runnable, it turns the loaded results into names and
 * a name-to-index map, then sets them as the search field's suggestions. As the item listener, it
 * maps a picked name back to its entry, looks up that entry's images and stores the search
 * selection app-wide before finishing.
 */
package net.ixrivan.fensator.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.db.SearchDatabase;
import net.ixrivan.fensator.ui.model.IndexEntry;

/**
 * Offers the names of the structures read to the search field; a name picked opens the viewer on
 * the images that show it.
 */
class SearchResultCallback implements Runnable, AdapterView.OnItemClickListener {
	private final SearchActivity activity;

	SearchResultCallback(SearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// The loading dialog is closed first, because the results are in.
		activity.progressDialog.dismiss();
		// entries holds the names in results order; itemsById maps each name to its index, so a
		// duplicate name ends up mapped to its last index.
		activity.entries = new String[activity.results.size()];
		for (int i = 0; i < activity.entries.length; i++) {
			activity.entries[i] = ((IndexEntry) activity.results.get(i)).getName();
			activity.itemsById.put(activity.entries[i], Integer.valueOf(i));
		}
		// The adapter filters as the user types, so dropdown positions do not match indices in
		// results.
		activity.adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line,
				activity.entries);
		activity.searchInput.setAdapter(activity.adapter);
		activity.searchInput.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The picked name is read back from the filtered list and mapped through itemsById to the
		// entry; for example, "x" at dropdown position 0 may be index 7 in results.
		IndexEntry entry = (IndexEntry) activity.results.get((Integer) activity.itemsById.get(parent
				.getItemAtPosition(position)));
		SearchDatabase searchDatabase = new SearchDatabase(activity);
		searchDatabase.open();
		// The ids of the images that show this structure, looked up by the entry's key.
		int[] images = searchDatabase.getImageIds(entry.getKey());
		searchDatabase.close();
		IxrivanApp app = IxrivanApp.getInstance();
		// Ready, selection and indices mark search mode, and the zoom is reset before the screen
		// closes.
		app.setReady(true);
		app.setSelectedItem(entry);
		app.setSelectedIndices(images);
		app.setZoomLevel(1);
		activity.finish();
	}
}
