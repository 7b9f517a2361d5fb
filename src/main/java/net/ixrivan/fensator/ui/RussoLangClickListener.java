/*
 * Passes the "ru" code to the viewer's language listener; nothing else differs.
 */
package net.ixrivan.fensator.ui;

/**
 * The labels of the viewer show in Russian.
 */
class RussoLangClickListener extends LatinLangClickListener {

	RussoLangClickListener(ImgRadioActivity activity) {
		super(activity, "ru");
	}
}
