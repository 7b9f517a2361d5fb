/*
 * Builds server addresses from a configurable base and gives the device id sent with a login.
 */
package net.ixrivan.fensator.network;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * Addresses of the server (the setting "server_address", by default the site's own) and the
 * device id the licence is bound to.
 */
public class LoginUtils {

	private static String serverAddress(Context context) {
		// Paths are appended to the base with no separator, so a custom setting must end with a
		// slash; a base ending in "/" then gives ".../modules".
		return PreferenceManager.getDefaultSharedPreferences(context).getString("server_address",
				"https://www.vendor.example/");
	}

	/**
	 * Address of the list of modules: {"modules":[{"name","version","url"}]}.
	 */
	public static String getModulesUrl(Context context) {
		return serverAddress(context) + "modules";
	}

	public static String getDeviceId(Context context) {
		// The id is read from the secure settings again on every call.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Address of the login with the user's login and password and the device id.
	 */
	public static String buildLoginParams(String login, String password, Context context) {
		// appendQueryParameter encodes each value, so spaces or an & in the login or password do
		// not break the query.
		return Uri.parse(serverAddress(context) + "login").buildUpon().appendQueryParameter("login", login)
				.appendQueryParameter("password", password).appendQueryParameter("device", getDeviceId(context))
				.build().toString();
	}
}
