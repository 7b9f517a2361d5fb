/*
 * Shows one in-app product, selected through IxrivanApp, and lets the user buy it through
 * BillingService. onCreate attaches the billing service, registers a PurchaseObserver with
 * BillingHelper, shows a warning dialog if billing is unsupported and then fills the screen from
 * the InAppManager database. The database's purchased flag decides whether the buy button or the
 * already-purchased label is visible. onBuyClick maps the product code to a billing product name
 * and requests the purchase. onDestroy unregisters the observer and unbinds the service.
 */
package net.ixrivan.fensator.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.database.InAppManager;
import net.ixrivan.fensator.inapp.BillingHelper;
import net.ixrivan.fensator.inapp.BillingService;

/**
 * Activity with the details of a product to buy through Android market
 */
public class InAppDetailsActivity extends IxrivanActivity {

	/**
	 * Registered with BillingHelper in onCreate and unregistered in onDestroy, so it only lives as
	 * long as this activity.
	 */
	private PurchaseObserver observer;

	/**
	 * Created in onCreate, on the thread running the activity, and passed to the observer.
	 */
	private Handler handler;

	private BillingService billingService;

	/**
	 * Dialog ids that onCreateDialog matches to build each warning.
	 */
	private static final int cannotConnectDialogId = 1;
	private static final int billingNotSupportedDialogId = 2;
	
	private final static String logTag = "IN_APP_DETAIL";

	/**
	 * Read from the database in populateDetails, it picks between the buy button and the
	 * already-purchased label.
	 */
	private boolean purchased;

	private String currentPackage;
	private String moduleNames[];

	SharedPreferences preferences;

	TextView alreadyPurchase;
	Button buyButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.inapp_detail);

		// Get the current package
		currentPackage = IxrivanApp.getInstance().getCurrentPackageInAppClicked();

		// Get shared preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		handler = new Handler();
		observer = new PurchaseObserver(this, handler);
		billingService = new BillingService();
		// The service is attached before checkBillingSupported here and before any requestPurchase
		// from a click.
		billingService.attach(this);

		BillingHelper.register(observer);

		// A failed check only shows the dialog; the details are still filled in below.
		if (!billingService.checkBillingSupported()) {
			showDialog(cannotConnectDialogId);
		}

		populateDetails();
	}

	/**
	 * Core method that displays the details of product to buy
	 */
	private void populateDetails() {
		TextView title = (TextView)findViewById(R.id.title);
		TextView description = (TextView)findViewById(R.id.description);
		TextView nbOfModules = (TextView)findViewById(R.id.nb_modules);
		TextView modules = (TextView)findViewById(R.id.modules);
		alreadyPurchase = (TextView)findViewById(R.id.already_purchase);
		buyButton = (Button)findViewById(R.id.btBuy);
		StringBuffer descText = new StringBuffer();

		if("002".equals(currentPackage)) {
			title.setText(R.string.title002);
			description.setText(R.string.desc002);
		} else if("003".equals(currentPackage)) {
			title.setText(R.string.title003);
			description.setText(R.string.desc003);
		} else if("004".equals(currentPackage)) {
			title.setText(R.string.title004);
			description.setText(R.string.desc004);
		}

		// Get the in app manager
		InAppManager inappManager = new InAppManager(this);
		// Must be call to open data base
		inappManager.open();
		
		// Is the product already purchased
		purchased = inappManager.isPurchased(currentPackage);
		// Module names come from the same open database session as the purchased flag, before
		// close.
		moduleNames = inappManager.getModuleNames(currentPackage);
		inappManager.close();

		// Display the number of modules in the In App
		nbOfModules.setText(getString(R.string.xmodules, moduleNames.length));

		// Display all modules in this In App
		for ( int i=0; i<moduleNames.length; i++ ) {
			// Each name is followed by a newline, so ["A", "B"] gives "A\nB\n" and the count line
			// shows 2.
			descText.append(moduleNames[i]+"\n");
		}
		modules.setText(descText.toString());

		// Display or not the button For buying the product
		if(purchased) {
			// The two branches keep exactly one of the button and the label visible.
			buyButton.setVisibility(View.GONE);
			alreadyPurchase.setVisibility(View.VISIBLE);
		} else {
			buyButton.setVisibility(View.VISIBLE);
			alreadyPurchase.setVisibility(View.GONE);			
		}
	}
	
	/**
	 * Core method that buys the products
	 */
	public void onBuyClick(View target) {
		String productName = currentPackage;
		
		// The codes 002, 003 and 004 map to billing product names from string resources; any other
		// code is passed on unchanged.
		if(productName.equals("002")) {
			productName = getString(R.string.inapp_headneck);
		} else if(productName.equals("003")) {
			productName = getString(R.string.inapp_tap);
		} else if(productName.equals("004")) {
			productName = getString(R.string.inapp_msk);
		}
		
		// A false return from requestPurchase shows the billing-not-supported dialog.
		if (!billingService.requestPurchase(productName)) {
			showDialog(billingNotSupportedDialogId);
		}
	}

	/**
	 * Core method that buys the products
	 */
	private void purchase(String productId) {
		// Uses the same code-to-name mapping as onBuyClick, but for an id given by the caller
		// rather than currentPackage.
		String productName = productId;
		
		if(productName.equals("002")) {
			productName = getString(R.string.inapp_headneck);
		} else if(productName.equals("003")) {
			productName = getString(R.string.inapp_tap);
		} else if(productName.equals("004")) {
			productName = getString(R.string.inapp_msk);
		}
		
		if (!billingService.requestPurchase(productName)) {
			showDialog(billingNotSupportedDialogId);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// An unknown id returns null, so no dialog is built for it.
		switch (id) {
		case cannotConnectDialogId:
			dialog = createDialog(R.string.cannot_connect_title,
					R.string.cannot_connect_message);
			break;
		case billingNotSupportedDialogId:
			dialog = createDialog(R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private Dialog createDialog(int titleId, int messageId) {
		// The dialog can't be dismissed with back; the OK button has no listener and only closes
		// it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
		.setIcon(android.R.drawable.stat_sys_warning)
		.setMessage(messageId)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration and attach from onCreate, after the superclass teardown.
		BillingHelper.unregister();
		billingService.unbind();
	}

	/**
	 * Hides the buy button and shows the already purchased label
	 */
	void showAlreadyPurchased() {
		// The button and label fields are set in populateDetails, so this may only run after
		// onCreate.
		buyButton.setVisibility(View.GONE);
		alreadyPurchase.setVisibility(View.VISIBLE);
	}
}
