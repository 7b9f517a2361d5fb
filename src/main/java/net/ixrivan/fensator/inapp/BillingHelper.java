/*
 * Holds one observer in a static field and forwards billing callbacks to it; register replaces any
 * earlier observer and unregister clears it. Every method synchronizes on the class, so a callback
 * runs while the lock is held and cannot overlap a register or unregister.
 */
package net.ixrivan.fensator.inapp;

/**
 * Passes the Market's answers to the observer registered, the screen shown.
 */
public class BillingHelper {

	/**
	 * Called on the thread the answer comes on.
	 */
	public interface Observer {
		void onPurchaseStateChange(PurchaseState purchaseState, String productId);

		void onRestoreTransactionsResponse(ResponseCode responseCode);
	}

	/**
	 * While this is null, answers are dropped, not queued.
	 */
	private static Observer observer;

	public static synchronized void register(Observer newObserver) {
		observer = newObserver;
	}

	public static synchronized void unregister() {
		observer = null;
	}

	static synchronized void purchaseStateChanged(PurchaseState purchaseState, String productId) {
		if (observer != null) {
			observer.onPurchaseStateChange(purchaseState, productId);
		}
	}

	static synchronized void restoreTransactionsResponse(ResponseCode responseCode) {
		if (observer != null) {
			observer.onRestoreTransactionsResponse(responseCode);
		}
	}
}
