/*
 * A pin click listener that checks access from the app-wide data path and purchase flag. It then
 * either looks up the entry's name in the name database and shows it in a popup, or shows the
 * unavailable dialog.
 */
package net.ixrivan.fensator.ui;

import android.view.View;

import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.db.NameDatabase;
import net.ixrivan.fensator.ui.model.IndexEntry;

/**
 * A pin: shows the name of its structure, in the language chosen now, to a licensed user or a
 * buyer of the module, else the module not available message.
 */
class PinClickListener implements View.OnClickListener {
	private final ImgRadioActivity activity;
	private final IndexEntry entry;

	PinClickListener(ImgRadioActivity activity, IndexEntry entry) {
		this.activity = activity;
		this.entry = entry;
	}

	@Override
	public void onClick(View v) {
		IxrivanApp app = IxrivanApp.getInstance();
		// Access rule: the "inapp" data path also needs a purchase, the "ixrivan" path is always
		// allowed, and any other path falls to the unavailable dialog.
		if (("inapp".equals(app.getDataPath()) && app.isPurchased()) || "ixrivan".equals(app.getDataPath())) {
			NameDatabase names = new NameDatabase(activity);
			// A fresh database is opened and closed around the single lookup, on the UI thread.
			names.open();
			String name = names.getName(entry.getKey());
			names.close();
			// The popup is anchored to the tapped pin view.
			activity.showLabelPopup(name, v);
		} else {
			activity.showModuleUnavailableDialog();
		}
	}
}
