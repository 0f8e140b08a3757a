// Stand-in for the Google Play in-app billing helper (inapp.IabHelper). No store can be reached here, so it
// answers unpaid: setup succeeds, the inventory holds the product details asked for and no purchase, and a
// purchase flow ends in a failure result. Nothing in the app can change that; only tests may set `paid`
// or put owned purchases.
package inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    static boolean paid = false;
    static final ArrayList<Purchase> owned = new ArrayList<Purchase>();

    boolean debugLog;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inv = new Inventory();
        if (querySkuDetails) {
            for (String sku : moreSkus) {
                boolean year = sku.endsWith("year");
                inv.skuMap.put(sku, new SkuDetails(year ? "One year" : "One month", year ? "$19.99" : "$1.99"));
            }
        }
        for (Purchase p : owned) {
            inv.purchaseMap.put(p.getSku(), p);
        }
        listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (debugLog) Log.d("IabHelper", "launchPurchaseFlow " + sku);
        if (!paid) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_UNAVAILABLE, "Billing unavailable."), null);
            return;
        }
        Purchase purchase = new Purchase(sku, System.currentTimeMillis(), extraData);
        owned.add(purchase);
        listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), purchase);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * As with the store, the purchase is consumed after this call returns, and the listener is called
     * on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                owned.remove(purchase);
                if (listener != null) {
                    listener.onConsumeFinished(purchase, new IabResult(IabResult.OK, "Successful consume of sku " + purchase.getSku()));
                }
            }
        });
    }

    public void dispose() {
    }
}
