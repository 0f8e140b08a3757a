/*
 * Checks the settings screens on a phone, where the list starts SettingsActivity for a result, and
 * on a tablet, where the list shows them in its own settingsRL panel. openSettings keeps the
 * started intent in settingsIntent so a test can hand the result back to the list as the system
 * would. Tabs are switched by clicking the tab widget and letting the looper settle, and fragments
 * are then looked up in the tab content frame. The last tests cover the info tab's outgoing
 * intents: store page, feedback mail, recommendation by SMS or mail, and the toasts when nothing
 * can handle them.
 */
package ru.belmetro.ctrlmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cylaro.CMFile;
import cylaro.CMTask;
import data.CMData;
import fragments.HintsFragment;
import fragments.TabImportAndCounter;
import fragments.TabLogReg;
import fragments.TabProfile;

public class SettingsTest extends AppTest {
    /**
     * Robolectric qualifiers for a large landscape screen; under them startApp gives the tablet
     * list activity.
     */
    private static final String TABLET = "sw800dp-w1280dp-h800dp-land";
    /**
     * Set by each openSettings call and used to return the result to the list.
     */
    private Intent settingsIntent;

    /**
     * Without an account the gear opens the Profile tab with the login form; with one it opens
     * ImportAndCounter.
     */
    @Test
    public void gearOpensSettingsOnTheTabForTheUserAndDoneReturnsOk() throws Exception {
        SettingsActivity settings = openSettings(startApp());
        assertEquals("Profile", settings.tabs.getCurrentTabTag());
        assertTrue(content(settings) instanceof TabLogReg);

        signUp("set" + System.nanoTime() + "@example.com");
        settings = openSettings(startApp());
        assertEquals("ImportAndCounter", settings.tabs.getCurrentTabTag());
        assertTrue(content(settings) instanceof TabImportAndCounter);
        showTab(settings, 0);
        assertTrue(content(settings) instanceof TabProfile);
        settings.findViewById(R.id.settings_text_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletGearShowsTheSettingsPanelAndDoneHidesIt() throws Exception {
        signUp("set" + System.nanoTime() + "@example.com");
        TaskListActivityTablet list = (TaskListActivityTablet) startApp();
        list.findViewById(R.id.image_settings).performClick();
        // Lets the panel's fragment transaction run before its views are read.
        settle(100);
        assertEquals(View.VISIBLE, list.settingsRL.getVisibility());
        // The settings panel and the fragment holder are separate containers: the gear shows only
        // the first.
        assertEquals(View.GONE, list.findViewById(R.id.settings_fragment_holder).getVisibility());
        assertEquals("Profile", list.tabs.getCurrentTabTag());
        assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.frame_layout_tab_content) instanceof TabProfile);
        list.findViewById(R.id.settings_text_done).performClick();
        assertEquals(View.GONE, list.settingsRL.getVisibility());
    }

    /**
     * An overdue task for Ann shows a badge; after choosing the project counter mode the badge is
     * gone once the result reaches the list, and the mode's tick is shown when settings reopen.
     */
    @Test
    public void countersModeIsSavedReplayedAndTheDrawerFollowsOnReturn() throws Exception {
        overdueTaskFor("Ann");
        TaskListActivityPhone list = (TaskListActivityPhone) startApp();
        assertEquals(View.VISIBLE, overdueBadge(list, "Ann"));

        SettingsActivity settings = openSettings(list);
        showTab(settings, 1);
        settings.findViewById(R.id.project_rl).performClick();
        assertEquals(2, user().getShowTasksCounterMode());
        settings.findViewById(R.id.settings_text_done).performClick();
        // The phone list only reacts once the result arrives, so it is handed back here by hand.
        shadowOf(list).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, overdueBadge(list, "Ann"));

        settings = openSettings(list);
        showTab(settings, 1);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tick2).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.tick3).getVisibility());
    }

    /**
     * On a tablet the drawer follows each mode click at once: the people mode keeps Ann's badge,
     * the project mode hides it.
     */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletDrawerFollowsTheCountersModeAtOnce() throws Exception {
        overdueTaskFor("Ann");
        TaskListActivityTablet list = (TaskListActivityTablet) startApp();
        list.findViewById(R.id.image_settings).performClick();
        list.tabs.getTabWidget().getChildTabViewAt(1).performClick();
        settle(100);
        assertEquals(View.VISIBLE, overdueBadge(list, "Ann"));
        list.findViewById(R.id.people_rl).performClick();
        assertEquals(View.VISIBLE, overdueBadge(list, "Ann"));
        list.findViewById(R.id.project_rl).performClick();
        assertEquals(View.GONE, overdueBadge(list, "Ann"));
    }

    /**
     * The phone hints screen has five pages; moving to the last one turns its dot blue, and close
     * finishes the screen.
     */
    @Test
    public void hintsPagerMovesItsDotAndCloseFinishes() throws Exception {
        SettingsActivity settings = openSettings(startApp());
        showTab(settings, 2);
        settings.findViewById(R.id.look_hints).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        HintsActivity hints = Robolectric.buildActivity(HintsActivity.class, next).setup().get();
        ViewPager pager = (ViewPager) hints.findViewById(R.id.hints_view_pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertDots(pager.getRootView(), 0, 5);
        pager.setCurrentItem(4);
        assertDots(pager.getRootView(), 4, 5);
        hints.findViewById(R.id.text_close).performClick();
        assertTrue(hints.isFinishing());
    }

    /**
     * In the panel the hints have three pages and the fourth dot is hidden.
     */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletHintsOpenInTheSettingsPanel() throws Exception {
        TaskListActivityTablet list = (TaskListActivityTablet) startApp();
        list.findViewById(R.id.image_settings).performClick();
        list.tabs.getTabWidget().getChildTabViewAt(2).performClick();
        settle(100);
        list.findViewById(R.id.look_hints).performClick();
        settle(100);
        Fragment hints = list.getSupportFragmentManager().findFragmentByTag("HintsFragment");
        assertTrue(hints instanceof HintsFragment);
        assertEquals(View.VISIBLE, list.findViewById(R.id.settings_fragment_holder).getVisibility());
        ViewPager pager = (ViewPager) hints.getView().findViewById(R.id.hints_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, hints.getView().findViewById(R.id.imageView3).getVisibility());
        pager.setCurrentItem(2);
        assertDots(hints.getView(), 2, 3);
        hints.getView().findViewById(R.id.text_close).performClick();
        assertEquals(View.GONE, list.settingsRL.getVisibility());
    }

    @Test
    public void likeMeOpensTheStorePageOrToastsWithoutAStore() throws Exception {
        SettingsActivity settings = info();
        settings.findViewById(R.id.layout_like_me).performClick();
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=ru.belmetro.ctrlmanager"), store.getData());

        // With activity checking on, no activity resolves the store intent, so the second click
        // must end in the toast.
        shadowOf(app).checkActivities(true);
        settings.findViewById(R.id.layout_like_me).performClick();
        assertEquals("Невозможно загрузить страницу приложения, попробуйте позже", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackAndFeatureRequestComposeAMailToSupport() throws Exception {
        SettingsActivity settings = info();
        // Both buttons must produce the same chooser wrapping a mail to the feedback address.
        for (int id : new int[] {R.id.not_like_me, R.id.request_function}) {
            settings.findViewById(id).performClick();
            Intent mail = chosen(settings);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("message/rfc822", mail.getType());
            assertArrayEquals(new String[] {app.getString(R.string.email_feedback_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(app.getString(R.string.email_feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    @Test
    public void recommendByTextOrMailAndTheVersionShown() throws Exception {
        SettingsActivity settings = info();
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.version)).getText().toString());

        settings.findViewById(R.id.recommend_to_friend).performClick();
        // The negative button picks SMS and the positive one mail.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(50);
        Intent sms = shadowOf(settings).getNextStartedActivity();
        assertEquals(Uri.parse("sms:"), sms.getData());
        assertEquals(app.getString(R.string.sms_recommend_subject), sms.getStringExtra("sms_body"));

        settings.findViewById(R.id.recommend_to_friend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
        Intent mail = chosen(settings);
        assertEquals("text/html", mail.getType());
        assertEquals(app.getString(R.string.email_recommend_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Скачать"));
    }

    @Test
    public void recommendBySmsWithoutAMessagingAppToasts() throws Exception {
        SettingsActivity settings = info();
        // Activity checking makes the SMS intent unresolvable, which must end in the toast.
        shadowOf(app).checkActivities(true);
        settings.findViewById(R.id.recommend_to_friend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(50);
        assertEquals("Невозможно отправить СМС с этого устройства, попробуйте e-mail", ShadowToast.getTextOfLatestToast());
    }

    /** The gear of the phone list: settings started for a result, with the tab the list asks for. */
    private SettingsActivity openSettings(Activity list) {
        list.findViewById(R.id.image_settings).performClick();
        settingsIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        // The list asks for tab 2 when the user has a token and tab 1 otherwise.
        assertEquals(user().hasToken() ? 2 : 1, settingsIntent.getIntExtra("tab", 0));
        return Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
    }

    private SettingsActivity info() throws Exception {
        SettingsActivity settings = openSettings(startApp());
        showTab(settings, 2);
        return settings;
    }

    private static void showTab(SettingsActivity settings, int index) throws Exception {
        settings.tabs.getTabWidget().getChildTabViewAt(index).performClick();
        settle(50);
    }

    private static Fragment content(SettingsActivity settings) {
        return settings.getSupportFragmentManager().findFragmentById(R.id.frame_layout_tab_content);
    }

    /**
     * Share intents come wrapped in a chooser, so this checks the wrapper and returns the intent
     * inside it.
     */
    private static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Checks only the first count dots: the current one must be blue and the others grey.
     */
    private static void assertDots(View hints, int current, int count) {
        int[] dots = {R.id.imageView0, R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4};
        for (int i = 0; i < count; i++) {
            ImageView dot = (ImageView) hints.findViewById(dots[i]);
            assertEquals("dot " + i, i == current ? R.drawable.hint_dot_blue : R.drawable.hint_dot_grey,
                    shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * Saved with a deadline an hour ago, so the task is overdue at once.
     */
    private void overdueTaskFor(String person) {
        CMData.getInstance(app).saveTask(true, new CMTask(), "Report", -1, System.currentTimeMillis() - 3600000L, false, -1, "-1",
                person, "", 0, 0, null, new ArrayList<CMFile>(), new ArrayList<CMFile>(), new CMData.OnTaskSavedInCMData() {
                    public void onTaskSavedSuccessfully(boolean sendingTask) { }
                    public void onTaskSavedUnsuccessfully(boolean sendingTask) { }
                }, false);
    }

    /** Visibility of the overdue counter on the drawer row of the person, as the list draws it now. */
    private static int overdueBadge(Activity list, String person) {
        ListView drawer = (ListView) list.findViewById(R.id.task_list_drawer_list);
        shadowOf(drawer).populateItems();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.drawer_item_text);
            // Rows with no name view are skipped, so a null check is needed before the text is
            // read.
            if (name != null && person.equals(name.getText().toString()))
                return row.findViewById(R.id.drawer_item_overdue).getVisibility();
        }
        throw new AssertionError("no drawer row for " + person);
    }
}
