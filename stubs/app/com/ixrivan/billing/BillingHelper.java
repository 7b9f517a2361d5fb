package com.ixrivan.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play billing helper: no billing service is rebuilt here, and it answers
 * unpaid. Setup succeeds, the inventory owns no purchase, and a purchase flow ends with a
 * billing-unavailable failure: nobody is charged and no purchase is made. Only a test's own call
 * to setPurchaseForTest / setSkuDetailsForTest puts a purchase or sku details in the store.
 * No key is held and no signature is made or checked. Listeners are called on the main thread,
 * as the asynchronous billing API calls them.
 */
public class BillingHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    /** The purchase the store account holds, set by tests only. */
    private static volatile Purchase testPurchase = null;
    /** The sku details the store knows, set by tests only. */
    private static volatile SkuDetails testSkuDetails = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean setupDone = false;

    /** No store service is bound: the context is not needed. */
    public BillingHelper(Context context) {
    }

    /**
     * Tests only: the store account holds this purchase. The inventory lists it and a purchase
     * flow for its sku ends with it. Null takes it away.
     */
    public static void setPurchaseForTest(Purchase purchase) {
        testPurchase = purchase;
    }

    /**
     * Tests only: the store knows these sku details, listed by an inventory query that asks for
     * details. Null takes them away.
     */
    public static void setSkuDetailsForTest(SkuDetails details) {
        testSkuDetails = details;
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

    /**
     * Lists what the store account owns: nothing, unless a test set a purchase. The sku details
     * are listed only when querySkuDetails is true.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws BillingException {
        if (!setupDone) {
            throw new BillingException(new BillingResult(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, "Billing helper is not set up."));
        }
        Inventory inventory = new Inventory();
        Purchase purchase = testPurchase;
        if (purchase != null) {
            inventory.purchases.add(purchase);
        }
        SkuDetails details = testSkuDetails;
        if (querySkuDetails && details != null) {
            inventory.skuDetails.add(details);
        }
        return inventory;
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

    /**
     * Ends with a billing-unavailable failure and charges nobody, unless a test set a purchase of
     * this sku: then it ends with that purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, final PurchaseListener listener, String developerPayload) {
        final Purchase purchase = testPurchase;
        final BillingResult result;
        if (purchase != null && sku.equals(purchase.getSku())) {
            result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success");
        }
        else {
            result = new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Google Play billing is not available in this build: nothing was purchased.");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(result, result.isSuccess() ? purchase : null);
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

    /** What the store account owns and the sku details the store gave. */
    public static class Inventory {
        private final List<Purchase> purchases = new ArrayList<>();
        private final List<SkuDetails> skuDetails = new ArrayList<>();

        public Purchase getPurchase(String sku) {
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(sku)) {
                    return purchase;
                }
            }
            return null;
        }

        public SkuDetails getSkuDetails(String sku) {
            for (SkuDetails details : skuDetails) {
                if (details.getSku().equals(sku)) {
                    return details;
                }
            }
            return null;
        }

        public List<Purchase> getAllPurchases() {
            return new ArrayList<>(purchases);
        }
    }

    /**
     * A purchase as the store describes it in JSON: orderId, productId and purchaseState (0 is
     * purchased).
     */
    public static class Purchase {
        private final String itemType;
        private final String originalJson;
        private final String orderId;
        private final String sku;
        private final int purchaseState;

        public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
            this.itemType = itemType;
            this.originalJson = jsonPurchaseInfo;
            JSONObject o = new JSONObject(jsonPurchaseInfo);
            this.orderId = o.optString("orderId");
            this.sku = o.optString("productId");
            this.purchaseState = o.optInt("purchaseState");
        }

        public String getOrderId() {
            return orderId;
        }

        public String getSku() {
            return sku;
        }

        public int getPurchaseState() {
            return purchaseState;
        }

        public String getOriginalJson() {
            return originalJson;
        }

        @Override
        public String toString() {
            return "Purchase(type:" + itemType + "):" + originalJson;
        }
    }

    /** The price of a sku: micro-units as text (4.99 is "4990000") and the ISO currency code. */
    public static class SkuDetails {
        private final String sku;
        private final String priceMicros;
        private final String currencyCode;

        public SkuDetails(String sku, String priceMicros, String currencyCode) {
            this.sku = sku;
            this.priceMicros = priceMicros;
            this.currencyCode = currencyCode;
        }

        public String getSku() {
            return sku;
        }

        public String getPriceMicros() {
            return priceMicros;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }
    }
}
