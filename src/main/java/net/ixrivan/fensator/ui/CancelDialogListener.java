/*
 * The button of the message saying a module is not available: it only closes the dialog.
 */
package net.ixrivan.fensator.ui;

import android.content.DialogInterface;

/**
 * Closes the module not available message.
 */
class CancelDialogListener implements DialogInterface.OnClickListener {

	CancelDialogListener(ImgRadioActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
