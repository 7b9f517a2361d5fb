/*
 * Holds a category key and a folder name fixed at construction, plus a displayed flag that callers
 * toggle through setDisplayed.
 */
package net.ixrivan.fensator.ui.model;

/**
 * A label layer: the folder of its PNG images and the key of the category it belongs to.
 */
public class ImageGroup {
	private final String categoryKey;
	private final String folder;
	/**
	 * Starts true, so every new group is shown until set otherwise.
	 */
	private boolean displayed = true;

	public ImageGroup(String categoryKey, String folder) {
		this.categoryKey = categoryKey;
		this.folder = folder;
	}

	public final String getCategoryKey() {
		return this.categoryKey;
	}

	public final String getFolder() {
		return this.folder;
	}

	public final boolean isDisplayed() {
		return this.displayed;
	}

	public final void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}
}
