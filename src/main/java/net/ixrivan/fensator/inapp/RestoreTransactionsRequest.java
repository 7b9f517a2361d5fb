/*
 * Asks the billing service for every product bought; those products arrive later as purchase state
 * changes.
 */
package net.ixrivan.fensator.inapp;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Asks the Market for the products bought; they come as purchase state changes.
 */
class RestoreTransactionsRequest extends BillingRequest {

	RestoreTransactionsRequest(BillingService service) {
		super(service, -1);
	}

	@Override
	long run() throws RemoteException {
		Bundle request = request("RESTORE_TRANSACTIONS");
		request.putLong("NONCE", nonce());
		return send(request).getLong("REQUEST_ID", -1);
	}

	@Override
	void onResponse(ResponseCode responseCode) {
		super.onResponse(responseCode);
		// Forwards the code to the observer after the base class has logged it.
		BillingHelper.restoreTransactionsResponse(responseCode);
	}
}
