/*
 * Robolectric tests that drive the app against the live backend over HTTP. An Owner account
 * registers and adds a person whose e-mail is the app user's, then posts tasks for that person.
 * The app's sync brings those tasks into CMData's incoming map. Each test opens a task by tapping
 * its row (phone) or expanding its card fragment (tablet qualifiers), acts on it, and polls the
 * owner's sync until the server shows the change. The contacts tests use the drawer's edit mode
 * instead. The helpers waitUntil, startApp, signUp, setPaid, user and settle are inherited from
 * AppTest.
 */
package ru.belmetro.ctrlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import cylaro.CMTask;
import data.CMData;
import fragments.IncTaskFragment;

/**
 * Incoming tasks (J54-J56) and persons' contacts (J57): a second account sends tasks to the app's
 * user through the backend; the user opens, finishes or rejects them, and the owner sees each
 * change on its own sync.
 */
public class IncomingTaskTest extends AppTest {
    /**
     * Robolectric resource qualifiers: smallest width 800dp, 1280x800dp, landscape. Tests run
     * under it expect the list activity to show a task as an IncTaskFragment card tagged
     * "task_fragment" rather than start IncTaskActivity.
     */
    static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    @Test
    public void openingIncomingTaskShowsItAndMarksItRead() throws Exception {
        Owner owner = new Owner(loggedIn());
        String project = owner.project("Office");
        // The deadline is sent as epoch milliseconds in text, 86400000 ms (24 hours) from now, so
        // the date field has a value to show.
        String guid = owner.send("Write report", "project_guid", project, "deadline", String.valueOf(System.currentTimeMillis() + 86400000L));
        Activity list = syncedList(guid);
        // Right after the sync, before anything is opened, the local copy is still new; only
        // opening the screen changes it.
        assertEquals(CMTask.STATE_NEW, incoming(guid).getState());

        IncTaskActivity screen = open(list, guid);
        assertEquals(owner.email, text(screen.findViewById(R.id.text_assigner)));
        assertEquals("Write report", text(screen.findViewById(R.id.text_task)));
        assertEquals("Office", text(screen.findViewById(R.id.text_project_value)));
        assertTrue(text(screen.findViewById(R.id.text_date_value)).length() > 0);
        assertEquals(CMTask.STATE_VIEWED, incoming(guid).getState());
        // The read mark must also reach the server: the owner's own sync has to report state 0 for
        // this task.
        owner.waitFor(guid, "state", 0);
    }

    @Test
    public void longIncomingTaskScrollsOnItsScreen() throws Exception {
        Owner owner = new Owner(loggedIn());
        // Eighty copies of the line joined by newlines make a text taller than the screen, so the
        // scroll view has room to move.
        String guid = owner.send(String.join("\n", Collections.nCopies(80, "Paint the fence")));
        IncTaskActivity screen = open(syncedList(guid), guid);
        // Runs pending main-thread work so the layout is done before touch events arrive.
        shadowOf(Looper.getMainLooper()).idle();
        View scroll = screen.findViewById(R.id.scroll_view);
        // A synthetic drag: DOWN at y=300, then MOVE at 250, 200, 150 and 100; the loop stops at
        // 50. Five events moving the finger up 200 px, which should scroll the content down.
        for (int y = 300, action = MotionEvent.ACTION_DOWN; y >= 100; y -= 50, action = MotionEvent.ACTION_MOVE)
            scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
        assertTrue(scroll.getScrollY() > 0);
    }

    @Test
    public void incomingTaskIsDoneOnItsScreenAndUndoneInTheList() throws Exception {
        Owner owner = new Owner(loggedIn());
        String guid = owner.send("Fix door");
        // A done_date one minute in the past stands for a task the owner has already confirmed;
        // the closing part of the test checks that the circle and done button leave it unchanged.
        String confirmed = owner.send("Old job", "done_date", String.valueOf(System.currentTimeMillis() - 60000));
        // Only the later-sent task is waited for; the other task is looked up as soon as this
        // returns.
        Activity list = syncedList(confirmed);

        IncTaskActivity screen = open(list, guid);
        // The reply to the read mark carries the old status: it lands before the tap, as a user's does.
        owner.waitFor(guid, "state", 0);
        settle(300);
        screen.findViewById(R.id.image_circle).performClick();
        // getCreatedFromResId tells which drawable resource the circle now shows; the first tap
        // only toggles it, and the done button then commits.
        assertEquals(R.drawable.circle_done, shadowOf(((ImageView) screen.findViewById(R.id.image_circle)).getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.text_done).performClick();
        // Committing done closes the screen, and the owner then sees status 7 on the server.
        assertTrue(screen.isFinishing());
        owner.waitFor(guid, "status", 7);

        // Delivers the screen's result to the list as if the screen had returned RESULT_OK, so the
        // list reloads its rows before the check.
        shadowOf(list).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
        ListView listView = (ListView) list.findViewById(R.id.task_list_list_tasks);
        shadowOf(listView).populateItems();
        // Each row's circle is tagged with its task's guid, which lets the test find it without
        // knowing the position.
        ImageView circle = (ImageView) listView.findViewWithTag(guid);
        assertEquals(R.drawable.circle_done, shadowOf(circle.getDrawable()).getCreatedFromResId());
        // Tapping the done circle in the list reverts the task, and the owner then sees status 5.
        circle.performClick();
        owner.waitFor(guid, "status", 5);

        // A task the owner has confirmed (it has a done date) ignores the circle.
        int status = incoming(confirmed).getStatus();
        screen = open(list, confirmed);
        screen.findViewById(R.id.image_circle).performClick();
        screen.findViewById(R.id.text_done).performClick();
        // The status read before opening must be unchanged after both taps.
        assertEquals(status, incoming(confirmed).getStatus());
    }

    @Test
    public void rejectingIncomingTaskTakesTwoTaps() throws Exception {
        Owner owner = new Owner(loggedIn());
        String guid = owner.send("Paint fence");
        Activity list = syncedList(guid);

        IncTaskActivity screen = open(list, guid);
        View delete = screen.findViewById(R.id.text_delete);
        delete.performClick();
        // A touch anywhere else on the screen cancels the armed delete, so the next tap only arms
        // it again and the screen stays open.
        screen.findViewById(R.id.text_task).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        delete.performClick();
        assertFalse("a touch elsewhere disarms the delete", screen.isFinishing());
        // This is the second tap in a row with nothing in between, so it rejects the task: the
        // screen closes and the owner sees status 6.
        delete.performClick();
        assertTrue(screen.isFinishing());
        owner.waitFor(guid, "status", 6);
        shadowOf(list).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
        // A rejected task drops out of the shown list once the list has taken the result.
        assertEquals(-1, position(guid));
    }

    @Test
    public void deletingOneOccurrenceOrTheRestOfAnIncomingSeries() throws Exception {
        Owner owner = new Owner(loggedIn());
        GregorianCalendar yesterday = new GregorianCalendar();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // A series is sent with a cron field and a deadline of yesterday; its guid is the parent
        // of the occurrences shown in the list.
        String series = owner.send("Water plants", "cron", "* * 1 * * *", "deadline", String.valueOf(yesterday.getTimeInMillis()));
        Activity list = syncedList(series);

        // The current occurrence is captured before deleting it, so its guid and parent time can
        // be compared with the next one.
        CMTask first = CMData.getInstance(app).getScreenTasks().get(position(series));
        IncTaskActivity screen = open(list, series);
        // On a series the second delete tap opens a dialog; the negative button deletes this
        // occurrence only. The server then holds it with status 6 and parent_guid equal to the
        // series.
        deleteTwice(screen).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        owner.waitFor(first.getGuid(), "status", 6);
        assertEquals(series, owner.todo(first.getGuid()).getString("parent_guid"));

        shadowOf(list).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
        CMTask next = CMData.getInstance(app).getScreenTasks().get(position(series));
        // After the reload, position(series) finds a new occurrence, whose parent time is later
        // than the deleted one's.
        assertTrue(next.getParentTime() > first.getParentTime());
        screen = open(list, series);
        // The positive button deletes the rest of the series. The owner's series gets a
        // finish_date 1000 ms before this occurrence's parent time, and the occurrence gets status
        // 6 with parent_guid "-1".
        deleteTwice(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        owner.waitFor(series, "finish_date", next.getParentTime() - 1000);
        owner.waitFor(next.getGuid(), "status", 6);
        assertEquals("-1", owner.todo(next.getGuid()).getString("parent_guid"));
        shadowOf(list).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
        // With the rest of the series gone, no occurrence of it is left in the list.
        assertEquals(-1, position(series));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletCardOpensFinishesAndRejectsIncomingTasks() throws Exception {
        Owner owner = new Owner(loggedIn());
        String guid = owner.send("Order paper");
        String other = owner.send("Move boxes");
        // Syncs until the later task is present; the first task is used right after.
        Activity list = syncedList(other);

        View card = expand(list, guid).getView();
        assertEquals(owner.email, text(card.findViewById(R.id.text_assigner)));
        assertEquals("Order paper", text(card.findViewById(R.id.text_task)));
        // Advances the main looper's clock by three seconds so delayed work on the card runs.
        // Waiting for state 0 afterwards makes the server's reply to the read mark land before the
        // done tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        owner.waitFor(guid, "state", 0);
        card.findViewById(R.id.image_circle).performClick();
        card.findViewById(R.id.text_done).performClick();
        owner.waitFor(guid, "status", 7);

        card = expand(list, other).getView();
        // On the card, two taps in a row reject at once. There is no screen to close, so the list
        // drops the row without a result being delivered.
        card.findViewById(R.id.text_delete).performClick();
        card.findViewById(R.id.text_delete).performClick();
        owner.waitFor(other, "status", 6);
        assertEquals(-1, position(other));
    }

    @Test
    public void incomingTaskOfADeletedAssignerOffersNoChat() throws Exception {
        String guid = taskOfDeletedAssigner();
        // The deleted assigner leaves the chat option hidden (GONE) on the phone screen.
        assertEquals(View.GONE, open(syncedList(guid), guid).findViewById(R.id.text_chat).getVisibility());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletCardOfADeletedAssignerOffersNoChat() throws Exception {
        String guid = taskOfDeletedAssigner();
        Activity list = syncedList(guid);
        ListView drawer = (ListView) list.findViewById(R.id.task_list_drawer_list);
        shadowOf(drawer).populateItems();
        // The first drawer entry is opened directly, since the deleted boss cannot be matched by
        // guid as expand() does.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        shadowOf(tapRow(list, guid)).populateItems();
        shadowOf(Looper.getMainLooper()).idle();
        View card = ((FragmentActivity) list).getSupportFragmentManager().findFragmentByTag("task_fragment").getView();
        assertEquals(View.GONE, card.findViewById(R.id.text_chat).getVisibility());
    }

    @Test
    public void personsEmailSetFromTheDrawerDecidesWhereSentTaskGoes() throws Exception {
        loggedIn();
        CMData cmData = CMData.getInstance(app);
        cmData.createPerson("Bob");
        String person = cmData.getGuidByPersonName("Bob");
        // nanoTime makes the address unique on the shared backend. The account is registered so
        // the server has somewhere to route the task.
        String bob = "bob" + System.nanoTime() + "@example.com";
        String bobToken = register(bob);
        Activity list = startApp();
        list.findViewById(R.id.image_edit).performClick();
        Activity screen = contactsScreen(list, person);

        TextView field = (TextView) screen.findViewById(R.id.auto_contact);
        // "bob@" fails the address check: a toast shows text_check_email and the screen stays
        // open.
        field.setText("bob@");
        screen.findViewById(R.id.text_save).performClick();
        assertEquals(app.getString(R.string.text_check_email), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        field.setText(bob);
        screen.findViewById(R.id.text_save).performClick();
        assertTrue(screen.isFinishing());
        // Contacts are kept as a JSON array in text. A saved e-mail becomes its first entry,
        // marked primary 1.
        JSONObject contact = new JSONArray(cmData.getPersonMap().get(person).getContacts()).getJSONObject(0);
        assertEquals(bob, contact.getString("contact"));
        assertEquals(1, contact.getInt("primary"));
        // Leaving edit mode and entering it again rebuilds the drawer, so the label's color
        // reflects the saved contact.
        list.findViewById(R.id.text_done).performClick();
        list.findViewById(R.id.image_edit).performClick();
        assertEquals(app.getResources().getColor(R.color.blue_text), contactsLabel(list, person).getCurrentTextColor());

        // The server sends a task for this person to the account of that address.
        waitUntil(() -> call("POST", "sync", user().getToken()).toString().contains(bob));
        String task = UUID.randomUUID().toString();
        // The user posts a task for the person; Bob's own sync must then list it among his
        // incoming tasks.
        call("POST", "todos", user().getToken(), "guid", task, "name", "Call me", "person_guid", person, "status", "1");
        assertTrue(call("POST", "sync", bobToken).getJSONObject("data").getJSONArray("incoming").toString().contains(task));

        // A blank address clears the person's contacts.
        screen = contactsScreen(list, person);
        ((TextView) screen.findViewById(R.id.auto_contact)).setText("");
        screen.findViewById(R.id.text_save).performClick();
        // An empty address leaves the contacts as the empty array "[]".
        assertEquals("[]", cmData.getPersonMap().get(person).getContacts());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSetsPersonsEmailInTheSettingsPanel() throws Exception {
        loggedIn();
        CMData cmData = CMData.getInstance(app);
        cmData.createPerson("Bob");
        String person = cmData.getGuidByPersonName("Bob");
        Activity list = startApp();
        list.findViewById(R.id.image_edit).performClick();
        // On the tablet, tapping the label opens the settings panel in the list instead of
        // starting ContactsActivity, and saving hides it (GONE).
        contactsLabel(list, person).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View panel = list.findViewById(R.id.settings_fragment_holder);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((TextView) panel.findViewById(R.id.auto_contact)).setText("bob@example.com");
        panel.findViewById(R.id.text_save).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(cmData.getPersonMap().get(person).getContacts().contains("bob@example.com"));
    }

    @Test
    public void savedEmailKeepsOtherContactsAndFillsUnreadableOnesOnPhone() throws Exception {
        // One person holds a non-primary phone entry and the other an empty contacts text; both
        // are edited the same way, then checked together.
        String[] persons = serverPersons();
        Activity list = syncedEditList(persons);
        for (String person : persons) {
            Activity screen = contactsScreen(list, person);
            ((TextView) screen.findViewById(R.id.auto_contact)).setText("bob@example.com");
            screen.findViewById(R.id.text_save).performClick();
        }
        assertContactsSaved(persons);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void savedEmailKeepsOtherContactsAndFillsUnreadableOnesOnTablet() throws Exception {
        String[] persons = serverPersons();
        Activity list = syncedEditList(persons);
        for (String person : persons) {
            contactsLabel(list, person).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View panel = list.findViewById(R.id.settings_fragment_holder);
            ((TextView) panel.findViewById(R.id.auto_contact)).setText("bob@example.com");
            panel.findViewById(R.id.text_save).performClick();
        }
        assertContactsSaved(persons);
    }

    // ---------------------------------------------------------------- helpers

    /** The app's user: a new paid account online, as the backend's jobs need. */
    String loggedIn() throws Exception {
        // nanoTime keeps each run's account unique on the shared backend.
        String email = "inc" + System.nanoTime() + "@example.com";
        signUp(email);
        setPaid();
        wifi(app);
        return email;
    }

    /** A task sent to the user, whose assigner (boss) the user has deleted since, on another device. */
    String taskOfDeletedAssigner() throws Exception {
        String guid = new Owner(loggedIn()).send("Fix door");
        // The user's sync lists the owner as the first boss, since a new account has no other.
        JSONObject boss = call("POST", "sync", user().getToken()).getJSONObject("data").getJSONArray("bosses").getJSONObject(0);
        // Deleting through the API stands for the deletion being made on another device, so the
        // app only learns of it on sync.
        call("DELETE", "bosses/" + boss.getString("guid"), user().getToken());
        return guid;
    }

    /** Robolectric's default network is a slow mobile one, which the app treats as offline. */
    static void wifi(Context context) {
        // Marks a connected Wi-Fi network as active in the shadowed ConnectivityManager, which the
        // app treats as online.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the app and waits until its first sync has brought the incoming task. */
    Activity syncedList(final String guid) throws Exception {
        Activity list = startApp();
        // Polls the app's data singleton until the sync has stored the task in the incoming map.
        waitUntil(() -> CMData.getInstance(app).getIncomingTaskMap().containsKey(guid));
        return list;
    }

    CMTask incoming(String guid) {
        return CMData.getInstance(app).getIncomingTaskMap().get(guid);
    }

    /** Position of the task (a series: its current occurrence) in the shown list, -1 if absent. */
    int position(String guid) {
        // Matches a task by its own guid or its parent guid, so a series guid finds its current
        // occurrence; the first match wins.
        ArrayList<CMTask> tasks = CMData.getInstance(app).getScreenTasks();
        for (int i = 0; i < tasks.size(); i++)
            if (guid.equals(tasks.get(i).getGuid()) || guid.equals(tasks.get(i).getParentGuid()))
                return i;
        return -1;
    }

    /** Taps the task's row on the phone and starts the screen the tap asks for. */
    IncTaskActivity open(Activity list, String guid) {
        tapRow(list, guid);
        // getNextStartedActivity takes the intent the tap started off Robolectric's queue. setup()
        // then runs the activity through create, start and resume with that intent.
        return Robolectric.buildActivity(IncTaskActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** Shows the boss's inbox on the tablet, taps the task's row and returns the card it expands. */
    IncTaskFragment expand(Activity list, String guid) {
        ListView drawer = (ListView) list.findViewById(R.id.task_list_drawer_list);
        shadowOf(drawer).populateItems();
        // Clicks each drawer entry tagged with the task's boss guid, which puts that boss's tasks
        // in the list.
        for (int i = 0; i < drawer.getChildCount(); i++)
            if (incoming(guid).getBossGuid().equals(drawer.getChildAt(i).getTag()))
                drawer.performItemClick(drawer.getChildAt(i), i, i);
        ListView listView = tapRow(list, guid);
        shadowOf(listView).populateItems();
        shadowOf(Looper.getMainLooper()).idle();
        // The expanded card is found by its fragment tag after the looper has run the pending
        // transaction.
        return (IncTaskFragment) ((FragmentActivity) list).getSupportFragmentManager().findFragmentByTag("task_fragment");
    }

    ListView tapRow(Activity list, String guid) {
        ListView listView = (ListView) list.findViewById(R.id.task_list_list_tasks);
        // populateItems lays out the adapter's rows so getChildAt can reach the row at position().
        shadowOf(listView).populateItems();
        int position = position(guid);
        listView.performItemClick(listView.getChildAt(position), position, position);
        return listView;
    }

    /** The person's contacts label in the drawer (shown in edit mode). */
    static TextView contactsLabel(Activity list, String person) {
        ListView drawer = (ListView) list.findViewById(R.id.task_list_drawer_list);
        shadowOf(drawer).populateItems();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View label = drawer.getChildAt(i).findViewById(R.id.drawer_item_contacts);
            // Labels are tagged with the person's guid. Rows without a contacts label are skipped,
            // and null is returned when no row matches.
            if (label != null && person.equals(label.getTag()))
                return (TextView) label;
        }
        return null;
    }

    static Activity contactsScreen(Activity list, String person) {
        contactsLabel(list, person).performClick();
        // The label tap on the phone starts ContactsActivity, which is built from the intent it
        // queued.
        return Robolectric.buildActivity(ContactsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** Two persons on the server: one with a phone number only (not primary), one whose contacts text is empty. */
    String[] serverPersons() throws Exception {
        loggedIn();
        String[] persons = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        // The phone entry is marked primary 0, so a saved e-mail has to be added next to it rather
        // than replace it.
        call("POST", "persons", user().getToken(), "guid", persons[0], "name", "Bob",
                "contacts", "[{\"type\":\"phone\",\"contact\":\"555\",\"primary\":0}]");
        call("POST", "persons", user().getToken(), "guid", persons[1], "name", "Ann", "contacts", "");
        return persons;
    }

    /** The list after its sync has brought the persons, in edit mode, where the drawer shows their contacts labels. */
    Activity syncedEditList(String[] persons) throws Exception {
        Activity list = startApp();
        // Waits until every given person guid is in the app's person map, then enters edit mode.
        waitUntil(() -> CMData.getInstance(app).getPersonMap().keySet().containsAll(Arrays.asList(persons)));
        list.findViewById(R.id.image_edit).performClick();
        return list;
    }

    void assertContactsSaved(String[] persons) throws Exception {
        // The first person keeps the phone number "555" at index 0 and gets the e-mail appended at
        // index 1. The second, whose contacts text was empty, gets the e-mail as its first entry.
        JSONArray kept = new JSONArray(CMData.getInstance(app).getPersonMap().get(persons[0]).getContacts());
        assertEquals("555", kept.getJSONObject(0).getString("contact"));
        assertEquals("bob@example.com", kept.getJSONObject(1).getString("contact"));
        assertEquals("bob@example.com", new JSONArray(CMData.getInstance(app).getPersonMap().get(persons[1]).getContacts())
                .getJSONObject(0).getString("contact"));
    }

    static AlertDialog deleteTwice(IncTaskActivity screen) {
        screen.findViewById(R.id.text_delete).performClick();
        screen.findViewById(R.id.text_delete).performClick();
        // The dialog asking about one occurrence or the rest of a series is the latest alert
        // dialog shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The second account, with a person whose e-mail is the app user's: what it sends reaches the app. */
    static final class Owner {
        /**
         * The e-mail and person guid are set before the constructor body runs, so the person post
         * below can use them.
         */
        final String email = "boss" + System.nanoTime() + "@example.com";
        final String token;
        final String person = UUID.randomUUID().toString();

        Owner(String assignee) throws Exception {
            token = register(email);
            // The person's primary e-mail contact is the assignee's address, which is how tasks
            // sent to this person reach the app's user.
            call("POST", "persons", token, "guid", person, "name", "Ann",
                    "contacts", "[{\"type\":\"email\",\"contact\":\"" + assignee + "\",\"primary\":1}]");
        }

        String project(String name) throws Exception {
            String guid = UUID.randomUUID().toString();
            call("POST", "projects", token, "guid", guid, "name", name);
            return guid;
        }

        /** Sends a new task to the person; more fields as name/value pairs. */
        String send(String name, String... fields) throws Exception {
            String guid = UUID.randomUUID().toString();
            // The array holds eight fixed entries, then the extras. For example, send("Old job",
            // "done_date", t) yields ten entries: guid, name, person_guid, status "1", then
            // done_date.
            String[] all = new String[fields.length + 8];
            System.arraycopy(new String[]{"guid", guid, "name", name, "person_guid", person, "status", "1"}, 0, all, 0, 8);
            System.arraycopy(fields, 0, all, 8, fields.length);
            call("POST", "todos", token, all);
            return guid;
        }

        /** The task as the owner's sync returns it (null when it is not there). */
        JSONObject todo(String guid) throws Exception {
            JSONArray todos = call("POST", "sync", token).getJSONObject("data").getJSONArray("todos");
            for (int i = 0; i < todos.length(); i++)
                if (guid.equals(todos.getJSONObject(i).getString("guid")))
                    return todos.getJSONObject(i);
            return null;
        }

        void waitFor(final String guid, final String key, final long value) throws Exception {
            // A poll passes only once the owner's sync has the task and its numeric field equals
            // value. Each poll makes two sync requests.
            waitUntil(() -> todo(guid) != null && todo(guid).getLong(key) == value);
        }
    }

    static String register(String email) throws Exception {
        // Registers with a fixed password and returns the session token from data.user.token.
        return call("POST", "register", null, "email", email, "password", "secret1")
                .getJSONObject("data").getJSONObject("user").getString("token");
    }

    /** A request to the backend, as the given account (token) or none; the reply's JSON. */
    static JSONObject call(String method, String path, String token, String... kv) throws Exception {
        // The backend base URL comes from the app's path_server string, with the path appended.
        HttpURLConnection c = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.path_server) + path).openConnection();
        c.setRequestMethod(method);
        if (token != null)
            c.setRequestProperty("X-Auth-token", token);
        StringBuilder body = new StringBuilder();
        // Builds a form-encoded body from key/value pairs, encoding only the values; for example,
        // {"name", "a b"} gives "name=a+b". An odd number of kv entries throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2)
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        // POST always writes a body, even an empty one, while a DELETE without pairs writes none.
        c.setDoOutput(kv.length > 0 || "POST".equals(method));
        if (c.getDoOutput()) {
            OutputStream out = c.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        // The delimiter \A makes Scanner return the whole reply as one token. An empty reply
        // throws NoSuchElementException, and an error status makes getInputStream throw an
        // IOException.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }
}
