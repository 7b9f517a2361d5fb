/*
 * Passes the "pt" code to the settings language listener.
 */
package net.ixrivan.fensator.ui;

/**
 * The labels show in Portuguese.
 */
class PortugueseClickListener extends LatinClickListener {

	PortugueseClickListener(ReglagesActivity activity) {
		super(activity, "pt");
	}
}
