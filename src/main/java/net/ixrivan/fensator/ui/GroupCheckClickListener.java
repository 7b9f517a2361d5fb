/*
 * Handles the "all" checkbox of one category's subcategory menu. Every subcategory of that
 * category is set to the box's state and stored, then the listed subcategory checkboxes are made
 * to match.
 */
package net.ixrivan.fensator.ui;

import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;

import net.ixrivan.fensator.ui.model.Category;

/**
 * The "all" checkbox of a category's subcategories menu: shows or hides them all.
 */
class GroupCheckClickListener implements View.OnClickListener {
	private final ImgRadioActivity activity;
	private final CheckBox allCheckBox;
	private final Category category;
	private final ArrayList checkboxes;

	GroupCheckClickListener(ImgRadioActivity activity, CheckBox allCheckBox, Category category, ArrayList checkboxes) {
		this.activity = activity;
		this.allCheckBox = allCheckBox;
		this.category = category;
		this.checkboxes = checkboxes;
	}

	@Override
	public void onClick(View v) {
		// The state is read from allCheckBox, which need not be the clicked view.
		boolean active = allCheckBox.isChecked();
		// Only the subcategories change here; the category's own stored state stays as it was.
		for (Object subcategory : category.getSubcategories()) {
			CategoryCheckListener.setActive(activity, category, (Category) subcategory, active);
		}
		// The checkboxes are only set to match; their states are already stored above.
		for (Object checkbox : checkboxes) {
			((CheckBox) checkbox).setChecked(active);
		}
	}
}
