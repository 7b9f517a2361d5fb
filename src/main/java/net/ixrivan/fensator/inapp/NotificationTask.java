/*
 * Maps a billing product id to a catalogue product id, stores the bought flag, then notifies the
 * registered observer.
 */
package net.ixrivan.fensator.inapp;

import android.content.Context;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.database.InAppManager;

/**
 * Records the new state of a product, bought or not, and tells the screen shown. The Market names
 * the products by the SKUs of the strings inapp_headneck, inapp_tap and inapp_msk: they are the
 * products 002, 003 and 004.
 */
public class NotificationTask implements Runnable {
	private final PurchaseState purchaseState;
	private final Context context;
	private final String productId;

	public NotificationTask(PurchaseState purchaseState, Context context, String productId, long purchaseTime,
			String developerPayload) {
		this.purchaseState = purchaseState;
		this.context = context;
		this.productId = productId;
	}

	@Override
	public void run() {
		// A product id that matches none of the three strings is stored as it is.
		String id = productId;
		if (productId.equals(context.getString(R.string.inapp_headneck))) {
			id = "002";
		} else if (productId.equals(context.getString(R.string.inapp_tap))) {
			id = "003";
		} else if (productId.equals(context.getString(R.string.inapp_msk))) {
			id = "004";
		}
		InAppManager inAppManager = new InAppManager(context);
		inAppManager.open();
		// Only PURCHASED counts as bought; CANCELED and REFUNDED clear the flag.
		inAppManager.setPurchased(id, purchaseState == PurchaseState.PURCHASED);
		inAppManager.close();
		// This runs after the synchronous commit, so an observer reading isPurchased sees the new
		// state.
		BillingHelper.purchaseStateChanged(purchaseState, id);
	}
}
