/*
 * A click listener for product rows. The product id from the row's tag is stored app-wide, any
 * home popup is closed, and then the details activity starts.
 */
package net.ixrivan.fensator.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.ixrivan.fensator.classes.IxrivanApp;

/**
 * A product, its id as the row's tag: shows its details.
 */
class ProductClickListener implements View.OnClickListener {
	private final Activity activity;

	ProductClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The id is stored app-wide because the details activity is started with no extras; the
		// tag must be a String or the cast throws.
		IxrivanApp.getInstance().setCurrentPackageInAppClicked((String) v.getTag());
		// Only the home screen has a purchase popup to close before leaving.
		if (activity instanceof HomeActivity) {
			((HomeActivity) activity).purchasePopup.dismiss();
		}
		activity.startActivity(new Intent(activity, InAppDetailsActivity.class));
	}
}
