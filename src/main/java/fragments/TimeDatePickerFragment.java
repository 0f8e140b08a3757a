/*
 * Hosts a three-tab picker for date, time and repeat, whose tabs are child fragments in a
 * FragmentTabHost, and reports the chosen deadline back to its host. onAttach copies the incoming
 * arguments into static fields, and onCreateView inflates the layout and calls initViews.
 * initViews builds each tab through setupTab and createTabView, then restyles all indicators on
 * every tab switch. The Done and no-date buttons share one listener that passes the static values
 * to onChangeDateListener and then notifies the TaskListActivityTablet host. Because the four
 * values are static, every instance and any code reading them through the class sees the same
 * values.
 */
package fragments;

import analytics.Analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import data.Fonts;

import other.Functions;

import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

public class TimeDatePickerFragment extends Fragment {

	/**
	 * Deadline and schedule values returned by the picker. Because they are static, the buttons
	 * report whatever was last assigned to them. The values -1, false and "-1" mark no deadline,
	 * matching the defaults in onAttach and the reset in the no-date branch.
	 */
	public static long deadlineDate;
	public static boolean withTime;
	public static int alarmPreInterval;
	public static String cron;
	Context context;
	Activity activity;
	private FragmentTabHost tabs;
	ViewGroup container;
	TextView textDone;
	TextView textWithoutDate;
	/**
	 * Receives the result when either button is tapped. The host must assign it before a tap,
	 * because the click handler calls it unconditionally.
	 */
	public OnChangeDate onChangeDateListener;

	/**
	 * Callback for the final picker values, in the same order the static fields are passed:
	 * deadline, time flag, repeat rule string, alarm pre-interval.
	 */
	public interface OnChangeDate {
		public void onChangeDate(long deadlineDate, boolean withTime, String cron, int alarmPreInterval);
	}

	@Override
	public void onAttach(Activity _activity) {
		super.onAttach(_activity);
		activity = _activity;
		context = activity.getApplicationContext();

		// Arguments must be set before the fragment is attached. Missing keys fall back to the
		// no-deadline sentinels: for example, a bundle holding only deadlineDate leaves withTime
		// false, cron "-1" and alarmPreInterval -1.
		Bundle arguments = getArguments();
		deadlineDate = arguments.getLong("deadlineDate", -1);
		withTime = arguments.getBoolean("withTime", false);
		cron = arguments.getString("cron", "-1");
		alarmPreInterval = arguments.getInt("alarmPreInterval", -1);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup _container,
			Bundle savedInstanceState) {

		((Analytics)getActivity().getApplication()).sendTrackEvent("CalendarScreen");
		container = _container;
		// Showing this fragment also makes its container visible. The view is inflated with
		// attachToRoot false because the fragment manager attaches the returned view itself.
		container.setVisibility(View.VISIBLE);

		View rootView = inflater.inflate(R.layout.activity_time_date_picker,
				container, false);
		initViews(rootView);
		return rootView;
	}

	private void initViews(View view) {

		textWithoutDate = (TextView)view.findViewById(R.id.text_no_date);
		textWithoutDate.setTypeface(Fonts.getInstance(context).getRegularFont());
		textWithoutDate.setOnClickListener(buttonsListener);

		textDone = (TextView) view.findViewById(R.id.text_done);
		textDone.setTypeface(Fonts.getInstance(context).getRegularFont());
		textDone.setOnClickListener(buttonsListener);

		tabs = (FragmentTabHost) view.findViewById(R.id.tab_host_tabs);
		// Tab content goes into frame_layout_tab_content and is managed by the child fragment
		// manager, so the picker fragments are nested inside this one.
		tabs.setup(getActivity(), getChildFragmentManager(),
				R.id.frame_layout_tab_content);

		// Order matters: the change listener restyles indicators by index 0, 1 and 2, which must
		// match Date, Time and Repeat as added here. Only Date gets the selected style at
		// creation.
		setupTab(new TextView(context), "Date", true);
		setupTab(new TextView(context), "Time", false); 
		setupTab(new TextView(context), "Repeat", false);

		tabs.getTabWidget().setStripEnabled(false);
		tabs.getTabWidget().setDividerDrawable(null);

		// Each switch repaints all three indicators. The chosen tab gets a white background, black
		// icon and dark text, and the others get the top bar colour, pale icon and white text. Any
		// other tab id changes nothing.
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("Date")) {
					View date = tabs.getTabWidget().getChildAt(0);
					date.setBackgroundColor(context.getResources().getColor(
							R.color.white_background));
					((ImageView) date.findViewById(R.id.image))
							.setImageResource(R.drawable.date_black);
					((TextView) date.findViewById(R.id.text))
							.setTextColor(getResources().getColor(
									R.color.dark_text));

					View time = tabs.getTabWidget().getChildAt(1);
					time.setBackgroundColor(context.getResources().getColor(
							R.color.top_bar));
					((ImageView) time.findViewById(R.id.image))
							.setImageResource(R.drawable.time_pale);
					((TextView) time.findViewById(R.id.text))
							.setTextColor(getResources().getColor(
									R.color.white_text));

					View repeat = tabs.getTabWidget().getChildAt(2);
					repeat.setBackgroundColor(context.getResources().getColor(
							R.color.top_bar));
					((ImageView) repeat.findViewById(R.id.image))
							.setImageResource(R.drawable.repeat_pale);
					((TextView) repeat.findViewById(R.id.text))
							.setTextColor(getResources().getColor(
									R.color.white_text));

				}

				else if (tabId.equals("Time")) {
					View date = tabs.getTabWidget().getChildAt(0);
					date.setBackgroundColor(context.getResources().getColor(
							R.color.top_bar));
					((ImageView) date.findViewById(R.id.image))
							.setImageResource(R.drawable.date_pale);
					((TextView) date.findViewById(R.id.text))
							.setTextColor(getResources().getColor(
									R.color.white_text));

					View time = tabs.getTabWidget().getChildAt(1);
					time.setBackgroundColor(context.getResources().getColor(
							R.color.white_background));
					((ImageView) time.findViewById(R.id.image))
							.setImageResource(R.drawable.time_black);
					((TextView) time.findViewById(R.id.text))
							.setTextColor(getResources().getColor(
									R.color.dark_text));

					View repeat = tabs.getTabWidget().getChildAt(2);
					repeat.setBackgroundColor(context.getResources().getColor(
							R.color.top_bar));
					((ImageView) repeat.findViewById(R.id.image))
							.setImageResource(R.drawable.repeat_pale);
					((TextView) repeat.findViewById(R.id.text))
							.setTextColor(getResources().getColor(
									R.color.white_text));
				}

				else if (tabId.equals("Repeat")) {
					View date = tabs.getTabWidget().getChildAt(0);
					date.setBackgroundColor(context.getResources().getColor(
							R.color.top_bar));
					((ImageView) date.findViewById(R.id.image))
							.setImageResource(R.drawable.date_pale);
					((TextView) date.findViewById(R.id.text))
							.setTextColor(getResources().getColor(
									R.color.white_text));

					View time = tabs.getTabWidget().getChildAt(1);
					time.setBackgroundColor(context.getResources().getColor(
							R.color.top_bar));
					((ImageView) time.findViewById(R.id.image))
							.setImageResource(R.drawable.time_pale);
					((TextView) time.findViewById(R.id.text))
							.setTextColor(getResources().getColor(
									R.color.white_text));

					View repeat = tabs.getTabWidget().getChildAt(2);
					repeat.setBackgroundColor(context.getResources().getColor(
							R.color.white_background));
					((ImageView) repeat.findViewById(R.id.image))
							.setImageResource(R.drawable.repeat_black);
					((TextView) repeat.findViewById(R.id.text))
							.setTextColor(getResources().getColor(
									R.color.dark_text));
				}

			}
		});

		// Starts on Date, the tab that setupTab already styled as selected.
		tabs.setCurrentTab(0);

	}

	/**
	 * Builds one tab: it picks the localized title for the tag, creates the indicator, sizes its
	 * icon and registers the picker fragment class for that tag. A tag other than Date, Time or
	 * Repeat gets an empty title and no icon layout, and is never added to the host.
	 */
	private void setupTab(View tabContent, String tag, Boolean selected) {
		String title = "";
		if (tag.equals("Date")){
			title = getString(R.string.date);
		}
		else if (tag.equals("Time")){
			title = getString(R.string.time);
		}
		else if (tag.equals("Repeat")){
			title = getString(R.string.repeat);
		}
		View tabview = createTabView(context, title, selected, tag);
		
		if (tag.equals("Date")) {
			ImageView date = (ImageView)tabview.findViewById(R.id.image);
			// The icon fills the width, is 25dp tall, sits 10dp below the top and is centred. Both
			// dp values go through Functions.fromDpToPixels before use.
			RelativeLayout.LayoutParams imLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(context, 25));
			imLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			imLp.setMargins(0, Functions.fromDpToPixels(context, 10), 0, 0);
			imLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			date.setLayoutParams(imLp);
		}
		else if (tag.equals("Time")) {
			ImageView time = (ImageView)tabview.findViewById(R.id.image);
			RelativeLayout.LayoutParams imLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(context, 25));
			imLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			imLp.setMargins(0, Functions.fromDpToPixels(context, 10), 0, 0);
			imLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			time.setLayoutParams(imLp);
		}
		else if (tag.equals("Repeat")) {
			ImageView repeat = (ImageView)tabview.findViewById(R.id.image);
			RelativeLayout.LayoutParams imLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(context, 25));
			imLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			imLp.setMargins(0, Functions.fromDpToPixels(context, 10), 0, 0);
			imLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			repeat.setLayoutParams(imLp);
		}
		

		TabHost.TabSpec tabSpec = tabs
				.newTabSpec(tag)
				.setIndicator(tabview)
				.setContent(new TabHost.TabContentFactory() {

					@Override
					public View createTabContent(String tag) {
						return tabContent;
					}
				});

		// FragmentTabHost instantiates the class passed here when the tab is shown. No arguments
		// bundle is given, so this method passes the pickers no initial values.
		if (tag.equals("Date")) {
			tabs.addTab(tabSpec, DCDatePicker.class, null);
		}
		if (tag.equals("Time")) {
			tabs.addTab(tabSpec, DCTimePicker.class, null);
		}
		if (tag.equals("Repeat")) {
			tabs.addTab(tabSpec, DCRepeatPicker.class, null);
		}

	}

	/**
	 * Inflates the indicator without a parent and sets the title, font and a text size of 14
	 * (scaled pixels, per TextView.setTextSize). It then applies the selected or unselected look,
	 * using the same colours and icons that onTabChanged reapplies later.
	 */
	private View createTabView(Context context, String text, Boolean selected, String tag) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.tab_indicator, null);
		TextView tv = (TextView) view.findViewById(R.id.text);
		tv.setText(text);
		tv.setTypeface(Fonts.getInstance(context).getRegularFont());
		tv.setTextSize(14);
		if (selected) {
			view.setBackgroundColor(context.getResources().getColor(
					R.color.white_background));
			if (tag.equals("Date"))
			((ImageView) view.findViewById(R.id.image))
					.setImageResource(R.drawable.date_black);
			else if (tag.equals("Time"))
			((ImageView) view.findViewById(R.id.image))
										.setImageResource(R.drawable.time_black);
			else if (tag.equals("Repeat"))
						((ImageView) view.findViewById(R.id.image))
								.setImageResource(R.drawable.repeat_black);
			((TextView) view.findViewById(R.id.text)).setTextColor(getResources().getColor(
					R.color.dark_text));
		}

		else {
			view.setBackgroundColor(context.getResources().getColor(
					R.color.top_bar));
			if (tag.equals("Date"))
				((ImageView) view.findViewById(R.id.image))
						.setImageResource(R.drawable.date_pale);
			else if (tag.equals("Time"))
				((ImageView) view.findViewById(R.id.image))
									.setImageResource(R.drawable.time_pale);
			else if (tag.equals("Repeat"))
				((ImageView) view.findViewById(R.id.image))
						.setImageResource(R.drawable.repeat_pale);
			((TextView) view.findViewById(R.id.text)).setTextColor(getResources().getColor(
					R.color.white_text));
			
		}
		return view;
	}

	/**
	 * Done leaves the values untouched and reports whatever the static fields currently hold.
	 * No-date first resets them to the no-deadline sentinels.
	 */
	View.OnClickListener buttonsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.text_done:
				break;
				
			case R.id.text_no_date:
				deadlineDate = -1;
				withTime = false;
				alarmPreInterval = -1;
				cron = "-1";
				break;

			}
			// After reporting the values, the host activity must be a TaskListActivityTablet so it
			// can be told the picker is finished. Any other host type fails this cast.
			onChangeDateListener.onChangeDate(deadlineDate, withTime, cron, alarmPreInterval);
			((TaskListActivityTablet) activity)
					.onFragmentResult();

		}
	};

}
