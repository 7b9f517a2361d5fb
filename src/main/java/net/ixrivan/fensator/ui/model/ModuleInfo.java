/*
 * Adds an array of series to a RegionItem and derives counts from that array.
 */
package net.ixrivan.fensator.ui.model;

/**
 * A module of the catalogue with its series.
 */
public class ModuleInfo extends RegionItem {
	private final Serie[] series;

	public ModuleInfo(int id, String name, String comment, String iconName, boolean purchased, Serie[] series) {
		super(id, name, comment, iconName, purchased);
		this.series = series;
	}

	public final Serie[] getSeries() {
		return this.series;
	}

	public final int getSeriesCount() {
		return this.series.length;
	}

	/**
	 * Number of images of all its series.
	 */
	public final int getImageCount() {
		// Sums each series' own count: series of 20 and 35 images give 55, and an empty array
		// gives 0.
		int count = 0;
		for (Serie serie : this.series) {
			count += serie.getImageCount();
		}
		return count;
	}
}
