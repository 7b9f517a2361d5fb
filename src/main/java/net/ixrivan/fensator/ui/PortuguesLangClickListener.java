/*
 * Passes the "pt" code to the viewer's language listener; nothing else differs.
 */
package net.ixrivan.fensator.ui;

/**
 * The labels of the viewer show in Portuguese.
 */
class PortuguesLangClickListener extends LatinLangClickListener {

	PortuguesLangClickListener(ImgRadioActivity activity) {
		super(activity, "pt");
	}
}
