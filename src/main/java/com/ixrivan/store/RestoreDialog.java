/*
 * A retained dialog restores store purchases. It sets up billing in onCreate, and only when setup
 * succeeds does restorePurchases run on a worker thread. That thread loads the store inventory,
 * sends its access token to the server through WebGateway.login, and builds a message listing the
 * restored packs. Every outcome goes through showResult, which stores the result in pendingResult
 * and posts the text to the UI thread if the views exist. onStart shows a stored result again
 * after the view is re-created. Closing through dismissDialog notifies the activity's
 * LoginCallback unless the stored result failed.
 */
package com.ixrivan.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrivan.application.FensaTorGoogleApplication;
import com.ixrivan.billing.BillingHelper;
import com.ixrivan.billing.BillingHelper.BillingException;
import com.ixrivan.billing.BillingHelper.BillingResult;
import com.ixrivan.billing.BillingHelper.SetupListener;

import fensator.library.application.FensaTorApplication;
import fensator.library.session.PurchaseVerifier;
import fensator.library.session.UserSession;
import fensator.library.session.UserSession.LoginCallback;
import fensator.library.session.UserSession.LoginSource;
import fensator.library.webgateway.WebGateway;
import fensator.library.webgateway.WebGateway.ServerResult;

import java.io.IOException;

import net.ixrivan.fensator.R;

import org.json.JSONException;

public class RestoreDialog extends AppCompatDialogFragment {
	
	/**
	 * These views are assigned in onCreateView and stay null until then. showResult checks
	 * statusText for null before touching any of them.
	 */
	private TextView statusText;
    private RelativeLayout progressLayout;
	private ProgressBar progressBar;
	private LinearLayout buttonLayout;
	private Button cancelButton;
	private Button okButton;
	
	/**
	 * The fragment owns this helper. It is created in onCreate, and disposed and set to null
	 * either when setup fails or in onDestroy. canRestore treats null as "could not connect to
	 * store".
	 */
	private BillingHelper billing = null;
	
	/**
	 * Holds the last result passed to showResult with a message. It outlives view re-creation so
	 * onStart can show it again, and dismissDialog reads its success flag. It is written from the
	 * worker thread and read on the UI thread.
	 */
	ServerResult pendingResult = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keep it even after screen rotation
		this.setRetainInstance(true);
		
		this.billing = new BillingHelper(FensaTorApplication.getAppContext());
		// Setup finishes asynchronously, so restorePurchases is only reached from this callback,
		// after billing is ready.
		this.billing.startSetup(new SetupListener(){
			@Override
			public void onSetupFinished(BillingResult result) {
				// The success branch is empty on purpose: control falls through to
				// restorePurchases below.
				if (result.isSuccess()) {
	            } else {
	            	// Oh noes, there was a problem.
	            	FensaTorApplication.getAnalytics().logEvent("Play Store setup error: ["+result.getResponse()+"]:"+result.getMessage(), false, "None");
	            	try {
	            		RestoreDialog.this.billing.dispose();
	            	}
	    			catch (Exception e) { /* no need to log */ }
	    			// Clearing the field stops onDestroy from disposing the helper a second time.
	    			RestoreDialog.this.billing = null;
	            	ServerResult res = new ServerResult();
					res.success = false;
					res.message = "Couldn't initialise Google Play Store";
					// This path uses a literal message rather than a string resource.
					showResult(res);
					
	            	return;
	            }
				
				RestoreDialog.this.restorePurchases();
				
			}
		});
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
		View retval = inflater.inflate(R.layout.dialog_progress_bar, container);
		this.statusText = (TextView)retval.findViewById(R.id.statusText);
		this.progressLayout = (RelativeLayout)retval.findViewById(R.id.progressLayout);
		this.progressBar = (ProgressBar)retval.findViewById(R.id.progressBar);
		this.buttonLayout = (LinearLayout)retval.findViewById(R.id.buttonLayout);
		this.cancelButton = (Button)retval.findViewById(R.id.cancelButton);
		this.okButton = (Button)retval.findViewById(R.id.okButton);
		
		// Cancel and OK both go through dismissDialog, so either one can notify the activity.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
            }});
		
		// just close on OK click
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
            }});
		
		// The initial state is a spinner with the buttons hidden; showResult later swaps this for
		// an OK button.
		progressBar.setIndeterminate(true);
		buttonLayout.setVisibility(View.GONE);
		statusText.setText(R.string.please_wait);
		
		// Set the dialog title
		getDialog().setTitle(getString(R.string.restore_dialog_title));
		
		return retval;
	}
	

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dlg = super.onCreateDialog(savedInstanceState);
		// Both the dialog and the fragment are made non-cancelable, so back presses and outside
		// touches do not close it. Only the buttons do.
		dlg.setCancelable(false);
		this.setCancelable(false);
		return dlg;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// A result that arrived while no view existed was only stored. This applies it to the new
		// view.
		if (this.pendingResult != null) {
			// the result was set before we entered the onStart stage, show it
			this.showResult(this.pendingResult);
		}
	}
	
	@Override
	public void onDestroyView() {
		Dialog dlg = getDialog();
		
		// keep the retained dialog from being dismissed along with its view
		if (dlg != null && getRetainInstance()) {
			// Without clearing the dismiss message, destroying the view of a retained dialog on
			// rotation would dismiss the dialog.
			dlg.setDismissMessage(null);
		}
		
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Exceptions from dispose are ignored. The field is cleared so the helper is never used
		// after disposal.
		if (this.billing != null) {
			try {
        		this.billing.dispose();
        	}
			catch (Exception e) { /* no need to log */ }
			this.billing = null;
		}
		
		super.onDestroy();
	}

	/**
	 * Each path through the worker thread ends in exactly one showResult call, made either here or
	 * inside canRestore.
	 */
	public void restorePurchases() {
		// query the store and verify the purchases with the server on a worker thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				Context context = FensaTorApplication.getAppContext();
				ServerResult result = new ServerResult();
				
				// canRestore has already shown the reason it failed, so the thread just ends.
				if (!RestoreDialog.this.canRestore()) {
					return;
				}
				
				FensaTorGoogleApplication.InventoryResult inv = null;
			    try {
			         inv = FensaTorGoogleApplication.loadInventory(RestoreDialog.this.billing, true);
			    } catch (BillingException e) {
			    	result.success = false;
			    	result.message = context.getString(R.string.could_not_connect_to_store) + " [ " + e.getMessage() + " ]";
					showResult(result);
					return;
			    } catch (JSONException e) {
			    	result.success = false;
			    	result.message = context.getString(R.string.invalid_server_response);
					showResult(result);
					return;
			    }
				
				// Having no token counts as success, so dismissDialog still notifies the activity
				// with RESTORED.
				if (inv.accessToken == null) {
					// nothing to restore
					result.success = true;
					result.message = context.getString(R.string.nothing_to_restore);
					showResult(result);
					return;
	    		}
				
				UserSession session = UserSession.getInstance();
				String info1 = session.getInfo1();
				String info2 = session.getInfo2();
				
				try {
					// The server's result replaces the local one from here on, including its
					// message.
					result = WebGateway.login(info1, info2, inv.accessToken, false);
					String msg = "Verify purchases " + String.valueOf(result.success);
				}
				catch (IOException ex1) {
					result.success = false;
			    	result.message = ex1.getMessage();
					showResult(result);
					return;
				}
				
				if (!result.success) {
					result.message = ((result.message != null) ? result.message : context.getString(R.string.invalid_server_response));
					showResult(result);
					return;
				}
				
					String lineSeparator = System.getProperty("line.separator");
					StringBuilder packs = new StringBuilder();
					// A premium session gets a single success line. Otherwise there is one line
					// per stored product. For example, if products 1 and 3 are stored, the text is
					// the headneck line, a separator, then the msk line.
					if (UserSession.isPremium()) {
						packs.append(context.getString(R.string.restore_success));
					}
					else {
						String p1 = null;
						String p2 = null;
						if (PurchaseVerifier.hasStoredPurchase(UserSession.PRODUCT_ID_1)) {
							p1 = String.format(context.getString(R.string.result_pack_headneck), context.getString(R.string.restored));
							packs.append(p1);
						}
						if (PurchaseVerifier.hasStoredPurchase(UserSession.PRODUCT_ID_2)) {
							if (p1 != null) {
								packs.append(lineSeparator);
							}
							p2 = String.format(context.getString(R.string.result_pack_tap), context.getString(R.string.restored));
							packs.append(p2);
						}
						if (PurchaseVerifier.hasStoredPurchase(UserSession.PRODUCT_ID_3)) {
							// A separator is added only when an earlier line was written, so the
							// text never starts with an empty line.
							if (p1 != null || p2 != null) {
								packs.append(lineSeparator);
							}
							packs.append(String.format(getString(R.string.result_pack_msk), getString(R.string.restored)));
						}
					}
					
					if (packs.length() > 0) {
						// Any server message comes first. For example, "Done" plus the packs
						// becomes "Done", a line separator, then the pack lines.
						result.message = (result.message == null ? "" : (result.message + lineSeparator)) + packs.toString();
					}
					else {
						// The server succeeded but there are no packs, so the result keeps
						// success=true with the nothing-to-restore text.
						result.message = context.getString(R.string.nothing_to_restore);
					}
				
				showResult(result);
				
			}
		}).start();
	}
	
	
	/**
	 * Checks the network first and the billing helper second. On failure it shows the reason
	 * itself and returns false, so the caller only has to stop.
	 */
	protected boolean canRestore() {
		Context context = FensaTorApplication.getAppContext();
		if (!FensaTorApplication.isNetworkAvailable()) {
			ServerResult result = new ServerResult();
			result.success = false;
			result.message = context.getString(R.string.no_internet_connexion);
			showResult(result);
			return false;
		}
		else if (this.billing == null) {
			ServerResult result = new ServerResult();
			result.success = false;
			result.message = context.getString(R.string.could_not_connect_to_store);
			showResult(result);
			return false;
		}
		
		return true;
	}
	
	private void showResult(ServerResult result) {
		// If there is no message, the dialog closes without storing the result, so dismissDialog
		// judges success from the previous pendingResult. When there is none, that counts as
		// success.
		if (result == null || result.message == null) {
			dismissDialog();
		}
		else {
			this.pendingResult = result;
			
			// With no activity attached, the result is only stored, and onStart shows it later.
			Activity activity = getActivity();
			
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
				    public void run() {
						if (RestoreDialog.this.statusText != null) {
							progressLayout.setVisibility(View.GONE);
							buttonLayout.setVisibility(View.VISIBLE);
							cancelButton.setVisibility(View.GONE);
							okButton.setVisibility(View.VISIBLE);
							// The text is read when the runnable runs, so if several results are
							// posted, the latest stored one is shown.
							statusText.setText(RestoreDialog.this.pendingResult.message);
						}
					}});
				
			}
		}
	}
	
	/**
	 * Dismisses the dialog first, then calls onLicenseChanged(RESTORED, true) only when there is
	 * no stored result or it succeeded. Failed results close without notifying, and activities
	 * that are not a LoginCallback are skipped.
	 */
	private void dismissDialog() {
		dismiss();
		
		if (this.pendingResult == null || this.pendingResult.success) {
			// consider it a success
			FragmentActivity activity = getActivity();
			if (activity != null) {
				if (activity instanceof LoginCallback) {
					((LoginCallback)activity).onLicenseChanged(LoginSource.RESTORED, true);
				}
			}
		}
	}
}
