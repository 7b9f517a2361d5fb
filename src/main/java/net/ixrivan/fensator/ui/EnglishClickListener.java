/*
 * Selects English for the labels' names in the settings.
 */
package net.ixrivan.fensator.ui;

/**
 * The labels show in English.
 */
class EnglishClickListener extends LatinClickListener {

	EnglishClickListener(ReglagesActivity activity) {
		super(activity, "en");
	}
}
