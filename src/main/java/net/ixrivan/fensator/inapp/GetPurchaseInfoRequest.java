/*
 * Asks for the purchase data of the given notification ids; that data arrives later as a
 * broadcast, not in this reply.
 */
package net.ixrivan.fensator.inapp;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Asks the Market for the purchases of notifications; they come as purchase state changes.
 */
class GetPurchaseInfoRequest extends BillingRequest {
	private final String[] notifyIds;

	GetPurchaseInfoRequest(BillingService service, int startId, String[] notifyIds) {
		super(service, startId);
		this.notifyIds = notifyIds;
	}

	@Override
	long run() throws RemoteException {
		Bundle request = request("GET_PURCHASE_INFORMATION");
		// A new random nonce is drawn on every run, so a retried request carries a different one.
		request.putLong("NONCE", nonce());
		request.putStringArray("NOTIFY_IDS", notifyIds);
		return send(request).getLong("REQUEST_ID", -1);
	}
}
