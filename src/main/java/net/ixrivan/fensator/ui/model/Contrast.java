/*
 * A model of an image contrast that holds three strings, with the name used as its text form.
 */
package net.ixrivan.fensator.ui.model;

/**
 * A contrast of a series: its id and value name the folder of its images ("contraste_default":
 * the images of the bundle itself).
 */
public class Contrast {
	private final String id;
	private final String name;
	private final String value;

	public Contrast(String id, String name, String value) {
		this.id = id;
		this.name = name;
		this.value = value;
	}

	public final String getId() {
		return this.id;
	}

	public final String getName() {
		return this.name;
	}

	public final String getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		// Returns the name, so a list adapter that uses toString shows the display name.
		return this.name;
	}
}
