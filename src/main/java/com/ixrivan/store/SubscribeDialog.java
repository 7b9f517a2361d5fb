/*
 * Drives a store subscription inside a retained, non-cancelable dialog. After billing setup
 * succeeds, startSubscribe asks the server on a worker thread which product to sell, then queries
 * the store inventory on the main thread. An owned product goes straight to handlePurchase;
 * otherwise launchPurchaseFlow starts the store purchase, whose success also ends in
 * handlePurchase. handlePurchase reloads the inventory, reports the price to analytics and
 * verifies with the server. Every outcome, success included, is shown through showError, and
 * closing always calls the activity's onSubscribed.
 */
package com.ixrivan.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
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
import com.ixrivan.billing.BillingHelper.Inventory;
import com.ixrivan.billing.BillingHelper.InventoryListener;
import com.ixrivan.billing.BillingHelper.Purchase;
import com.ixrivan.billing.BillingHelper.PurchaseListener;
import com.ixrivan.billing.BillingHelper.SetupListener;
import com.ixrivan.billing.BillingHelper.SkuDetails;

import fensator.library.analytics.AnalyticsTracker;
import fensator.library.application.FensaTorApplication;
import fensator.library.fragments.SubscribeFragment;
import fensator.library.session.CompatUtils;
import fensator.library.session.UserSession;
import fensator.library.webgateway.WebGateway;
import fensator.library.webgateway.WebGateway.AvailableSubscription;
import fensator.library.webgateway.WebGateway.ServerResult;

import java.io.IOException;

import net.ixrivan.fensator.R;

import org.json.JSONException;

public class SubscribeDialog extends SubscribeFragment {

	private TextView statusText;
    private RelativeLayout progressLayout;
	private ProgressBar progressBar;
	private LinearLayout buttonLayout;
	private Button cancelButton;
	private Button okButton;
	
    /**
     * Created in onCreate and set to null when setup fails or in onDestroy. checkPreconditions
     * stops the flow once it is null.
     */
    private BillingHelper billing = null;
    /**
     * Null means the dialog is in its progress state; otherwise it holds the last message shown.
     * This lets onCreateView restore either state after re-creation.
     */
    private String pendingMessage = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keep it even after screen rotation
		this.setRetainInstance(true);
		
		this.billing = new BillingHelper(FensaTorApplication.getAppContext());
		this.billing.startSetup(new SetupListener(){
			@Override
			public void onSetupFinished(BillingResult result) {
				if (result.isSuccess()) {
	            } else {
	            	// Oh noes, there was a problem.
	            	FensaTorApplication.getAnalytics().logEvent("Play Store setup error: ["+result.getResponse()+"]:"+result.getMessage(), false, "None");
	            	try {
	            		SubscribeDialog.this.billing.dispose();
	            	}
	    			catch (Exception e) { /* no need to log */ }
	    			SubscribeDialog.this.billing = null;
	            	// If the view does not exist yet, the message stays in pendingMessage and
	            	// onCreateView shows it.
	            	showError("Couldn't initialise Google Play Store");
					return;
	            }
				
				SubscribeDialog.this.startSubscribe();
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
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
            }});
		
		// just close on OK click
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
            }});
		
		progressBar.setIndeterminate(true);
		
		// Brings a re-created view back to the state recorded before rotation.
		if (pendingMessage == null) {
			showProgress();
		}
		else {
			showError(pendingMessage);
		}
		
		return retval;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dlg = super.onCreateDialog(savedInstanceState);
		dlg.setCancelable(false);
		// The title is set on the dialog here rather than in onCreateView.
		dlg.setTitle(R.string.subscribe_dialog_title);
		this.setCancelable(false);
		return dlg;
	}
	
	@Override
	public void onDestroyView() {
		Dialog dlg = getDialog();
		
		// keep the retained dialog from being dismissed along with its view
		if (dlg != null && getRetainInstance()) {
			// Without this, destroying the view of the retained dialog on rotation would dismiss
			// it.
			dlg.setDismissMessage(null);
		}
		
		super.onDestroyView();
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
		// Activity results, such as the one for the purchase flow started with request code 10001,
		// reach the helper here. Returns false when the helper is gone or does not take the
		// result.
		return (this.billing != null && this.billing.handleActivityResult(requestCode, resultCode, data));
	}
	
	
	/**
	 * Touches the views directly, unlike showError, so it has to run on the UI thread. With no
	 * view yet, it only clears pendingMessage.
	 */
	public void showProgress() {
		pendingMessage = null;
		if (statusText != null) {
			progressLayout.setVisibility(View.VISIBLE);
			buttonLayout.setVisibility(View.GONE);
			statusText.setText(R.string.please_wait);
		}
	}
	
	/**
	 * Can be called from any thread. The message is stored first, so it survives having no
	 * activity or no view, and it is rendered as HTML.
	 */
	public void showError(String message) {
		pendingMessage = message;
		
		
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
			    public void run() {
					if (statusText != null) {
						progressLayout.setVisibility(View.GONE);
						buttonLayout.setVisibility(View.VISIBLE);
						cancelButton.setVisibility(View.GONE);
						okButton.setVisibility(View.VISIBLE);
						// pendingMessage is read when the runnable runs, so the latest message
						// wins if several are posted.
						statusText.setText(CompatUtils.fromHtml(pendingMessage));
					}
				}});
			
		}
	}
	
	
	/**
	 * Runs after both success and failure. The hosting activity has to implement
	 * SubscribeCallback, because the cast is not checked.
	 */
	protected void closeDialog() {
		dismiss();
		
		FragmentActivity activity = getActivity();
		if (activity != null) {
			SubscribeFragment.SubscribeCallback callback = (SubscribeFragment.SubscribeCallback)activity;
			callback.onSubscribed();
		}
	}
	
	
	/** Builds the developer payload of a subscription purchase. */
    public static String buildDeveloperPayload(String subSku) {
    	
    	// For example, sku "monthly" with Android id "abc" gives "Vendor_InAppmonthly::abc".
    	return "Vendor_InApp"+subSku+"::"+FensaTorApplication.getAndroidId();
    	
    }
    
    
	/**
	 * Checks premium, then network, then the helper, and shows the first failure. It is called
	 * again after each asynchronous step because the session or the helper can change in between.
	 */
	protected boolean checkPreconditions() {
		Context context = FensaTorApplication.getAppContext();
		if (UserSession.isPremium()) {
			logError(context.getString(R.string.congrats_already_premium));
			return false;
		}
		else if (!FensaTorApplication.isNetworkAvailable()) {
			logError(context.getString(R.string.no_internet_connexion));
			return false;
		}
		else if (this.billing == null) {
			logError(context.getString(R.string.could_not_connect_to_store));
			return false;
		}
		
		return true;
	}
	
	
	protected void logError(String message) {
		Log.e("Store", "Error: " + message);
		reportError(message);
	}
	
	/**
	 * Shows the message without logging it; success texts also go through here.
	 */
	protected void reportError(String message) {
		showError(message);
	}
	
	
	
	protected void startSubscribe() {
		// The progress state is shown before the checks so that a failing check replaces it with
		// its message.
		showProgress();
		
		if (!checkPreconditions()) {
			return;
		}
		
		FensaTorApplication.getAnalytics().logEvent("Subscribe attempt", null, null);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Context context = FensaTorApplication.getAppContext();
				String productId;
				
				try {
					AvailableSubscription loginResult = WebGateway.getAvailableSubscription();
					// A failed server answer sends its exception to the tracker and shows the
					// server message.
					if (loginResult.result.success == false) {
						AnalyticsTracker.logError(loginResult.result.exception, "None");
						logError(loginResult.result.message);
						return;
					}
					productId = loginResult.productId;
				}
				catch (Exception e) {
					Log.e("AvailableSubscription", "Error: " + e.getMessage());
					FensaTorApplication.getAnalytics().logException(SubscribeDialog.this.getContext(), e, "Exception in availableSubscription check", false, "None");
					logError(e.getMessage());
					return;
				}
				
				// A null or blank product id ends the flow with an error instead of starting a
				// purchase.
				if (productId == null || productId.trim().equals("")) {
					logError(context.getString(R.string.invalid_server_response)+"(No subscription found)");
					FensaTorApplication.getAnalytics().logEvent("No subscription found", false, "None");
					return;
				}
				

				// Checked again because the server call may have taken long enough for the helper
				// to be disposed.
				if (!checkPreconditions()) {
					return;
				}
				
				// minimal verification that we can perform a subscription
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						SubscribeDialog.this.billing.queryInventoryAsync(false, null, new InventoryListener() {
							@Override
							public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
								if (!checkPreconditions()) {
									return;
								}
								
								String msg = "Check before subscribe, Inventory : " + result +" inv : "+inv;
								
								if (result.isFailure()) {
									logError(result.getMessage());
									return;
								}
								
								if (inv != null) {
									Purchase subPurchase = inv.getPurchase(productId);
									// An owned product in purchase state 0 is verified with the
									// server instead of being bought again. The product id is
									// passed so handlePurchase can relaunch the flow if needed.
									if (subPurchase != null && subPurchase.getPurchaseState() == 0) {
										msg = "Already purchased subscription: " + subPurchase;
										handlePurchase(null, productId);
										return;
									}
								}
								
								launchPurchaseFlow(productId);
							}
						});
					}
					
				});
				
				
			}
		}).start();

	}
	
	
	protected void launchPurchaseFlow(final String productId) {
		Context context = FensaTorApplication.getAppContext();
		// Buys the product as type "subs" with request code 10001 and the payload built above, and
		// reports its result to the listener.
		this.billing.launchPurchaseFlow(getActivity(), productId, "subs", 10001, new PurchaseListener(){
			@Override
			public void onPurchaseFinished(BillingResult result, Purchase purchase) {
				String msg = "Purchase subscription finished: " + result + ", purchase: " + purchase;
				
				if (!checkPreconditions()) {
					return;
				}
				
				if (result.isFailure()) {
					// The code maps -1005 and 7 to fixed texts and shows the store's message for
					// any other failure. Each branch ends in logError, so the dialog shows OK and
					// there is no retry.
					if (result.getResponse() == -1005) {
						msg = "user cancelled: " + result;
						logError((context.getString(R.string.user_cancelled)));
					}
					else if (result.getResponse() == 7) {
						msg = "Item already owned: " + result;
						logError((context.getString(R.string.already_purchased_subscription)));
					}
					else {
		            	Log.e("StorePurchase", "Purchase error: "+result +" => ["+result.getMessage()+"]");
		            	logError(result.getMessage());
					}
	            	
	                return;
	            }
				
				msg = "Purchase successful: " + purchase + ", sku: " + purchase.getSku();
				
				// A null product id means a purchase made here can never start the flow again from
				// handlePurchase.
				handlePurchase(purchase, null);
			}
		}, SubscribeDialog.buildDeveloperPayload(productId));
	}
	
	
	/**
	 * Has two modes. A fresh purchase is reported to analytics. An owned product, found before
	 * buying, may restart the purchase flow after the server check.
	 */
	protected void handlePurchase(final Purchase purchase, final String availableProductId) {
		// reload the inventory and make sure the purchased items are valid
		new Thread(new Runnable() {
			@Override
			public void run() {
				Context context = FensaTorApplication.getAppContext();
				
				FensaTorGoogleApplication.InventoryResult inv;
				try {
					// The inventory is reloaded to get the access token that the server checks.
					inv = FensaTorGoogleApplication.loadInventory(billing, true);
				}
				catch (BillingException | JSONException e) {
					logError(e.getMessage());
					return;
				}

				if (purchase != null) {
					
					String msg = "Reporting subscription of " + purchase.getSku() + "...";
					
					SkuDetails priceDetails = inv.inventory.getSkuDetails(purchase.getSku());
					if (priceDetails != null) {
						String price = priceDetails.getPriceMicros();
						String currencyCode = priceDetails.getCurrencyCode();
						
						if (price == null || currencyCode == null) {
							msg = "Reporting subscription of " + purchase.getSku() + " fail: Missing price details: " + price + " OR " + currencyCode;
							FensaTorApplication.getAnalytics().logEvent(msg, false, null);
						}
						else {
							try {
								// Price details are given in micros: "990000" becomes 0.99.
								double priceReal = Double.parseDouble(price) / 1000000d;
								FensaTorApplication.getAnalytics().logPurchase(purchase.getSku(), purchase.getOrderId(), priceReal, currencyCode);
								msg = "Reporting subscription of " + purchase.getSku() + ": " + priceReal+" "+currencyCode;
							}
							catch(Exception e) {
								e.printStackTrace();
								FensaTorApplication.getAnalytics().logException(FensaTorApplication.getAppContext(), e, "Reporting subscription failed", false, null);
							}
						}
					}
					else {
						msg = "Reporting subscription of " + purchase.getSku() + " fail: Missing sku details";
						FensaTorApplication.getAnalytics().logEvent(msg, false, null);
					}
				}
				
				ServerResult result;
				// With no token there is nothing to verify, so the message is shown without an
				// error log.
				if (inv.accessToken == null) {
					// nothing to restore
					reportError(context.getString(R.string.nothing_to_restore));
					return;
	    		}
				
				UserSession session = UserSession.getInstance();
				try {
					result = WebGateway.login(session.getInfo1(), session.getInfo2(), inv.accessToken, false);
					String msg = "Verify purchases " + String.valueOf(result.success);
				}
				catch (IOException ex1) {
					logError(ex1.getMessage());
					return;
				}
				
				if (!result.success) {
					logError((result.message != null) ? result.message : context.getString(R.string.invalid_server_response));
					return;
				}
				
					// Premium after verification is the success path. Its text is shown through
					// reportError, and closeDialog later calls onSubscribed.
					if (UserSession.isPremium()) {
						String msg = String.format(context.getString(R.string.subscribe_success), context.getString(R.string.app_name));
						reportError(msg);
						FensaTorApplication.getAnalytics().logEvent("Subscribe success", null, null);
						return;
					}
				
				// The purchase flow is relaunched only when a product id was passed and the server
				// does not prevent a subscription. Otherwise the server message, or a not-premium
				// text, is shown.
				if (availableProductId != null && !result.preventSubscription) {
					// dig a little more if no issue to have subscription done
					launchPurchaseFlow(availableProductId);
				}
				else {
					logError((result.message != null) ? result.message : context.getString(R.string.not_premium_after_subscription_verify));
				}
			}
		}).start();
	}
	
	
}
