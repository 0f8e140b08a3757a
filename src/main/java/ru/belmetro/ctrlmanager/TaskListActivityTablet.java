/*
 * Runs the tablet main screen: a side drawer of people and projects, a filterable task list with
 * All/Today/Tomorrow tabs and sorting, and an overlay that hosts settings tabs or single fragments
 * such as notifications, purchase and email settings. Every change to the selection, filter, day
 * tab or sort mode rebuilds the task list by installing a new TaskListAdapterTablet built from
 * selectedGuid, showDay and the search text, and drawer changes likewise install a new
 * DrawerListAdapter. Server sync goes through cmData.syncData with the shared responseHandler,
 * which applies the response and then reloads both lists. The overlay uses three nested layers,
 * registerRL, settingsRL and fragmentHolder, whose visibility combinations decide what the back
 * button closes. initViews must run before initValues and updateData, because those two use the
 * views it looks up.
 */
package ru.belmetro.ctrlmanager;

import adapters.DrawerListAdapter;
import adapters.TaskListAdapterTablet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cylaro.CMTask;

import com.loopj.android.http.AsyncHttpResponseHandler;

import data.CMData;
import data.User;

import fragments.IncTaskFragment;
import fragments.NotificationsFragment;
import fragments.PurchaseFragment;
import fragments.SetEmailFragment;
import fragments.SetNameFragment;
import fragments.TabImportAndCounter;
import fragments.TabInfo;
import fragments.TabLogReg;
import fragments.TabProfile;
import fragments.TaskFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;

import other.Functions;
import other.ToastShower;

import views.SwipeListView.SettingsManager;

/**
 * 
 * Класс главного activity. Контейнер трех Fragment.
 *
 */
public class TaskListActivityTablet extends TaskListActivity implements
		DrawerListAdapter.OnItemDeleted, TaskFragment.OnTaskSaved,
		IncTaskFragment.OnTaskSaved, SetNameFragment.InterfacePassDataToActivity,
		CMData.OnTaskSavedInCMData {

	private RelativeLayout leftMenu; // the menu itself
	/**
	 * Width of the fully open left menu in pixels, derived from 270dp; the fling handler treats
	 * only this exact width as open and only 0 as closed.
	 */
	private int leftMenuWidth;
	private ImageView notificationBtn;
	
	private TextView textRegister;
	/**
	 * Outer overlay that holds both the settings tabs and the single-fragment holder; tapping it
	 * closes the holder and the overlay itself.
	 */
	public RelativeLayout registerRL;
	
	private TextView textDate; // the day of the week, the date and the year, for example, Wed, 15 Oct. 2013
	
	private ImageView settingsBtn; // Settings button
	private ImageView addBtn; // The button to add
	
	private LinearLayout layoutAddButtons; // container with the add buttons
	private RelativeLayout layoutAddPerson; // – a layout with the buttons add the employee
	private RelativeLayout layoutAddProject; // – a layout with the project buttons to add
	private RelativeLayout layoutAddCancel; // a layout containing buttons to cancel the addition
	private EditText editAdder; // – the input field, in which the user will enter the name of the project or assignee
	
	private ImageView editDrawerListButton; // - Button to edit the side menu.
	private TextView textDone;
	
	private ListView listTasks; // task list
	private SwipeRefreshLayout swipeRefreshLayout;
	private TaskListAdapterTablet taskAdapter;
	
	private RelativeLayout tabletMainContent;
	RelativeLayout searchBar;
	RelativeLayout newTaskBtn;
	RelativeLayout newTaskLayout;
	RelativeLayout sortOnDeadline;
	RelativeLayout sortOnChange;
	
	private RelativeLayout tabletHeader;
	/**
	 * Collapsed and expanded sizes of the sort menu in pixels, from 46x46dp and 200x140dp;
	 * comparing the menu's current width with sortBtnSmallWidth is how the sort button decides
	 * whether to open or close it.
	 */
	int sortBtnSmallWidth;
	int sortBtnSmallHeight;
	int sortBtnBigWidth;
	int sortBtnBigHeight;
	
	private RelativeLayout tabToday;
	private RelativeLayout tabTomorrow;
	public RelativeLayout tabAll;
	
	private TextView textToday;
	private TextView textTomorrow;
	private TextView textAll;
	
	private ImageView indicatorToday;
	private ImageView indicatorTomorrow;
	private ImageView indicatorAll;
	
	private RelativeLayout sendallBtn;
	private RelativeLayout sortBtn;
	
	private RelativeLayout sortMenu;
	
	/**
	 * Recognises horizontal flings on the swipe supporter view and on the activity itself, and
	 * opens or closes the left menu through GestureSwipeListener.
	 */
	private GestureDetectorCompat mDetector;
	
	RelativeLayout searchBtn;
	TextView searchCancelBtn;
	EditText searchEditText;
	RelativeLayout clrTxtBtn;
	RelativeLayout searchAndNewRL;
	private RelativeLayout fragmentHolder;
	
	public RelativeLayout settingsRL;
	private TextView settingsTextDone;
	
	public FragmentTabHost tabs;
	/**
	 * Settings tab the settings screen starts on, as 1 = Profile, 2 = ImportAndCounter, 3 = Info
	 * when passed to setupTab.
	 */
	int selectedTab;
	

	
	@Override //Called when the user saves the task
	public void onTaskSaved(boolean success) {
		// On success only local data changed, so the drawer and task list are rebuilt from memory;
		// on failure a full server sync is tried instead, which updateData starts only when the
		// user has a token and the network is up.
		if(success){
			initDrawerList(drawerSelectedPosition);  
			initTasks(selectedGuid);
		}else{
			updateData();
		}
	}
	
	@Override
	public void updateSettingsData(String data) {
		// Writes straight into the static name view of TabProfile, so that view must already exist
		// when this callback arrives.
		TabProfile.nameTV.setText(User.getInstance(getApplicationContext()).getName());
	}
	
	
	public void onFragmentResult()
	{
		// Closes all three overlay layers, returning to the plain task screen.
		hideSettings();
		hideFragmentHolder();
		hideFragmentsRL();
	}



	@Override
	public void onTaskSavedSuccessfully(boolean sendingTask) {
		// Calls made while a task is being sent are ignored here; other saves reuse the same
		// reload path as a successful onTaskSaved.
		if(!sendingTask){
			onTaskSaved(true);
		}
	}



	@Override
	public void onTaskSavedUnsuccessfully(boolean sendingTask) {
		if(!sendingTask){
			updateData();
		}
	}
	
	
	
	@Override
	public void onItemDeleted()
	{
		// The new adapter is switched into edit mode at once so the drawer stays in editing state
		// after an item is removed, rather than falling back to normal display.
		drawerListAdapter = new DrawerListAdapter(context, drawerSelectedPosition, this, listDrawerMenu);
		drawerListAdapter.edit();
		listDrawerMenu.setAdapter(drawerListAdapter);		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// Screen-view analytics are sent before anything else, so they also fire if a later setup
		// step fails.
		analytics.sendScreenEvent("bMainScreen");
				 
	    // The tablet layout only supports landscape; either landscape direction is allowed by the
	    // sensor.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);                
		activity = this;
		// The purchase dialog is wired to purchaseClickListener here, which is a field initialised
		// before onCreate runs, so it is not null at this point.
		initPurchaseDialog(purchaseClickListener);
		initViews();
		initValues();
		// updateData relies on swipeRefreshLayout, which initViews sets, so this order must be
		// kept.
		updateData();
		drawerListAdapter = new DrawerListAdapter(context, drawerSelectedPosition, this, listDrawerMenu);
		listDrawerMenu.setAdapter(drawerListAdapter);
		
	}
	
	View.OnClickListener purchaseClickListener = new View.OnClickListener() 	//Initializing the shopping process
	{
		@Override
		public void onClick(View v) 
		{
			// Closes the dialog first, then puts a new PurchaseFragment into the shared fragment
			// holder and shows the holder and the outer overlay so it becomes visible.
			closePurchaseDialog();
			PurchaseFragment f = new PurchaseFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.settings_fragment_holder, f).commit();
			showFragmentHolder();
			showFragmentsRL();
		}
	};

	@Override
	protected void initViews() {		
		super.initViews();
		
		// The detector is built before the touch listener below uses it; onTouchEvent of the
		// activity also feeds it.
		mDetector = new GestureDetectorCompat(context,
                new GestureSwipeListener());
	    	    
	    ImageView supporter = (ImageView) findViewById(R.id.swipe_supporter);
	    supporter.setOnTouchListener(new View.OnTouchListener() {
			
	    	@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result lets the supporter view keep the gesture, since
				// GestureSwipeListener.onDown always returns true.
				return mDetector.onTouchEvent(event);
			}
		});
	    
		leftMenu = (RelativeLayout) findViewById(R.id.task_list_drawer_menu);
		leftMenuWidth = Functions.fromDpToPixels(context, 270); 
		
		notificationBtn = (ImageView) findViewById(R.id.notif_image);
		
		textRegister = (TextView) findViewById(R.id.text_register);
		textRegister.setTypeface(fonts.getRegularFont());
						
		// Without a token the register strip opens the settings overlay and the notification
		// button is removed; with a token the strip is hidden and the notification button is wired
		// and given its green or gray icon.
		if(!user.hasToken()){
			findViewById(R.id.task_list_layout_register).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					showFragmentsRL();
					showSettings();
				}
			});
			notificationBtn.setVisibility(View.GONE);
		}else{
			findViewById(R.id.task_list_layout_register).setVisibility(View.GONE);
			notificationBtn.setOnClickListener(notificationClickListener);
			initNotificationImage();
		}
		
		textDate = (TextView) findViewById(R.id.task_list_text_date);
		textDate.setTypeface(fonts.getRegularFont());
		
		settingsBtn = (ImageView) findViewById(R.id.image_settings);
		settingsBtn.setOnClickListener(settingsBtnListener);
						
		addBtn = (ImageView) findViewById(R.id.image_add);
		addBtn.setOnClickListener(addBtnListener);
		
		layoutAddButtons = (LinearLayout) findViewById(R.id.task_list_drawer_layout_adder);
		layoutAddPerson = (RelativeLayout) findViewById(R.id.task_list_layout_add_person);
		layoutAddProject = (RelativeLayout) findViewById(R.id.task_list_layout_add_project);
		layoutAddCancel = (RelativeLayout) findViewById(R.id.task_list_layout_adder_cancel);
		
		editDrawerListButton = (ImageView) findViewById(R.id.image_edit);
		editDrawerListButton.setOnClickListener(editDrawerListListener);
		
		editAdder = (EditText) findViewById(R.id.edit_text_adder);
		editAdder.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				// Only the key-down of Enter submits, so a single press adds one item; returning
				// false lets the edit text still handle the key itself.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
					addPersonOrProject();   
	            return false;
			}
		});
						
		textDone = (TextView) findViewById(R.id.text_done);
		textDone.setTypeface(fonts.getRegularFont());
		
		
		tabletMainContent = (RelativeLayout) findViewById(R.id.task_list_main_content);
		
		tabletHeader = (RelativeLayout) findViewById(R.id.tablet_header);
				
		searchAndNewRL = (RelativeLayout) findViewById(R.id.tablet_search_and_new);
		newTaskLayout = (RelativeLayout) findViewById(R.id.new_task_layout);
		// The new-task panel starts hidden; newTaskBtnClickListener shows it and
		// closeNewTaskFragment hides it again.
		newTaskLayout.setVisibility(View.GONE);
		
		newTaskBtn = (RelativeLayout) findViewById(R.id.new_task_button);
		newTaskBtn.setOnClickListener(newTaskBtnClickListener);
				
		searchBtn = (RelativeLayout) findViewById(R.id.task_list_search_button);
		searchBtn.setOnClickListener(searchBtnClickListener);
		
		searchCancelBtn = (TextView) findViewById(R.id.tablet_search_cancel);
		searchCancelBtn.setOnClickListener(searchCancelBtnClickListener);
		
		searchBar = (RelativeLayout) findViewById(R.id.task_list_search);
		
		searchEditText = (EditText) findViewById(R.id.search_edit_text);
		searchEditText.setOnClickListener(searchEditTextListener);
		
		clrTxtBtn = (RelativeLayout) findViewById(R.id.task_list_search_clear_text_button);
		clrTxtBtn.setOnClickListener(clrTxtBtnListener);
		
		tabAll = (RelativeLayout) findViewById(R.id.tablet_tab_all);
		tabToday = (RelativeLayout) findViewById(R.id.tablet_tab_today);
		tabTomorrow = (RelativeLayout) findViewById(R.id.tablet_tab_tomorrow);
		
		textAll = (TextView) findViewById(R.id.tablet_tab_all_text);
		textToday = (TextView) findViewById(R.id.tablet_tab_today_text);
		textTomorrow = (TextView) findViewById(R.id.tablet_tab_tomorrow_text);
		
		indicatorAll = (ImageView) findViewById(R.id.tablet_tab_all_indicator);
		indicatorToday = (ImageView) findViewById(R.id.tablet_tab_today_indicator);
		indicatorTomorrow = (ImageView) findViewById(R.id.tablet_tab_tomorrow_indicator);
		
		
		tabAll.setOnClickListener(tabAllClickListener);
		tabToday.setOnClickListener(tabTodayClickListener);
		tabTomorrow.setOnClickListener(tabTomorrowClickListener);			
		
		
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.task_list_swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
		{	
			@Override
			public void onRefresh() 
			{
				// A pull only syncs when the user has a token and getDaysLeft() is zero or more;
				// every other path stops the spinner here, since responseHandler is the only place
				// that stops it after a sync starts.
				if (user.hasToken() && user.getDaysLeft() >= 0)
				{
					if (Functions.isNetworkConnected(context))
					{
						cmData.syncData(responseHandler);
					}
					else
					{
						swipeRefreshLayout.setRefreshing(false);
						ToastShower.show(context, getString(R.string.check_internet), Gravity.CENTER);
					}
				}
				else
				{
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		});
		
		listTasks = (ListView) findViewById(R.id.task_list_list_tasks);
		// The first adapter shows guid "0" with the current showDay; initValues replaces it right
		// after with the "-1" selection.
		taskAdapter = new TaskListAdapterTablet(this, "0", true, showDay);
		
		listTasks.setAdapter(taskAdapter);
		listTasks.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		// Called only for its side effect of creating the shared SettingsManager instance; the
		// return value is not used.
		SettingsManager.getInstance();
		listTasks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectTaskInList(position);
			}
		});
		
		sendallBtn = (RelativeLayout) findViewById(R.id.tablet_sendall);
		sendallBtn.setOnClickListener(sendallBtnClickListener);
		
		sortBtn = (RelativeLayout) findViewById(R.id.tablet_sort_button);
		sortBtn.setOnClickListener(sortBtnClickListener);
		
		TextView tabletSortText = (TextView) findViewById(R.id.tablet_sort_text);
		// The sort label shares the sort button's listener, so tapping either opens or closes the
		// menu.
		tabletSortText.setOnClickListener(sortBtnClickListener);
		
		sortBtnSmallWidth = Functions.fromDpToPixels(context, 46);
		sortBtnSmallHeight = Functions.fromDpToPixels(context, 46);
		sortBtnBigWidth = Functions.fromDpToPixels(context, 200);
		sortBtnBigHeight = Functions.fromDpToPixels(context, 140);
		
		sortMenu = (RelativeLayout) findViewById(R.id.tablet_sort_menu);
		
		sortOnDeadline = (RelativeLayout) findViewById(R.id.sort_on_deadline);
		sortOnChange = (RelativeLayout) findViewById(R.id.sort_on_change);
		
		sortOnChange.setOnClickListener(sortOnChangeClickListener);
		sortOnDeadline.setOnClickListener(sortOnDeadlineClickListener);
				
	    registerRL = (RelativeLayout) findViewById(R.id.registerRL);
		registerRL.setOnClickListener(outRegisterRLClickListener);
		
		settingsRL = (RelativeLayout) findViewById(R.id.settings);
		fragmentHolder = (RelativeLayout) findViewById(R.id.settings_fragment_holder);
		settingsTextDone = (TextView) findViewById(R.id.settings_text_done);
		settingsTextDone.setOnClickListener(settingsDoneListener);
		
		// Profile is chosen before the tabs are built, so setupTab gives the Profile tab the
		// active background.
		selectedTab = 1;
		
		tabs = (FragmentTabHost) findViewById(R.id.tab_host_tabs);
		
		// FragmentTabHost needs setup with the fragment manager and content container before any
		// addTab call.
		tabs.setup(context, getSupportFragmentManager(), R.id.frame_layout_tab_content);
		
		// Tabs are added in the order Profile, ImportAndCounter, Info, which is the child order 0,
		// 1, 2 that the tab-change listener relies on.
		setupTab(new TextView(this), "Profile", selectedTab == 1);
		setupTab(new TextView(this), "ImportAndCounter", selectedTab == 2);
		setupTab(new TextView(this), "Info", selectedTab == 3);
		
		
		
		tabs.getTabWidget().setStripEnabled(false);
		tabs.getTabWidget().setDividerDrawable(null);
		
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() 
		{			
			@Override
			public void onTabChanged(String tabId) 
			{
				// Leaving the Profile tab cancels any runnable that TabLogReg has posted on its
				// handler; both statics may be null if that tab never posted one.
				if (!tabId.equals("Profile") && TabLogReg.localHandler != null && TabLogReg.runnable != null)
				{
					TabLogReg.localHandler.removeCallbacks(TabLogReg.runnable);
				}
				
				View profile = tabs.getTabWidget().getChildAt(0);
				View importAndCounter = tabs.getTabWidget().getChildAt(1);
				View info = tabs.getTabWidget().getChildAt(2);
				
				// Each tab view is recoloured by comparing its fixed tag with the newly chosen
				// one, so exactly one of the three gets the active colour.
				profile.setBackgroundColor(getResources().getColor(tabId.equals("Profile") ? R.color.gray_tab_active : R.color.gray_tab_passive));
				importAndCounter.setBackgroundColor(getResources().getColor(tabId.equals("ImportAndCounter") ? R.color.gray_tab_active : R.color.gray_tab_passive));
				info.setBackgroundColor(getResources().getColor(tabId.equals("Info") ? R.color.gray_tab_active : R.color.gray_tab_passive));	
			}
		});
		
		tabs.getTabWidget().setCurrentTab(selectedTab);		
	}
	
	
	
	
	
	
	// /////////////////////////Click
		// views////////////////////////////////////////////////////////////////////////////
	
	View.OnClickListener notificationClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Notifications replace whatever fragment the holder held; the overlay and holder must
			// both be shown for it to be visible.
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.settings_fragment_holder,	new NotificationsFragment()).commit();
			showFragmentsRL();
			showFragmentHolder();
		}
	};
	
	View.OnClickListener settingsBtnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Reset to the Profile tab each time settings are opened.
			selectedTab = 1;
			
			if (user.hasToken())
			{	
				// Clicking the first tab view switches the host to Profile, and then the content
				// container is filled with a new TabProfile so the profile view is rebuilt; users
				// without a token just see the current tab.
				tabs.getTabWidget().getChildTabViewAt(0).performClick();
				
				getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout_tab_content,	new TabProfile()).commit();
			}
		
			
			// The single-fragment holder is hidden so the settings tabs, not a leftover fragment,
			// are what the overlay shows.
			hideFragmentHolder();
			showFragmentsRL();
			showSettings();
			
			analytics.sendTrackEvent("MainSettingsScreen");
		}
	};

	View.OnClickListener addBtnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) { //Show add button when clicked
			// The state is set before the animation; the add buttons slide up from 150dp below and
			// their listeners are attached only while they are shown, hideAdder removes them
			// again.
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
	};


	View.OnClickListener addPersonClickListener = new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				analytics.sendTrackEvent("addPersonBtnClk");
				
				// hideAdder runs before the input field appears, so the adder buttons and the
				// input field are never shown together; addPersonOrProject later reads this state
				// to decide what to create.
				state = ADD_PERSON;
				hideAdder();	
				editAdder.setVisibility(View.VISIBLE);
				editAdder.setText("");
				// Person names capitalise each word, while projects below capitalise only
				// sentences.
				editAdder.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				editAdder.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_FORCED opens the keyboard even when the platform would not do it on its own
				// after requestFocus.
				imm.showSoftInput(editAdder, InputMethodManager.SHOW_FORCED);
			}
	};

	View.OnClickListener addProjectClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			analytics.sendTrackEvent("addProjectBtnClk");
			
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
		public void onClick(View v) 
		{
			state = NOTHING;
			hideAdder();
		}
	};
	
	View.OnClickListener editDrawerListListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) 
		{
			analytics.sendTrackEvent("editSystemTblBtnClk");
			
			state = EDIT;
			// Puts the drawer adapter into edit mode and slides the Done label up from 56dp below;
			// doneClickListener reverses this.
			drawerListAdapter.edit();
			TranslateAnimation anim = new TranslateAnimation(0, 0, Functions.fromDpToPixels(context, 56), 0);
			anim.setFillAfter(false);
			anim.setDuration(300);
			textDone.setVisibility(View.VISIBLE);
			textDone.setAnimation(anim);
			textDone.setOnClickListener(doneClickListener);
		}
	};
	
	View.OnClickListener doneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			state = NOTHING;
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, Functions.fromDpToPixels(context, 56));
			anim.setFillAfter(false);
			anim.setDuration(300);
			textDone.setVisibility(View.GONE);
			textDone.setAnimation(anim);
			// The listener is removed while Done is hidden, so a tap during the closing animation
			// does nothing.
			textDone.setOnClickListener(null);
			// Edits are applied to the current adapter before initDrawerList replaces it with a
			// fresh one reading the updated data.
			drawerListAdapter.apply();
			initDrawerList(drawerSelectedPosition);			
		}
	};

	

	View.OnClickListener newTaskBtnClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) 
		{
			analytics.sendTrackEvent("sNewTaskBtnClk");
			
			// The search and new-task row is hidden while the task editor is open;
			// onEditTaskDoneButtonPressed and closeNewTaskFragment show it again.
			searchAndNewRL.setVisibility(View.GONE);
		
			TaskFragment taskFragment = new TaskFragment();
			
			Bundle args = new Bundle();
			// The "newTask" flag tells TaskFragment to create a task rather than edit one, and the
			// header is passed in so the fragment can resize it.
			args.putBoolean("newTask", true);
			taskFragment.setArguments(args);
			taskFragment.expandableViewGroup = tabletHeader;
			
            // The tag "task_fragment" lets other code find this editor in the fragment manager.
            getSupportFragmentManager().beginTransaction().replace(
            R.id.new_task_layout, taskFragment, "task_fragment").commit();
            newTaskLayout.setVisibility(View.VISIBLE);
            			
				
			// Position -1 clears the highlighted task, since the editor now shows a new task
			// rather than a list item.
			taskAdapter.selectedItem(-1);
			taskAdapter.notifyDataSetChanged();
		}
	};
	
	View.OnClickListener searchBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			analytics.sendTrackEvent("searchBtnClk");
			
			newTaskBtn.setVisibility(View.GONE);
			
			// Hiding the new-task button does not widen the search bar, so its layout params are
			// set to fill the parent with no margins; cancelSearch restores 42dp width and a 17dp
			// left margin.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchBar.getLayoutParams(); //Width cannot change by setVisibility
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.setMargins(0, 0, 0, 0);
			
			searchCancelBtn.setVisibility(View.VISIBLE);
			clrTxtBtn.setVisibility(View.VISIBLE);
			
			// The cancel label gets an 80dp width while searching; cancelSearch sets it back to 0.
			searchCancelBtn.getLayoutParams().width = Functions.fromDpToPixels(context, 80);
			
			searchEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchEditText, 0);
						
			searchEditText.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter only hides the keyboard and drops focus; filtering already happens on
					// every text change.
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					{
						Functions.hideKeyboard(activity);
						searchEditText.clearFocus();
					}

					
					return false;
				}
			});
			
			searchEditText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Each keystroke installs a new adapter built with the current text as filter,
					// for example typing "re" gives two rebuilds, first with "r" and then with
					// "re".
					listTasks.setAdapter(taskAdapter = new TaskListAdapterTablet(activity, selectedGuid, true, showDay, searchEditText.getText().toString()));
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
			
		}
	};
	
	View.OnClickListener searchCancelBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			cancelSearch();
		}
	};
	
	View.OnClickListener searchEditTextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			// Only when the field lacks focus is focus requested and the keyboard shown, so taps
			// inside an active search only move the cursor.
			if (!searchEditText.hasFocus())
			{
				searchEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchEditText, 0);
			}
		}
	};
	
	View.OnClickListener clrTxtBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			// Clearing the text fires the text watcher, which rebuilds the list with an empty
			// filter.
			searchEditText.setText("");
		}
	};
	
	View.OnClickListener tabAllClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			analytics.sendTrackEvent("allTabClk");
			
			setTabAll();
			
		}
	};
	
	View.OnClickListener tabTodayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			analytics.sendTrackEvent("todayTabClk");
			
			
			// Same highlight pattern as setTabAll: the chosen tab gets white text and a visible
			// indicator, the other two gray text and hidden indicators.
			textAll.setTextColor(getResources().getColor(R.color.tablet_tab_text_gray));
			textToday.setTextColor(getResources().getColor(R.color.tablet_tab_text_white));
			textTomorrow.setTextColor(getResources().getColor(R.color.tablet_tab_text_gray));
			indicatorAll.setVisibility(View.GONE);
			indicatorToday.setVisibility(View.VISIBLE);
			indicatorTomorrow.setVisibility(View.GONE);  
			
			// showDay must be set before the adapter is built, since the adapter reads it in its
			// constructor.
			showDay = SHOWDAY_TODAY;
			
			listTasks.setAdapter(taskAdapter = new TaskListAdapterTablet(activity, selectedGuid, true, showDay));
			
		}
	};
	
	View.OnClickListener tabTomorrowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			analytics.sendTrackEvent("tommorowTabClk");
						
			textAll.setTextColor(getResources().getColor(R.color.tablet_tab_text_gray));
			textToday.setTextColor(getResources().getColor(R.color.tablet_tab_text_gray));
			textTomorrow.setTextColor(getResources().getColor(R.color.tablet_tab_text_white));
			indicatorAll.setVisibility(View.GONE);
			indicatorToday.setVisibility(View.GONE);
			indicatorTomorrow.setVisibility(View.VISIBLE);   
			
			showDay = SHOWDAY_TOMORROW;
			
			listTasks.setAdapter(taskAdapter = new TaskListAdapterTablet(activity, selectedGuid, true, showDay));
		}
	};
	
	View.OnClickListener sendallBtnClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) 
		{
			analytics.sendTrackEvent("sendBtnClk");
			
			// Nothing is sent when the current screen list is empty; a fixed Russian-language
			// toast is shown instead.
			if (cmData.getScreenTasks().size() > 0)
			{
			
			Intent emailSendAllIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailSendAllIntent.setType("text/html");
			String subject = "";
				
				boolean isShowPerson = true;
				boolean isShowProject = true;
				boolean isShowBoss = true;
					
				// "0" and "-1" each get their own subject and no recipient; a person guid adds
				// that person's primary email as recipient and hides the person column; a project
				// guid hides the project column; a boss guid only hides the boss column and leaves
				// the subject empty.
				if ("0".equals(selectedGuid) || "-1".equals(selectedGuid)){
					
					if ("0".equals(selectedGuid)){
					subject = activity.getString(R.string.send_all_tasks);}
	
					if ("-1".equals(selectedGuid)){
					subject = activity.getString(R.string.send_my_tasks);}
					
				}else{
					if(cmData.getPersonMap().keySet().contains(selectedGuid)){
						isShowPerson = false;
						String email = cmData.getPersonMap().get(selectedGuid).getPrimaryEmail();
						subject = activity.getString(R.string.send_tasks_from) + ": " + cmData.getPersonMap().get(selectedGuid).getText();
						String[] recipients = {email};
						emailSendAllIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
					}else if(cmData.getProjectMap().keySet().contains(selectedGuid)){
						isShowProject = false;
						subject = activity.getString(R.string.send_tasks_for_project) + ": " + cmData.getProjectMap().get(selectedGuid).getText();
					}else if(cmData.getBossMap().keySet().contains(selectedGuid)){
						isShowBoss = false;
					}
				}
								
				emailSendAllIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				// The HTML body comes from the same screen task list checked above, with the three
				// flags choosing which columns appear; Html.fromHtml turns it into styled text for
				// apps that accept text/html.
				emailSendAllIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(Functions.getCurrentMailTextForTasks(activity, CMData.getInstance(context).getScreenTasks(), isShowPerson, isShowProject, isShowBoss)));
				
				// A chooser lets the user pick the mail app each time.
				activity.startActivity(Intent.createChooser(emailSendAllIntent, activity.getString(R.string.send_tasks)));
			}else{
				Toast.makeText(context, "Нет задач для отправки.", Toast.LENGTH_LONG).show();
			}
			
		}
	};
	
	//BUTTON "SORT"
	View.OnClickListener sortBtnClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) 
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sortMenu.getLayoutParams();
			
			
			// Analytics are only sent when the menu is about to open, not on closing.
			if (params.width == sortBtnSmallWidth)
			{
				analytics.sendTrackEvent("sortBtnClk");
			}
			
			
			Animation animation;
			
			// The menu counts as closed only at exactly sortBtnSmallWidth; any other width,
			// including the expanded one, leads to a closing animation. For example opening goes
			// 46dp to 200dp wide and 46dp to 140dp high over 200 ms.
			if (params.width == sortBtnSmallWidth) //OPEN
			{
				animation = new ExpandAnimation (sortMenu, sortBtnSmallWidth, sortBtnBigWidth, sortBtnSmallHeight, sortBtnBigHeight);
			}
			else
			{                                         //CLOSE
				animation = new ExpandAnimation (sortMenu, sortBtnBigWidth, sortBtnSmallWidth, sortBtnBigHeight, sortBtnSmallHeight);
			}
												
			// Fill-after keeps the final frame, and ExpandAnimation also writes the final size
			// into the layout params so the menu stays at that size.
			animation.setFillAfter(true);
			animation.setDuration(200);
			sortMenu.startAnimation(animation); 				
		}			
	};
	
	View.OnClickListener sortOnChangeClickListener = new View.OnClickListener() { 						
		@Override
		public void onClick(View v) 
		{
			findViewById(R.id.sort_on_change_galochka).setVisibility(View.VISIBLE);
			findViewById(R.id.sort_on_deadline_galochka).setVisibility(View.INVISIBLE);
			
			findViewById(R.id.sort_on_change).setBackgroundColor(getResources().getColor(R.color.tablet_sort_menu_selected_item_bg));
			findViewById(R.id.sort_on_deadline).setBackgroundColor(getResources().getColor(android.R.color.transparent));
			
			findViewById(R.id.sort_bottom_divider).setVisibility(View.VISIBLE);
			
			// Sort mode 1 is picked by the change option and 0 by the deadline option; the list is
			// rebuilt at once so the new order shows.
			CMData.currentSortMode = 1;
						
			initTasks(selectedGuid);
			
			// The menu is open at this point, so clicking the sort button runs the closing branch.
			sortBtn.performClick(); //Close the menu
			
		}
	};
	
	View.OnClickListener sortOnDeadlineClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) 
		{
			findViewById(R.id.sort_on_change_galochka).setVisibility(View.INVISIBLE);
			findViewById(R.id.sort_on_deadline_galochka).setVisibility(View.VISIBLE);
						
			findViewById(R.id.sort_on_change).setBackgroundColor(getResources().getColor(android.R.color.transparent));						
			// The deadline row uses a drawable background and hides the bottom divider, while the
			// change row uses a flat colour and shows it.
			findViewById(R.id.sort_on_deadline).setBackgroundResource(R.drawable.tablet_search_menu_top_selected);
			
			findViewById(R.id.sort_bottom_divider).setVisibility(View.GONE);
			
			CMData.currentSortMode = 0;
						
			initTasks(selectedGuid);		
			
			sortBtn.performClick(); //Close the menu
			
		}
	};
	
	
	
	@Override
	protected void gotoEmailSettings() {
		// The fragment is added, not replaced, with the tag "set_email_fragment", which
		// onBackPressed looks for to decide that back should hide the holder.
		getSupportFragmentManager().beginTransaction()
		.add(R.id.settings_fragment_holder,	new SetEmailFragment(), "set_email_fragment").commit();
		showFragmentHolder();
		showFragmentsRL();
	}

	View.OnClickListener outRegisterRLClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// Tapping the outer overlay closes the holder and the overlay and drops the keyboard;
			// settingsRL keeps its visibility and reappears with the next showFragmentsRL.
			hideFragmentHolder();
			hideFragmentsRL();
			Functions.hideKeyboard(activity);
			
		}
	};
	
	//SETTINGS DONE
	View.OnClickListener settingsDoneListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Done hides the settings tabs and the outer overlay but leaves fragmentHolder as it
			// is.
			Log.i("MY", "Settings - Готово!");
			settingsRL.setVisibility(View.GONE);
			registerRL.setVisibility(View.GONE);
		}
	};
	
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler()
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
		{          		
			Log.i("MY", "syncData onSuccess");
			// The body is decoded with the platform default charset before CMData parses it.
			cmData.newSynchronizeData(new String(responseBody));                       
			// The notification button is only refreshed when the user has a token and more than
			// zero days left; the button is made visible only when there are notifications,
			// otherwise just its icon changes.
			if(user.hasToken() && user.getDaysLeft() > 0){
			notificationBtn.setOnClickListener(notificationClickListener);
			if(cmData.getNotificationList().size() > 0){
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.setImageResource(R.drawable.icon_notify_center_green);
			}else{
				notificationBtn.setImageResource(R.drawable.icon_notify_center_gray);
			}} 
			
			// Stopping the spinner here matches setRefreshing(true) in updateData and in the
			// pull-to-refresh gesture.
			swipeRefreshLayout.setRefreshing(false); //Remove circle
			
			// Lists are rebuilt only after the new data is stored, so they show the synced state.
			initDrawerList(drawerSelectedPosition);  
			initTasks(selectedGuid);
									
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)	//Установлен в refresh или create
		{          	
			// A failed sync only stops the spinner; the lists keep their current data.
			swipeRefreshLayout.setRefreshing(false); //Remove circle
			Log.i("MY", "syncData onFailure");
		}				
	};
	
	/////////////////////////////////////////////////////////////////////////////////////////
	
	public class ExpandAnimation extends Animation 		//Animation FOR MENU
    {
		/**
		 * Start and end width and height in pixels; the direction of each axis is chosen from the
		 * sign of to minus from.
		 */
		private int fromX;
        private int toX;
        private int fromY;
        private int toY;
        ViewGroup view;
 
        public ExpandAnimation(ViewGroup view, int fromX, int toX, int fromY, int toY)
        {
        	this.fromX = fromX;
        	this.toX = toX;
        	this.fromY = fromY;
        	this.toY = toY;
        	this.view = view;
        }
 
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) 
        {
        	int newWidth = 0;
        	int newHeight = 0;
        	
        	
        	                       
        	// For growth the size is linear in time and capped at toX, for example 46 to 200 at
        	// time 0.5 gives 154 * 0.5 + 46 = 123.
        	if (toX - fromX > 0)                            //OPEN
        	{
        		if ((int) ((toX - fromX) * interpolatedTime + fromX) <= toX)
        		{
        			newWidth = (int) ((toX - fromX) * interpolatedTime + fromX);       
        		}
        		else
        		{
        			newWidth = toX;      
        		}	                        	
        	}
        	else                                           //CLOSE
        	{
        		// For shrinking, or equal ends, the size falls linearly and is floored at 0, for
        		// example 200 to 46 at time 0.5 gives 200 - 77 = 123; equal ends keep the size at
        		// fromX.
        		if ((int) (fromX - ((fromX - toX) * interpolatedTime)) >= 0)
        		{
        			newWidth = (int) (fromX - ((fromX - toX) * interpolatedTime));        		
        		}
        		else
        		{
        			newWidth = 0;
        		}
        	}
        	
        	
        	if (toY - fromY > 0)                            //OPEN
        	{
        		if ((int) ((toY - fromY) * interpolatedTime + fromY) <= toY)
        		{
        			newHeight = (int) ((toY - fromY) * interpolatedTime + fromY);        			
        		}
        		else
        		{
        			newHeight = toY;        			
        		}
        	}
        	else                                        //CLOSE
        	{
        		if ((int) (fromY - ((fromY - toY) * interpolatedTime)) >= 0)
        		{
        			newHeight = (int) (fromY - ((fromY - toY) * interpolatedTime));
        		}
        		else
        		{
        			newHeight = 0;
        		}
        	}
                 
        	ViewGroup.LayoutParams params = view.getLayoutParams();
        	
        	// A dimension set to MATCH_PARENT is left as is, so the animation can resize just one
        	// axis of a view that fills the other.
        	if (params.width != ViewGroup.LayoutParams.MATCH_PARENT)
        	{
        		params.width = newWidth;
        	}
        	
        	if (params.height != ViewGroup.LayoutParams.MATCH_PARENT)
        	{
        		params.height = newHeight;
        	}
        	
        	// Setting the params again forces a new layout pass, which is what makes the view
        	// actually change size each frame.
        	view.setLayoutParams(params);
        	
        	// At the last frame the animation is cleared, so the final size lives only in the
        	// layout params.
        	if(interpolatedTime == 1) 
        	{
        		view.clearAnimation();
            }
            
        }
    }


		
	@Override //BACK BUTTON PRESSED
	public void onBackPressed()
	{
		// First case: settings tabs open with no single fragment over them, so back closes the
		// settings overlay.
		if (registerRL.getVisibility() == View.VISIBLE && settingsRL.getVisibility() == View.VISIBLE
				&& fragmentHolder.getVisibility() != View.VISIBLE) //Fragment with tabs and the tabs themselves
		{
			//If the register fragment is visible but the fragment holder is not visible
			//then the tabs fragment (Profile, etc.) - close
			settingsRL.setVisibility(View.GONE);
			registerRL.setVisibility(View.GONE);
			
		}
		else
		{	
			// Second case: a fragment sits in the holder; sign-in, hint and name, email or
			// password setting fragments are closed by hiding the holder, while the add and edit
			// email fragments go back to the email settings fragment.
			if ((registerRL.getVisibility() == View.VISIBLE && fragmentHolder.getVisibility() == View.VISIBLE))
			{
				if (getSupportFragmentManager().findFragmentByTag("RegisterFragment") != null	||
					getSupportFragmentManager().findFragmentByTag("LogInFragment") != null		||
					getSupportFragmentManager().findFragmentByTag("HintsFragment") != null		||
					getSupportFragmentManager().findFragmentByTag("set_name_fragment") != null  ||
					getSupportFragmentManager().findFragmentByTag("set_email_fragment") != null ||
					getSupportFragmentManager().findFragmentByTag("set_password_fragment") != null)													   
				{
					fragmentHolder.setVisibility(View.GONE);
					return;
				}
				else
				{
					if (getSupportFragmentManager().findFragmentByTag("AddEmailFragment") != null    ||
						getSupportFragmentManager().findFragmentByTag("EditEmailFragment") != null )
					{
						getSupportFragmentManager().beginTransaction().replace(R.id.settings_fragment_holder, new SetEmailFragment(), "set_email_fragment").commit();
						return;
					}
					
				}
			}
			
			// Before leaving the screen any runnable that TabLogReg posted is cancelled, so it
			// does not run after the activity has gone.
			if (TabLogReg.localHandler != null && TabLogReg.runnable != null)
			{
				TabLogReg.localHandler.removeCallbacks(TabLogReg.runnable);
			}
			
			super.onBackPressed();	
		}
	}
	
	private class GestureSwipeListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent event) { 
		    // Returning true on down is needed, otherwise the detector never reports the later
		    // fling.
		    return true;
		  }
		
	    /**
	     * Thresholds are raw pixel distances and pixels per second, not dp.
	     */
	    private int SWIPE_DISTANCE_THRESHOLD = 10;
	    private int SWIPE_VELOCITY_THRESHOLD = 200;       

	    @Override
	    public boolean onFling(MotionEvent event1, MotionEvent event2, 
	            float velocityX, float velocityY) {
	        boolean result = false;
	        
	        try {
	            float diffY = event2.getY() - event1.getY();
	            float diffX = event2.getX() - event1.getX();
	            // Only mostly horizontal flings count; a fling of 30px right and 5px down at 400
	            // px/s passes, one of 5px right and 30px down does not.
	            if (Math.abs(diffX) > Math.abs(diffY)) {
	                if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
	                	
	                	ViewGroup.LayoutParams params = leftMenu.getLayoutParams();

	                    // Right flings open a fully closed menu and left flings close a fully open
	                    // one; a menu at any in-between width is left alone, though the fling
	                    // still counts as handled.
	                    if (diffX > 0 && params.width == 0) {           
	                    	
	                    	// The width is first set to 1 and the animation starts from 1, because
	                    	// ExpandAnimation grows from the current layout width.
	                    	params.width = 1; //If the width of 0, animation will not work
	                	    leftMenu.setLayoutParams(params);
	                	    
	                	    Animation animation = new ExpandAnimation (leftMenu, 1, leftMenuWidth, params.height, params.height);       
	                        animation.setFillAfter(true);
	                        animation.setDuration(200);
	                        findViewById(R.id.task_list_drawer_menu).startAnimation(animation);           
	                    
	                    } else if (diffX <= 0 && params.width == leftMenuWidth){
	                    	
	                    	Animation animation = new ExpandAnimation (leftMenu, leftMenuWidth, 0, params.height, params.height);	               
	                        animation.setFillAfter(true);
	                        animation.setDuration(200);
	                        findViewById(R.id.task_list_drawer_menu).startAnimation(animation);	      
	                    }
	                    result = true;
	                }
	            }
	            
	        } catch (NullPointerException e) {
	            // A null event reaches this catch and the fling is reported as not handled.
	            result = false;
	        }

	        return result;
	    }
	        }
	  
	@Override
	public boolean onTouchEvent(MotionEvent event) {	
	    // The detector result is ignored, so the normal activity touch handling always runs too.
	    mDetector.onTouchEvent(event);
	                       
	    return super.onTouchEvent(event);
	}
	
	
	private void setupTab(final View tabContent, final String tabName, boolean selected) {
    	// Each tab indicator is an inflated view with a 25dp-high centred icon and 10dp top and
    	// bottom margins; its background shows whether it starts active.
    	View tabView = createTabView(context, selected);
    	
    	
    	ImageView tabImageView = (ImageView) tabView.findViewById(R.id.image);
    	RelativeLayout.LayoutParams tabImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Functions.fromDpToPixels(context, 25));
    	tabImageParams.setMargins(0, Functions.fromDpToPixels(getApplicationContext(), 10), 0, Functions.fromDpToPixels(getApplicationContext(), 10));
    	tabImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    	tabImageView.setLayoutParams(tabImageParams);
    	
    	if (tabName.equals("Profile"))
    	{
    		tabImageView.setImageDrawable(getResources().getDrawable(R.drawable.account_passive));
    	}
    	else if (tabName.equals("ImportAndCounter"))
    	{
    		tabImageView.setImageDrawable(getResources().getDrawable(R.drawable.settings2));
    	}
    	else if (tabName.equals("Info"))
    	{
    		tabImageView.setImageDrawable(getResources().getDrawable(R.drawable.i));
    	}
    	
    	// The content factory returns the passed view, but FragmentTabHost shows the fragment
    	// class given to addTab below as the tab content.
    	TabHost.TabSpec tabSpec = tabs.newTabSpec(tabName).setIndicator(tabView).setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag)
            {
                return tabContent;
            }
        });
    	
    	if (tabName.equals("Profile"))
    	{
    		// The Profile tab's fragment class is chosen once when the tab is added: TabLogReg
    		// without a token, TabProfile with one.
    		if (!user.hasToken())
    		{
    			tabs.addTab(tabSpec, TabLogReg.class, null); 
    		}
    		else
    		{
    			tabs.addTab(tabSpec, TabProfile.class, null);
    		}
    	}
    	else if (tabName.equals("ImportAndCounter"))
    	{
    		tabs.addTab(tabSpec, TabImportAndCounter.class, null);
    	}
    	else if (tabName.equals("Info"))
    	{
    		tabs.addTab(tabSpec, TabInfo.class, null);
    	}
	}
	
	private View createTabView(final Context context, boolean selected) {
		// Inflated without a parent because the tab widget attaches it when the tab is added.
		View view = LayoutInflater.from(context).inflate(R.layout.settings_tab, null);
		
		if (selected)
		{
			view.setBackgroundColor(context.getResources().getColor(R.color.gray_tab_active));
		}
		else
		{
			view.setBackgroundColor(context.getResources().getColor(R.color.gray_tab_passive));
		}
		
		return view;
	}

	
	
	public void updateNotificationState() {
		
		// Only users with all features available get the listener and icon update; the button
		// becomes visible only when there are notifications, otherwise its visibility is left
		// unchanged.
		if(user.allFeaturesAvailable()){
			notificationBtn.setOnClickListener(notificationClickListener);
			if(cmData.getNotificationList().size() > 0){
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.setImageResource(R.drawable.icon_notify_center_green);
			}else{
				notificationBtn.setImageResource(R.drawable.icon_notify_center_gray);
			}
		}
	
		
	}



	public void onEditTaskDoneButtonPressed() {
		// Closes the editor panel, restores the search and new-task row and reloads both lists so
		// the edited task shows.
		newTaskLayout.setVisibility(View.GONE);
		searchAndNewRL.setVisibility(View.VISIBLE);
		
		initDrawerList(drawerSelectedPosition);  
		initTasks(selectedGuid);
	}
	
	
	public void closeNewTaskFragment() {
		newTaskLayout.setVisibility(View.GONE);			
        searchAndNewRL.setVisibility(View.VISIBLE);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabletHeader.getLayoutParams();
        
        // The width keeps its measured value, so only the height animates, from the current layout
        // height down to 69 as given.
        int headerWidth = tabletHeader.getMeasuredWidth();
         
        Animation animation = new ExpandAnimation (tabletHeader, headerWidth, headerWidth, params.height, 69);
        animation.setFillAfter(true);
        animation.setDuration(200);
		
		tabletHeader.startAnimation(animation);
		}



	public void cancelSearch() {
		newTaskBtn.setVisibility(View.VISIBLE);
		
		clrTxtBtn.setVisibility(View.GONE);
		searchCancelBtn.setVisibility(View.INVISIBLE);
		
		// Undoes the layout changes made by searchBtnClickListener, since visibility changes alone
		// do not shrink the bar.
		searchCancelBtn.getLayoutParams().width = Functions.fromDpToPixels(context, 0);
		
		searchEditText.clearFocus();
		searchEditText.setText("");
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchBar.getLayoutParams(); //Cannot change the width with setVisibility
		params.width = Functions.fromDpToPixels(context, 42);
		params.setMargins(Functions.fromDpToPixels(context, 17), 0, 0, 0);
			
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		
		
		// Rebuilt with an explicit empty filter, so all tasks of the current selection and day tab
		// appear again.
		listTasks.setAdapter(taskAdapter = new TaskListAdapterTablet(activity, selectedGuid, true, showDay, ""));	
	}



	public void setTabAll() {
		
		textAll.setTextColor(getResources().getColor(R.color.tablet_tab_text_white));
		textToday.setTextColor(getResources().getColor(R.color.tablet_tab_text_gray));
		textTomorrow.setTextColor(getResources().getColor(R.color.tablet_tab_text_gray));
		indicatorAll.setVisibility(View.VISIBLE);
		indicatorToday.setVisibility(View.GONE);
		indicatorTomorrow.setVisibility(View.GONE);   
		
		// showDay is set before the adapter is created, as the adapter reads it in its
		// constructor.
		showDay = SHOWDAY_ALL;
		
		listTasks.setAdapter(taskAdapter = new TaskListAdapterTablet(activity, selectedGuid, true, showDay));
		
	}
	
	
	/**
	 * registerRL is the outer overlay layer, so hiding it also hides settingsRL and fragmentHolder
	 * inside it, while their own visibility stays as it was.
	 */
	public void hideFragmentsRL() {
		registerRL.setVisibility(View.GONE);	
	}

	public void showFragmentsRL() {
		registerRL.setVisibility(View.VISIBLE);
	}
	
	public void hideSettings() {
		settingsRL.setVisibility(View.GONE);
	}

	public void showSettings() {
		settingsRL.setVisibility(View.VISIBLE);
	}
	
	public void hideFragmentHolder() {
		fragmentHolder.setVisibility(View.GONE);
	}

	public void showFragmentHolder() {
		fragmentHolder.setVisibility(View.VISIBLE);
	}
	
	
	private void hideAdder()
	{
		// Removing the listeners as the buttons hide keeps invisible buttons from reacting;
		// addBtnListener attaches them again.
		layoutAddButtons.setVisibility(View.GONE);
		layoutAddPerson.setOnClickListener(null);
		layoutAddProject.setOnClickListener(null);
		layoutAddCancel.setOnClickListener(null);
	}
	
		
	private void addPersonOrProject()
	{
		// When the add call returns true the "exists" message is shown; a state other than adding
		// a person or project adds nothing but still resets the field.
		if (state == ADD_PERSON) // Adding a person
		{
			if (cmData.addPerson(editAdder.getText().toString()))
				Toast.makeText(context, getString(R.string.person_exists), Toast.LENGTH_LONG).show();
		}
		else if (state == ADD_PROJECT) // Adding a project
		{
			if (cmData.addProject(editAdder.getText().toString()))
				Toast.makeText(context, getString(R.string.project_exists), Toast.LENGTH_LONG).show();
		}
		state = NOTHING;
		// The drawer is rebuilt at the current position so a new entry shows, then the input field
		// and keyboard are hidden.
		drawerListAdapter = new DrawerListAdapter(context, drawerSelectedPosition, this, listDrawerMenu);
		listDrawerMenu.setAdapter(drawerListAdapter);	
		editAdder.setVisibility(View.GONE);	
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editAdder.getWindowToken(), 0);
	}
		
	///////////////////////////////// */Click views//////////////////////////////////////////////
	
	private void initValues()
	{	
		initDate();
		
		// Start with drawer position 1 and guid "-1", the selection that sendall treats as the
		// user's own tasks; the drawer is built before the list.
		drawerSelectedPosition = 1;
		initDrawerList(drawerSelectedPosition);
		selectedGuid = "-1";
		initTasks(selectedGuid);
	}
	
	private void initDate()
	{
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat(
		"EE, dd MMM. yyyy", Locale.getDefault());
		String date = dateFormat.format(now);
		// The first character is uppercased because some locales give lowercase day names; the
		// format always yields at least one character, so substring is valid.
		textDate.setText(date.substring(0, 1).toUpperCase() + date.substring(1));
	}
	
	
	private void initDrawerList(int selected)
	{		
		// A new adapter with the given position replaces the old one, which also resets any edit
		// mode.
		drawerListAdapter = new DrawerListAdapter(context, selected, this, listDrawerMenu);     
		listDrawerMenu.setAdapter(drawerListAdapter);	
	}
	
	@Override
	protected void initTasks(String guid)
	{
		if(!guid.equals("-2")) // "-2" selects notifications, which have no task list
		{
		// Every call builds a new adapter from the guid and the current showDay, without a search
		// filter.
		listTasks.setAdapter(taskAdapter = new TaskListAdapterTablet(this, guid, true, showDay));
		}
	}
		
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (PurchaseFragment.mHelper != null){ //mHelper is null until PurchaseFragment has been created
			// The purchase helper gets the result first, and the activity's normal handling runs
			// only when the helper does not claim it.
			if (!PurchaseFragment.mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d("IabHelper", "onActivityResult handled by IABUtil.");
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void updateData()
	{
		if (user.hasToken() && Functions.isNetworkConnected(context))
		{
			// The spinner is shown by hand because this sync is not started by a pull;
			// responseHandler stops it on success or failure.
			swipeRefreshLayout.setRefreshing(true);
			cmData.syncData(responseHandler);
		}
	}
	
	public void selectTaskInList(int position)
	{
		// Selecting a task closes the new-task editor first, so the header returns to normal
		// height.
		closeNewTaskFragment();
		taskAdapter.selectedItem(position);
		taskAdapter.notifyDataSetChanged();
		listTasks.setSelection(position);
	}

	public void openTaskInList(String taskGuid, long taskTime) {
		int position = -1;
		
		// The drawer is reset to position 0 and guid "0", the search is cleared and the All tab is
		// chosen before searching, so the task is looked for in the widest list.
		initDrawerList(0); 
		selectedGuid = "0";
		initTasks(selectedGuid);		
		cancelSearch();
		setTabAll();
		
		//  It turns out that the current screen is always - all
		for(int i = 0; i < cmData.getScreenTasks().size(); i++)
		 {	
			CMTask task = cmData.getScreenTasks().get(i);
			
			// A time of -1 means the task is matched by its own guid; any other time matches a
			// task whose parent guid and parent time both equal the given ones.
			if (taskTime == -1L)
			{	
				if(taskGuid.equals(task.getGuid()))
				{
					position = i;
					break;     
				}
			}
			else    
			{
				if(taskGuid.equals(task.getParentGuid()))
	       		{
						if(taskTime == task.getParentTime())
						{
							position = i;
							break;
						}	
	       		}
			}
		 }
			
		// When no task matches, the list is left as reset above with nothing selected.
		if (position != -1)
		{
			listTasks.setSelection(position);
			selectTaskInList(position);			
		}	
	}
	
	public void initNotificationImage() 
	{		
		// Only the icon is set here; the button's visibility was decided in initViews.
		if(cmData.getNotificationList().size() > 0)
		{
			notificationBtn.setImageResource(R.drawable.icon_notify_center_green);
		}
		else
		{
			notificationBtn.setImageResource(R.drawable.icon_notify_center_gray);
		}
	}
	
}
