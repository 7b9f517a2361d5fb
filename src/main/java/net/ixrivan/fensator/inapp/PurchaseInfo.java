/*
 * A plain holder with public fields and no checks, so any field may be unset.
 */
package net.ixrivan.fensator.inapp;

/**
 * A purchase of the signed data the Market sends.
 */
public class PurchaseInfo {
	public String notificationId;
	public PurchaseState purchaseState;
	public String productId;
	public long purchaseTime;
	public String developerPayload;
}
