/*
 * Robolectric tests of the account flows reached from the settings Profile tab: register, log in,
 * continue, web pages, log out, name, password and the e-mail list. Each flow is run on a phone
 * layout, where every step is its own activity, and on a tablet configuration, where fragments
 * replace each other in the list's settings_fragment_holder panel. A click only records a start
 * intent; started and open find that intent and build the activity from it, and tablet tests read
 * the panel's fragment instead. Setup helpers create accounts and addresses over HTTP and store a
 * log-in in User, so only the flow under test goes through the UI. Server replies come later, so
 * results are polled with waitUntil and the main looper is drained with idle.
 */
package ru.belmetro.ctrlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import data.CMData;
import data.User;
import fragments.AddEmailFragment;
import fragments.EditEmailFragment;
import fragments.LogInFragment;
import fragments.RegisterFragment;
import fragments.SetEmailFragment;
import fragments.SetPasswordFragment;
import fragments.TabProfile;
import fragments.WebFragment;

/** Jobs J04-J15: the account screens reached from Settings -> Profile, against the backend replacement. */
public class AccountTest extends AppTest {
    /**
     * Resource qualifiers for a large landscape screen, smallest width 800dp and 1280 by 800dp.
     * Tests annotated with them get the layouts where the account screens open as fragments inside
     * the list's panel instead of as activities.
     */
    private static final String TABLET = "sw800dp-w1280dp-h800dp-land";
    /**
     * Assigned by phoneProfile. Kept so logInOnPhone can pause and stop the settings screen and
     * later restart and resume it; null in tests that never call phoneProfile.
     */
    private ActivityController<SettingsActivity> settingsScreen;

    /** On Wi-Fi: Robolectric's default mobile link counts as slow, which the app treats as offline. */
    @Before
    public void online() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    // ---------------------------------------------------------------- J04 register

    @Test
    public void registerOnPhone() throws Exception {
        // tab returns the root view of the fragment in the settings tab frame. With no account
        // logged in, that view holds the log-in, register and continue choices.
        View logReg = tab(phoneProfile());
        logReg.findViewById(R.id.text_register).performClick();
        // open fails with an AssertionError if the click started no RegisterActivity, so this line
        // also checks the navigation.
        FragmentActivity register = open(RegisterActivity.class);
        String email = mail();
        submit(register.findViewById(R.id.container), email, "secret1", R.id.text_register);
        // The screen finishes only after the server's reply is handled, so isFinishing is polled.
        waitUntil(() -> register.isFinishing());
        assertEquals(email, user().getEmail());
        assertTrue(user().hasToken());
        // After registering, a new phone task list is started. In it the register banner is gone
        // and notif_image is shown.
        Activity list = open(TaskListActivityPhone.class);
        assertEquals(View.GONE, list.findViewById(R.id.task_list_layout_register).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.notif_image).getVisibility());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void registerOnTablet() throws Exception {
        // On tablet no settings activity is started: the list itself shows the Profile tab, and
        // account forms replace each other in its panel.
        FragmentActivity list = tabletProfile();
        tab(list).findViewById(R.id.text_register).performClick();
        // Runs the fragment transaction the click posted, so fragment(list) already returns the
        // RegisterFragment.
        idle();
        assertTrue(fragment(list) instanceof RegisterFragment);
        String email = mail();
        submit(holder(list), email, "secret1", R.id.text_register);
        // A successful tablet registration finishes the list itself, and a fresh
        // TaskListActivityTablet is started in its place.
        waitUntil(() -> list.isFinishing());
        assertEquals(email, user().getEmail());
        Activity fresh = open(TaskListActivityTablet.class);
        assertEquals(View.GONE, fresh.findViewById(R.id.task_list_layout_register).getVisibility());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void registerOffersLogInForTakenAddressOnTablet() throws Exception {
        String taken = mail();
        // The address is registered directly on the server, so the UI registration below meets an
        // existing account.
        account(taken);
        FragmentActivity list = tabletProfile();
        tab(list).findViewById(R.id.text_register).performClick();
        idle();
        submit(holder(list), taken, "secret1", R.id.text_register);
        // The refusal is shown as a dialog. Its positive button swaps the panel to the log-in form
        // with the taken address already filled in.
        waitForDialog();
        positive();
        idle();
        assertEquals(taken, text(holder(list), R.id.edit_email));
        backHidesPanel(list);
    }

    @Test
    public void registerRefusesBadInputAndOffersLogInForTakenAddress() throws Exception {
        View logReg = tab(phoneProfile());
        logReg.findViewById(R.id.text_register).performClick();
        FragmentActivity register = open(RegisterActivity.class);
        View form = register.findViewById(R.id.container);
        // Both bad inputs are refused locally with a toast and no request. The password rule is at
        // least 5 characters, so "abcd", with 4, fails.
        submit(form, "not-an-address", "secret1", R.id.text_register);
        assertEquals(app.getString(R.string.text_check_email), ShadowToast.getTextOfLatestToast());
        submit(form, mail(), "abcd", R.id.text_register);
        assertEquals("the message states the rule", "The password must have at least 5 characters", ShadowToast.getTextOfLatestToast());
        // settle lets any reply arrive before hasToken is read, so a false value shows neither
        // refused input led to a log-in.
        settle(300);
        assertFalse(user().hasToken());

        String taken = mail();
        account(taken);
        submit(form, taken, "secret1", R.id.text_register);
        // For a taken address the app only asks. No log-in happens until the dialog is answered,
        // and accepting it starts LogInActivity with the address in its e-mail field.
        waitForDialog();
        assertFalse(user().hasToken());
        positive();
        LogInActivity logIn = open(LogInActivity.class);
        assertEquals(taken, text(logIn.findViewById(R.id.container), R.id.edit_email));
    }

    @Test
    public void registerReplyAfterLeavingKeepsTheAccountOnPhone() throws Exception {
        tab(phoneProfile()).findViewById(R.id.text_register).performClick();
        // The controller is kept so the screen can be taken through pause, stop and destroy while
        // the request is still pending.
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class, started(RegisterActivity.class)).setup();
        String email = mail();
        submit(register.get().findViewById(R.id.container), email, "secret1", R.id.text_register);
        // Back and destroy come right after the submit. The reply then arrives with no screen
        // left, and the account must still be stored in User.
        register.get().onBackPressed();
        register.pause().stop().destroy();
        waitUntil(() -> user().hasToken());
        assertEquals(email, user().getEmail());
    }

    // ---------------------------------------------------------------- J05 log in

    @Test
    public void logInOnPhone() throws Exception {
        String email = mail();
        account(email);
        FragmentActivity settings = phoneProfile();
        tab(settings).findViewById(R.id.text_log_in).performClick();
        LogInActivity logIn = open(LogInActivity.class);
        settingsScreen.pause().stop(); // covered by the log-in screen
        submit(logIn.findViewById(R.id.container), email, "secret1", R.id.text_log_in);
        // Back is ignored while the log-in request is pending; the screen only finishes once the
        // reply has been handled.
        logIn.onBackPressed();
        assertFalse(logIn.isFinishing());
        waitUntil(() -> logIn.isFinishing());
        assertEquals(email, user().getEmail());
        // A successful log-in writes a positive untilDate into the "app" preferences. The -1
        // default makes a missing key fail.
        assertTrue(app.getSharedPreferences("app", 0).getLong("untilDate", -1) > 0);
        open(TaskListActivityPhone.class);
        idle();
        settingsScreen.restart().resume(); // back from the new list: Settings shows the account
        idle();
        // After the restart the tab frame must again hold TabProfile, and the view with id 3000
        // shows the logged-in address.
        assertTrue(settingsFragment(settings) instanceof TabProfile);
        assertEquals(email, text(tab(settings), 3000));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void logInOnTablet() throws Exception {
        String email = mail();
        account(email);
        FragmentActivity list = tabletProfile();
        tab(list).findViewById(R.id.text_log_in).performClick();
        idle();
        submit(holder(list), email, "secret1", R.id.text_log_in);
        // As with registration, a tablet log-in finishes the list, and a new tablet list is
        // started.
        waitUntil(() -> list.isFinishing());
        assertEquals(email, user().getEmail());
        open(TaskListActivityTablet.class);
    }

    @Test
    public void logInWithWrongPasswordShowsToast() throws Exception {
        String email = mail();
        account(email);
        tab(phoneProfile()).findViewById(R.id.text_log_in).performClick();
        LogInActivity logIn = open(LogInActivity.class);
        submit(logIn.findViewById(R.id.container), email, "wrong-pass", R.id.text_log_in);
        // A wrong password is judged by the server, so the toast text is polled for. Afterwards
        // the screen stays open and no token is stored.
        waitUntil(() -> app.getString(R.string.text_check_pass_and_email).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(logIn.isFinishing());
        assertFalse(user().hasToken());
    }

    // ---------------------------------------------------------------- J06 continue / promo

    @Test
    public void continueWithoutAccountOnPhone() throws Exception {
        FragmentActivity settings = phoneProfile();
        View logReg = tab(settings);
        idle();
        // The promo text rotates. promo_text_1 shows first and promo_text_2 after three seconds of
        // main-looper time, which idleFor advances without real waiting.
        assertEquals(app.getString(R.string.promo_text_1), text(logReg, R.id.text_promo));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(app.getString(R.string.promo_text_2), text(logReg, R.id.text_promo));
        logReg.findViewById(R.id.text_continue).performClick();
        // Continuing without an account closes phone settings with RESULT_OK.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void continueWithoutAccountOnTablet() throws Exception {
        FragmentActivity list = tabletProfile();
        // On tablet, continue hides the registerRL panel and leaves the list open.
        assertEquals(View.VISIBLE, list.findViewById(R.id.registerRL).getVisibility());
        tab(list).findViewById(R.id.text_continue).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.registerRL).getVisibility());
        assertFalse(list.isFinishing());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void promoStopsWhenItsScreenIsDestroyedOnTablet() throws Exception {
        // Clicking the start screen's image records the start intent for the tablet list, which
        // started then picks up.
        Robolectric.buildActivity(StartActivity.class).setup().get().findViewById(R.id.activity_start_image).performClick();
        ActivityController<TaskListActivityTablet> list = Robolectric.buildActivity(TaskListActivityTablet.class, started(TaskListActivityTablet.class)).setup();
        list.get().findViewById(R.id.image_settings).performClick();
        idle();
        View logReg = tab(list.get());
        // With the list destroyed, three seconds of looper time pass and the promo still shows its
        // first text, so the rotation no longer runs once its screen is gone.
        list.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(app.getString(R.string.promo_text_1), text(logReg, R.id.text_promo));
    }

    // ---------------------------------------------------------------- J07 web pages

    @Test
    public void forgotAndPrivacyPagesOnPhone() throws Exception {
        FragmentActivity settings = phoneProfile();
        tab(settings).findViewById(R.id.text_log_in).performClick();
        LogInActivity logIn = open(LogInActivity.class);
        logIn.findViewById(R.id.text_forgot).performClick();
        // On phone the forgot page opens in its own WebActivity, and text_back finishes it.
        WebActivity forgot = open(WebActivity.class);
        assertPageLoads(forgot.findViewById(R.id.container), R.string.path_forgot);
        forgot.findViewById(R.id.text_back).performClick();
        assertTrue(forgot.isFinishing());

        tab(settings).findViewById(R.id.text_register).performClick();
        RegisterActivity register = open(RegisterActivity.class);
        // The privacy link on the register form opens another WebActivity loading the path_privacy
        // page.
        register.findViewById(R.id.text_privasy2).performClick();
        assertPageLoads(open(WebActivity.class).findViewById(R.id.container), R.string.path_privacy);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void forgotPageOnTablet() throws Exception {
        FragmentActivity list = tabletProfile();
        tab(list).findViewById(R.id.text_log_in).performClick();
        idle();
        holder(list).findViewById(R.id.text_forgot).performClick();
        idle();
        // On tablet the page replaces the log-in fragment inside the panel, and text_back brings
        // LogInFragment back.
        assertTrue(fragment(list) instanceof WebFragment);
        assertPageLoads(holder(list), R.string.path_forgot);
        holder(list).findViewById(R.id.text_back).performClick();
        idle();
        assertTrue(fragment(list) instanceof LogInFragment);
        backHidesPanel(list);
    }

    // ---------------------------------------------------------------- J08 log out

    @Test
    public void logOutOnPhone() throws Exception {
        // The token is kept so the server can be probed after log-out, when User no longer holds
        // it.
        String token = logIn(mail()).getToken();
        // A person is stored so the test can check that log-out also empties the person map.
        CMData.getInstance(app).createPerson("Bob");
        // The view with id 1005 on the Profile tab asks for confirmation, and the message ends
        // with the account's address followed by a question mark.
        tab(phoneProfile()).findViewById(1005).performClick();
        assertTrue(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText()
                .toString().endsWith(user().getEmail() + "?"));
        positive();
        // The log-out has reached the server once a push registration sent with the old token is
        // answered with 401.
        waitUntil(() -> call("POST", "pushes", token, "push_token=x").getInt("code") == 401);
        assertFalse(user().hasToken());
        // Local data is cleared as well: the token, the e-mail list (stored as the JSON text "[]")
        // and the persons.
        assertEquals("[]", user().getEmails());
        assertTrue(CMData.getInstance(app).getPersonMap().isEmpty());
        Activity list = open(TaskListActivityPhone.class);
        assertEquals(View.VISIBLE, list.findViewById(R.id.task_list_layout_register).getVisibility());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void logOutOnTablet() throws Exception {
        String token = logIn(mail()).getToken();
        FragmentActivity list = tabletProfile();
        tab(list).findViewById(1005).performClick();
        positive();
        waitUntil(() -> call("POST", "pushes", token, "push_token=x").getInt("code") == 401);
        assertFalse(user().hasToken());
        // On tablet, log-out finishes the list, and a new tablet list is started.
        assertTrue(list.isFinishing());
        open(TaskListActivityTablet.class);
    }

    // ---------------------------------------------------------------- J09 account and days left

    @Test
    public void profileShowsAccountAndDaysLeft() throws Exception {
        User user = logIn(mail());
        View profile = tab(phoneProfile());
        // Ids 3000, 3001 and 30022 show the address, the subscription state and the plan. A new
        // account shows free_expired and "Free".
        assertEquals(user.getEmail(), text(profile, 3000));
        assertEquals(app.getString(R.string.free_expired), text(profile, 3001));
        assertEquals("Free", text(profile, 30022));

        // After setPaid a reopened Profile shows the remaining days, at least 27, as prefix,
        // space, number, space, postfix; with 30 days that is the prefix, " 30 ", then the
        // postfix.
        setPaid();
        profile = tab(phoneProfile());
        int days = user.getDaysLeft();
        assertTrue(days >= 27);
        assertEquals(app.getString(R.string.days_remain_prefix) + " " + days + " " + app.getString(R.string.days_remain_postfix),
                text(profile, 3001));
    }

    // ---------------------------------------------------------------- J10 name

    @Test
    public void changeNameOnPhone() throws Exception {
        User user = logIn(mail());
        tab(phoneProfile()).findViewById(1001).performClick();
        SetNameActivity setName = open(SetNameActivity.class);
        View form = setName.findViewById(R.id.container);
        // Done stays hidden until the name field has been changed.
        assertEquals(View.GONE, form.findViewById(R.id.text_done).getVisibility());
        type(form, R.id.edit_name, "Anna");
        form.findViewById(R.id.text_done).performClick();
        // The name is stored locally and the screen finishes at once. The server copy is polled
        // because it is sent afterwards.
        assertTrue(setName.isFinishing());
        assertEquals("Anna", user.getName());
        waitUntil(() -> "Anna".equals(serverName(user)));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void changeNameOnTablet() throws Exception {
        User user = logIn(mail());
        FragmentActivity list = tabletProfile();
        tab(list).findViewById(1001).performClick();
        idle();
        type(holder(list), R.id.edit_name, "Anna");
        holder(list).findViewById(R.id.text_done).performClick();
        // On tablet, Done leaves the panel INVISIBLE, not GONE, and the static TabProfile.nameTV
        // shows the new name.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.settings_fragment_holder).getVisibility());
        assertEquals("Anna", TabProfile.nameTV.getText().toString());
        waitUntil(() -> "Anna".equals(serverName(user)));
    }

    @Test
    public void nameNullIsRefusedAndDoneShowsOnlyForChange() throws Exception {
        User user = logIn(mail());
        tab(phoneProfile()).findViewById(1001).performClick();
        SetNameActivity setName = open(SetNameActivity.class);
        View form = setName.findViewById(R.id.container);
        EditText edit = (EditText) form.findViewById(R.id.edit_name);
        // The literal text "null" makes Done visible but is refused with a toast. The screen stays
        // open and the stored name stays empty.
        edit.setText("null");
        assertEquals(View.VISIBLE, form.findViewById(R.id.text_done).getVisibility());
        form.findViewById(R.id.text_done).performClick();
        assertEquals("This name not allowed", ShadowToast.getTextOfLatestToast());
        assertFalse(setName.isFinishing());
        assertEquals("", user.getName());
        // Clearing the field hides Done again.
        edit.setText("");
        assertEquals(View.GONE, form.findViewById(R.id.text_done).getVisibility());
    }

    @Test
    public void nameAskedBeforeSendingResumesTheSend() throws Exception {
        logIn(mail());
        setPaid();
        Activity list = startApp();
        // A paid account writes a task, and Send first asks for a name by starting SetNameActivity
        // for a result.
        list.findViewById(R.id.text_new_todo).performClick();
        TaskActivity task = open(TaskActivity.class);
        type(task.getWindow().getDecorView(), R.id.edit_text, "Call the bank");
        task.findViewById(R.id.text_send).performClick();
        Intent ask = started(SetNameActivity.class);
        SetNameActivity setName = Robolectric.buildActivity(SetNameActivity.class, ask).setup().get();
        type(setName.getWindow().getDecorView(), R.id.edit_name, "Anna");
        setName.findViewById(R.id.text_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(setName).getResultCode());
        // The result is handed back to the task screen by hand with receiveResult. The send then
        // continues and stops at the assign_person toast.
        shadowOf(task).receiveResult(ask, shadowOf(setName).getResultCode(), null);
        assertEquals(app.getString(R.string.assign_person), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nameReplyAfterThePhoneScreenIsGoneClearsThePendingMark() throws Exception {
        User user = logIn(mail());
        tab(phoneProfile()).findViewById(1001).performClick();
        ActivityController<SetNameActivity> setName = Robolectric.buildActivity(SetNameActivity.class, started(SetNameActivity.class)).setup();
        type(setName.get().findViewById(R.id.container), R.id.edit_name, "Anna");
        setName.get().findViewById(R.id.text_done).performClick();
        setName.pause().stop().destroy();
        // name_edit in the preferences named after the package marks a pending name update. It
        // must be cleared by the reply even though the screen was destroyed, and the true default
        // makes a missing key count as still pending.
        waitUntil(() -> !app.getSharedPreferences(app.getPackageName(), 0).getBoolean("name_edit", true));
        assertEquals("Anna", serverName(user));
    }

    // ---------------------------------------------------------------- J11 password

    @Test
    public void changePasswordOnPhone() throws Exception {
        String email = mail();
        logIn(email);
        tab(phoneProfile()).findViewById(1003).performClick();
        SetPasswordActivity setPass = open(SetPasswordActivity.class);
        // passwords fills the old and new fields and clicks Done. Back is ignored while the
        // request is pending, and success finishes the screen with the password_change_success
        // toast.
        passwords(setPass.findViewById(R.id.container), "secret1", "secret2");
        setPass.onBackPressed();
        assertFalse(setPass.isFinishing());
        waitUntil(() -> setPass.isFinishing());
        assertEquals(app.getString(R.string.password_change_success), ShadowToast.getTextOfLatestToast());
        // The change is proven on the server: logging in with the new password returns code 200.
        assertEquals(200, call("POST", "login", null, "email=" + enc(email) + "&password=secret2").getInt("code"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void changePasswordOnTablet() throws Exception {
        String email = mail();
        logIn(email);
        FragmentActivity list = tabletProfile();
        tab(list).findViewById(1003).performClick();
        idle();
        assertTrue(fragment(list) instanceof SetPasswordFragment);
        passwords(holder(list), "secret1", "secret2");
        // On tablet, success hides the panel as INVISIBLE once the reply is handled.
        waitUntil(() -> list.findViewById(R.id.settings_fragment_holder).getVisibility() == View.INVISIBLE);
        assertEquals(app.getString(R.string.password_change_success), ShadowToast.getTextOfLatestToast());
        assertEquals(200, call("POST", "login", null, "email=" + enc(email) + "&password=secret2").getInt("code"));
    }

    @Test
    public void passwordChecksShortAndWrongOld() throws Exception {
        logIn(mail());
        tab(phoneProfile()).findViewById(1003).performClick();
        SetPasswordActivity setPass = open(SetPasswordActivity.class);
        View form = setPass.findViewById(R.id.container);
        // A 4-character password is refused locally with text_check_pass_length, whether it is the
        // old one or the new one.
        passwords(form, "abcd", "secret2");
        assertEquals(app.getString(R.string.text_check_pass_length), ShadowToast.getTextOfLatestToast());
        passwords(form, "secret1", "abcd");
        assertEquals(app.getString(R.string.text_check_pass_length), ShadowToast.getTextOfLatestToast());
        // A wrong old password fails on the server. After the failure toast nothing is pending, so
        // Back finishes the screen.
        passwords(form, "wrong-old", "secret2");
        waitUntil(() -> app.getString(R.string.password_change_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(setPass.isFinishing());
        setPass.onBackPressed();
        assertTrue(setPass.isFinishing());
    }

    // ---------------------------------------------------------------- J12 e-mail list

    @Test
    public void emailListOnPhone() throws Exception {
        String extra = emailAccount();
        Activity emails = phoneEmails();
        ViewGroup rows = (ViewGroup) emails.findViewById(R.id.layout_emails);
        assertEquals(4, rows.getChildCount()); // label, login address, extra address, "additional e-mail"
        // Address rows use their list index as view id: 0 is the log-in address and 1 the extra
        // one. Only the extra row shows image_not_activated, and the row with id 1000 is the add
        // entry.
        assertEquals(user().getEmail(), text(rows, 0, R.id.text_setting_name));
        assertEquals(View.GONE, rows.findViewById(0).findViewById(R.id.image_not_activated).getVisibility());
        assertEquals(extra, text(rows, 1, R.id.text_setting_name));
        assertEquals(View.VISIBLE, rows.findViewById(1).findViewById(R.id.image_not_activated).getVisibility());
        assertEquals(app.getString(R.string.additional_email), text(rows, 1000, R.id.text_setting_name));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void emailListOnTablet() throws Exception {
        String extra = emailAccount();
        FragmentActivity list = tabletEmails();
        ViewGroup rows = (ViewGroup) holder(list).findViewById(R.id.layout_emails);
        // The tablet panel builds the same four rows, with the extra address at id 1.
        assertEquals(4, rows.getChildCount());
        assertEquals(extra, text(rows, 1, R.id.text_setting_name));
    }

    // ---------------------------------------------------------------- J13 add an address

    @Test
    public void addEmailOnPhone() throws Exception {
        emailAccount();
        Activity emails = phoneEmails();
        emails.findViewById(1000).performClick();
        // The intent is kept so the add screen's result can be returned to the list by hand.
        Intent request = started(AddEmailActivity.class);
        AddEmailActivity add = Robolectric.buildActivity(AddEmailActivity.class, request).setup().get();
        View form = add.findViewById(R.id.container);
        // A malformed address is refused locally with the text_check_email toast.
        type(form, R.id.edit_email, "not-an-address");
        form.findViewById(R.id.text_save).performClick();
        assertEquals(app.getString(R.string.text_check_email), ShadowToast.getTextOfLatestToast());
        String added = mail();
        type(form, R.id.edit_email, added);
        form.findViewById(R.id.text_save).performClick();
        // Back while the save is pending is ignored, and no other screen is started.
        add.onBackPressed();
        assertNull(shadowOf(app).getNextStartedActivity());
        waitForDialog();
        // The server's reply shows a dialog, and its positive button finishes the add screen.
        positive();
        assertTrue(add.isFinishing());
        // Once the result is handed back, the list is rebuilt with five children, and the new
        // address takes row id 2.
        shadowOf(emails).receiveResult(request, shadowOf(add).getResultCode(), null);
        ViewGroup rows = (ViewGroup) emails.findViewById(R.id.layout_emails);
        assertEquals(5, rows.getChildCount());
        assertEquals(added, text(rows, 2, R.id.text_setting_name));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void addEmailOnTablet() throws Exception {
        emailAccount();
        FragmentActivity list = tabletEmails();
        holder(list).findViewById(1000).performClick();
        idle();
        assertTrue(fragment(list) instanceof AddEmailFragment);
        String added = mail();
        type(holder(list), R.id.edit_email, added);
        holder(list).findViewById(R.id.text_save).performClick();
        waitForDialog();
        positive();
        idle();
        // On tablet, accepting the dialog swaps the panel back to the e-mail list, where the new
        // address is at row id 2.
        assertTrue(fragment(list) instanceof SetEmailFragment);
        assertEquals(added, text(holder(list), 2, R.id.text_setting_name));
        backHidesPanel(list);
    }

    @Test
    public void backLeavesTheAddScreenOnPhone() throws Exception {
        emailAccount();
        phoneEmails().findViewById(1000).performClick();
        AddEmailActivity add = open(AddEmailActivity.class);
        // With nothing saved, Back just finishes the add screen and starts nothing.
        add.onBackPressed();
        assertTrue(add.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- J14 edit / resend

    @Test
    public void editAndResendEmailOnPhone() throws Exception {
        emailAccount();
        Activity emails = phoneEmails();
        EditEmailActivity edit = phoneEdit(emails, 1);
        View form = edit.findViewById(R.id.container);
        // Resend shows a dialog with the resent text, and accepting it finishes the edit screen.
        form.findViewById(R.id.text_resend).performClick();
        waitForDialog();
        assertEquals(app.getString(R.string.resent), dialogMessage());
        positive();
        assertTrue(edit.isFinishing());

        edit = phoneEdit(emails, 1);
        edit.onBackPressed(); // nothing in flight: back leaves the screen
        assertTrue(edit.isFinishing());
        edit = phoneEdit(emails, 1);
        form = edit.findViewById(R.id.container);
        String changed = mail();
        type(form, R.id.edit_email, changed);
        // layout_save becomes visible once the field holds a changed address.
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_save).getVisibility());
        form.findViewById(R.id.text_save).performClick();
        // Back while the save is pending is ignored, and no screen is started.
        edit.onBackPressed();
        assertNull(shadowOf(app).getNextStartedActivity());
        waitForDialog();
        // Before the dialog is accepted, the stored list already holds the changed address at
        // index 1 with activated 0.
        JSONObject row = new JSONArray(user().getEmails()).getJSONObject(1);
        assertEquals(changed, row.getString("email"));
        assertEquals(0, row.getInt("activated"));
        positive();
        assertTrue(edit.isFinishing());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void editEmailOnTablet() throws Exception {
        emailAccount();
        FragmentActivity list = tabletEmails();
        holder(list).findViewById(1).performClick();
        idle();
        assertTrue(fragment(list) instanceof EditEmailFragment);
        String changed = mail();
        type(holder(list), R.id.edit_email, changed);
        holder(list).findViewById(R.id.text_save).performClick();
        waitForDialog();
        positive();
        idle();
        assertTrue(fragment(list) instanceof SetEmailFragment);
        assertEquals(changed, text(holder(list), 1, R.id.text_setting_name));
        backHidesPanel(list);
    }

    @Test
    public void enterSavesAChangedAddressOnPhone() throws Exception {
        emailAccount();
        EditEmailActivity edit = phoneEdit(phoneEmails(), 1);
        String changed = mail();
        type(edit.findViewById(R.id.container), R.id.edit_email, changed);
        // An Enter key-down on the e-mail field saves the changed address just as the Save button
        // does.
        edit.findViewById(R.id.edit_email).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForDialog();
        assertEquals(changed, new JSONArray(user().getEmails()).getJSONObject(1).getString("email"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void addAndSaveRepliesAfterBackAreKeptOnTablet() throws Exception {
        emailAccount();
        FragmentActivity list = tabletEmails();
        holder(list).findViewById(1000).performClick();
        idle();
        String added = mail();
        type(holder(list), R.id.edit_email, added);
        holder(list).findViewById(R.id.text_save).performClick();
        // Back closes the panel right after Save. The pending reply must still reach User even
        // though the form that sent it is gone.
        list.onBackPressed();
        list.getSupportFragmentManager().executePendingTransactions(); // the panel is gone before the reply
        waitUntil(() -> user().getEmails().contains(added));
        // The panel is open again on the e-mail list, and row id 1 is the extra address.
        holder(list).findViewById(1).performClick();
        idle();
        String changed = mail();
        type(holder(list), R.id.edit_email, changed);
        holder(list).findViewById(R.id.text_save).performClick();
        list.onBackPressed();
        list.getSupportFragmentManager().executePendingTransactions(); // the panel is gone before the reply
        waitUntil(() -> user().getEmails().contains(changed));
    }

    // ---------------------------------------------------------------- J15 delete

    @Test
    public void deleteEmailOnPhone() throws Exception {
        emailAccount();
        Activity emails = phoneEmails();
        EditEmailActivity edit = phoneEdit(emails, 1);
        View form = edit.findViewById(R.id.container);
        // Delete takes two clicks in a row. A click on layout_main between them resets it, so the
        // next Delete counts as a first click again and, after the settle, both addresses remain.
        form.findViewById(R.id.text_delete).performClick();
        form.findViewById(R.id.layout_main).performClick();
        form.findViewById(R.id.text_delete).performClick();
        settle(300);
        assertEquals(2, new JSONArray(user().getEmails()).length());
        // This Delete follows another Delete directly, so the address is removed and the screen
        // finishes with no dialog.
        form.findViewById(R.id.text_delete).performClick();
        waitUntil(() -> edit.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, new JSONArray(user().getEmails()).length());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void deleteEmailOnTablet() throws Exception {
        emailAccount();
        FragmentActivity list = tabletEmails();
        holder(list).findViewById(1).performClick();
        idle();
        holder(list).findViewById(R.id.text_delete).performClick();
        // On tablet two Delete clicks in a row remove the address and bring back the list. It then
        // has three children, one row fewer than before.
        holder(list).findViewById(R.id.text_delete).performClick();
        waitUntil(() -> fragment(list) instanceof SetEmailFragment);
        assertEquals(3, ((ViewGroup) holder(list).findViewById(R.id.layout_emails)).getChildCount());
        backHidesPanel(list);
    }

    // ---------------------------------------------------------------- helpers

    private static String mail() {
        // nanoTime keeps the addresses unique across tests that share one backend.
        return "a" + System.nanoTime() + "@example.com";
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A request to the backend replacement; every reply it gives is {"code":status,...}. */
    private static JSONObject call(String method, String path, String token, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8631/" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("X-Auth-token", token);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // Statuses of 400 and above are read from getErrorStream, since getInputStream throws for
        // them. The "\\A" delimiter makes Scanner return the whole body as one token.
        boolean ok = c.getResponseCode() < 400;
        return new JSONObject(new Scanner(ok ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** Setup only: an account on the backend (password "secret1"), not logged in here. */
    private static JSONObject account(String email) throws Exception {
        // The new user object is taken from data.user in the register reply.
        return call("POST", "register", null, "email=" + enc(email) + "&password=secret1")
                .getJSONObject("data").getJSONObject("user");
    }

    /** Setup only: a new account kept in User as LogInFragment keeps a log-in. */
    private User logIn(String email) throws Exception {
        logIn(app, account(email));
        return user();
    }

    private static String serverName(User user) throws Exception {
        // Reads first_name from a fresh log-in reply; optString gives "" when the field is
        // missing.
        return call("POST", "login", null, "email=" + enc(user.getEmail()) + "&password=secret1")
                .getJSONObject("data").getJSONObject("user").optString("first_name");
    }

    /** Setup: a logged-in paying account with a second, not activated address; the app's sync fills the list. */
    private String emailAccount() throws Exception {
        String extra = mail();
        // The extra address is added on the server with the account's token. The app only learns
        // of it through its own sync, which phoneEmails and tabletEmails wait for.
        call("POST", "emails", logIn(mail()).getToken(), "email=" + enc(extra));
        setPaid();
        return extra;
    }

    private Intent started(Class<?> cls) {
        Intent i;
        // Drains recorded start intents until one targets cls. Intents for other screens are
        // consumed on the way, so a later call cannot find them.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    /** Opens the started screen; as on a device, its first focusable view holds the focus. */
    private <T extends Activity> T open(Class<T> cls) {
        T a = Robolectric.buildActivity(cls, started(cls)).setup().get();
        idle();
        // The shadow's current focus is set to the view that holds the focus after the first
        // layout.
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        return a;
    }

    /** Phone: the list's settings button opens SettingsActivity, shown on its Profile tab. */
    private FragmentActivity phoneProfile() throws Exception {
        Activity list = startApp();
        list.findViewById(R.id.image_settings).performClick();
        settingsScreen = Robolectric.buildActivity(SettingsActivity.class, started(SettingsActivity.class)).setup();
        FragmentActivity settings = settingsScreen.get();
        ((TabHost) settings.findViewById(R.id.tab_host_tabs)).getTabWidget().getChildTabViewAt(0).performClick();
        idle();
        return settings;
    }

    /** Tablet: the list's settings button shows the settings panel on its Profile tab. */
    private FragmentActivity tabletProfile() throws Exception {
        FragmentActivity list = (FragmentActivity) startApp();
        list.findViewById(R.id.image_settings).performClick();
        idle();
        return list;
    }

    private Activity phoneEmails() throws Exception {
        startApp();
        // Waits until the sync has stored both addresses, so the list opens with its final rows.
        waitUntil(() -> new JSONArray(user().getEmails()).length() == 2);
        tab(phoneProfile()).findViewById(1002).performClick();
        return open(EmailActivity.class);
    }

    private FragmentActivity tabletEmails() throws Exception {
        startApp();
        waitUntil(() -> new JSONArray(user().getEmails()).length() == 2);
        FragmentActivity list = tabletProfile();
        tab(list).findViewById(1002).performClick();
        idle();
        return list;
    }

    private EditEmailActivity phoneEdit(Activity emails, int row) {
        emails.findViewById(row).performClick();
        return open(EditEmailActivity.class);
    }

    private static Fragment settingsFragment(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.frame_layout_tab_content);
    }

    private static View tab(FragmentActivity a) {
        // Returns the view of whichever fragment holds the tab frame; a missing fragment throws a
        // NullPointerException.
        return settingsFragment(a).getView();
    }

    /** Tablet: Back on an account panel hides the panel and leaves the list open. */
    private static void backHidesPanel(FragmentActivity list) {
        list.onBackPressed();
        assertFalse(list.isFinishing());
        assertEquals(View.GONE, list.findViewById(R.id.settings_fragment_holder).getVisibility());
    }

    private static Fragment fragment(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_holder);
    }

    private static View holder(FragmentActivity a) {
        return fragment(a).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(View root, int row, int id) {
        // A row is looked up by its view id, then the text view is found inside it.
        return text(root.findViewById(row), id);
    }

    /** As a user types: the field takes the focus and gets the text. */
    private static void type(View root, int id, String text) {
        EditText edit = (EditText) root.findViewById(id);
        edit.requestFocus();
        Context c = edit.getContext();
        while (!(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        shadowOf((Activity) c).setCurrentFocus(edit);
        edit.setText(text);
    }

    private static void submit(View form, String email, String pass, int button) {
        type(form, R.id.edit_email, email);
        type(form, R.id.edit_pass, pass);
        form.findViewById(button).performClick();
    }

    private static void passwords(View form, String old, String fresh) {
        type(form, R.id.edit_old_pass, old);
        type(form, R.id.edit_new_pass, fresh);
        form.findViewById(R.id.text_done).performClick();
    }

    /** The WebView was given the page; the progress overlay shows while it loads and hides when it finishes. */
    private void assertPageLoads(View page, int url) {
        WebView web = (WebView) page.findViewById(R.id.web_view);
        assertEquals(app.getString(url), shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The client's start and finish callbacks are called by hand, which drives the progress
        // overlay without loading a page.
        shadowOf(web).getWebViewClient().onPageStarted(web, app.getString(url), null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_progress).getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, app.getString(url));
        assertEquals(View.GONE, page.findViewById(R.id.layout_progress).getVisibility());
    }

    private static void waitForDialog() throws Exception {
        // The dialog must be both present and showing, since the latest dialog can be one that was
        // already dismissed.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the button click posted before the next check.
        idle();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
