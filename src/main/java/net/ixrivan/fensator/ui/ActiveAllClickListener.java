/*
 * Handles the "all" checkbox of the structures menu by setting every category and subcategory to
 * that box's state, storing each state as it goes. It then makes each listed checkbox match and
 * passes the same value to IxrivanApp.setInitialized.
 */
package net.ixrivan.fensator.ui;

import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;

import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.ui.model.Category;

/**
 * The "all" checkbox of the structures menu: shows or hides every category and subcategory.
 */
class ActiveAllClickListener implements View.OnClickListener {
	private final ImgRadioActivity activity;
	private final ArrayList checkboxes;

	ActiveAllClickListener(ImgRadioActivity activity, ArrayList checkboxes) {
		this.activity = activity;
		this.checkboxes = checkboxes;
	}

	@Override
	public void onClick(View v) {
		// The box's checked state after the click is the value applied to everything.
		boolean active = ((CheckBox) v).isChecked();
		for (Category category : activity.categories) {
			// Each subcategory is set and stored first, then the category itself with a null
			// subcategory.
			for (Object subcategory : category.getSubcategories()) {
				CategoryCheckListener.setActive(activity, category, (Category) subcategory, active);
			}
			CategoryCheckListener.setActive(activity, category, null, active);
		}
		// The checkboxes are only set to match; the categories' states have already been stored
		// above.
		for (Object checkbox : checkboxes) {
			((CheckBox) checkbox).setChecked(active);
		}
		IxrivanApp.getInstance().setInitialized(active);
	}
}
