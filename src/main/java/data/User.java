/*
 * Holds one process-wide copy of the signed-in account's data, loads it from the private "app"
 * preferences once, and writes every change back through the setters. getDaysLeft works out the
 * remaining subscription time from the stored until-date plus the month and year purchases that
 * CMPurchases holds, and the access checks and the remaining-time text are built on it.
 * formPushToken runs the push registration chain: it checks that Play services are present, reuses
 * the stored registration id when the app version still matches, and otherwise registers in the
 * background. In both cases the id is then posted to the server.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpResponseHandler;

import inapp.Purchase;

import java.io.IOException;
import java.util.Collection;
import java.util.GregorianCalendar;

import org.apache.http.Header;

import other.RequestClient;
import other.RequestParamsCreator;

import ru.belmetro.ctrlmanager.R;

public class User {

    /**
     * Built lazily by getInstance and then shared, so every caller reads and changes the same
     * fields.
     */
    private static volatile User instance;
    /**
     * Replaced on every getInstance call, so setters and getDaysLeft use whatever context was
     * passed last, not the one that built the instance.
     */
    private static volatile Context context;

    private String token="";
    private String pushToken="";
    private int appVersion=1;
    private String email="";
    private String emails="[]";
    private String name="";
    private int id=-1;
    private String accountType;
    private long untilDate;
    private int type;

    private int showTasksCounterMode;

    /**
     * Defaults match the field initialisers, except that untilDate falls back to -1 and
     * accountType to an empty string; a fresh install therefore has no token and an until-date in
     * the past.
     */
    private User(Context context){
        SharedPreferences sPref =context.getSharedPreferences("app",Context.MODE_PRIVATE);
        token = sPref.getString("token","");
        pushToken = sPref.getString("pushToken","");
        appVersion = sPref.getInt("appVersion", 1);
        email = sPref.getString("email",  "");
        emails = sPref.getString("emails","[]");
        name = sPref.getString("name","");
        id = sPref.getInt("id",-1);
        accountType = sPref.getString("accountType","");
        untilDate = sPref.getLong("untilDate",-1);
        type = sPref.getInt("type",0);
        showTasksCounterMode=sPref.getInt("showTasksCounterMode",0);
    }

    /**
     * Creation only happens while instance is null; once it exists, later calls only swap the
     * stored context and never reload preferences.
     */
    public static User getInstance(Context external_context){
        context = external_context;
        if(instance==null){
            synchronized (User.class){
                instance= new User(context);
            }
        }
        return instance;
    }

    /**
     * An empty token is the sole "no token" state; getToken never returns null unless setToken was
     * given null.
     */
    public boolean hasToken(){
        return !("".equals(token));
    }

    /**
     * Both this and isSubscriptionExpired are false when there is no token, so a caller can't
     * treat "not available" as "expired".
     */
    public boolean allFeaturesAvailable(){
        return hasToken() && getDaysLeft()>=0 ;
    }

    public boolean isSubscriptionExpired(){
        return hasToken()&&getDaysLeft()<0;
    }

    public String getToken(){
        return token;
    }

    /**
     * Every setter follows this pattern: the in-memory field and the preference key of the same
     * name are updated together, and apply() saves to disk asynchronously while later reads see
     * the new value at once.
     */
    public void setToken(String token){
        this.token = token;
        SharedPreferences sPref = context.getSharedPreferences("app",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("token", token);
        ed.apply();
    }

    public String getPushToken(){
        return pushToken;
    }

    public void setPushToken(String pushToken){
        this.pushToken=pushToken;
        SharedPreferences sPref = context.getSharedPreferences("app",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("pushToken", pushToken);
        ed.apply();
    }

    public String getEmail(){
        return email;
    }

    public void setEmail(String email){
        this.email = email;
        SharedPreferences sPref = context.getSharedPreferences("app",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("email",email);
        ed.apply();

    }

    public String getEmails(){
        return  emails;
    }

    public void setEmails(String emails){
        this.emails=emails;
        SharedPreferences sPref = context.getSharedPreferences("app",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("emails", emails);
        ed.apply();
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
        SharedPreferences sPref = context.getSharedPreferences("app",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("name", name);
        ed.apply();
    }

    public int getId(){
        return id;
    }

    public void setId(int id){
        this.id=id;
        SharedPreferences sPref = context.getSharedPreferences("app",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt("id",id);
        ed.apply();
    }

    public int getAppVersion(){
        return appVersion;
    }

    public void setAppVersion(int appVersion){
        this.appVersion=appVersion;
        SharedPreferences sPref = context.getSharedPreferences("app",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt("appVersion",appVersion);
        ed.apply();
    }

    public String getAccountType(){
        return  accountType;
    }

    public void setAccountType(String accountType){
        SharedPreferences sPref = context.getSharedPreferences("app",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("accountType", accountType);
        ed.apply();
        this.accountType=accountType;
    }

    public void setUntilDate(long untilDate){
        SharedPreferences sPref = context.getSharedPreferences("app",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putLong("untilDate",untilDate);
        ed.apply();
        this.untilDate=untilDate;
    }

    public int getType(){
        return type;
    }

    public void setType(int type){
        SharedPreferences sPref = context.getSharedPreferences("app",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt("type",type);
        ed.apply();
        this.type=type;
    }

    public int getShowTasksCounterMode() {
        return showTasksCounterMode;
    }

    public void setShowTasksCounterMode(int showTasksCounterMode) {
        this.showTasksCounterMode = showTasksCounterMode;
        SharedPreferences sPref = context.getSharedPreferences("app",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt("showTasksCounterMode",showTasksCounterMode);
        ed.apply();
    }

    /**
     * The end date starts at the later of untilDate and the earliest purchase time, then gains one
     * month per month purchase and one year per year purchase. Example: untilDate is 1 March,
     * there are two month purchases and one year purchase, all made earlier; the end is 1 May of
     * the next year.
     */
    public int getDaysLeft(){
        long now = System.currentTimeMillis();
        long minPurchasesTime = -1;
        int monthCount=0;
        int yearCount=0;
        Collection<Purchase> purchases = CMPurchases.getInstance(context).getPurchaseMap().values();
        for(Purchase p:purchases){
            // -1 marks "no purchase seen yet", so the first purchase always sets the minimum.
            if(minPurchasesTime==-1)
                minPurchasesTime=p.getPurchaseTime();
            else if(p.getPurchaseTime()<minPurchasesTime) {
                minPurchasesTime = p.getPurchaseTime();
            }
            if(p.getSku().equals(context.getString(R.string.month_subscription)))
                monthCount++;
            if(p.getSku().equals(context.getString(R.string.year_subscription)))
                yearCount++;
        }
        GregorianCalendar c = new GregorianCalendar();
        // With no purchases and no saved until-date both values are -1, so the start is 1 ms
        // before the epoch and the result comes out negative.
        c.setTimeInMillis(Math.max(untilDate, minPurchasesTime));
        c.add(GregorianCalendar.MONTH,monthCount);
        c.add(GregorianCalendar.YEAR, yearCount);
        // Whole days are rounded down. An end 36 hours away gives 1, and an end 10 hours away
        // gives 0, which allFeaturesAvailable still accepts. Any end in the past gives -1.
        return (c.getTimeInMillis()<now)?-1:(int)((c.getTimeInMillis()-now)/(24*3600*1000));
    }

    /**
     * When expired, type 0 chooses the free-period message and any other type the subscription
     * message. Otherwise the text is the prefix, the day count and the postfix joined by spaces.
     */
    public String getRemainTimeString(){
        if(getDaysLeft()<0)
            return (type==0)?(context.getString(R.string.free_expired)):(context.getString(R.string.subscription_expired));
        else
            return (context.getString(R.string.days_remain_prefix)+" "+getDaysLeft()+" "+context.getString(R.string.days_remain_postfix));
    }

    //push's realisation

    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    GoogleCloudMessaging gcm;
    String regid;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * The background path stores the new id before posting it, because sendRegistrationIdToBackend
     * sends the pushToken field, not regid.
     */
    public void formPushToken(){
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = getRegistrationId(context);

            if (regid.isEmpty()) {
                registerInBackground();
            }else {
                Log.d("pushes","registration ID not empty, "+regid);
                sendRegistrationIdToBackend();
            }
        } else {
            Log.d("pushes","No valid Google Play Services APK found.");
        }

    }

    /**
     * Any result other than SUCCESS returns false, whether or not the error can be recovered by
     * the user; only unrecoverable errors are logged.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            } else {
                Log.d("pushes", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string in two cases: no id was ever stored, or the version saved with it
     * differs from the installed versionCode. Either one sends formPushToken into a fresh
     * registration.
     */
    private String getRegistrationId(Context context) {
        String registrationId = getPushToken();
        if (registrationId.isEmpty()) {
            Log.d("pushes", "Registration not found.");

            return "";
        }
        // Check if app was updated; if so, clear the registration ID
        int registeredVersion = appVersion;
        // Calls the static overload, which reads the package's versionCode, not the stored
        // appVersion field.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.d("pushes", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * doInBackground runs on a worker thread because register blocks on the network. onPostExecute
     * logs the outcome on the main thread, including the IOException message when registration
     * fails.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // On an IOException nothing below runs, so the old token and version stay
                    // stored.
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    // Must run before the send so that pushToken already holds the new id.
                    storeRegistrationId(context, regid);
                    sendRegistrationIdToBackend();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.d("pushes", msg);
            }
        }.execute(null, null, null);
    }



    /**
     * A missing own package is turned into an unchecked RuntimeException, which ends the caller's
     * flow instead of returning a default.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Saves the id with the current versionCode, so the next getRegistrationId call accepts it
     * until the app version changes.
     */
    private void storeRegistrationId(Context context, String regId) {
        final int appVersion = getAppVersion(context);
        Log.d("pushes","Saving regId on app version "+appVersion);
        setPushToken(regId);
        setAppVersion(appVersion);
    }

    /**
     * The handler only calls the base callbacks, so success and failure leave this object's state
     * unchanged.
     */
    private void sendRegistrationIdToBackend() {
        RequestClient client = new RequestClient(true, context.getString(R.string.path_pushes), new RequestParamsCreator("push_token",pushToken).getParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        }, context);
        client.post();
    }


}
