/*
 * Mutable holder that callers fill through public setters; ActionPopup reads it back through
 * package-private getters when it builds the row.
 */
package net.ixrivan.fensator.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * An entry of an ActionPopup: a title with an icon and a click listener, or a view of its own.
 */
public class ActionItem {
	private String title;
	private Drawable icon;
	private View.OnClickListener onClickListener;
	private View view;

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public final void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * Shows this view as the entry, instead of the title and icon.
	 */
	public final void setView(View view) {
		this.view = view;
	}

	/**
	 * Package-private, so only classes of this package, such as ActionPopup, can read an item's
	 * fields.
	 */
	final String getTitle() {
		return this.title;
	}

	final Drawable getIcon() {
		return this.icon;
	}

	final View.OnClickListener getOnClickListener() {
		return this.onClickListener;
	}

	/**
	 * When non-null, ActionPopup adds this view as the row and still attaches the click listener
	 * to it.
	 */
	final View getView() {
		return this.view;
	}
}
