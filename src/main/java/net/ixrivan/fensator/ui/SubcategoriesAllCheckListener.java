/*
 * Handles the "all" checkbox of one category in the settings. Its state is applied to every
 * subcategory model, then mirrored onto each row's checkbox in the given layout. The global
 * checkbox is refreshed last, once the models are changed.
 */
package net.ixrivan.fensator.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import net.ixrivan.fensator.ui.model.Category;

/**
 * The "all" checkbox of a category's subcategories in the settings: shows or hides them all.
 */
class SubcategoriesAllCheckListener implements View.OnClickListener {
	private final ReglagesActivity activity;
	private final CheckBox allCheckBox;
	private final Category category;
	private final LinearLayout layout;

	SubcategoriesAllCheckListener(ReglagesActivity activity, CheckBox allCheckBox, Category category,
			LinearLayout layout) {
		this.activity = activity;
		this.allCheckBox = allCheckBox;
		this.category = category;
		this.layout = layout;
	}

	@Override
	public void onClick(View v) {
		// The box has already toggled when onClick runs, so this is the new state.
		boolean active = allCheckBox.isChecked();
		for (Object subcategory : category.getSubcategories()) {
			// Each subcategory must be a Category, or the cast throws.
			CategoryCheckListener.setActive(activity, category, (Category) subcategory, active);
		}
		// Only RelativeLayout children are rows; for each row, the child at index 2 must be its
		// CheckBox.
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof RelativeLayout) {
				((CheckBox) ((RelativeLayout) layout.getChildAt(i)).getChildAt(2)).setChecked(active);
			}
		}
		// Refreshed last, so it reads the updated subcategory states.
		activity.refreshActiveAllCheckbox();
	}
}
