/*
 * Adds one step after the parent's click handling: the global all-categories checkbox in the
 * settings is recomputed.
 */
package net.ixrivan.fensator.ui;

import android.view.View;
import android.widget.CheckBox;

import net.ixrivan.fensator.ui.model.Category;

/**
 * The checkbox of a subcategory in the settings, its index as the tag: shows or hides it, as in
 * the structures menu, and the settings' checkbox of all categories follows.
 */
class SubcategoryCheckListener extends ItemCheckClickListener {
	private final ReglagesActivity activity;

	SubcategoryCheckListener(ReglagesActivity activity, Category category, CheckBox allCheckBox) {
		super(activity, category, allCheckBox);
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The parent updates the subcategory first, so the refresh below sees its new state.
		super.onClick(v);
		activity.refreshActiveAllCheckbox();
	}
}
