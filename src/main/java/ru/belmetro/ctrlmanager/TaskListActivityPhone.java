/*
 * Runs the phone task-list screen: a slide-out drawer of lists, a task list filtered by tab, sort
 * order and search text, and inline adders for persons and projects. onCreate wires the views,
 * resets sort mode and selection, then starts a sync whose responseHandler merges the reply into
 * cmData and calls onLocalMergeFinished to rebuild the drawer, the notification icon and the
 * tasks. The inherited state field records which overlay is open, and back presses and drawer
 * closing read it to dismiss just that overlay. Child screens are started for a result under
 * NEW_TODO, EDIT_TODO or SETTINGS_REQUEST, and onActivityResult refreshes according to the code.
 * Every filter change swaps in a new TaskListAdapterPhone built from selectedGuid, showDay and,
 * for search, the query.
 */
package ru.belmetro.ctrlmanager;

import adapters.DrawerListAdapter;
import adapters.TaskListAdapterPhone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cylaro.CMFile;
import cylaro.CMTask;

import com.loopj.android.http.AsyncHttpResponseHandler;

import data.CMData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;

import other.Functions;
import other.ToastShower;

/**
 * Implements DrawerListAdapter.OnItemDeleted, so the drawer adapter built in initDrawerList can
 * call back into onItemDeleted after a drawer entry is removed.
 */
public class TaskListActivityPhone extends TaskListActivity implements DrawerListAdapter.OnItemDeleted {

    private RelativeLayout mDrawerContentLayout;
    private RelativeLayout mainContent;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Header date label. initDate fills it once in initValues, so it is not refreshed while the
     * activity stays alive.
     */
    private TextView textDate;
    private ImageView settingsBtn;
    private ImageView addBtn;
    private ImageView editBtn;
    private RelativeLayout layoutAddPerson;
    private RelativeLayout layoutAddProject;
    private RelativeLayout layoutAddCancel;
    private TextView textTitle;
    private ImageView imageStrips;
    private TextView textAll;
    private TextView textToday;
    private TextView textTomorrow;
    private RelativeLayout tabAll;
    private RelativeLayout tabToday;
    private RelativeLayout tabTomorrow;
    private ImageView indicatorAll;
    private ImageView indicatorToday;
    private ImageView indicatorTomorrow;
    /**
     * Last task adapter made by a tab click or a search keystroke. initViews builds the first one
     * with guid "0".
     */
    private TaskListAdapterPhone taskAdapter;
    private LinearLayout layoutAddButtons;
    /**
     * Public static, and this class only ever sets it to null, in onDrawerClosed. A non-null value
     * there means the soft keyboard is toggled when an edit session ends by closing the drawer.
     */
    public static EditText editText;
    private TextView textDone;
    private TextView textRegister;
    private ListView listTasks;
    private EditText editAdder;
    private ImageView notificationBtn;
    private SwipeRefreshLayout swipeRefreshLayout;
    TextView textNewTodo;
    private ImageView imageNewVoiceTask;
    private ImageView imageSort;
    private TextView textSortDue;
    private TextView textSortCreation;
    private ImageView imageSortDue;
    private ImageView imageSortCreation;
    private RelativeLayout layoutSort;
    private ImageView taskListSearchBtn;
    private RelativeLayout searchBlock;
    private RelativeLayout clearSearchBtn;
    private TextView cancelSearchBtn;
    private TextView searchEditText;

    InputMethodManager imm;

    /**
     * Order matters: initViews must run before initValues and updateData, because both use views
     * it looks up, such as layoutSort and swipeRefreshLayout. The listener fields passed to
     * initPurchaseDialog are field initializers, so they already exist when onCreate runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics.sendScreenEvent("sMainScreen");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        activity = this;
        initPurchaseDialog(purchaseClickListener);
        initViews();
        initValues();
        updateData();
    }

    /**
     * Refreshes the notification icon each time the screen returns to the front, for example after
     * NotificationsActivity closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateNotificationState();
    }

    /**
     * RESULT_OK from a task screen only rebuilds the drawer and the list from local data. Result
     * code 1000 from the same screens instead starts a server sync through updateData, which does
     * nothing without a token or a network. Settings returning OK only redraws the drawer rows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == NEW_TODO || requestCode == EDIT_TODO) {
                initDrawerList(drawerSelectedPosition);
                initTasks(selectedGuid);
            }
            if (requestCode == SETTINGS_REQUEST) {
                drawerListAdapter.notifyDataSetChanged();
            }
        } else if (resultCode == 1000) {
            if (requestCode == NEW_TODO || requestCode == EDIT_TODO) {
                updateData();
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        mainContent = (RelativeLayout) findViewById(R.id.task_list_main_content);
        imageStrips = (ImageView) findViewById(R.id.task_list_strips);
        imageStrips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });
        mDrawerLayout = (DrawerLayout) findViewById(R.id.task_list_drawer_layout);
        mDrawerContentLayout = (RelativeLayout) findViewById(R.id.task_list_drawer_menu);
        // The drawer is made as wide as the screen minus the pixel value Functions.fromDpToPixels
        // gives for 56. For example, a 1080 px screen and a 168 px conversion give a 912 px
        // drawer, which leaves a strip of main content visible.
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) mDrawerContentLayout.getLayoutParams();
        lp.width = Functions.screenWidth(context) - Functions.fromDpToPixels(context, 56);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_launcher, R.string.app_name,
                R.string.app_name) {
            // slideOffset runs from 0 when closed to 1 when fully open. With a 912 px drawer at
            // offset 0.5, the main content moves 456 px right and the menu icon turns 45 degrees.
            // Fully open gives 912 px and 90 degrees, so the content is pushed aside rather than
            // covered.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                float moveFactor = (mDrawerContentLayout.getWidth() * slideOffset);
                mainContent.setTranslationX(moveFactor);
                imageStrips.setRotation(90 * slideOffset);
            }

            // Closing the drawer dismisses whatever overlay inside it was open, resetting state to
            // NOTHING so the next back press goes to the home screen. Sort and search states are
            // left alone here.
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                switch (state) {
                    case ADDER:
                        state = NOTHING;
                        hideAdder();
                        break;
                    case ADD_PERSON:
                    case ADD_PROJECT: {
                        state = NOTHING;
                        editAdder.setVisibility(View.GONE);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editAdder.getWindowToken(), 0);
                        break;
                    }
                    // drawerListAdapter.apply() runs here as well as in doneClickListener, so
                    // closing the drawer commits edits just as pressing Done would.
                    case EDIT:
                        state = NOTHING;
                        textDone.setVisibility(View.GONE);
                        drawerListAdapter.apply();
                        if (editText != null) {
                            editText = null;
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(0, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // A transparent scrim keeps the main content undimmed while it slides alongside the
        // drawer.
        mDrawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));
        textDate = (TextView) findViewById(R.id.task_list_text_date);
        textDate.setTypeface(fonts.getRegularFont());
        settingsBtn = (ImageView) findViewById(R.id.image_settings);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SettingsActivity.class);
                // Settings opens on tab 2 for a user with a token and on tab 1 otherwise. The
                // voice dialog's OK button reuses this choice through performClick.
                startActivityForResult(intent.putExtra("tab", user.hasToken() ? 2 : 1), SETTINGS_REQUEST);
            }
        });
        addBtn = (ImageView) findViewById(R.id.image_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add panel slides up from 150 dp below its place over 300 ms. With fillAfter
                // false it ends at its layout position. Its listeners are attached only while it
                // is shown, and hideAdder detaches the person and project ones again.
                state = ADDER;
                TranslateAnimation anim = new TranslateAnimation(0, 0, Functions.fromDpToPixels(context, 150), 0);
                anim.setFillAfter(false);
                anim.setDuration(300);
                layoutAddButtons.setVisibility(View.VISIBLE);
                layoutAddButtons.setAnimation(anim);
                layoutAddPerson.setOnClickListener(addPersonClickListener);
                layoutAddProject.setOnClickListener(addProjectClickListener);
                layoutAddCancel.setOnClickListener(addCancelClickListener);
            }
        });
        editBtn = (ImageView) findViewById(R.id.image_edit);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.sendTrackEvent("editSystemTblBtnClk");
                // Puts the drawer adapter into edit mode and slides the Done label up from 56 dp.
                // The session ends through doneClickListener, a drawer close, or (after a delete)
                // onItemDeleted, which re-enters edit mode.
                state = EDIT;
                drawerListAdapter.edit();
                TranslateAnimation anim = new TranslateAnimation(0, 0, Functions.fromDpToPixels(context, 56), 0);
                anim.setFillAfter(false);
                anim.setDuration(300);
                textDone.setVisibility(View.VISIBLE);
                textDone.setAnimation(anim);
                textDone.setOnClickListener(doneClickListener);
            }
        });
        layoutAddButtons = (LinearLayout) findViewById(R.id.task_list_drawer_layout_adder);
        layoutAddPerson = (RelativeLayout) findViewById(R.id.task_list_layout_add_person);
        layoutAddProject = (RelativeLayout) findViewById(R.id.task_list_layout_add_project);
        layoutAddCancel = (RelativeLayout) findViewById(R.id.task_list_layout_adder_cancel);
        textTitle = (TextView) findViewById(R.id.task_list_title);
        textTitle.setTypeface(fonts.getBoldFont());
        tabAll = (RelativeLayout) findViewById(R.id.tab_all);
        tabToday = (RelativeLayout) findViewById(R.id.tab_today);
        tabTomorrow = (RelativeLayout) findViewById(R.id.tab_tomorrow);
        textAll = (TextView) findViewById(R.id.tab_all_text);
        textToday = (TextView) findViewById(R.id.tab_today_text);
        textTomorrow = (TextView) findViewById(R.id.tab_tomorrow_text);
        indicatorAll = (ImageView) findViewById(R.id.tab_all_indicator);
        indicatorToday = (ImageView) findViewById(R.id.tab_today_indicator);
        indicatorTomorrow = (ImageView) findViewById(R.id.tab_tomorrow_indicator);
        tabAll.setOnClickListener(tabAllClickListener);
        tabToday.setOnClickListener(tabTodayClickListener);
        tabTomorrow.setOnClickListener(tabTomorrowClickListener);
        listTasks = (ListView) findViewById(R.id.task_list_list_tasks);
        // The first adapter shows the "0" list, which initTasks titles as the all-tasks drawer
        // entry, with the inherited showDay filter.
        taskAdapter = new TaskListAdapterPhone(this, "0", true, TaskListActivity.showDay);
        listTasks.setAdapter(taskAdapter);
        listTasks.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listTasks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the shown adapter's tasks, which stay as they were built
                // when another screen prepares cmData's screen list anew.
                if (((CMTask) parent.getItemAtPosition(position)).isInc()) {
                    // Tasks whose isInc() is true open IncTaskActivity, and all others open
                    // TaskActivity. Both use EDIT_TODO, so onActivityResult refreshes the drawer
                    // and the list when they return OK.
                    startActivityForResult(new Intent(activity, IncTaskActivity.class).
                            putExtra("guid", ((CMTask) parent.getItemAtPosition(position)).getGuid()), EDIT_TODO);
                } else {
                    startActivityForResult(new Intent(activity, TaskActivity.class).
                            putExtra("guid", ((CMTask) parent.getItemAtPosition(position)).getGuid()), EDIT_TODO);
                }
            }
        });
        editAdder = (EditText) findViewById(R.id.edit_text_adder);
        editAdder.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Matching only ACTION_DOWN makes one Enter press create one entry instead of
                // firing again on key up. Returning false lets the EditText still handle the key
                // itself.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    addPersonOrProject();
                }
                return false;
            }
        });
        textDone = (TextView) findViewById(R.id.text_done);
        textDone.setTypeface(fonts.getRegularFont());
        textRegister = (TextView) findViewById(R.id.text_register);
        textRegister.setTypeface(fonts.getRegularFont());
        notificationBtn = (ImageView) findViewById(R.id.notif_image);
        // With a token, the register block is hidden and the notification button works. Without
        // one, the register link opens Settings on tab 1 and the notification button is hidden.
        if (user.hasToken()) {
            findViewById(R.id.task_list_layout_register).setVisibility(View.GONE);
            notificationBtn.setOnClickListener(notificationClickListener);
        } else {
            textRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SettingsActivity.class);
                    startActivityForResult(intent.putExtra("tab", 1), SETTINGS_REQUEST);
                }
            });
            notificationBtn.setVisibility(View.GONE);
        }
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.task_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!user.hasToken()) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                if (!Functions.isNetworkConnected(context)) {
                    swipeRefreshLayout.setRefreshing(false);
                    ToastShower.show(context, getString(R.string.check_internet), Gravity.CENTER);
                    return;
                }
                cmData.syncData(responseHandler);
            }
        });
        textNewTodo = (TextView) findViewById(R.id.text_new_todo);
        textNewTodo.setTypeface(fonts.getRegularFont());
        textNewTodo.setOnClickListener(newTaskClickListener);
        imageNewVoiceTask = (ImageView) findViewById(R.id.task_list_image_voice);
        imageNewVoiceTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.sendTrackEvent("sNewVoiceToDoBtnClk");
                // Voice tasks need a token and a days-left count of zero or more. The message is
                // the subscription one whenever days left is negative, even without a token;
                // otherwise it is the general one.
                if (!user.hasToken() || user.getDaysLeft() < 0) {
                    new AlertDialog.Builder(activity).setCancelable(true).
                            setMessage(user.getDaysLeft() < 0 ? getString(R.string.unavailable_sub) : getString(R.string.unavailable)).
                            setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            settingsBtn.performClick();
                        }
                    }).show();
                    return;
                }
                // A new sound file object goes to the recorder with create_task set. Its result
                // arrives under NEW_TODO, like a typed new task.
                CMFile cmVoiceFile = new CMFile(CMFile.TYPE_SOUND, "", -1);
                startActivityForResult(new Intent(activity, GetVoiceActivity.class).putExtra("create_task", true).
                        putExtra("cmfile", cmVoiceFile), NEW_TODO);
            }
        });
        imageSort = (ImageView) findViewById(R.id.task_list_sort);
        textSortDue = (TextView) findViewById(R.id.text_sort_due);
        textSortDue.setTypeface(fonts.getRegularFont());
        textSortCreation = (TextView) findViewById(R.id.text_sort_creation);
        textSortCreation.setTypeface(fonts.getRegularFont());
        imageSortDue = (ImageView) findViewById(R.id.image_sort_due);
        imageSortCreation = (ImageView) findViewById(R.id.image_sort_creation);
        // One listener serves the sort button, both labels and both check images, and it tells
        // them apart by view id.
        textSortDue.setOnClickListener(sortListener);
        textSortCreation.setOnClickListener(sortListener);
        imageSort.setOnClickListener(sortListener);
        imageSortCreation.setOnClickListener(sortListener);
        imageSortDue.setOnClickListener(sortListener);
        imageSort.setOnClickListener(sortListener);
        layoutSort = (RelativeLayout) findViewById(R.id.layout_sorter);
        taskListSearchBtn = (ImageView) findViewById(R.id.task_list_search);
        taskListSearchBtn.setOnClickListener(searchClickListener);
        searchBlock = (RelativeLayout) findViewById(R.id.tasklist_search_block);
        clearSearchBtn = (RelativeLayout) findViewById(R.id.task_list_search_clear_text_button);
        clearSearchBtn.setOnClickListener(clrTxtBtnListener);
        cancelSearchBtn = (TextView) findViewById(R.id.search_cancel);
        cancelSearchBtn.setOnClickListener(cancelSearchClickListener);
        searchEditText = (TextView) findViewById(R.id.search_edit_text);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            // Each keystroke replaces the adapter with one filtered by the current query, list and
            // day tab. Clearing the text, by either button, rebuilds an unfiltered list the same
            // way.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                listTasks.setAdapter(taskAdapter = new TaskListAdapterPhone(
                        activity, selectedGuid, true, showDay, searchEditText.getText().toString()));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key code is tested, so both the down and up events of Enter hide the
                // keyboard and drop focus. The query is already applied by the text watcher.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    Functions.hideKeyboard(activity);
                    searchEditText.clearFocus();
                }
                return false;
            }
        });
    }

    @Override
    protected void gotoEmailSettings() {
        startActivity(new Intent(TaskListActivityPhone.this, EmailActivity.class));
    }

    /**
     * Shows the refresh spinner before the request so the user sees the sync run. Without a token
     * or network nothing starts and the current local list stays.
     */
    private void updateData() {
        if (user.hasToken() && Functions.isNetworkConnected(context)) {
            swipeRefreshLayout.setRefreshing(true);
            cmData.syncData(responseHandler);
        }
    }

    /**
     * Sort mode must be set before initSorter, which reads it to place the check mark. Drawer
     * position 0 and guid "0" select the all-tasks entry before the list is built.
     */
    private void initValues() {
        initDate();
        CMData.currentSortMode = 0;
        layoutSort.setVisibility(View.GONE);
        initSorter();
        drawerSelectedPosition = 0;
        initDrawerList(0);
        selectedGuid = "0";
        initTasks(selectedGuid);
    }

    private void initSorter() {
        // Mode 0 checks the due-date option. Any other value checks the creation option and clears
        // the due check by setting a null bitmap.
        if (CMData.currentSortMode == 0) {
            imageSortDue.setImageResource(R.drawable.sort_galochka);
            imageSortCreation.setImageBitmap(null);
        } else {
            imageSortCreation.setImageResource(R.drawable.sort_galochka);
            imageSortDue.setImageBitmap(null);
        }
    }

    private void initDate() {
        // The formatted date follows the device locale, and only its first character is
        // upper-cased. A weekday abbreviation a locale writes in lower case therefore starts with
        // a capital, and the rest of the string keeps its case.
        String date = new SimpleDateFormat("EE, dd MMM. yyyy", Locale.getDefault()).format(new Date());
        textDate.setText(date.substring(0, 1).toUpperCase() + date.substring(1));
    }

    /**
     * Each call builds a fresh adapter with the given row selected. This is how the drawer is
     * redrawn after syncs, edits, deletes and task results.
     */
    private void initDrawerList(int selected) {
        drawerListAdapter = new DrawerListAdapter(context, selected, this, listDrawerMenu);
        listDrawerMenu.setAdapter(drawerListAdapter);
    }

    @Override
    protected void initTasks(String guid) {
        // Guid "-2" leaves both the title and the list unchanged. "0" and "-1" take fixed string
        // titles, and any other guid takes the name cmData returns for it.
        if (guid.equals("-2")) {
            return;
        }
        if (guid.equals("0")) {
            textTitle.setText(getString(R.string.drawer_all));
        } else if (guid.equals("-1")) {
            textTitle.setText(getString(R.string.drawer_my));
        } else {
            textTitle.setText(cmData.getNameByGuid(guid));
        }
        // This adapter is built without a search query, so any search text in the field is not
        // applied until the next keystroke.
        listTasks.setAdapter(new TaskListAdapterPhone(this, guid, true, showDay));
    }

    private void hideAdder() {
        // Only the person and project listeners are detached. The cancel row keeps its listener,
        // but it is hidden together with the panel.
        layoutAddButtons.setVisibility(View.GONE);
        layoutAddPerson.setOnClickListener(null);
        layoutAddProject.setOnClickListener(null);
    }

    /**
     * Enter in the adder field acts only in ADD_PERSON or ADD_PROJECT. The text goes to cmData
     * exactly as typed, including when it is empty. The drawer is then rebuilt at the current
     * position so the new entry shows, and the field and keyboard are hidden.
     */
    private void addPersonOrProject() {
        if (state == ADD_PERSON) {
            cmData.createPerson(editAdder.getText().toString());
        } else if (state == ADD_PROJECT) {
            cmData.createProject(editAdder.getText().toString());
        }
        state = NOTHING;
        drawerListAdapter = new DrawerListAdapter(context, drawerSelectedPosition, this, listDrawerMenu);
        listDrawerMenu.setAdapter(drawerListAdapter);
        editAdder.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editAdder.getWindowToken(), 0);
    }

    // state: 0 none, 1 adder, 2 add person, 3 add project, 4 edit, 5 sort, 6 search
    @Override
    public void onBackPressed() {
        switch (state) {
            // In NOTHING, back sends the user to the home screen with a HOME intent instead of
            // finishing, so this activity stays alive underneath. States not listed, such as EDIT,
            // make back do nothing.
            case NOTHING:
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                break;
            case ADDER:
                state = NOTHING;
                hideAdder();
                break;
            case ADD_PERSON:
            case ADD_PROJECT:
                state = NOTHING;
                editAdder.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editAdder.getWindowToken(), 0);
                break;
            case SORT:
                state = NOTHING;
                layoutSort.setVisibility(View.GONE);
                break;
            // Search is closed through the cancel button, so back and the button share one reset
            // path.
            case SEARCH:
                cancelSearchBtn.performClick();
                break;
            default:
                break;
        }
    }

    /**
     * Package-private, unlike the other two codes. NEW_TODO and EDIT_TODO only need to differ from
     * each other and from this value for onActivityResult to tell the results apart.
     */
    static final int SETTINGS_REQUEST = 25816;
    private static final int NEW_TODO = 0;
    private static final int EDIT_TODO = 1;

    @Override
    public void onItemDeleted() {
        drawerSelectedPosition = 0;
        initDrawerList(0);
        listDrawerMenu.stopDragging();
        drawerListAdapter.edit();
    }

    /**
     * Called after a successful sync merge. It stops the spinner and redraws everything that
     * depends on cmData, keeping the current drawer row and list guid.
     */
    public void onLocalMergeFinished() {
        swipeRefreshLayout.setRefreshing(false);
        initDrawerList(drawerSelectedPosition);
        updateNotificationState();
        initTasks(selectedGuid);
    }

    private void updateNotificationState() {
        // Acts only with a token and more than zero days left. With zero or fewer, the button
        // keeps whatever look and listener it already has. A non-empty notification list makes the
        // icon visible and green. An empty one turns it gray without changing its visibility.
        if (user.hasToken() && user.getDaysLeft() > 0) {
            notificationBtn.setOnClickListener(notificationClickListener);
            if (cmData.getNotificationList().size() > 0) {
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.setImageResource(R.drawable.icon_notify_center_green);
            } else {
                notificationBtn.setImageResource(R.drawable.icon_notify_center_gray);
            }
        }
    }

    /**
     * Passed to initPurchaseDialog in onCreate. It closes that dialog before opening the purchase
     * screen.
     */
    View.OnClickListener purchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closePurchaseDialog();
            startActivity(new Intent(activity, PurchaseActivity.class));
        }
    };

    View.OnClickListener notificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, NotificationsActivity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener sortListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.task_list_sort:
                    // The sort button toggles the panel. Choosing an option sets the shared
                    // CMData.currentSortMode, moves the check mark, closes the panel and rebuilds
                    // the current list.
                    if (state == SORT) {
                        state = NOTHING;
                        layoutSort.setVisibility(View.GONE);
                    } else {
                        analytics.sendTrackEvent("sortBtnClk");
                        state = SORT;
                        layoutSort.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.image_sort_due:
                case R.id.text_sort_due:
                    CMData.currentSortMode = 0;
                    initSorter();
                    state = NOTHING;
                    layoutSort.setVisibility(View.GONE);
                    initTasks(selectedGuid);
                    break;
                case R.id.image_sort_creation:
                case R.id.text_sort_creation:
                    CMData.currentSortMode = 1;
                    initSorter();
                    state = NOTHING;
                    layoutSort.setVisibility(View.GONE);
                    initTasks(selectedGuid);
                    break;
            }
        }
    };

    View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            analytics.sendTrackEvent("searchBtnClk");
            // Setting SEARCH lets the back key close the search through cancelSearchClickListener.
            state = SEARCH;
            searchBlock.setVisibility(View.VISIBLE);
            searchEditText.requestFocusFromTouch();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    };

    View.OnClickListener cancelSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            state = NOTHING;
            // Clearing the text fires the text watcher, which rebuilds the list with an empty
            // query before the block is hidden.
            searchEditText.setText("");
            searchBlock.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    };

    View.OnClickListener clrTxtBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchEditText.setText("");
        }
    };

    View.OnClickListener newTaskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The switch has a single case, so a click from any other view id does nothing.
            switch (v.getId()) {
                case R.id.text_new_todo:
                    analytics.sendTrackEvent("sNewTaskBtnClk");
                    startActivityForResult(new Intent(activity, TaskActivity.class).
                            putExtra("new_task", true), NEW_TODO);
                    break;
            }
        }
    };

    /**
     * Each tab listener highlights its own label and indicator, greys the other two, stores the
     * day filter in showDay and rebuilds the list for the current guid. The three differ only in
     * which tab is chosen.
     */
    View.OnClickListener tabAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            analytics.sendTrackEvent("allTabClk");
            textAll.setTextColor(getResources().getColor(R.color.tablet_tab_text_white));
            textToday.setTextColor(getResources().getColor(R.color.tablet_tab_text_gray));
            textTomorrow.setTextColor(getResources().getColor(R.color.tablet_tab_text_gray));
            indicatorAll.setVisibility(View.VISIBLE);
            indicatorToday.setVisibility(View.GONE);
            indicatorTomorrow.setVisibility(View.GONE);
            showDay = SHOWDAY_ALL;
            listTasks.setAdapter(taskAdapter = new TaskListAdapterPhone(activity, selectedGuid, true, showDay));
        }
    };

    View.OnClickListener tabTodayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            analytics.sendTrackEvent("todayTabClk");
            textAll.setTextColor(getResources().getColor(R.color.tablet_tab_text_gray));
            textToday.setTextColor(getResources().getColor(R.color.tablet_tab_text_white));
            textTomorrow.setTextColor(getResources().getColor(R.color.tablet_tab_text_gray));
            indicatorAll.setVisibility(View.GONE);
            indicatorToday.setVisibility(View.VISIBLE);
            indicatorTomorrow.setVisibility(View.GONE);
            showDay = SHOWDAY_TODAY;
            listTasks.setAdapter(taskAdapter = new TaskListAdapterPhone(activity, selectedGuid, true, showDay));
        }
    };

    View.OnClickListener tabTomorrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            analytics.sendTrackEvent("tommorowTabClk");
            textAll.setTextColor(getResources().getColor(R.color.tablet_tab_text_gray));
            textToday.setTextColor(getResources().getColor(R.color.tablet_tab_text_gray));
            textTomorrow.setTextColor(getResources().getColor(R.color.tablet_tab_text_white));
            indicatorAll.setVisibility(View.GONE);
            indicatorToday.setVisibility(View.GONE);
            indicatorTomorrow.setVisibility(View.VISIBLE);
            showDay = SHOWDAY_TOMORROW;
            listTasks.setAdapter(taskAdapter = new TaskListAdapterPhone(activity, selectedGuid, true, showDay));
        }
    };

    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The body bytes are decoded with the platform default charset before being merged
            // into cmData. The UI refresh runs only after the merge returns.
            cmData.newSynchronizeData(new String(responseBody));
            onLocalMergeFinished();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ends edit mode: hides the keyboard, slides Done down 56 dp over 300 ms, detaches its
            // listener, commits through apply and rebuilds the drawer at the current position.
            state = NOTHING;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, Functions.fromDpToPixels(context, 56));
            anim.setFillAfter(false);
            anim.setDuration(300);
            textDone.setVisibility(View.GONE);
            textDone.setAnimation(anim);
            textDone.setOnClickListener(null);
            drawerListAdapter.apply();
            initDrawerList(drawerSelectedPosition);
        }
    };

    View.OnClickListener addPersonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            analytics.sendTrackEvent("addPersonBtnClk");
            // Switches from the add panel to the text field with word capitalisation. SHOW_FORCED
            // opens the keyboard at once, and Enter then calls addPersonOrProject.
            state = ADD_PERSON;
            hideAdder();
            editAdder.setVisibility(View.VISIBLE);
            editAdder.setText("");
            editAdder.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            editAdder.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editAdder, InputMethodManager.SHOW_FORCED);
        }
    };

    View.OnClickListener addProjectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            analytics.sendTrackEvent("addProjectBtnClk");
            // Same as the person adder, but with sentence capitalisation and state ADD_PROJECT, so
            // addPersonOrProject creates a project instead.
            state = ADD_PROJECT;
            hideAdder();
            editAdder.setVisibility(View.VISIBLE);
            editAdder.setText("");
            editAdder.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editAdder.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editAdder, InputMethodManager.SHOW_FORCED);
        }
    };

    View.OnClickListener addCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            state = NOTHING;
            hideAdder();
        }
    };
}
