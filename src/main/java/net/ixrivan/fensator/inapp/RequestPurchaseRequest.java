/*
 * Sends a purchase request for one product and launches the buy page from the reply.
 */
package net.ixrivan.fensator.inapp;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

/**
 * Asks the Market to buy a product and opens the buy page it gives.
 */
class RequestPurchaseRequest extends BillingRequest {
	private final String productId;

	RequestPurchaseRequest(BillingService service, String productId) {
		super(service, -1);
		this.productId = productId;
	}

	@Override
	long run() throws RemoteException {
		Bundle request = request("REQUEST_PURCHASE");
		request.putString("ITEM_ID", productId);
		Bundle response = send(request);
		// If the reply has no buy page, nothing is shown, but the request id is still returned.
		PendingIntent buyPage = response.getParcelable("PURCHASE_INTENT");
		if (buyPage != null) {
			try {
				// An empty fill-in intent and zero flags start the page exactly as given.
				service.startIntentSender(buyPage.getIntentSender(), new Intent(), 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				Log.e("RequestPurchaseRequest", "Buy page : " + e);
			}
		}
		// A failed launch is only logged, and the id is returned either way.
		return response.getLong("REQUEST_ID", -1);
	}
}
