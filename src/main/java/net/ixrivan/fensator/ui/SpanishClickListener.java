/*
 * Passes the "es" code to the settings language listener.
 */
package net.ixrivan.fensator.ui;

/**
 * The labels show in Spanish.
 */
class SpanishClickListener extends LatinClickListener {

	SpanishClickListener(ReglagesActivity activity) {
		super(activity, "es");
	}
}
