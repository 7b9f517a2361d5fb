/*
 * Sends a check of whether billing is supported; send only logs the reply.
 */
package net.ixrivan.fensator.inapp;

import android.os.RemoteException;

/**
 * Asks the Market whether in-app billing is supported.
 */
class CheckBillingRequest extends BillingRequest {

	CheckBillingRequest(BillingService service) {
		super(service, -1);
	}

	@Override
	long run() throws RemoteException {
		send(request("CHECK_BILLING_SUPPORTED"));
		// No id is returned, so no later answer is matched to this request.
		return -1;
	}
}
