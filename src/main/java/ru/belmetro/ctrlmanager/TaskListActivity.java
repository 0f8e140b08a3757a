/*
 * Holds the parts that the phone and tablet task-list screens share: common singletons, a one-time
 * "subscription ended" dialog and the drawer list of task owners. Tapping a drawer row records its
 * guid and position, calls the initTasks hook, and for a known boss may warn about a non-activated
 * email. The initTasks and gotoEmailSettings hooks do nothing here and take effect only when
 * overridden. initPurchaseDialog must run before closePurchaseDialog, because only it creates
 * dialogSubs.
 */
package ru.belmetro.ctrlmanager;

import adapters.DrawerListAdapter;

import analytics.Analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import data.CMData;
import data.Fonts;
import data.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import other.Functions;

import views.TouchInterceptor;

/**
 * Класс активити с задачами. 
 * Содержит общие части реализации для phone- и tablet-версий.
 */
public class TaskListActivity extends FragmentActivity {

    /**
     * Screen state codes; state starts at NOTHING.
     */
    protected final int NOTHING = 0, ADDER = 1, ADD_PERSON = 2, ADD_PROJECT = 3, EDIT = 4, SORT = 5, SEARCH = 6;
    public static final int SHOWDAY_ALL = 0;
    public static final int SHOWDAY_TODAY = 1;
    public static final int SHOWDAY_TOMORROW = 2;
    /**
     * Static, so the chosen day filter is shared by every task-list instance and survives
     * recreation.
     */
    protected static int showDay = SHOWDAY_ALL;
    protected int state = NOTHING;

    protected Activity activity;
    protected Context context;
    protected SharedPreferences sPref;

    AlertDialog dialogSubs;

    // данные, руководители, пользователь
    protected CMData cmData;
    protected User user;
    protected Fonts fonts;
    protected Analytics analytics;

    protected String selectedGuid;

    /**
     * Static and read by the drop and click listeners, so it must be set before the drawer is
     * touched.
     */
    public static DrawerListAdapter drawerListAdapter;
    protected int drawerSelectedPosition;
    protected TouchInterceptor listDrawerMenu;
    protected DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // данные, руководители, пользователь
        analytics = (Analytics) getApplication();
        activity = this;
        context = getApplicationContext();
        cmData = CMData.getInstance(context);
        user = User.getInstance(context);
        fonts = Fonts.getInstance(context);

        setContentView(R.layout.activity_task_list);
    }

    /**
     * The dialog appears only when the subscription has expired and the shown flag was never
     * stored, so once closed it does not return.
     */
    protected void initPurchaseDialog(View.OnClickListener purchaseClickListener) {
        sPref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        if (User.getInstance(context).isSubscriptionExpired()
                && !sPref.getBoolean("subscriptionEndedDialogShowed", false))
        {
            dialogSubs = Functions.getSubscriptionEndedDialog(this, purchaseClickListener, localClickListener);
            dialogSubs.show();
        }
    }

    /**
     * The dialog's own close button, as opposed to the purchase action passed in by the caller.
     */
    View.OnClickListener localClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            closePurchaseDialog();
        }
    };

    /**
     * The flag is stored before dismissing, so later calls to initPurchaseDialog skip the dialog.
     */
    protected void closePurchaseDialog() {
        sPref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean("subscriptionEndedDialogShowed", true);
        ed.apply();

        // dialogSubs is set only by initPurchaseDialog, so this must follow a call that showed the
        // dialog.
        dialogSubs.dismiss();
    }

    protected void initViews() {
        listDrawerMenu = (TouchInterceptor) findViewById(R.id.task_list_drawer_list);
        // A row dragged from one position to another is passed to the adapter, which reorders its
        // data.
        listDrawerMenu.setDropListener(new TouchInterceptor.DropListener() {

            @Override
            public void drop(int from, int to) {
                drawerListAdapter.onDrop(from, to);
            }
        });

        listDrawerMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows tagged "-2" and any taps while the adapter is in edit mode are ignored;
                // every other row's tag is taken as the owner guid.
                if (!view.getTag().equals("-2") && !drawerListAdapter.isEdit()) {
                    selectedGuid = (String) view.getTag();
                    initTasks(selectedGuid);

                    // selected view
                    drawerSelectedPosition = position;
                    drawerListAdapter.setSelectedPosition(drawerSelectedPosition);

                    // The boss info is a JSON array of entries with count, activated and email;
                    // the first entry that has tasks but is not activated shows the warning, and
                    // break keeps it to one dialog.
                    if (cmData.isBossExistInBossMap(selectedGuid)) {
                        try {
                            JSONArray jArray = new JSONArray(cmData.getBossInfo(selectedGuid));
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject entry = jArray.getJSONObject(i);
                                if (entry.getInt("count") > 0 && entry.getInt("activated") == 0) {
                                    new AlertDialog.Builder(activity)
                                            .setMessage(
                                                    getString(R.string.tasks_on_not_activated_email1) + " "
                                                            + entry.getString("email") + " "
                                                            + getString(R.string.tasks_on_not_activated_email2))
                                            .setCancelable(true)
                                            .setPositiveButton(getString(R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.dismiss();
                                                        }
                                                    }).setNegativeButton(getString(R.string.goto_settings),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            gotoEmailSettings();
                                                        }
                                                    }).show();
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Only the phone layout closes the drawer after a choice.
                    if (Functions.isPhone) {
                        mDrawerLayout.closeDrawer(Gravity.START);
                    }
                }
            }
        });
    }

    /**
     * Empty here; the dialog's settings button does nothing unless a subclass overrides this.
     */
    protected void gotoEmailSettings() {

    }

    /**
     * Empty here; a drawer choice loads no tasks unless a subclass overrides this.
     */
    protected void initTasks(String guid) {

    }

}
