/*
 * Maps the billing service's integer codes to names by ordinal.
 */
package net.ixrivan.fensator.inapp;

/**
 * Answer codes of the Market billing service, in the order of their values.
 */
public enum ResponseCode {
	RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE,
	RESULT_DEVELOPER_ERROR, RESULT_ERROR;

	/**
	 * The code of this value; RESULT_ERROR for an unknown value.
	 */
	public static ResponseCode fromInt(int value) {
		ResponseCode[] values = ResponseCode.values();
		// Example: 3 gives RESULT_BILLING_UNAVAILABLE, while -1 or 7 lie outside 0 to 6 and give
		// RESULT_ERROR.
		return (value < 0 || value >= values.length) ? RESULT_ERROR : values[value];
	}
}
