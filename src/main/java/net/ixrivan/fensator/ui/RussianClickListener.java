/*
 * Passes the "ru" code to the settings language listener.
 */
package net.ixrivan.fensator.ui;

/**
 * The labels show in Russian.
 */
class RussianClickListener extends LatinClickListener {

	RussianClickListener(ReglagesActivity activity) {
		super(activity, "ru");
	}
}
