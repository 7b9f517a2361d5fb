/*
 * A row listener in the structures menu that opens the submenu of the category stored as the row's
 * tag.
 */
package net.ixrivan.fensator.ui;

import android.view.View;

import net.ixrivan.fensator.ui.model.Category;

/**
 * A category of the structures menu with subcategories, as the row's tag: shows them.
 */
class SubcategoryClickListener implements View.OnClickListener {
	private final ImgRadioActivity activity;

	SubcategoryClickListener(ImgRadioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The tag must be a Category, or the cast throws.
		activity.showCategoryMenu((Category) v.getTag());
	}
}
