/*
 * Supplies the billing side of a profile screen that restores purchases. onCreate starts billing
 * setup and keeps the parent in its waiting state until setup ends. A failed setup shows a toast,
 * logs to analytics and drops the helper. The parent fragment calls handleResult to pass activity
 * results to the helper, and getAccessToken to read a token from the store inventory; both handle
 * a helper that has been dropped. The fragment is retained so the helper survives rotation, and it
 * is disposed in onDestroy.
 */
package com.ixrivan.store;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ixrivan.application.FensaTorGoogleApplication;
import com.ixrivan.billing.BillingHelper;
import com.ixrivan.billing.BillingHelper.BillingResult;
import com.ixrivan.billing.BillingHelper.SetupListener;

import fensator.library.application.FensaTorApplication;
import fensator.library.fragments.ProfileFragment;

public class RestoreFragment extends ProfileFragment {

	
	private BillingHelper billing = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keep it even after screen rotation
		this.setRetainInstance(true);
		
		// The setup callback clears the waiting state whether or not setup succeeded.
		this.setWaiting(true);
		
		this.billing = new BillingHelper(FensaTorApplication.getAppContext());
		this.billing.startSetup(new SetupListener(){
			@Override
			public void onSetupFinished(BillingResult result) {
				if (result.isSuccess()) {
	            } else {
	            	// Oh noes, there was a problem.
	            	Toast.makeText(FensaTorApplication.getAppContext(), "Couldn't initialise Google Play Store", Toast.LENGTH_LONG).show();
	            	FensaTorApplication.getAnalytics().logEvent("Play Store setup error: ["+result.getResponse()+"]:"+result.getMessage(), false, "None");
	            	try {
	            		RestoreFragment.this.billing.dispose();
	            	}
	    			catch (Exception e) { /* no need to log */ }
	    			// Clearing the field makes handleResult return false and stops onDestroy from
	    			// disposing the helper again.
	    			RestoreFragment.this.billing = null;
	            }
				
				RestoreFragment.this.setWaiting(false);
			}
		});
		
	}
	
	@Override
	public void onDestroy() {
		if (this.billing != null) {
			try {
        		this.billing.dispose();
        	}
			catch (Exception e) { /* no need to log */ }
			this.billing = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected boolean handleResult(int requestCode, int resultCode, Intent data) {
		// Returns false when the helper is gone or does not take the result.
		return (this.billing != null && this.billing.handleActivityResult(requestCode, resultCode, data));
	}
	
	@Override
	protected String getAccessToken() {
        String accessToken = null;
		// Any exception gives null, the same value as an inventory that carries no token.
		try {
        	FensaTorGoogleApplication.InventoryResult i = FensaTorGoogleApplication.loadInventory(this.billing, false);
        	accessToken = i.accessToken;
        }
        catch (Exception e) { /* no need to log */ }

		return accessToken;
	}
	
}
