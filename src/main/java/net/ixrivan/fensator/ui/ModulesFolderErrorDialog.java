/*
 * Inherits all its behaviour from the images folder error dialog; only the class name differs
 * here.
 */
package net.ixrivan.fensator.ui;

/**
 * The old modules folder could not be deleted: tells the user while the startup goes on.
 */
class ModulesFolderErrorDialog extends ImagesFolderErrorDialog {

	ModulesFolderErrorDialog(SplashScreenActivity activity) {
		super(activity);
	}
}
