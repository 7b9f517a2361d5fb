/*
 * Listens to billing events for the catalogue. A purchase state change reloads the in-app data on
 * the handler's thread and then refreshes the module icons. A successful restore of transactions
 * is remembered in the default shared preferences.
 */
package net.ixrivan.fensator.ui;

import android.os.Handler;
import android.preference.PreferenceManager;

import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.database.InAppManager;
import net.ixrivan.fensator.inapp.BillingHelper;
import net.ixrivan.fensator.inapp.PurchaseState;
import net.ixrivan.fensator.inapp.ResponseCode;

/**
 * The catalogue's billing observer: a product bought or not changes the modules' icons; restored
 * purchases are not asked for again.
 */
class BillingObserver implements BillingHelper.Observer {
	private final HomeActivity activity;
	private final Handler handler;

	BillingObserver(HomeActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public void onPurchaseStateChange(PurchaseState purchaseState, String productId) {
		// The reload is posted to the handler, so it runs on the handler's thread rather than on
		// the thread that delivered the billing callback.
		handler.post(new Runnable() {
			@Override
			public void run() {
				InAppManager inAppManager = new InAppManager(activity);
				inAppManager.open();
				// When online, the groups are reloaded for the current region; when offline, the
				// modules are reloaded instead.
				if (IxrivanApp.getInstance().isOnline()) {
					inAppManager.loadGroups(IxrivanApp.getInstance().getRegion());
				} else {
					inAppManager.loadModules();
				}
				// The manager is closed before the icons are refreshed, so refreshIcons reads data
				// that is already written.
				inAppManager.close();
				activity.refreshIcons();
			}
		});
	}

	@Override
	public void onRestoreTransactionsResponse(ResponseCode responseCode) {
		// Only RESULT_OK sets "restore_done_3"; with any other code the flag stays unset.
		if (responseCode == ResponseCode.RESULT_OK) {
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("restore_done_3", true).commit();
		}
	}
}
