/*
 * Selects Japanese for the labels' names in the settings.
 */
package net.ixrivan.fensator.ui;

/**
 * The labels show in Japanese.
 */
class JapaneseClickListener extends LatinClickListener {

	JapaneseClickListener(ReglagesActivity activity) {
		super(activity, "ja");
	}
}
