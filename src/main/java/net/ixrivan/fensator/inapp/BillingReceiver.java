/*
 * Turns billing broadcasts into commands for BillingService and copies their extras, so the
 * service gets the broadcast data unchanged.
 */
package net.ixrivan.fensator.inapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the Market's broadcasts to BillingService: a notification asks for the purchase
 * information, a purchase state change or an answer code is passed on as it is.
 */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Intent command = new Intent(context, BillingService.class);
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			// A notification carries only ids, so it becomes a request for purchase information
			// instead of being passed on.
			command.setAction("com.example.dungeons.GET_PURCHASE_INFORMATION");
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)
				|| "com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			command.setAction(action);
		} else {
			// Any other action is ignored and starts no service.
			return;
		}
		command.putExtras(intent);
		context.startService(command);
	}
}
