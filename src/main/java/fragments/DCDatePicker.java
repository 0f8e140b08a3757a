/*
 * Shows a swipeable month calendar for picking a deadline day, stored in the static deadlineDate
 * of TimeDatePickerActivity on phones or TimeDatePickerFragment otherwise, where -1 means no date.
 * A ViewPager always holds three pages: the month before, the month shown and the month after.
 * Swiping to an outer page shifts the shown month and its title, and once scrolling stops the
 * adapter is rebuilt and the pager snaps back to the middle page, so browsing never runs out of
 * pages. Tapping a day replaces the year, month and day of the stored deadline and rebuilds the
 * pages so the highlight moves.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import data.Fonts;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import other.Functions;

import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TimeDatePickerActivity;

public class DCDatePicker extends Fragment {

	/**
	 * currentSelected* hold the picked day with a 0-based month, and a year of 0 means nothing is
	 * picked; currentMonth and currentYear are the month on the middle page.
	 */
	int currentSelectedMonth, currentSelectedDay, currentSelectedYear, currentMonth, currentYear;
	SimpleDateFormat titleMonthFormat;
	TextView textPreviousMonth, textMonth, textNextMonth;
	ViewPager monthsPager;
	ViewGroup datePicker, monthRL;
	View previousSelected;
	LayoutInflater inflater;
	private ViewPager.OnPageChangeListener monthChangeListener;
	/**
	 * Set by onPageSelected on an outer page and cleared when the pager goes idle and is rebuilt.
	 */
	Boolean needsUpdate;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = layoutInflater;

		View rootView = inflater.inflate(R.layout.fragment_date_picker, container, false);

		// A deadline of -1 leaves the selection at zero, so initViewPager then opens on the
		// current month.
		long deadlineDate = Functions.isPhone ? TimeDatePickerActivity.deadlineDate : TimeDatePickerFragment.deadlineDate;
		if (deadlineDate == -1) {
			currentSelectedDay = 0;
			currentSelectedMonth = 0;
			currentSelectedYear = 0;
		} else {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTimeInMillis(deadlineDate);
			currentSelectedDay = cal.get(Calendar.DAY_OF_MONTH);
			currentSelectedMonth = cal.get(Calendar.MONTH);
			currentSelectedYear = cal.get(Calendar.YEAR);
		}
		initViews(rootView);

		return rootView;
	}

	View.OnClickListener dayClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			currentSelectedMonth = currentMonth;
			currentSelectedYear = currentYear;
			// The tag is the day number stored in instantiateItem; the month and year come from
			// the middle page.
			currentSelectedDay = (Integer) view.getTag();
			// Starting from the stored deadline keeps its time-of-day fields, and only year, month
			// and day are replaced.
			GregorianCalendar cal = new GregorianCalendar();
			if (Functions.isPhone)
				cal.setTimeInMillis(TimeDatePickerActivity.deadlineDate);
			else
				cal.setTimeInMillis(TimeDatePickerFragment.deadlineDate);
			cal.set(Calendar.YEAR, currentSelectedYear);
			cal.set(Calendar.MONTH, currentSelectedMonth);
			cal.set(Calendar.DAY_OF_MONTH, currentSelectedDay);
			if (Functions.isPhone)
				TimeDatePickerActivity.deadlineDate = cal.getTimeInMillis();
			else
				TimeDatePickerFragment.deadlineDate = cal.getTimeInMillis();
			// A new adapter redraws all three pages with the new highlight, and item 1 is shown
			// again without animation.
			monthsPager.setAdapter(new DCDateViewPagerAdapter(getActivity().getApplicationContext()));
			monthsPager.setCurrentItem(1, false);
		}
	};

	private void initViews(View rootView) {
		datePicker = (ViewGroup) rootView.findViewById(R.id.date_picker_root);
		previousSelected = null;
		needsUpdate = false;
		titleMonthFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
		monthChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (position == 0) {
					// Year is computed before month because both lines test the old currentMonth;
					// for example, January (0) of 2024 swiped back gives December (11) of 2023.
					currentYear = currentMonth - 1 >= 0 ? currentYear : currentYear - 1;
					currentMonth = currentMonth - 1 >= 0 ? currentMonth - 1 : 11;
				} else if (position == 2) {
					currentYear = currentMonth + 1 > 11 ? currentYear + 1 : currentYear;
					currentMonth = currentMonth + 1 > 11 ? 0 : currentMonth + 1;
				}
				if (position != 1) {
					needsUpdate = true;
					// Position 1 is ignored, so the snap back to the middle page after a rebuild
					// does not shift the month again.
					textMonth.setText(titleMonthFormat.format(new GregorianCalendar(currentYear, currentMonth, 1).getTime()));
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Rebuild the pages around the new month once scrolling has stopped
				if (state == ViewPager.SCROLL_STATE_IDLE && needsUpdate) {
					needsUpdate = false;
					DCDateViewPagerAdapter adapter = new DCDateViewPagerAdapter(getActivity().getApplicationContext());
					monthsPager.setAdapter(adapter);
					monthsPager.setCurrentItem(1, false);
				}
			}
		};

		initViewPager(rootView);
		initMonthLabel(rootView);
	}

	private void initViewPager(View rootView) {
		monthsPager = (ViewPager) rootView.findViewById(R.id.view_pager);
		monthsPager.setId(123123123);
		// A zero year marks no selection, in which case the pager opens on today's month.
		if (currentSelectedYear != 0) {
			currentMonth = currentSelectedMonth;
			currentYear = currentSelectedYear;
		} else {
			currentMonth = Calendar.getInstance().get(Calendar.MONTH);
			currentYear = Calendar.getInstance().get(Calendar.YEAR);
		}
		DCDateViewPagerAdapter adapter = new DCDateViewPagerAdapter(getActivity().getApplicationContext());
		monthsPager.setAdapter(adapter);
		// The listener is attached before setCurrentItem(1), which leaves the month alone because
		// position 1 is ignored.
		monthsPager.setOnPageChangeListener(monthChangeListener);
		monthsPager.setCurrentItem(1, false);
		monthsPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
	}

	private void initMonthLabel(View rootView) {
		monthRL = (ViewGroup) rootView.findViewById(R.id.month);
		textMonth = (TextView) rootView.findViewById(R.id.month_tv);
		textMonth.setTypeface(Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont());
		textMonth.setId(100001);
		textMonth.setOnClickListener(null);
		// Relies on initViewPager having already set currentYear and currentMonth.
		textMonth.setText(getDate(currentYear, currentMonth));

		textPreviousMonth = (TextView) rootView.findViewById(R.id.prev_month_tv);
		textPreviousMonth.setTypeface(Fonts.getInstance(getActivity()).getRegularFont());
		textPreviousMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrow moves to an outer page with animation and goes through the same page
				// listener as a swipe.
				monthsPager.setCurrentItem(0);
			}
		});
		textNextMonth = (TextView) rootView.findViewById(R.id.next_month_tv);
		textNextMonth.setTypeface(Fonts.getInstance(getActivity()).getRegularFont());
		textNextMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				monthsPager.setCurrentItem(2);
			}
		});
	}

	// Pages: 0 - previous month, 1 - current month, 2 - next month
	class DCDateViewPagerAdapter extends PagerAdapter {

		/**
		 * Used to build day cells and measure the screen width.
		 */
		Context context;

		public DCDateViewPagerAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// The count stays three; endless browsing comes from rebuilding the adapter, not from
			// more pages.
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the inflated view itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = inflater.inflate(R.layout.fragment_date_picker_page, container, false);

			GridLayout monthGrid = (GridLayout) page.findViewById(R.id.grid);
			monthGrid.setColumnCount(7);
			// Cells are square: a seventh of the screen width on phones, or a fixed 50 otherwise.
			int width = Functions.isPhone ? (Functions.screenWidth(context))/7 : 50;
			addDayNames(monthGrid, width);

			int month = 0, year = 0;
			switch (position) {
			case 0:
				month = getPreviousMonth();
				year = getPreviousMonthsYear();
				break;
			case 2:
				month = getNextMonth();
				year = getNextMonthsYear();
				break;
			default:
				month = currentMonth;
				year = currentYear;
				break;
			}

			// The calendar starts from now and then moves to day 1 of the page's month to read
			// which weekday the month begins on.
			GregorianCalendar cal = new GregorianCalendar();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			int firstSymbol = 0;

			int firstDayOfWeekOfMonth = cal.get(Calendar.DAY_OF_WEEK);
			int firstDayOfWeek = Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek();
			// Empty cells before the first day of the month
			for (firstSymbol = firstDayOfWeek; firstSymbol < ( firstDayOfWeekOfMonth < firstDayOfWeek ? firstDayOfWeekOfMonth + 7 : firstDayOfWeekOfMonth); firstSymbol++) {
				TextView view = new TextView(context);
				view.setLayoutParams(new GridLayout.LayoutParams(new ViewGroup.LayoutParams(width, width)));
				view.setBackgroundResource(R.drawable.day_background_empty);
				view.setTextSize(16);
				view.setGravity(Gravity.CENTER);
				monthGrid.addView(view);
			}

			int daySymbol;
			GregorianCalendar today = new GregorianCalendar();
			// getActualMaximum gives the real month length, so February yields 28 or 29 cells.
			for (daySymbol = 1; daySymbol <= cal.getActualMaximum(Calendar.DAY_OF_MONTH); daySymbol++) {
				TextView view = new TextView(context);
				view.setLayoutParams(new GridLayout.LayoutParams(new ViewGroup.LayoutParams(width, width)));
				
				// The two flags choose one of four backgrounds, and today's number is always drawn
				// in white.
				Boolean isCurrentDay = month == today.get(Calendar.MONTH) && year == today.get(Calendar.YEAR) && daySymbol == today.get(Calendar.DAY_OF_MONTH);
				Boolean selectedDay = month == currentSelectedMonth && year == currentSelectedYear && daySymbol == currentSelectedDay;
				
				view.setBackgroundResource(isCurrentDay ? selectedDay ? R.drawable.day_background_current_day_selected : R.drawable.day_background_current_day : selectedDay ? R.drawable.day_background_selected : R.drawable.day_background);
				view.setTextColor(isCurrentDay ? getResources().getColor(R.color.white_text) : getResources().getColor(R.color.dark_text));
				view.setText(daySymbol + "");
				view.setTextSize(16);
				view.setGravity(Gravity.CENTER);
				// dayClickListener reads this tag as the picked day.
				view.setTag(daySymbol);
				view.setOnClickListener(dayClickListener);
				view.setTypeface(Fonts.getInstance(getActivity()).getRegularFont());
				monthGrid.addView(view);
			}

			// Trailing blanks run from the weekday after the last day up to firstDayOfWeek+6. For example, a
			// Sunday start (firstDayOfWeek=1) and a month ending on Wednesday (4) gives three blanks (5, 6, 7).
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			// Empty cells after the last day of the month
			for (int i = cal.get(Calendar.DAY_OF_WEEK)+1; i < firstDayOfWeek+7; i++) {
				TextView view = new TextView(context);
				view.setLayoutParams(new GridLayout.LayoutParams(new ViewGroup.LayoutParams(width, width)));
				view.setBackgroundResource(R.drawable.day_background_empty);
				view.setTextSize(16);
				view.setGravity(Gravity.CENTER);
				monthGrid.addView(view);
			}

			// The page must be added to the container here; destroyItem removes the same view.
			container.addView(page);
			return page;
		}

		/**
		 * These four helpers wrap at year ends: January (0) goes back to December (11) of the
		 * previous year, and December goes forward to January of the next.
		 */
		private int getPreviousMonthsYear() {
			return currentMonth - 1 < 0 ? currentYear - 1 : currentYear;
		}

		private int getPreviousMonth() {
			return currentMonth - 1 < 0 ? 11 : currentMonth - 1;
		}

		private int getNextMonthsYear() {
			return currentMonth + 1 > 11 ? currentYear + 1 : currentYear;
		}

		private int getNextMonth() {
			return currentMonth + 1 > 11 ? 0 : currentMonth + 1;
		}

		private void addDayNames(GridLayout monthGrid, int width) {
			int firstDayOfWeek = Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek();
			DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.getDefault());
			for (int i = firstDayOfWeek; i < firstDayOfWeek + 7; i++) {
				TextView dayName = new TextView(context);
				// shortWeekdays is indexed 1 to 7 from Sunday, so for a Monday start the loop runs
				// 2 to 8 and 8 wraps to 1, putting Sunday last.
				dayName.setText(dateFormatSymbols.getShortWeekdays()[i > 7 ? i % 7 : i]);
				dayName.setTextSize(16);
				dayName.setTextColor(getResources().getColor(R.color.light_text));
				dayName.setGravity(Gravity.BOTTOM | Gravity.CENTER);
				dayName.setLayoutParams(new GridLayout.LayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)));
				dayName.setTypeface(Fonts.getInstance(getActivity()).getRegularFont());
				monthGrid.addView(dayName);
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

	}

	/**
	 * Formats day 1 of the given 0-based month as a standalone month name and four-digit year in
	 * the default locale; for example, (2024, 0) gives the January 2024 title.
	 */
	public static String getDate(int currentYear, int currentMonth) {
		Locale russianLocale = new Locale("ru", "RU");
		SimpleDateFormat titleMonthFormat;
		if (Locale.US.equals(Locale.getDefault()))
			titleMonthFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
		else if (russianLocale.equals(Locale.getDefault())) 
			titleMonthFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
		else
			titleMonthFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
		return titleMonthFormat.format(new GregorianCalendar(currentYear, currentMonth, 1).getTime());
	}

}
