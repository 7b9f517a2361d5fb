/*
 * Builds a Category whose sixth argument is always a new empty list, while every other argument
 * passes straight through.
 */
package net.ixrivan.fensator.ui.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A subcategory of a category: it has no subcategories of its own.
 */
public class LabelSubcategory extends Category {

	public LabelSubcategory(int id, String key, Object names, String iconName, List<Integer> labelIds, boolean active) {
		super(id, key, names, iconName, labelIds, new ArrayList(), active);
	}
}
