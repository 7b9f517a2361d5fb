/*
 * Immutable description of a series: id, name, icon, image count and bundle name, all set by the
 * constructor and only read after that.
 */
package net.ixrivan.fensator.ui.model;

/**
 * A series of a module: a stack of numbered images kept in its own bundle.
 */
public class Serie {
	private final int id;
	private final String name;
	private final String iconName;
	/**
	 * A stored number, not counted from the bundle's files; ModuleInfo.getImageCount sums these
	 * values over a module's series.
	 */
	private final int imageCount;
	private final String bundleName;

	public Serie(int id, String name, String iconName, int imageCount, String bundleName) {
		this.id = id;
		this.name = name;
		this.iconName = iconName;
		this.imageCount = imageCount;
		this.bundleName = bundleName;
	}

	public final int getId() {
		return this.id;
	}

	public final String getName() {
		return this.name;
	}

	public final String getIconName() {
		return this.iconName;
	}

	public final int getImageCount() {
		return this.imageCount;
	}

	/**
	 * Name of the bundle folder that holds the images and labels.plist of the series.
	 */
	public final String getBundleName() {
		return this.bundleName;
	}
}
