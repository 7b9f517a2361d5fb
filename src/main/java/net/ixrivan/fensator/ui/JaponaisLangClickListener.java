/*
 * Selects Japanese ("ja") for the labels of the viewer.
 */
package net.ixrivan.fensator.ui;

/**
 * The labels of the viewer show in Japanese.
 */
class JaponaisLangClickListener extends LatinLangClickListener {

	JaponaisLangClickListener(ImgRadioActivity activity) {
		super(activity, "ja");
	}
}
