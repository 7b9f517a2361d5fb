/*
 * NotificationTask records only PURCHASED as bought.
 */
package net.ixrivan.fensator.inapp;

/**
 * State of a product in the Market, in the order of their values.
 */
public enum PurchaseState {
	PURCHASED, CANCELED, REFUNDED
}
