/*
 * Checks signed purchase data; as written it turns down every input.
 */
package net.ixrivan.fensator.inapp;

import android.util.Log;

import java.util.ArrayList;

/**
 * Checks the Market's signature of purchase data before any purchase is taken.
 */
public class PurchaseVerifier {

	/**
	 * Returns the purchases of the signed data, or null when the signature does not check. The
	 * Market public key of the app is not in this tree, so no signature checks: null for any data,
	 * and no purchase passes.
	 */
	public static ArrayList<PurchaseInfo> verify(String signedData, String signature) {
		// A warning is logged on every call, whatever the data and signature.
		Log.w("PurchaseVerifier", "No key to check the purchase signature: purchase refused");
		return null;
	}
}
