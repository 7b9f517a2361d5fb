/*
 * Reuses its parent's click handling unchanged; only the class name differs.
 */
package net.ixrivan.fensator.ui;

/**
 * Closes the message about the Market's internal error.
 */
class MarketCancelListener extends MarketCloseListener {

	MarketCancelListener(HomeActivity activity) {
		super(activity);
	}
}
