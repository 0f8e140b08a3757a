/*
 * Shows the month and year subscription offers, runs the in-app billing purchase for the chosen
 * one and reports it to the account server. onViewCreated builds the views and starts the
 * IabHelper; its setup callback queries the inventory, which fills in titles and prices and
 * reports and consumes any subscription purchase still owned. A tap on an offer panel launches the
 * purchase flow, and purchaseFinishedListener stores the purchase in the CMPurchases map keyed by
 * its developer payload, posts it to the server and consumes it. The map entry is removed when the
 * server answers 200 or 201 or when consumption succeeds, and a parsed server answer copies
 * account type, name and end time into User before the screen closes.
 */
package fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import data.CMPurchases;
import data.Fonts;
import data.User;

import inapp.IabHelper;
import inapp.IabResult;
import inapp.Inventory;
import inapp.Purchase;
import inapp.SkuDetails;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import other.Functions;
import other.FunctionsMarketing;
import other.RequestClient;
import other.RequestParamsCreator;
import other.ToastShower;

import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

/**
 * Must be hosted by TaskListActivityTablet whenever Functions.isPhone is false, because closing
 * and post-purchase navigation cast the activity to that class.
 */
public class PurchaseFragment extends Fragment{
    
    /**
     * Application context taken from the host activity in onCreateView and used for preferences,
     * fonts, toasts and request clients.
     */
    Context context;
    /**
     * Account singleton: read for the remaining-time text and updated from each parsed server
     * answer.
     */
    User user;
    Activity activity;
    
    /**
     * layoutProgress is the overlay shown while billing setup, a purchase or a server call is
     * pending; the other two are the tappable offer panels.
     */
    RelativeLayout layoutMonth, layoutYear, layoutProgress;
    TextView textClose;
    TextView textRemain;
    TextView textMonthTitle;
    TextView textMonthPer;
    TextView textMonthCost;
    TextView textYearTitle;
    TextView textYearPer;
    TextView textYearCost;
    TextView textYearEconomy;
    TextView textQuestions;
    TextView textWriteUs;
    TextView textHint;
    /**
     * Hidden until a purchase report fails; its click handler then posts clientP again.
     */
    TextView textRetry;

    /**
     * Read from a string resource in onViewCreated, so it is null before that.
     */
    private String SKU_MONTH;

    private String SKU_YEAR;
    /**
     * Static test product id; when owned it is consumed with no server report.
     */
    private final String SKU_TEST = "android.test.purchased";
    /**
     * Public key handed to the IabHelper constructor in initIabHelper.
     */
    String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtcve2bJXBf+T/vyzOIenfZsCjq3EX32G4q5334Sqs5EvdR1ifRYd9DbVnwJhmJ5UcvOi6qIju7Af6iF7fryYLJ3uufU4Nl3z/g96NXZbEgVSysHjiyTYRb/S5jgHyt7kF9Sar+dFmjWbvi+dKur6w9QFTupxcI7GhxSPxHvEQd+7+E/2KpUOu2FhD0pAE2FtCyWRc6JY9DcwO2t/DXUDBoknQbfo/+AdvY+CeNi3v4zDH+HxYblQUWsLHT9RHSgcYR6plwvx40PUm2CMgmpuhR/n7SXfFOrlsUqjtEOtAxbDM8OP2wEqjnm2xR4nM+PJoPWabo5pMoa2vr5200yIywIDAQAB";
    /**
     * Static, so all instances share one helper; each initIabHelper call replaces it and onDestroy
     * disposes it.
     */
    public static IabHelper mHelper;

    /**
     * Last request built by doPurchasedItemServerRequest or its test variant; Retry posts it again
     * with the same parameters.
     */
    RequestClient clientP;

    /**
     * Request code passed to launchPurchaseFlow for both offers.
     */
    public static final int PURCHASE_REQUEST = 45755;
    /**
     * Set by a successful inventory query and read only inside that callback.
     */
    Inventory inventory;

    /**
     * Holds purchases not yet confirmed, keyed by developer payload.
     */
    CMPurchases cmPurchases;
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_purchase, container, false);
        
        // These fields are set here because onViewCreated, which runs after this method, reads
        // context in initViews and initIabHelper.
        activity = getActivity();
        context = activity.getApplicationContext();
        user = User.getInstance(context);
        
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Both ids must be set before initIabHelper, whose setup callback builds the query list
        // from them.
        SKU_MONTH = getString(R.string.month_subscription);
        SKU_YEAR = getString(R.string.year_subscription);

        // Singleton shared by the add and remove helpers below.
        cmPurchases = CMPurchases.getInstance(context);

        // Views come first because initIabHelper immediately uses layoutProgress and textHint,
        // which initViews looks up.
        initViews(view);
        initIabHelper();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the helper most recently created by initIabHelper.
        mHelper.dispose();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViews(View view){
        // One regular typeface from the Fonts singleton is applied to each text view looked up
        // here.
        Typeface font = Fonts.getInstance(context).getRegularFont();
        
        textClose = (TextView) view.findViewById(R.id.text_close);
        textClose.setTypeface(font);
        textClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a phone the host activity is finished; otherwise the host is cast to
                // TaskListActivityTablet to hide the fragment holder and show settings.
                if(Functions.isPhone) {
                    activity.finish();
                }else{
                    ((TaskListActivityTablet) activity).hideFragmentHolder();
                    ((TaskListActivityTablet) activity).showSettings();
                }
            }
        });

        textRemain = (TextView) view.findViewById(R.id.text_days_remain);
        textRemain.setTypeface(font);
        textRemain.setText(user.getRemainTimeString());
        // Appends continue_using after a blank line when the account type is 0 or the day count is
        // negative, e.g. getDaysLeft() of -1 adds it even for a nonzero type.
        if((user.getType() == 0) || (user.getDaysLeft() < 0)) textRemain.setText(textRemain.getText() + "\n\n" + getString(R.string.continue_using));
        
        textMonthTitle = (TextView) view.findViewById(R.id.text_one_month_sub);
        textMonthTitle.setTypeface(font);

        textMonthCost = (TextView) view.findViewById(R.id.text_one_month_cost);
        textMonthCost.setTypeface(font);

        textYearTitle = (TextView) view.findViewById(R.id.text_one_year_sub);
        textYearTitle.setTypeface(font);

        textYearCost = (TextView) view.findViewById(R.id.text_one_year_cost);
        textYearCost.setTypeface(font);

        textQuestions = (TextView) view.findViewById(R.id.text_questions);
        textQuestions.setTypeface(font);

        textWriteUs = (TextView) view.findViewById(R.id.text_write_us);
        textWriteUs.setTypeface(font);
        textWriteUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FunctionsMarketing.sendFeedBackEmail(activity);
            }
        });

        layoutProgress = (RelativeLayout) view.findViewById(R.id.layout_progress);

        textHint = (TextView) view.findViewById(R.id.text_hint);
        textHint.setTypeface(font);

        textRetry = (TextView) view.findViewById(R.id.text_retry);
        textRetry.setTypeface(font);

        layoutMonth = (RelativeLayout) view.findViewById(R.id.layout_month);
        layoutMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is hidden again only by the failure paths or by leaving the screen.
                // A random UUID is sent as developer payload; it later serves as the purchase map
                // key and as the guid reported to the server.
                layoutProgress.setVisibility(View.VISIBLE);
                textHint.setText(getString(R.string.updating_account));
                mHelper.launchPurchaseFlow(activity, SKU_MONTH, PURCHASE_REQUEST, purchaseFinishedListener, UUID.randomUUID().toString());
            }
        });

        layoutYear = (RelativeLayout) view.findViewById(R.id.layout_year);
        layoutYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutProgress.setVisibility(View.VISIBLE);
                textHint.setText(getString(R.string.updating_account));
                // Same flow as the month panel, with the year product id.
                mHelper.launchPurchaseFlow(activity, SKU_YEAR, PURCHASE_REQUEST, purchaseFinishedListener, UUID.randomUUID().toString());
            }
        });
    }

    private void initIabHelper(){
        // Creates a new helper and overwrites the static mHelper.
        mHelper = new IabHelper(context, base64EncodedPublicKey);
        boolean bol = true;
        // Debug logging is switched on unconditionally.
        mHelper.enableDebugLogging(bol);

        // Overlay and connecting hint stay up until a successful inventory query hides them.
        layoutProgress.setVisibility(View.VISIBLE);
        textHint.setText(getString(R.string.connecting_to_server));

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // A failed setup is only logged; the inventory query below is issued in either
                // case.
                if (!result.isSuccess()) {
                    Log.d("IabHelper", "Problem setting up In-app Billing: " + result);
                }

                // Asking for details of both subscription ids lets the inventory callback read
                // titles and prices for both panels.
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add(SKU_MONTH);
                skuList.add(SKU_YEAR);
                mHelper.queryInventoryAsync(true, skuList, inventoryFinishedListener);
            }
        });
    }

    IabHelper.QueryInventoryFinishedListener inventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // On failure the overlay and the connecting hint stay visible.
            if (result.isFailure()) {
                Log.d("IabHelper", "Problem getting inventory: " + result);
            } else {
                inventory = inv;

                // consume unspent purchase
                if(inventory.hasPurchase(SKU_MONTH)) {
                    Purchase purchase = inv.getPurchase(SKU_MONTH);
                    doInventoryItemServerRequest("month", purchase.getDeveloperPayload(), purchase.getPurchaseTime());
                    mHelper.consumeAsync(purchase, null);
                }
                if(inventory.hasPurchase(SKU_YEAR)){
                    Purchase purchase = inv.getPurchase(SKU_YEAR);
                    doInventoryItemServerRequest("year", purchase.getDeveloperPayload(), purchase.getPurchaseTime());
                    mHelper.consumeAsync(purchase, null);
                }
                // The test product is consumed with no server report.
                if(inventory.hasPurchase(SKU_TEST)){
                    Purchase purchase = inv.getPurchase(SKU_TEST);
                    mHelper.consumeAsync(purchase, null);
                }

                // Titles and prices are shown as the store returns them; the overlay is hidden
                // between filling the month and the year panel.
                SkuDetails sku = inv.getSkuDetails(SKU_MONTH);
                String title = sku.getTitle();
                String price = sku.getPrice();
                textMonthCost.setText(price);
                textMonthTitle.setText(title);

                layoutProgress.setVisibility(View.GONE);

                sku = inv.getSkuDetails(SKU_YEAR);
                title = sku.getTitle();
                price = sku.getPrice();
                textYearCost.setText(price);
                textYearTitle.setText(title);
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Before anything else, subscriptionEndedDialogShowed is set to false in the
            // package-named preferences.
            if(result.isSuccess()) {
                SharedPreferences sPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sPref.edit();
                ed.putBoolean("subscriptionEndedDialogShowed", false);
                ed.apply();

                // Saved before the network call, so the purchase stays recorded if the request and
                // the consume both fail; a 200/201 server answer or a successful consume removes
                // it.
                addPurchaseToMap(purchase);
                // type stays empty when the returned id matches neither subscription, e.g. the
                // test product, and is then sent as an empty string.
                String type = "";
                String infoSKU = purchase.getSku();
                if(SKU_MONTH.equals(infoSKU)){
                    type = "month";
                }else if(SKU_YEAR.equals(infoSKU)){
                    type = "year";
                }
                doPurchasedItemServerRequest(type, purchase.getDeveloperPayload(), purchase.getPurchaseTime());
                // Consumption starts right after the request is posted, without waiting for the
                // server's answer.
                mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        if(result.isSuccess()){
                            removePurchaseFromMap(purchase.getDeveloperPayload());
                        }
                    }
                });
            }else{
                // Any unsuccessful purchase result shows the server_failure toast and hides the
                // overlay.
                ToastShower.show(context, getString(R.string.server_failure), Gravity.CENTER);
                layoutProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * A key already removed by the other path leaves the map unchanged; the file is rewritten
     * either way.
     */
    private void removePurchaseFromMap(String id){
        cmPurchases.getPurchaseMap().remove(id);
        cmPurchases.rewritePurchasesFile();
    }

    /**
     * Keyed by developer payload, the UUID set at launch, so a second put with the same payload
     * replaces the entry.
     */
    private void addPurchaseToMap(Purchase purchase){
        cmPurchases.getPurchaseMap().put(purchase.getDeveloperPayload(), purchase);
        cmPurchases.rewritePurchasesFile();
    }

    /**
     * Reports a purchase found in the inventory; unlike doPurchasedItemServerRequest it leaves the
     * screen open and ignores failures.
     */
    private void doInventoryItemServerRequest(String type, final String guid, final long created_at){
        // Purchase time is in milliseconds and the server gets whole seconds: 123456789 ms is sent
        // as "123456", the remainder dropped.
        RequestParamsCreator paramsCreator = new RequestParamsCreator(
                "type", type,
                "guid", guid,
                "created_at", "" + (created_at / 1000));
        RequestClient client = new RequestClient(true, getString(R.string.path_account), paramsCreator.getParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Other success codes change nothing. The map entry is removed before parsing, so
                // a malformed body still clears it; all fields are parsed before any User setter
                // runs, so a missing field leaves User unchanged.
                if (statusCode == 200 || statusCode == 201) {
                    try {
                        removePurchaseFromMap(guid);

                        JSONObject respObj = new JSONObject(new String(responseBody));
                        JSONObject dataObj = respObj.getJSONObject("data");
                        JSONObject accountObj = dataObj.getJSONObject("account");
                        String accountName = accountObj.getString("type_name");
                        // until_date arrives in seconds and is stored in milliseconds, e.g. 86400
                        // becomes 86400000.
                        long untilDate = accountObj.getLong("until_date") * 1000L;
                        int type = accountObj.getInt("type");
                        user.setAccountType(accountName);
                        user.setUntilDate(untilDate);
                        user.setType(type);
                    } catch (Exception e) { }
                }
            }

            // A failure changes nothing here.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { }
        }, context);
        client.post();
    }

    /**
     * Reports a purchase completed in this session; the request is kept in clientP so Retry can
     * resend it.
     */
    private void doPurchasedItemServerRequest(String type, final String guid, final long created_at){
        RequestParamsCreator paramsCreator = new RequestParamsCreator(
                "type", type,
                "guid", guid,
                "created_at", "" + (created_at / 1000));
        RequestClient client = new RequestClient(true, getString(R.string.path_account), paramsCreator.getParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200 || statusCode == 201) {
                    try {
                        // Removed before parsing, so the entry goes away on any 200/201 answer
                        // even if the body cannot be read.
                        removePurchaseFromMap(guid);

                        JSONObject respObj = new JSONObject(new String(responseBody));
                        JSONObject dataObj = respObj.getJSONObject("data");
                        JSONObject accountObj = dataObj.getJSONObject("account");
                        String accountName = accountObj.getString("type_name");
                        long untilDate = accountObj.getLong("until_date") * 1000L;
                        int type = accountObj.getInt("type");
                        user.setAccountType(accountName);
                        user.setUntilDate(untilDate);
                        user.setType(type);

                        // On a phone the host gets RESULT_OK and finishes; on a tablet it shows
                        // settings, puts a new TabProfile in the tab content frame, hides the
                        // fragment holder and shows the fragments layout.
                        if(Functions.isPhone) {
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        }else{
                            ((TaskListActivityTablet) getActivity()).showSettings();
                            getFragmentManager().beginTransaction().replace(R.id.frame_layout_tab_content, new TabProfile()).commit();
                            ((TaskListActivityTablet) getActivity()).hideFragmentHolder();
                            ((TaskListActivityTablet) getActivity()).showFragmentsRL();
                        }
                    } catch (Exception e) {
                        // Same navigation as the success branch, so a body that fails to parse
                        // still leaves the purchase screen.
                        if(Functions.isPhone) {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }else{
                            ((TaskListActivityTablet) getActivity()).showSettings();
                            getFragmentManager().beginTransaction().replace(R.id.frame_layout_tab_content, new TabProfile()).commit();
                            ((TaskListActivityTablet) getActivity()).hideFragmentHolder();
                            ((TaskListActivityTablet) getActivity()).showFragmentsRL();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failure swaps the overlay for the server_failure hint and a Retry button;
                // pressing it brings the overlay back and resends clientP.
                layoutProgress.setVisibility(View.GONE);
                textHint.setText(R.string.server_failure);
                textRetry.setVisibility(View.VISIBLE);
                textRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        layoutProgress.setVisibility(View.VISIBLE);
                        textRetry.setVisibility(View.GONE);
                        clientP.post();
                    }
                });
            }
        }, context);
        // Stored so Retry resends this exact request.
        clientP = client;
        client.post();
    }

    /**
     * Same as doPurchasedItemServerRequest except that created_at is an int sent unchanged, with
     * no millisecond-to-second division, e.g. 1500 is sent as "1500".
     */
    private void doPurchasedItemServerRequestTest(String type, final String guid, final int created_at){
        RequestParamsCreator paramsCreator = new RequestParamsCreator(
                "type", type,
                "guid", guid,
                "created_at", "" + (created_at));
        RequestClient client = new RequestClient(true, getString(R.string.path_account), paramsCreator.getParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200 || statusCode == 201) {
                    try {
                        removePurchaseFromMap(guid);

                        JSONObject respObj = new JSONObject(new String(responseBody));
                        JSONObject dataObj = respObj.getJSONObject("data");
                        JSONObject accountObj = dataObj.getJSONObject("account");
                        String accountName = accountObj.getString("type_name");
                        long untilDate = accountObj.getLong("until_date") * 1000L;
                        int type = accountObj.getInt("type");
                        user.setAccountType(accountName);
                        user.setUntilDate(untilDate);
                        user.setType(type);

                        if(Functions.isPhone) {
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        }else{
                            ((TaskListActivityTablet) getActivity()).showSettings();
                            getFragmentManager().beginTransaction().replace(R.id.frame_layout_tab_content, new TabProfile()).commit();
                            ((TaskListActivityTablet) getActivity()).hideFragmentHolder();
                            ((TaskListActivityTablet) getActivity()).showFragmentsRL();
                        }
                    } catch (Exception e) {
                        if(Functions.isPhone) {
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        }else{
                            ((TaskListActivityTablet) getActivity()).showSettings();
                            getFragmentManager().beginTransaction().replace(R.id.frame_layout_tab_content, new TabProfile()).commit();
                            ((TaskListActivityTablet) getActivity()).hideFragmentHolder();
                            ((TaskListActivityTablet) getActivity()).showFragmentsRL();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                JSONObject respObj = null;
                try {
                    respObj = new JSONObject(new String(responseBody));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Same Retry handling as doPurchasedItemServerRequest, resending clientP.
                layoutProgress.setVisibility(View.GONE);
                textHint.setText(R.string.server_failure);
                textRetry.setVisibility(View.VISIBLE);
                textRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        layoutProgress.setVisibility(View.VISIBLE);
                        textRetry.setVisibility(View.GONE);
                        clientP.post();
                    }
                });
            }
        }, context);
        // Overwrites clientP, so Retry always resends whichever request was built last.
        clientP = client;
        client.post();
    }
}
