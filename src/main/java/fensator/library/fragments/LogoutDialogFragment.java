/*
 * Shows a non-cancelable, indeterminate progress dialog while a background task logs the user out,
 * then dismisses the dialog and tells the host activity that the license changed. The fragment is
 * retained across activity recreation, and the task reaches it only through a weak reference, so
 * the task can finish after the fragment is gone without keeping it alive. Showing the dialog does
 * not start the logout; the host must call startLogout.
 */
package fensator.library.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatDialogFragment;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;
import fensator.library.session.UserSession;

import java.lang.ref.WeakReference;

/**
 * Dialog fragment to present logout UI
 */
public class LogoutDialogFragment extends AppCompatDialogFragment {

	private LogoutTask logoutTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Retaining the instance keeps this fragment, and its logoutTask field, alive when the
		// activity is recreated.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedState) {
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(getString(R.string.logout_activity_title));
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		// Both the dialog and the fragment are made non-cancelable, so back presses and outside
		// touches cannot close it while logout runs.
		setCancelable(false);
		return progressDialog;
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		if (dialog != null && getRetainInstance()) {
			// For a retained fragment, the dismiss message would close the dialog when its view is
			// torn down on recreation; clearing it keeps the dialog showing.
			dialog.setDismissMessage(null);
		}
		super.onDestroyView();
	}

	public void startLogout() {
		logoutTask = new LogoutTask(this);
		logoutTask.execute();
	}

	/**
	 * Logs out in the background, then dismisses the dialog and notifies the host activity
	 */
	protected static class LogoutTask extends AsyncTask<Void, Void, Void> {

		protected WeakReference<DialogFragment> fragmentRef = null;

		public LogoutTask(DialogFragment dialogFragment) {
			this.fragmentRef = new WeakReference<>(dialogFragment);
		}

		@Override
		protected Void doInBackground(Void... parameters) {
			// Runs on a worker thread: it records the analytics events first, then ends the
			// session.
			FensaTorApplication.getAnalytics().trackEvent("User", "Logout", null, null, "None", null);
			FensaTorApplication.getAnalytics().logEvent("Logout success", null, null);
			UserSession.logout(false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onLogoutFinished(result);
		}

		protected void onLogoutFinished(Void result) {
			if (fragmentRef.get() != null) {
				// Allowing state loss lets the dismiss succeed even if the task finishes after the
				// activity saved its state.
				fragmentRef.get().dismissAllowingStateLoss();
				FragmentActivity activity = fragmentRef.get().getActivity();
				if (activity != null && activity instanceof UserSession.LoginCallback) {
					((UserSession.LoginCallback) activity).onLicenseChanged(UserSession.LoginSource.LOGOUT, true);
				}
			}
		}
	}

}
