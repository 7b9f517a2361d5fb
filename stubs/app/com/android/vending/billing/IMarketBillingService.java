package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Billing stand-in for the Android Market's billing service, which the older screens' in-app
 * products (net.ixrivan.fensator.inapp) bind to: no Market is rebuilt here, and it answers unpaid.
 * Billing is supported, a purchase ends with RESULT_BILLING_UNAVAILABLE and no buy page, and the
 * other requests are accepted; no purchase is ever notified, so nothing is bought. Only a test's
 * own call may set a purchase (InAppManager.setPurchased). No key is held and nothing is signed.
 */
public interface IMarketBillingService {

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	class Stub {

		/**
		 * The stand-in, whatever the binder.
		 */
		public static IMarketBillingService asInterface(IBinder binder) {
			// An AIDL-generated asInterface returns null for a null binder; this one always
			// returns a new object with its own request-id counter.
			return new IMarketBillingService() {
				private long lastRequestId;

				@Override
				public synchronized Bundle sendBillingRequest(Bundle request) {
					String method = request.getString("BILLING_REQUEST");
					Bundle response = new Bundle();
					// Codes: 0 RESULT_OK, 3 RESULT_BILLING_UNAVAILABLE.
					response.putInt("RESPONSE_CODE", "REQUEST_PURCHASE".equals(method) ? 3 : 0);
					if (!"CHECK_BILLING_SUPPORTED".equals(method) && !"REQUEST_PURCHASE".equals(method)) {
						response.putLong("REQUEST_ID", ++lastRequestId);
					}
					return response;
				}
			};
		}
	}
}
