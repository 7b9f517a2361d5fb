/*
 * Handles the button a user presses when choosing to get a missing module. It returns to
 * HomeActivity and asks it to open the products to buy.
 */
package net.ixrivan.fensator.ui;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * The user will get the module: back to the catalogue, which opens the products to buy.
 */
class ContinueDialogListener implements DialogInterface.OnClickListener {
	private final ImgRadioActivity activity;

	ContinueDialogListener(ImgRadioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above HomeActivity when it is already in
		// the back stack. The "openInApp" extra is what tells it to open the purchase list.
		activity.startActivity(new Intent(activity, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("openInApp", true));
	}
}
