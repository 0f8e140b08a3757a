// Stand-in for the Google Play in-app billing helper's result (inapp.IabResult); no store is reached.
package inapp;

public class IabResult {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;

    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
