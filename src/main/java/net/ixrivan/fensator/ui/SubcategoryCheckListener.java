package net.ixrivan.fensator.ui;

import android.view.View;
import android.widget.CheckBox;

import net.ixrivan.fensator.ui.model.Category;

/**
 * The checkbox of a subcategory in the settings, its index as the tag: shows or hides it.
 */
class SubcategoryCheckListener implements View.OnClickListener {
	private final ReglagesActivity activity;
	private final Category category;
	private final CheckBox allCheckBox;

	SubcategoryCheckListener(ReglagesActivity activity, Category category, CheckBox allCheckBox) {
		this.activity = activity;
		this.category = category;
		this.allCheckBox = allCheckBox;
	}

	@Override
	public void onClick(View v) {
		CategoryCheckListener.setActive(activity, category,
				(Category) category.getSubcategories().get((Integer) v.getTag()), ((CheckBox) v).isChecked());
		allCheckBox.setChecked(CategoryCheckListener.allSubcategoriesActive(category));
		activity.refreshActiveAllCheckbox();
	}
}
