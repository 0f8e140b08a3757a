// Stand-in for a Google Play product's details (inapp.SkuDetails).
package inapp;

public class SkuDetails {
    String title;
    String price;

    SkuDetails(String title, String price) {
        this.title = title;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
