/*
 * Five fields set once by the constructor and only read after that; ModuleInfo extends it and adds
 * series.
 */
package net.ixrivan.fensator.ui.model;

/**
 * A module as a cell of the tablet catalogue.
 */
public class RegionItem {
	private final int id;
	private final String name;
	private final String comment;
	private final String iconName;
	/**
	 * Fixed at construction, so a change of purchase state needs a new object.
	 */
	private final boolean purchased;

	public RegionItem(int id, String name, String comment, String iconName, boolean purchased) {
		this.id = id;
		this.name = name;
		this.comment = comment;
		this.iconName = iconName;
		this.purchased = purchased;
	}

	public final int getId() {
		return this.id;
	}

	public final String getName() {
		return this.name;
	}

	public final String getComment() {
		return this.comment;
	}

	public final String getIconName() {
		return this.iconName;
	}

	public final boolean isPurchased() {
		return this.purchased;
	}
}
