/*
 * Selects French for the labels' names in the settings.
 */
package net.ixrivan.fensator.ui;

/**
 * The labels show in French.
 */
class FrenchClickListener extends LatinClickListener {

	FrenchClickListener(ReglagesActivity activity) {
		super(activity, "fr");
	}
}
