/*
 * Runs after a double tap in search mode. It scans the image layout's pins for those whose entry
 * has the searched item's key and shows that entry's name in a popup on each one.
 */
package net.ixrivan.fensator.ui;

import android.view.View;
import android.widget.ImageView;

import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.ui.model.IndexEntry;

/**
 * After a double tap in search mode: shows the name of the structure searched on its pin.
 */
class DoubleTapRunnable implements Runnable {
	private final ImgRadioActivity activity;

	DoubleTapRunnable(ImgRadioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		IndexEntry searched = IxrivanApp.getInstance().getSelectedItem();
		// Child 0 of imageLayout is never looked at; only the children after it are checked as
		// pins.
		for (int i = 1; i < activity.imageLayout.getChildCount(); i++) {
			View pin = activity.imageLayout.getChildAt(i);
			// A pin is recognised as an ImageView whose tag is an Object[] with its IndexEntry
			// first; other children are skipped.
			if (pin instanceof ImageView && pin.getTag() instanceof Object[]) {
				IndexEntry entry = (IndexEntry) ((Object[]) pin.getTag())[0];
				// Entries match by key, not by identity, so every pin of the searched structure
				// gets a popup. With no searched item, nothing is shown.
				if (searched != null && entry.getKey().equals(searched.getKey())) {
					activity.showLabelPopup(entry.getName(), pin);
				}
			}
		}
	}
}
