/*
 * Base of the billing requests. execute tries to send at once through the shared connection kept
 * in BillingService, and otherwise binds and queues the request there. Subclasses build their
 * Bundle with request, send it with send and return the request id; that id links the later answer
 * to onResponse through BillingService.requestsById.
 */
package net.ixrivan.fensator.inapp;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.security.SecureRandom;

/**
 * A request to the Market billing service, sent at once when the Market is connected, else queued
 * until BillingService connects.
 */
abstract class BillingRequest {
	private static final String TAG = "BillingRequest";
	final BillingService service;
	/**
	 * The service start id this request belongs to, or -1 for requests not started by a command.
	 */
	private final int startId;

	BillingRequest(BillingService service, int startId) {
		this.service = service;
		this.startId = startId;
	}

	final int getStartId() {
		return startId;
	}

	/**
	 * Sends the request, or binds to the Market and queues it; false when the Market cannot be
	 * bound.
	 */
	final boolean execute() {
		if (isReady()) {
			return true;
		}
		// The request is queued only when binding starts; running the queue once connected is left
		// to BillingService.
		if (service.bindToMarket()) {
			BillingService.pendingRequests.add(this);
			return true;
		}
		return false;
	}

	/**
	 * Sends the request when the Market is connected: false when it is not and the request must
	 * wait.
	 */
	final boolean isReady() {
		if (BillingService.marketService != null) {
			try {
				long requestId = run();
				if (requestId >= 0) {
					// A negative id, the default when the reply has none, is not recorded, so
					// onResponse never runs for that request.
					BillingService.requestsById.put(requestId, this);
				}
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "Market billing service lost : " + e);
				// Clearing the connection returns false, so execute binds again and queues the
				// request to be retried.
				BillingService.marketService = null;
			}
		}
		return false;
	}

	/**
	 * Sends the request and returns the id of the answer to come, -1 when none comes.
	 */
	abstract long run() throws RemoteException;

	/**
	 * The answer to come has arrived.
	 */
	void onResponse(ResponseCode responseCode) {
		Log.i(TAG, getClass().getSimpleName() + " : " + responseCode);
	}

	final Bundle request(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", service.getPackageName());
		return request;
	}

	final Bundle send(Bundle request) throws RemoteException {
		Bundle response = BillingService.marketService.sendBillingRequest(request);
		Log.i(TAG, request.getString("BILLING_REQUEST") + " : " + ResponseCode.fromInt(response.getInt("RESPONSE_CODE")));
		return response;
	}

	static long nonce() {
		return new SecureRandom().nextLong();
	}
}
