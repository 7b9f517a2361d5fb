/*
 * A billing observer for the product details screen. It reacts only to a purchase of the product
 * stored as currently clicked, and hands the screen update to the handler's thread.
 */
package net.ixrivan.fensator.ui;

import android.os.Handler;

import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.inapp.BillingHelper;
import net.ixrivan.fensator.inapp.PurchaseState;
import net.ixrivan.fensator.inapp.ResponseCode;

/**
 * The product details' billing observer: the product shown bought shows as already purchased.
 */
class PurchaseObserver implements BillingHelper.Observer {
	private final InAppDetailsActivity activity;
	private final Handler handler;

	PurchaseObserver(InAppDetailsActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public void onPurchaseStateChange(PurchaseState purchaseState, String productId) {
		// Only a PURCHASED state for the product now shown counts; other states and other products
		// are ignored.
		if (purchaseState == PurchaseState.PURCHASED
				&& productId.equals(IxrivanApp.getInstance().getCurrentPackageInAppClicked())) {
			// The update is posted through the handler, so the activity is changed on the
			// handler's thread and not on the callback's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					activity.showAlreadyPurchased();
				}
			});
		}
	}

	@Override
	public void onRestoreTransactionsResponse(ResponseCode responseCode) {
	}
}
