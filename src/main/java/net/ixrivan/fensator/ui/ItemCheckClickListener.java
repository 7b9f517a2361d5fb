/*
 * Handles the checkbox of one subcategory in a category's menu. The checkbox's Integer tag indexes
 * the category's subcategory list; that subcategory is shown or hidden and stored, and the "all"
 * box is updated.
 */
package net.ixrivan.fensator.ui;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import net.ixrivan.fensator.ui.model.Category;

/**
 * The checkbox of a subcategory in the structures menu, its index as the tag: shows or hides it.
 */
class ItemCheckClickListener implements View.OnClickListener {
	private final Context context;
	private final Category category;
	private final CheckBox allCheckBox;

	ItemCheckClickListener(Context context, Category category, CheckBox allCheckBox) {
		this.context = context;
		this.category = category;
		this.allCheckBox = allCheckBox;
	}

	@Override
	public void onClick(View v) {
		// The subcategory's state is stored under the pair of this category's id and the
		// subcategory's id.
		CategoryCheckListener.setActive(context, category,
				(Category) category.getSubcategories().get((Integer) v.getTag()), ((CheckBox) v).isChecked());
		// The "all" box ends up checked only when every subcategory is shown, so unchecking one
		// subcategory unchecks it too.
		allCheckBox.setChecked(CategoryCheckListener.allSubcategoriesActive(category));
	}
}
