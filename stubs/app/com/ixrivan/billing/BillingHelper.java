package com.ixrivan.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play billing helper: no billing service is rebuilt here, and it answers
 * unpaid. Setup succeeds, the inventory owns no purchase, and a purchase flow ends with a
 * billing-unavailable failure: nobody is charged and no purchase is made, so no purchase or sku
 * details ever exist here. No key is held and no signature is made or checked. Listeners are called on the main thread,
 * as the asynchronous billing API calls them.
 */
public class BillingHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean setupDone = false;

    /** No store service is bound: the context is not needed. */
    public BillingHelper(Context context) {
    }

    public void startSetup(final SetupListener listener) {
        setupDone = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /** Stops the helper: no listener is called after this. */
    public void dispose() {
        setupDone = false;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** No purchase screen is ever started, so no activity result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Lists what the store account owns: nothing. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws BillingException {
        if (!setupDone) {
            throw new BillingException(new BillingResult(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, "Billing helper is not set up."));
        }
        return new Inventory();
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final InventoryListener listener) {
        BillingResult result;
        Inventory inventory = null;
        try {
            inventory = queryInventory(querySkuDetails, moreSkus);
            result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        }
        catch (BillingException e) {
            result = e.result;
        }
        final BillingResult finalResult = result;
        final Inventory finalInventory = inventory;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(finalResult, finalInventory);
            }
        });
    }

    /** Ends with a billing-unavailable failure and charges nobody. */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, final PurchaseListener listener, String developerPayload) {
        final BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Google Play billing is not available in this build: nothing was purchased.");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(result, null);
            }
        });
    }

    /** The outcome of a billing call: a response code (0 is success) and a message. */
    public static class BillingResult {
        private final int response;
        private final String message;

        public BillingResult(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }

        public boolean isSuccess() {
            return response == BILLING_RESPONSE_RESULT_OK;
        }

        public boolean isFailure() {
            return !isSuccess();
        }

        @Override
        public String toString() {
            return "BillingResult: " + response + " " + message;
        }
    }

    /** A billing call that failed, holding its result. */
    public static class BillingException extends Exception {
        private final BillingResult result;

        public BillingException(BillingResult result) {
            super(result.getMessage());
            this.result = result;
        }
    }

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** What the store account owns and the sku details the store gave: nothing. */
    public static class Inventory {
        public Purchase getPurchase(String sku) {
            return null;
        }

        public SkuDetails getSkuDetails(String sku) {
            return null;
        }

        public List<Purchase> getAllPurchases() {
            return new ArrayList<>();
        }
    }

    /** A purchase as the store describes it: none is ever made here. */
    public interface Purchase {
        String getOrderId();

        String getSku();

        int getPurchaseState();

        String getOriginalJson();
    }

    /** The price of a sku as the store gives it: the store gives none here. */
    public interface SkuDetails {
        String getPriceMicros();

        String getCurrencyCode();
    }
}
