/*
 * A thin forwarder: the login reply JSON goes straight to the activity's handler, and any
 * JSONException that handler throws reaches the caller.
 */
package net.ixrivan.fensator.ui;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server answered the login: its reply goes to the licence check.
 */
class OnLoginSuccess {
	private final HomeActivity activity;

	OnLoginSuccess(HomeActivity activity) {
		this.activity = activity;
	}

	final void onLoginResponse(JSONObject data) throws JSONException {
		activity.handleLoginResponse(data);
	}
}
