/*
 * Handles a click on a settings row for a category with subcategories: the row's tag holds the
 * Category, and its subcategory dialog is built and shown.
 */
package net.ixrivan.fensator.ui;

import android.view.View;

import net.ixrivan.fensator.ui.model.Category;

/**
 * A category of the settings with subcategories, as the row's tag: shows them.
 */
class CategoryClickListener implements View.OnClickListener {
	private final ReglagesActivity activity;

	CategoryClickListener(ReglagesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// A new dialog is built on each click, so it always shows the category's current states.
		activity.buildSubcategoryDialog((Category) v.getTag()).show();
	}
}
