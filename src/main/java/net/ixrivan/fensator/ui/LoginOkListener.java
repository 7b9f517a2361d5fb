/*
 * Handles OK on the login dialog. It stores the "remember" choice along with the typed login and
 * password when remembering, or blanks when not. It then keeps both on the activity and starts the
 * login with them.
 */
package net.ixrivan.fensator.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Sends the login typed, after keeping it for the next time when the user asks to.
 */
class LoginOkListener implements DialogInterface.OnClickListener {
	private final HomeActivity activity;
	private final EditText login;
	private final EditText password;
	private final CheckBox remember;
	private final SharedPreferences.Editor editor;

	LoginOkListener(HomeActivity activity, EditText login, EditText password, CheckBox remember,
			SharedPreferences.Editor editor) {
		this.activity = activity;
		this.login = login;
		this.password = password;
		this.remember = remember;
		this.editor = editor;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String userLogin = login.getText().toString();
		String userPassword = password.getText().toString();
		editor.putBoolean("remember", remember.isChecked());
		// With "remember" unchecked, the stored login and password are overwritten with empty
		// strings, so older saved values do not remain.
		editor.putString("login", remember.isChecked() ? userLogin : "");
		editor.putString("mdp", remember.isChecked() ? userPassword : "");
		// commit() writes synchronously, so the stored values are in place before the login
		// starts.
		editor.commit();
		// These are kept on the activity whether remembered or not, so the current session has
		// them.
		activity.lastLogin = userLogin;
		activity.lastPassword = userPassword;
		activity.startLogin(userLogin, userPassword);
	}
}
