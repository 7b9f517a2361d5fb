/*
 * Fills in the store-specific hooks of the application: the restore dialog, subscribe and profile
 * screens the shared code opens, and the suggestions authority. loadInventory queries the billing
 * helper and packs the owned purchases into one JSON array text for the server to check.
 */
package com.ixrivan.application;

import android.support.v4.app.FragmentManager;

import com.ixrivan.billing.BillingHelper;
import com.ixrivan.billing.BillingHelper.BillingException;
import com.ixrivan.billing.BillingHelper.Inventory;
import com.ixrivan.billing.BillingHelper.Purchase;
import com.ixrivan.store.RestoreDialog;
import com.ixrivan.store.RestoreFragment;
import com.ixrivan.store.SubscribeDialog;

import fensator.library.application.FensaTorApplication;
import fensator.library.fragments.ProfileFragment;
import fensator.library.fragments.SubscribeFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google Play flavour of the application: its account, subscribe and restore screens work
 * with Play billing.
 */
public class FensaTorGoogleApplication extends FensaTorApplication {

    /**
     * The store's inventory, and the purchases it holds as the token the server verifies (null
     * when nothing is owned).
     */
    public static class InventoryResult {
        public String accessToken;
        public Inventory inventory;
    }

    /**
     * Queries the store, on a worker thread, for what the user owns.
     */
    public static InventoryResult loadInventory(BillingHelper billing, boolean querySkuDetails)
        throws BillingException, JSONException {
        InventoryResult result = new InventoryResult();
        result.inventory = billing.queryInventory(querySkuDetails, null);
        JSONArray purchases = new JSONArray();
        for (Purchase purchase : result.inventory.getAllPurchases()) {
            // Only purchases whose state is 0 go into the token; the others stay in the inventory
            // but are not sent.
            if (purchase.getPurchaseState() == 0) {
                // The original JSON is parsed back into an object so the array holds objects
                // rather than quoted strings; text that is not JSON throws JSONException to the
                // caller.
                purchases.put(new JSONObject(purchase.getOriginalJson()));
            }
        }
        // Example: two kept purchases give "[{...},{...}]"; none gives null rather than "[]".
        result.accessToken = (purchases.length() > 0) ? purchases.toString() : null;
        return result;
    }

    @Override
    public String getSuggestionsAuthority() {
        return "net.ixrivan.fensator.suggestions";
    }

    @Override
    public void showRestoreDialog(FragmentManager fragmentManager) {
        // The dialog is shown under this fixed tag, so it can later be found by that tag.
        new RestoreDialog().show(fragmentManager, "RESTORE_FRAGMENT_TAG");
    }

    @Override
    public SubscribeFragment createSubscribeFragment() {
        return new SubscribeDialog();
    }

    @Override
    public ProfileFragment createProfileFragment() {
        return new RestoreFragment();
    }
}
