/*
 * Shows a three-tab settings screen (Profile, ImportAndCounter, Info) on a fragment tab host,
 * opened on the tab given by the "tab" extra. A broadcast receiver only raises the redraw flag,
 * and onResume then removes the Profile fragment and rebuilds the layout and tabs, so the Profile
 * tab is chosen again from the user's token. Done, Back and the log-in fragment's continue
 * callback all take one path: the pending TabLogReg runnable is cancelled, RESULT_OK is set and
 * the screen finishes. The tab-change listener reads the indicators by position, so the tabs must
 * be added in the order Profile, ImportAndCounter, Info.
 */
package ru.belmetro.ctrlmanager;

import analytics.Analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import data.Fonts;
import data.User;

import fragments.TabImportAndCounter;
import fragments.TabInfo;
import fragments.TabLogReg;
import fragments.TabProfile;

import other.Functions;

public class SettingsActivity extends FragmentActivity
        implements TabLogReg.OnContinuePressed {

    Context context;
    FragmentTabHost tabs;
    TextView textDone;
    BroadcastReceiver redrawReceiver;

    /**
     * One-based tab number from the "tab" extra: 1 Profile, 2 ImportAndCounter, 3 Info. The tab
     * host wants a zero-based index, so one is subtracted before use.
     */
    int selectedTab;
    /**
     * Set by the redraw broadcast, which arrives while the log-in screen covers this one; the tabs
     * are built anew in onResume, when fragment transactions are allowed again.
     */
    boolean redraw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver only sets a flag, because rebuilding fragments while this screen is covered
        // is deferred to onResume.
        redrawReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (intent.getAction().equals("redraw_settings_activity")) {
                    redraw = true;
                }
            }

        };
        // Registered for the activity's whole life and unregistered in onDestroy, so broadcasts
        // sent while the screen is paused still set the flag.
        registerReceiver(redrawReceiver, new IntentFilter("redraw_settings_activity"));

        ((Analytics) getApplication()).sendTrackEvent("MainSettingsScreen");

        setContentView(R.layout.activity_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        context = getApplicationContext();
        // Without the extra the screen opens on tab 2, ImportAndCounter.
        selectedTab = getIntent().getIntExtra("tab", 2);
        initViews();
    }

    private void initViews() {
        textDone = (TextView) findViewById(R.id.settings_text_done);
        textDone.setTypeface(Fonts.getInstance(context).getRegularFont());
        // Every way out ends here: the pending TabLogReg callback is cancelled before the screen
        // finishes with RESULT_OK.
        textDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeHandler();
                setResult(RESULT_OK);
                finish();
            }
        });

        tabs = (FragmentTabHost) findViewById(R.id.tab_host_tabs);
        // initViews also runs again from onResume, so old tab views are cleared before setup.
        tabs.removeAllViews();
        tabs.setup(context, getSupportFragmentManager(), R.id.frame_layout_tab_content);

        // Tabs must be added in this order, because the change listener reads the indicators at
        // positions 0, 1 and 2.
        setupTab(new TextView(this), "Profile", selectedTab == 1);
        setupTab(new TextView(this), "ImportAndCounter", selectedTab == 2);
        setupTab(new TextView(this), "Info", selectedTab == 3);
        tabs.getTabWidget().setStripEnabled(false);
        tabs.getTabWidget().setDividerDrawable(null);


        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // Leaving the Profile tab cancels TabLogReg's scheduled runnable; both static
                // fields are checked, since either may still be null.
                if (!tabId.equals("Profile") && TabLogReg.localHandler != null && TabLogReg.runnable != null) {
                    TabLogReg.localHandler.removeCallbacks(TabLogReg.runnable);
                }
                View profile = tabs.getTabWidget().getChildAt(0);
                View importAndCounter = tabs.getTabWidget().getChildAt(1);
                View info = tabs.getTabWidget().getChildAt(2);

                // Each indicator is recoloured on every change, so only the chosen tab shows the
                // active gray.
                profile.setBackgroundColor(getResources().getColor(tabId.equals("Profile") ? R.color.gray_tab_active
                        : R.color.gray_tab_passive));
                importAndCounter.setBackgroundColor(getResources().getColor(
                        tabId.equals("ImportAndCounter") ? R.color.gray_tab_active : R.color.gray_tab_passive));
                info.setBackgroundColor(getResources().getColor(
                        tabId.equals("Info") ? R.color.gray_tab_active : R.color.gray_tab_passive));
            }
        });
        // Converts the one-based selectedTab to an index: for example, the default 2 becomes index
        // 1, ImportAndCounter.
        tabs.getTabWidget().setCurrentTab(selectedTab - 1);
        tabs.setCurrentTab(selectedTab - 1);
    }

    /**
     * Cancels TabLogReg's pending runnable, if one is scheduled, so it does not fire after the tab
     * or the screen is left.
     */
    private void closeHandler() {
        if (TabLogReg.localHandler != null && TabLogReg.runnable != null) {
            TabLogReg.localHandler.removeCallbacks(TabLogReg.runnable);
        }
    }

    /**
     * Builds one tab indicator with a fixed 25dp icon height and 10dp margins. selected
     * picks the active background.
     */
    private void setupTab(final View tabContent, final String tabName, boolean selected) {
        final View tabView = createTabView(context, selected);
        ImageView tabImageView = (ImageView) tabView.findViewById(R.id.image);
        RelativeLayout.LayoutParams tabImageParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Functions.fromDpToPixels(context, 25));
        tabImageParams.setMargins(0, Functions.fromDpToPixels(getApplicationContext(), 10), 0,
                Functions.fromDpToPixels(getApplicationContext(), 10));
        tabImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        tabImageView.setLayoutParams(tabImageParams);
        if (tabName.equals("Profile")) {
            tabImageView.setImageDrawable(getResources().getDrawable(R.drawable.account_passive));
        } else if (tabName.equals("ImportAndCounter")) {
            tabImageView.setImageDrawable(getResources().getDrawable(R.drawable.settings2));
        } else if (tabName.equals("Info")) {
            tabImageView.setImageDrawable(getResources().getDrawable(R.drawable.i));
        }
        // The tab name doubles as the tag that onResume uses to look up the Profile fragment.
        TabHost.TabSpec tabSpec = tabs.newTabSpec(tabName).setIndicator(tabView)
                .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        return tabContent;
                    }
                });
        if (tabName.equals("Profile")) {
            // An empty token means no signed-in user, so Profile shows the log-in/registration
            // fragment; otherwise it shows the profile fragment.
            if (User.getInstance(getApplicationContext()).getToken().equals("")) {
                tabs.addTab(tabSpec, TabLogReg.class, null);
            } else {
                tabs.addTab(tabSpec, TabProfile.class, null);
            }
        } else if (tabName.equals("ImportAndCounter")) {
            tabs.addTab(tabSpec, TabImportAndCounter.class, null);
        } else if (tabName.equals("Info")) {
            tabs.addTab(tabSpec, TabInfo.class, null);
        }
    }

    /**
     * The indicator is inflated without a parent and gets only its starting background here; later
     * colour changes come from the tab-change listener.
     */
    private View createTabView(final Context context, boolean selected) {
        View view = LayoutInflater.from(context).inflate(R.layout.settings_tab, null);
        if (selected) {
            view.setBackgroundColor(context.getResources().getColor(R.color.gray_tab_active));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.gray_tab_passive));
        }
        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared first, so one broadcast triggers one rebuild.
        if (redraw) {
            redraw = false;
            // The tab host keeps its tabs and fragments by tag, so the Profile fragment made for
            // the old token is removed and the tabs are set up on a new layout.
            Fragment profile = getSupportFragmentManager().findFragmentByTag("Profile");
            if (profile != null) {
                // commitNow removes the fragment at once, before initViews re-adds a Profile tab
                // under the same tag.
                getSupportFragmentManager().beginTransaction().remove(profile).commitNow();
            }
            setContentView(R.layout.activity_settings);
            initViews();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the screen also cancels the pending log-in runnable.
        closeHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(redrawReceiver);
    }

    @Override
    public void onContinuePressed() {
        closeHandler();
        // Continuing from the log-in fragment closes the screen just as Done does.
        textDone.performClick();
    }

    @Override
    public void onBackPressed() {
        closeHandler();
        // Back behaves as Done, so the caller still gets RESULT_OK.
        textDone.performClick();
    }

}
