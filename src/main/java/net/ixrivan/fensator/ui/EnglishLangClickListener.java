/*
 * Selects English for the labels of the viewer.
 */
package net.ixrivan.fensator.ui;

/**
 * The labels of the viewer show in English.
 */
class EnglishLangClickListener extends LatinLangClickListener {

	EnglishLangClickListener(ImgRadioActivity activity) {
		super(activity, "en");
	}
}
