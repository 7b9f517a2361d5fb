/*
 * Selects French ("fr") for the labels of the viewer.
 */
package net.ixrivan.fensator.ui;

/**
 * The labels of the viewer show in French.
 */
class FrancaisLangClickListener extends LatinLangClickListener {

	FrancaisLangClickListener(ImgRadioActivity activity) {
		super(activity, "fr");
	}
}
