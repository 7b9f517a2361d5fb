/*
 * Value holder whose constructor fixes an id, a key, two names, a colour string and an x, y point,
 * each returned unchanged by its getter; only the left flag can change after construction.
 */
package net.ixrivan.fensator.ui.model;

/**
 * A labelled structure, with its point on one image when it comes from an image's labels.
 */
public class IndexEntry {
	private final int id;
	private final String key;
	private final String name;
	private final String label;
	private final String color;
	/**
	 * The coordinates are stored as given; no range or bounds check is made here.
	 */
	private final float x;
	private final float y;
	private boolean left;

	/**
	 * @param name the name in the chosen language
	 * @param label the Latin name
	 * @param color "RRGGBB"
	 */
	public IndexEntry(int id, String key, String name, String label, String color, float x, float y) {
		this.id = id;
		this.key = key;
		this.name = name;
		this.label = label;
		// The colour is kept as the string passed in, not parsed.
		this.color = color;
		this.x = x;
		this.y = y;
	}

	public final int getId() {
		return this.id;
	}

	public final String getKey() {
		return this.key;
	}

	public final String getName() {
		return this.name;
	}

	public final String getLabel() {
		return this.label;
	}

	public final String getColor() {
		return this.color;
	}

	public final float getX() {
		return this.x;
	}

	public final float getY() {
		return this.y;
	}

	/**
	 * Whether the legend row of the label is on the left.
	 */
	public final void setLeft(boolean left) {
		this.left = left;
	}
}
