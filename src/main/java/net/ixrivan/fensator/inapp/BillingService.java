package net.ixrivan.fensator.inapp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Bridges to the Market billing service; the request queue and the id map are static and shared
 * across instances.
 */
public class BillingService extends Service implements ServiceConnection {

	private static final String TAG = "BillingService";

	/**
	 * Gives the object a base context so it can bind and read preferences without being started by
	 * the system.
	 */
	public final void attach(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {

		// A null intent is ignored; otherwise the action selects which billing step runs.
		if (intent != null) {
			
			String action = intent.getAction();

			Log.i(TAG, "handleCommand() action: " + action);
			if ("com.example.dungeons.CONFIRM_NOTIFICATION".equals(action)) {
				String[] notifyIds = intent
						.getStringArrayExtra("notification_id");
				confirmNotifications(startId, notifyIds);
			} else if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
				String notifyId = intent
						.getStringExtra("notification_id");
				getPurchaseInformation(startId, new String[] { notifyId });
			} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
				String signedData = intent
						.getStringExtra("inapp_signed_data");
				String signature = intent.getStringExtra("inapp_signature");
				verifyPurchases(startId, signedData, signature);
			} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
				// A missing request id reads as -1, which matches no stored request.
				long requestId = intent.getLongExtra("request_id",
						-1);
				// A missing response code is treated as RESULT_ERROR.
				int responseCodeIndex = intent.getIntExtra(
						"response_code",
						ResponseCode.RESULT_ERROR.ordinal());
				ResponseCode responseCode = ResponseCode
						.fromInt(responseCodeIndex);
				handleResponse(requestId, responseCode);
			}
		}
	}

	private void handleCommand2(Intent intent, int startId) {
		String action = intent.getAction();
		Log.i(TAG, "handleCommand() action: " + action);
		if ("com.example.dungeons.CONFIRM_NOTIFICATION".equals(action)) {
			String[] notifyIds = intent
					.getStringArrayExtra("notification_id");
			confirmNotifications(startId, notifyIds);
		} else if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
			String notifyId = intent.getStringExtra("notification_id");
			getPurchaseInformation(startId, new String[] { notifyId });
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			String signedData = intent
					.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			verifyPurchases(startId, signedData, signature);
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			long requestId = intent.getLongExtra("request_id", -1);
			int responseCodeIndex = intent.getIntExtra(
					"response_code", ResponseCode.RESULT_ERROR
							.ordinal());
			ResponseCode responseCode = ResponseCode
					.fromInt(responseCodeIndex);
			handleResponse(requestId, responseCode);
		}
	}	
	
	/**
	 * Binds to the MarketBillingService and returns true if the bind succeeded.
	 */
	final boolean bindToMarket() {
		
		try {
			
			// Sends a bind intent to the MarketBillingService
			Log.i(TAG, "binding to Market billing service");
			Intent bindIntent = new Intent(
					"com.android.vending.billing.MarketBillingService.BIND");
			// Restricts the bind to the com.android.vending package.
			bindIntent.setPackage("com.android.vending");
			boolean bindResult = bindService(bindIntent, this,
					Context.BIND_AUTO_CREATE);
			
			// True means only that the bind was accepted; marketService is set later, in
			// onServiceConnected.
			if (bindResult) {
				
				return true;
			} else {
				
				Log.e(TAG, "Could not bind to service.");
			}
		} catch (SecurityException e) {
			
			Log.e(TAG, "Security exception: " + e);
		}
		return false;
	}
	
	/**
	 * Checks if in-app billing is supported.
	 * 
	 * @return true if supported; false otherwise
	 */
	public final boolean checkBillingSupported() {
		return new CheckBillingRequest(this).execute();
	}

	/**
	 * Requests purchase of the specified item
	 * 
	 * @param productId identifier of the item to be purchased
	 * @return true if success; false otherwise
	 */
	public final boolean requestPurchase(String productId) {
		return new RequestPurchaseRequest(this, productId).execute();
	}

	/**
	 * Requests transaction information for all managed items.
	 * 
	 * @return true if success; false otherwise
	 */
	public final boolean restoreTransactions() {
		return new RestoreTransactionsRequest(this).execute();
	}

	/**
	 * Confirms receipt of a purchase state change.
	 * 
	 * @param startId identifiant du service
	 * @param notifyIds identifiants de notification à confirmer
	 * @return true si réussite; false sinon
	 */
	private boolean confirmNotifications(int startId, String[] notifyIds) {
		return new ConfirmNotificationsRequest(this, startId, notifyIds)
				.execute();
	}

	/**
	 * Gets the purchase information for the given notification IDs.
	 *
	 * @param startId identifiant du service
	 * @param notifyIds identifiants de notification
	 * @return true si réussite; false sinon
	 */
	private boolean getPurchaseInformation(int startId, String[] notifyIds) {
		return new GetPurchaseInfoRequest(this, startId, notifyIds).execute();
	}

	/**
	 * Verifies the signature
	 * 
	 * @param startId identifiant du service
	 * @param signedData données à vérifier
	 * @param signature signature des données
	 */
	private void verifyPurchases(int startId, String signedData, String signature) {

		ArrayList<PurchaseInfo> purchases;

		// A null result means verification failed, so nothing is notified or confirmed.
		purchases = PurchaseVerifier.verify(signedData, signature);

		if (purchases != null) {

			ArrayList<String> notifyList = new ArrayList<String>();
			for (PurchaseInfo vp : purchases) {
				// seuls les purchases avec un notificationid sont confirmés
				if (vp.notificationId != null) {
					notifyList.add(vp.notificationId);
				}

				PurchaseState purchaseState = vp.purchaseState;
				String productId = vp.productId;
				long purchaseTime = vp.purchaseTime;
				String developerPayload = vp.developerPayload;

				// Each purchase runs on its own thread, so the tasks may finish in any order.
				Thread t = new Thread(new NotificationTask(purchaseState, this,
						productId, purchaseTime, developerPayload));
				t.start();

			}
			// A confirmation is sent only when at least one notification id was collected.
			if (!notifyList.isEmpty()) {
				confirmNotifications(startId, notifyList
						.toArray(new String[notifyList.size()]));
			}
		}
	}

	/**
	 * Finds the request with the given ID in the requestsById map, invokes
	 * its response callback and removes it from the map.
	 */
	private static void handleResponse(long requestId, ResponseCode responseCode) {
		// An unknown id gets no callback, and removing it is harmless.
		BillingRequest request = requestsById.get(requestId);
		if (request != null) {
			request.onResponse(responseCode);
		}
		requestsById.remove(requestId);
	}

	/**
	 * Removes ready requests from the head of the queue; at the first request that is not ready,
	 * it rebinds and keeps the service alive.
	 */
	private void drainQueue() {

		int lastStartId = -1;
		BillingRequest r;
		while ((r = pendingRequests.peek()) != null) {
			if (r.isReady()) {
				pendingRequests.remove();
				// The highest start id is tracked because stopSelf(id) stops the service only when
				// id is the latest start.
				if (lastStartId < r.getStartId()) {
					lastStartId = r.getStartId();
				}
			} else {
				bindToMarket();
				return;
			}
		}
		if (lastStartId >= 0) {
			Log.i(TAG, "stopping service, startId: " + lastStartId);
			stopSelf(lastStartId);
		}
	}

	/**
	 * The Android system calls this when we block in bindToMarket(), after the
	 * connection succeeds.
	 * 
	 * Run pending requests after the service has connected.
	 */
	static IMarketBillingService marketService;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {

		// Stored statically, so every instance and request sees the same connection; the queue is
		// then drained as in drainQueue.
		marketService = IMarketBillingService.Stub.asInterface(service);
		int lastStartId = -1;
		BillingRequest r;
		while ((r = pendingRequests.peek()) != null) {
			if (r.isReady()) {
				pendingRequests.remove();
				if (lastStartId < r.getStartId()) {
					lastStartId = r.getStartId();
				}
			} else {
				bindToMarket();
				return;
			}
		}
		if (lastStartId >= 0) {
			Log.i(TAG, "stopping service, startId: " + lastStartId);
			stopSelf(lastStartId);
		}
	}


	/**
	 * The Android system calls this when the Market connection goes away.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {

		Log.w(TAG, "Billing service disconnected");
		// Cleared so callers can tell there is no live connection.
		marketService = null;
	}

	
	/**
	 * Makes sure the service is unbound.
	 */
	public final void unbind() {
		try {
			// Unbinding when not bound throws IllegalArgumentException, which is swallowed, so
			// this can be called repeatedly.
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// service not registered
		}
	}

	/**
	 * queue that holds outstanding billing requests.
	 */
	static LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();

	/**
	 * holds requests that are pending. keyed by request ID.
	 */
	static HashMap<Long, BillingRequest> requestsById = new HashMap<Long, BillingRequest>();

	private void markMarketError(){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("errorNullMarket",true);
		ed.commit();
		
	}
	
}
