/*
 * A popup dismiss listener that reloads the labels after the menu really closes, and skips the
 * reload while the menu is being rebuilt.
 */
package net.ixrivan.fensator.ui;

import android.widget.PopupWindow;

/**
 * The structures menu or a subcategories menu closed (not to be rebuilt): the labels show again as
 * the categories say.
 */
class StructureMenuListener implements PopupWindow.OnDismissListener {
	private final ImgRadioActivity activity;

	StructureMenuListener(ImgRadioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss() {
		// A dismissal caused by a rebuild is not a real close, so the pins are left alone.
		if (!activity.b_rebuildingMenu) {
			// The old pins are cleared before the visibility is recomputed and the loading
			// restarts.
			activity.clearPins();
			activity.updateLabelVisibility();
			activity.startLoading();
		}
	}
}
