/*
 * An immutable value carried in a progress Message's obj from the startup thread to the splash
 * handler, which reads the three fields.
 */
package net.ixrivan.fensator.ui;

/**
 * Progress of the startup for the splash's progress dialog; an empty title or message leaves the
 * one shown.
 */
class ProgressMessage {
	final String title;
	final String message;
	final int progress;

	ProgressMessage(SplashScreenActivity activity, String title, String message, int progress) {
		this.title = title;
		this.message = message;
		this.progress = progress;
	}
}
