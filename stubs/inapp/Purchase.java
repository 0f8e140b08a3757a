// Stand-in for a Google Play in-app purchase record (inapp.Purchase); kept Serializable for CMPurchases.
package inapp;

import java.io.Serializable;

/**
 * Fields are set directly here, whereas the billing sample's Purchase parses the store's signed
 * JSON.
 */
public class Purchase implements Serializable {
    private static final long serialVersionUID = 1L;

    String sku;
    long purchaseTime;
    String developerPayload;

    public Purchase(String sku, long purchaseTime, String developerPayload) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
