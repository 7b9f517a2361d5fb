/*
 * Sends the notification ids back to the billing service to mark them as received.
 */
package net.ixrivan.fensator.inapp;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Tells the Market that purchase notifications were received.
 */
class ConfirmNotificationsRequest extends BillingRequest {
	private final String[] notifyIds;

	ConfirmNotificationsRequest(BillingService service, int startId, String[] notifyIds) {
		super(service, startId);
		this.notifyIds = notifyIds;
	}

	@Override
	long run() throws RemoteException {
		Bundle request = request("CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", notifyIds);
		// Returns -1 when the reply has no REQUEST_ID, which leaves the request unrecorded.
		return send(request).getLong("REQUEST_ID", -1);
	}
}
