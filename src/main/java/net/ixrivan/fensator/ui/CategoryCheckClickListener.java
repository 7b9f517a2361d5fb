/*
 * Handles the checkbox of one category in the structures menu. The checkbox's Integer tag indexes
 * activity.categories, and that category is shown or hidden and its state stored.
 */
package net.ixrivan.fensator.ui;

import android.view.View;
import android.widget.CheckBox;

/**
 * The checkbox of a category of the structures menu, its index as the tag: shows or hides it.
 */
class CategoryCheckClickListener implements View.OnClickListener {
	private final ImgRadioActivity activity;

	CategoryCheckClickListener(ImgRadioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// A null subcategory makes setActive change and store the category itself.
		CategoryCheckListener.setActive(activity, activity.categories[(Integer) v.getTag()], null,
				((CheckBox) v).isChecked());
		// The "all" checkbox is brought back in line after this one category changed.
		activity.updateActiveAllCheckbox();
	}
}
