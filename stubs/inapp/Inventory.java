// Stand-in for the Google Play in-app billing inventory (inapp.Inventory): product details and owned purchases.
package inapp;

import java.util.HashMap;

public class Inventory {
    HashMap<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    HashMap<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
}
