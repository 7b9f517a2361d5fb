/*
 * Handles the category checkboxes of the settings screen. Its static helpers are shared by the
 * structures-menu listeners: setActive changes a category or subcategory and writes its state to
 * the matching store, and allSubcategoriesActive checks a category's subcategories.
 */
package net.ixrivan.fensator.ui;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import net.ixrivan.fensator.db.CategoryStateStore;
import net.ixrivan.fensator.db.SubcategoryStateStore;
import net.ixrivan.fensator.ui.model.Category;

/**
 * The checkbox of a category of the settings, its index as the tag: shows or hides the category.
 */
class CategoryCheckListener implements View.OnClickListener {
	private final ReglagesActivity activity;

	CategoryCheckListener(ReglagesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The checkbox's Integer tag is the category's index in activity.categories.
		setActive(activity, activity.categories[(Integer) v.getTag()], null, ((CheckBox) v).isChecked());
		activity.refreshActiveAllCheckbox();
	}

	/**
	 * Shows or hides the category, or its subcategory when one is given, and stores the state.
	 */
	static void setActive(Context context, Category category, Category subcategory, boolean active) {
		// States are stored as 1 or 0; PlistLoader reads them back as shown when they are nonzero.
		int state = active ? 1 : 0;
		if (subcategory == null) {
			category.setActive(active);
			// A store is opened and closed on every call, so each change is written at once and no
			// store stays open between clicks.
			CategoryStateStore store = new CategoryStateStore(context);
			store.open();
			// The category state is keyed by the category's id alone.
			store.setState(category.getId(), state);
			store.close();
		} else {
			subcategory.setActive(active);
			SubcategoryStateStore store = new SubcategoryStateStore(context);
			store.open();
			// The subcategory state is keyed by the parent category's id together with the
			// subcategory's id, matching how PlistLoader reads it.
			store.setState(category.getId(), subcategory.getId(), state);
			store.close();
		}
	}

	/**
	 * Returns true for a category with no subcategories, since there is nothing to fail the check.
	 */
	static boolean allSubcategoriesActive(Category category) {
		for (Object subcategory : category.getSubcategories()) {
			if (!((Category) subcategory).isActive()) {
				return false;
			}
		}
		return true;
	}
}
