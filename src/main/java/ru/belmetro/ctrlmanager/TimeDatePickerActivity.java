/*
 * Shows a three-tab picker screen (date, time, repeat) and hands the chosen values back through
 * public static fields rather than a result intent. onCreate copies the launching intent's extras
 * into those fields, then initViews builds the tabs, each backed by a picker fragment class.
 * Switching tabs restyles all three tab indicators so that only the current one looks selected.
 * Both buttons finish with RESULT_OK; the "no date" button first overwrites the fields with
 * sentinel values, while the "done" button leaves them as they are.
 */
package ru.belmetro.ctrlmanager;

import analytics.Analytics;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import data.Fonts;

import fragments.DCDatePicker;
import fragments.DCRepeatPicker;
import fragments.DCTimePicker;

import other.Functions;

public class TimeDatePickerActivity extends FragmentActivity {
    TextView textWithoutDate, textDone;
    FragmentTabHost tabs;
    /**
     * These fields are static so other classes can read the selection after this activity
     * finishes; every onCreate overwrites all four from the intent, so values from an earlier
     * launch do not carry over.
     */
    public static String cron;
    public static long deadlineDate;
    public static int alarmPreInterval;
    public static boolean withTime;

    /**
     * One listener serves both buttons. Only the text_no_date id changes anything; any other id,
     * such as text_done, skips the switch and returns the fields unchanged. Both paths report
     * RESULT_OK, so a caller cannot tell them apart by result code and has to inspect the fields,
     * for example deadlineDate == -1.
     */
    View.OnClickListener buttonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.text_no_date:
                    deadlineDate = -1;
                    withTime = false;
                    alarmPreInterval = -1;
                    // The cleared state is the string "-1", which differs from the null that cron
                    // gets when the intent has no "cron" extra; code reading cron may see either
                    // one.
                    cron = "-1";
                    break;
            }
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ((Analytics) getApplication()).sendTrackEvent("CalendarScreen");
        
        setContentView(R.layout.activity_time_date_picker);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // When extras are missing, the defaults are -1 and false, the same sentinels the "no date"
        // button writes, so a launch without extras starts out in the cleared state.
        deadlineDate = getIntent().getLongExtra("deadlineDate", -1);
        withTime = getIntent().getBooleanExtra("withTime", false);
        // cron is null when the intent has no "cron" extra.
        cron = getIntent().getStringExtra("cron");
        alarmPreInterval = getIntent().getIntExtra("alarmPreInterval", -1);

        // This must run after setContentView, because initViews looks up its views in the inflated
        // layout.
        initViews();
    }

    private void initViews() {
        textWithoutDate = (TextView) findViewById(R.id.text_no_date);
        textWithoutDate.setTypeface(Fonts.getInstance(getApplicationContext()).getRegularFont());
        textWithoutDate.setOnClickListener(buttonsListener);

        textDone = (TextView) findViewById(R.id.text_done);
        textDone.setTypeface(Fonts.getInstance(getApplicationContext()).getRegularFont());
        textDone.setOnClickListener(buttonsListener);

        tabs = (FragmentTabHost) findViewById(R.id.tab_host_tabs);
        // setup has to come before any addTab call; fragments for the tabs are placed in
        // frame_layout_tab_content.
        tabs.setup(getApplicationContext(), getSupportFragmentManager(), R.id.frame_layout_tab_content);

        // The order here fixes the child indices the tab-change listener uses: Date is 0, Time is
        // 1 and Repeat is 2. Reordering these calls without updating the listener would style the
        // wrong indicators.
        setupTab(new TextView(this), "Date", true);
        setupTab(new TextView(this), "Time", false);
        setupTab(new TextView(this), "Repeat", false);

        // The strip and divider are removed because the selected tab is marked only by the
        // background, icon and text colours.
        tabs.getTabWidget().setStripEnabled(false);
        tabs.getTabWidget().setDividerDrawable(null);
        // The starting look of the indicators comes from the selected flag passed to
        // createTabView, not from the change listener registered below.
        tabs.setCurrentTab(0);

        // Each branch restyles all three indicators. The current tab gets white_background, the
        // black icon and dark_text; the other two get top_bar, the pale icon and white_text. Any
        // tab id other than the three tags leaves every indicator unchanged.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals("Date")) {
                    // change date tab
                    View date = tabs.getTabWidget().getChildAt(0);
                    date.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.white_background));
                    ((ImageView) date.findViewById(R.id.image)).setImageResource(R.drawable.date_black);
                    ((TextView) date.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.dark_text));

                    // chenge time tab
                    View time = tabs.getTabWidget().getChildAt(1);
                    time.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.top_bar));
                    ((ImageView) time.findViewById(R.id.image)).setImageResource(R.drawable.time_pale);
                    ((TextView) time.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.white_text));

                    // change repeat tab
                    View repeat = tabs.getTabWidget().getChildAt(2);
                    repeat.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.top_bar));
                    ((ImageView) repeat.findViewById(R.id.image)).setImageResource(R.drawable.repeat_pale);
                    ((TextView) repeat.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.white_text));

                } else if (tabId.equals("Time")) {
                    // change date tab
                    View date = tabs.getTabWidget().getChildAt(0);
                    date.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.top_bar));
                    ((ImageView) date.findViewById(R.id.image)).setImageResource(R.drawable.date_pale);
                    ((TextView) date.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.white_text));

                    // chenge time tab
                    View time = tabs.getTabWidget().getChildAt(1);
                    time.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.white_background));
                    ((ImageView) time.findViewById(R.id.image)).setImageResource(R.drawable.time_black);
                    ((TextView) time.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.dark_text));

                    // change repeat tab
                    View repeat = tabs.getTabWidget().getChildAt(2);
                    repeat.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.top_bar));
                    ((ImageView) repeat.findViewById(R.id.image)).setImageResource(R.drawable.repeat_pale);
                    ((TextView) repeat.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.white_text));

                } else if (tabId.equals("Repeat")) {
                    // change date tab
                    View date = tabs.getTabWidget().getChildAt(0);
                    date.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.top_bar));
                    ((ImageView) date.findViewById(R.id.image)).setImageResource(R.drawable.date_pale);
                    ((TextView) date.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.white_text));

                    // chenge time tab
                    View time = tabs.getTabWidget().getChildAt(1);
                    time.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.top_bar));
                    ((ImageView) time.findViewById(R.id.image)).setImageResource(R.drawable.time_pale);
                    ((TextView) time.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.white_text));

                    // change repeat tab
                    View repeat = tabs.getTabWidget().getChildAt(2);
                    repeat.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.white_background));
                    ((ImageView) repeat.findViewById(R.id.image)).setImageResource(R.drawable.repeat_black);
                    ((TextView) repeat.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.dark_text));
                }
            }
        });

        tabs.setCurrentTab(0);
    }

    /**
     * Gives the tag a localized title, builds its indicator, sizes the icon and registers the
     * matching fragment class. The tag is also the tab id that onTabChanged compares against.
     */
    private void setupTab(final View tabContent, String tag, Boolean selected) {

        // A tag other than "Date", "Time" or "Repeat" keeps this empty title and matches none of
        // the addTab branches below, so that tab is never added.
        String title = "";

        if (tag.equals("Date"))
            title = getString(R.string.date);
        else if (tag.equals("Time"))
            title = getString(R.string.time);
        else if (tag.equals("Repeat"))
            title = getString(R.string.repeat);

        View tabview = createTabView(getApplicationContext(), tag, title, selected);

        if (tag.equals("Date")) {
            ImageView date = (ImageView) tabview.findViewById(R.id.image);
            // The three branches set the same layout: the icon fills the width, is 25dp tall, sits
            // 10dp below the top edge and is centred horizontally, with dp values converted by
            // Functions.fromDpToPixels.
            RelativeLayout.LayoutParams imLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(getApplicationContext(), 25));
            imLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imLp.setMargins(0, Functions.fromDpToPixels(getApplicationContext(), 10), 0, 0);
            imLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            date.setLayoutParams(imLp);
        } else if (tag.equals("Time")) {
            ImageView time = (ImageView) tabview.findViewById(R.id.image);
            RelativeLayout.LayoutParams imLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(getApplicationContext(), 25));
            imLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imLp.setMargins(0, Functions.fromDpToPixels(getApplicationContext(), 10), 0, 0);
            imLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            time.setLayoutParams(imLp);
        } else if (tag.equals("Repeat")) {
            ImageView repeat = (ImageView) tabview.findViewById(R.id.image);
            RelativeLayout.LayoutParams imLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(getApplicationContext(), 25));
            imLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imLp.setMargins(0, Functions.fromDpToPixels(getApplicationContext(), 10), 0, 0);
            imLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            repeat.setLayoutParams(imLp);
        }

        TabHost.TabSpec tabSpec = tabs.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return tabContent;
            }
        });

        // Each fragment is registered by class with null arguments, so nothing from the intent
        // reaches it through this call; the picked values live in this activity's static fields.
        if (tag.equals("Date"))
            tabs.addTab(tabSpec, DCDatePicker.class, null);
        if (tag.equals("Time"))
            tabs.addTab(tabSpec, DCTimePicker.class, null);
        if (tag.equals("Repeat"))
            tabs.addTab(tabSpec, DCRepeatPicker.class, null);
    }

    /**
     * The colours and icons here must match those in the tab-change listener. Otherwise a tab
     * would look different on first display than after being reselected.
     */
    private View createTabView(final Context context, String tag, final String text, Boolean selected) {
        // Inflating with a null parent means the layout parameters on tab_indicator's root element
        // are not applied. The tab widget supplies its own when the view is added as an indicator.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_indicator, null);
        TextView textTitle = (TextView) view.findViewById(R.id.text);
        textTitle.setText(text);
        textTitle.setTypeface(Fonts.getInstance(context).getRegularFont());
        // With no unit given, setTextSize interprets 14 as scaled pixels (sp).
        textTitle.setTextSize(14);

        if (selected) {

            view.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.white_background));

            if (tag.equals("Date"))
                ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.date_black);
            else if (tag.equals("Time"))
                ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.time_black);
            else if (tag.equals("Repeat"))
                ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.repeat_black);

            ((TextView) view.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.dark_text));
        } else {
            view.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.top_bar));

            if (tag.equals("Date"))
                ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.date_pale);
            else if (tag.equals("Time"))
                ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.time_pale);
            else if (tag.equals("Repeat"))
                ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.repeat_pale);

            ((TextView) view.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.white_text));
        }
        return view;
    }
}
