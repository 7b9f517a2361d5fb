/*
 * Selects Spanish ("es") for the labels of the viewer.
 */
package net.ixrivan.fensator.ui;

/**
 * The labels of the viewer show in Spanish.
 */
class EspanolLangClickListener extends LatinLangClickListener {

	EspanolLangClickListener(ImgRadioActivity activity) {
		super(activity, "es");
	}
}
