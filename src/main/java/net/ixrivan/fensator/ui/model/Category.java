/*
 * A model of a category of labels. It holds its id, key, names, icon, the label ids it covers and
 * its subcategory list, plus a mutable active flag. The display name is resolved from the stored
 * names through PlistLoader on each call, so it follows the language chosen at the time.
 */
package net.ixrivan.fensator.ui.model;

import java.util.ArrayList;
import java.util.List;

import net.ixrivan.fensator.parser.PlistLoader;

/**
 * A category of labelled structures, shown or hidden as a whole or through its subcategories.
 */
public class Category {
	private final int id;
	private final String key;
	/**
	 * Kept as the raw plist value, so one field can hold a single string or a map of languages.
	 */
	private final Object names;
	private final String iconName;
	/**
	 * The list is kept as given, not copied.
	 */
	private final List<Integer> labelIds;
	private final ArrayList subcategories;
	/**
	 * The only mutable field; it is changed through setActive.
	 */
	private boolean active;

	/**
	 * @param names the name, or the names by language code as labels.plist gives them
	 * @param subcategories the LabelSubcategory objects
	 */
	public Category(int id, String key, Object names, String iconName, List<Integer> labelIds,
			ArrayList subcategories, boolean active) {
		this.id = id;
		this.key = key;
		this.names = names;
		this.iconName = iconName;
		this.labelIds = labelIds;
		this.subcategories = subcategories;
		this.active = active;
	}

	public final int getId() {
		return this.id;
	}

	public final String getKey() {
		return this.key;
	}

	/**
	 * The name in the chosen language.
	 */
	public final String getName() {
		// Resolved again on each call, so a language change shows with no rebuild.
		return PlistLoader.name(this.names);
	}

	public final String getIconName() {
		return this.iconName;
	}

	public final List<Integer> getLabelIds() {
		return this.labelIds;
	}

	public final boolean hasSubcategories() {
		// subcategories must not be null; an empty list means the category has none.
		return !this.subcategories.isEmpty();
	}

	public final ArrayList getSubcategories() {
		return this.subcategories;
	}

	public final boolean isActive() {
		return this.active;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}
}
