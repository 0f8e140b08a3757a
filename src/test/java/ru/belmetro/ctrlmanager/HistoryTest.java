/*
 * Robolectric tests of a task's history and comments, with server state built by talking to the
 * backend over HTTP through call(). A scenario saves tasks through CMData.saveTask, changes them
 * as other users with direct requests, opens the task's screen via openTask, clicks History,
 * builds TaskHistoryActivity from the started intent and waits until its load indicator is gone.
 * Rows are read after rows() forces a measure and layout of the RecyclerView. The queued comments
 * are checked by clearing the CMHistory singleton and reading it back from its files. Several
 * helpers are static so other test classes can use them; openTask takes the test to reach its app
 * and startApp.
 */
package ru.belmetro.ctrlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import cylaro.CMComment;
import cylaro.CMFile;
import cylaro.CMPerson;
import cylaro.CMTask;
import data.CMData;
import data.CMHistory;
import data.User;
import fragments.TaskHistoryFragment;
import other.Functions;

/** J49-J50: a task's history and comments, from the task's screen, against the backend replacement. */
public class HistoryTest extends AppTest {

    @Test
    public void historyShowsTheTaskLifeAndItsCommentsInTimeOrder() throws Exception {
        CMTask task = taskDoneReturnedAndConfirmed();
        // Two local comments are queued 5 ms apart, so their creation times differ and their order
        // in the list is fixed.
        CMHistory.getInstance(app).addCommentToTaskHistory(new CMComment(task.getGuid(), "Queued note"));
        Thread.sleep(5);
        CMHistory.getInstance(app).addCommentToTaskHistory(new CMComment(task.getGuid(), "Second note"));

        View history = openHistory(task).findViewById(android.R.id.content);
        List<String> rows = rows(history);
        // Eight rows: the five history points (created, done, returned, done, confirmed), the two
        // queued comments, then the server comment created 120 s ahead.
        assertEquals(8, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith(app.getString(R.string.history_created_and_assigned_to) + ": Bob\n"));
        assertTrue(rows.get(1).startsWith(app.getString(R.string.history_person_marked_as_done)));
        assertTrue(rows.get(2).startsWith(app.getString(R.string.history_returned_by_author)));
        assertTrue(rows.get(3).startsWith(app.getString(R.string.history_person_marked_as_done)));
        assertTrue(rows.get(4), rows.get(4).startsWith(app.getString(R.string.history_confirmed)));
        assertEquals("Queued note", rows.get(5));
        assertEquals("Second note", rows.get(6));
        assertEquals("Later note", rows.get(7));
        // The date shows once per group of comments: the second one of the minute shows none.
        assertFalse(commentDate(history, 5).isEmpty());
        assertEquals("", commentDate(history, 6));
    }

    @Test
    public void commentAMonthAfterTheTaskShowsAfterItsCreation() throws Exception {
        setPaid();
        JSONObject owner = register(app);
        logIn(app, owner);
        CMTask task = newTask(app, "Paint the fence", "");
        // created_at is in seconds: 30 × 86400 = 2,592,000 s ahead of now, so the comment must
        // come after the task's creation, as the last row.
        call(app, "POST", app.getString(R.string.path_comments), "text=A+month+on&guid=" + UUID.randomUUID()
                + "&resource_id=" + task.getId() + "&created_at=" + (System.currentTimeMillis() / 1000 + 30 * 86400), owner);
        List<String> rows = rows(openHistory(task).findViewById(android.R.id.content));
        assertEquals(rows.toString(), "A month on", rows.get(rows.size() - 1));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletHistoryOpensInThePanel() throws Exception {
        CMTask task = taskDoneReturnedAndConfirmed();
        FragmentActivity list = (FragmentActivity) openTask(this, task.getGuid());
        View panel = list.findViewById(R.id.settings_fragment_holder);
        // On the tablet openTask returns the list itself; the History text is clicked in the
        // fragment tagged "task_fragment".
        list.getSupportFragmentManager().findFragmentByTag("task_fragment").getView().findViewById(R.id.text_history).performClick();
        idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_holder) instanceof TaskHistoryFragment);
        List<String> rows = rows(loaded(panel));
        // Six rows: the five history points and the server comment; no local comments were added
        // here.
        assertEquals(6, rows.size());
        assertTrue(rows.get(4).startsWith(app.getString(R.string.history_confirmed)));
    }

    @Test
    public void aChangeListsEveryFieldItChangedWithOrWithoutAnAssignment() throws Exception {
        setPaid();
        CMData data = logIn(app, register(app));
        CMTask assigned = newTask(app, "Paint the fence", "");
        CMTask changed = newTask(app, "Mow the lawn", "");
        // Both tasks get person "Bob" and a due date one day ahead; the first is saved with status
        // and state 1, the second with 0 and 0.
        save(data, assigned, -1, System.currentTimeMillis() + 86400000L, 1, 1, false);
        save(data, changed, -1, System.currentTimeMillis() + 86400000L, 0, 0, false);
        for (CMTask task : new CMTask[] {assigned, changed}) {
            View history = openHistory(task).findViewById(android.R.id.content);
            assertEquals(2, rows(history).size());
            // The second row's color block must hold exactly two lines, the responsible person and
            // the due date.
            ViewGroup block = (ViewGroup) ((RecyclerView) history.findViewById(R.id.recycler_view)).getChildAt(1).findViewById(R.id.history_item_color_block);
            assertEquals(2, block.getChildCount());
            assertEquals(app.getString(R.string.history_responsible) + ": Bob", ((TextView) block.getChildAt(0)).getText().toString());
            assertTrue(((TextView) block.getChildAt(1)).getText().toString().startsWith(app.getString(R.string.due_date) + ": "));
            // The due date is the task's, not a day of 1970 (the value is in seconds).
            assertTrue(((TextView) block.getChildAt(1)).getText().toString().contains(new SimpleDateFormat("yyyy").format(task.getDeadlineDate())));
        }
    }

    @Test
    public void commentShowsAtOnceAndStaysQueuedUntilTheServerHasIt() throws Exception {
        setPaid();
        JSONObject owner = register(app);
        logIn(app, owner);
        CMTask task = newTask(app, "Paint the fence", "");
        Activity screen = openHistory(task);
        View history = screen.findViewById(android.R.id.content);

        history.findViewById(R.id.history_add_tv).performClick();
        // Leading and trailing spaces are typed so the shown row can be checked as trimmed.
        type(screen, R.id.editText, " Use the blue paint ");
        history.findViewById(R.id.history_ok_tv).performClick();
        assertEquals("Use the blue paint", rows(history).get(rows(history).size() - 1));
        // The queue is read back from comment.dc and history.dc as after a restart.
        Map<String, CMComment> queued = restartedHistory().getCommentMap();
        assertEquals("Use the blue paint", queued.values().iterator().next().getText());
        // The history map is also read back non-empty from the files.
        assertTrue(CMHistory.getInstance(app).getHistoryMap().size() > 0);

        // The queue empties once the server has the comment; reading the files again must give an
        // empty queue as well.
        waitUntil(() -> CMHistory.getInstance(app).getCommentMap().isEmpty());
        assertTrue(restartedHistory().getCommentMap().isEmpty());
        JSONArray onServer = call(app, "GET", app.getString(R.string.path_server) + "comments/" + task.getId(), null, owner).getJSONArray("comments");
        assertEquals("Use the blue paint", onServer.getJSONObject(0).getString("text"));
    }

    @Test
    public void commentOnAnOccurrenceGoesToItsSeriesAlsoWhenTheScreenIsLeftBeforeTheReply() throws Exception {
        setPaid();
        JSONObject owner = register(app);
        logIn(app, owner);
        // The series is saved with the repeat rule "* * 1 * * *" and waited on until it has a
        // server id, because the comment is expected under that id.
        boolean[] saved = {false};
        CMTask series = new CMTask();
        CMData.getInstance(app).saveTask(true, series, "Water the plants", -1, System.currentTimeMillis() + 3600000L, false, -1,
                "* * 1 * * *", "", "", 0, 0, null, new ArrayList<CMFile>(), new ArrayList<CMFile>(), saved(saved), false);
        waitUntil(() -> saved[0] && series.getId() > 0);
        startApp();
        CMTask occurrence = null;
        // The last screen task whose parent guid is the series' guid is taken as the occurrence.
        for (CMTask t : CMData.getInstance(app).getScreenTasks())
            if (series.getGuid().equals(t.getParentGuid()))
                occurrence = t;
        Activity screen = openTask(this, occurrence.getGuid());
        screen.findViewById(R.id.text_history).performClick();
        ActivityController<TaskHistoryActivity> history = Robolectric.buildActivity(TaskHistoryActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        loaded(history.get().findViewById(android.R.id.content));
        type(history.get(), R.id.editText, "Twice in summer");
        history.get().findViewById(R.id.history_ok_tv).performClick();
        // The history screen is destroyed right after the comment is sent, before the reply; the
        // queue must still drain and the server must list the comment under the series' id.
        history.pause().stop().destroy();

        waitUntil(() -> CMHistory.getInstance(app).getCommentMap().isEmpty());
        JSONArray onServer = call(app, "GET", app.getString(R.string.path_server) + "comments/" + series.getId(), null, owner).getJSONArray("comments");
        assertEquals("Twice in summer", onServer.getJSONObject(0).getString("text"));
    }

    @Test
    public void historyNeedsTheSubscriptionAndABlankCommentIsIgnored() throws Exception {
        logIn(app, register(app));
        CMTask task = newTask(app, "Paint the fence", "");
        Activity screen = openTask(this, task.getGuid());
        screen.findViewById(R.id.text_history).performClick();
        // Without the subscription, History starts nothing and shows the unavailable_sub alert.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(app.getString(R.string.unavailable_sub), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        setPaid();
        screen.findViewById(R.id.text_history).performClick();
        // The task has no server id yet: nothing is asked, the list is just empty.
        Activity historyScreen = Robolectric.buildActivity(TaskHistoryActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        View history = historyScreen.findViewById(android.R.id.content);
        assertEquals(View.GONE, history.findViewById(R.id.load_indicator).getVisibility());
        // A comment of spaces only adds no row and leaves the queue empty; settle gives any posted
        // work time to show otherwise.
        type(historyScreen, R.id.editText, "   ");
        history.findViewById(R.id.history_ok_tv).performClick();
        settle(200);
        assertEquals(0, rows(history).size());
        assertTrue(CMHistory.getInstance(app).getCommentMap().isEmpty());
    }

    /**
     * Owner (logged in at the end) sends a task to Bob, the assignee marks it done, the owner returns it with a
     * due date, it is done again and the owner confirms it; a comment from the owner's other device follows.
     */
    private CMTask taskDoneReturnedAndConfirmed() throws Exception {
        // The owner and the assignee are both registered; logging in as the owner last makes the
        // app act as the owner.
        setPaid();
        JSONObject owner = register(app);
        JSONObject assignee = register(app);
        CMData data = logIn(app, owner);
        CMTask task = sendTask(app, assignee, "Fix the roof");
        markDone(task, assignee);
        // The first save sends the task back with a due date one day ahead; the later one, with a
        // done date and status 5, is the owner's confirmation.
        save(data, task, -1, System.currentTimeMillis() + 86400000L, 1, 2, true);
        markDone(task, assignee);
        save(data, task, System.currentTimeMillis(), task.getDeadlineDate(), 5, 0, false);
        // The comment is created 120 s in the future, in seconds, so it sorts after every history
        // point.
        call(app, "POST", app.getString(R.string.path_comments), "text=Later+note&guid=" + UUID.randomUUID()
                + "&resource_id=" + task.getId() + "&created_at=" + (System.currentTimeMillis() / 1000 + 120), owner);
        return task;
    }

    private void markDone(CMTask task, JSONObject assignee) throws Exception {
        // Sleeping 5 ms on both sides keeps this change's updated_at (milliseconds) apart from the
        // changes before and after it; the request is made with the assignee's token.
        Thread.sleep(5);
        call(app, "PUT", app.getString(R.string.path_task) + "/" + task.getGuid(), "status=7&updated_at=" + System.currentTimeMillis(), assignee);
        Thread.sleep(5);
    }

    /**
     * Saves as an edit of the existing task (first argument false) with person "Bob" and project
     * "-1", waits for the success callback, then settles 100 ms.
     */
    private void save(CMData data, CMTask task, long doneDate, long deadline, int status, int state, boolean send) throws Exception {
        boolean[] saved = {false};
        data.saveTask(false, task, task.getText(), doneDate, deadline, false, -1, "-1", "Bob", "", status, state, null,
                new ArrayList<CMFile>(), new ArrayList<CMFile>(), saved(saved), send);
        waitUntil(() -> saved[0]);
        settle(100);
    }

    /** A new task saved as the task screen saves it, sent when it has a person; with its server id when paid. */
    static CMTask newTask(Application app, String text, String person) throws Exception {
        boolean[] saved = {false};
        CMTask task = new CMTask();
        // Status and state are 0 without a person and 1 with one; the task is sent only when the
        // status is 1.
        int status = person.isEmpty() ? 0 : 1;
        CMData.getInstance(app).saveTask(true, task, text, -1, -1, false, -1, "-1", person, "", status, status, null,
                new ArrayList<CMFile>(), new ArrayList<CMFile>(), saved(saved), status == 1);
        // An unpaid user gets no server id, so the wait ends on the save alone; a paid one also
        // waits until the id is above 0.
        waitUntil(() -> saved[0] && (task.getId() > 0 || !User.getInstance(app).allFeaturesAvailable()));
        return task;
    }

    /** Phone: the task's screen, History, and the history screen once both requests are answered. */
    private Activity openHistory(CMTask task) throws Exception {
        Activity screen = openTask(this, task.getGuid());
        screen.findViewById(R.id.text_history).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The intent must carry the task's server id as "task_id"; 0 is the default when the extra
        // is missing.
        assertEquals(task.getId(), next.getIntExtra("task_id", 0));
        Activity history = Robolectric.buildActivity(TaskHistoryActivity.class, next).setup().get();
        loaded(history.findViewById(android.R.id.content));
        return history;
    }

    /** As a user types: the field has the focus and gets the text. */
    static void type(Activity screen, int id, String text) {
        ((TextView) focus(screen, id)).setText(text);
    }

    /** As a user taps a field: it has the focus (Robolectric's activity reports it only when told). */
    static View focus(Activity screen, int id) {
        View field = screen.findViewById(id);
        field.requestFocus();
        // Robolectric's activity reports the focused view only when set, so the screen sees the
        // field as focused as after a real tap.
        shadowOf(screen).setCurrentFocus(field);
        return field;
    }

    private static View loaded(final View history) throws Exception {
        // The indicator going GONE means the requests were answered; settle then lets the rows be
        // bound.
        waitUntil(() -> history.findViewById(R.id.load_indicator).getVisibility() == View.GONE);
        settle(200);
        return history;
    }

    private CMHistory restartedHistory() throws Exception {
        // Nulling the static localInstance makes getInstance build a new CMHistory from its files,
        // as after a restart.
        Field instance = CMHistory.class.getDeclaredField("localInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return CMHistory.getInstance(app);
    }

    /** The rows' first text: the history point's title or the comment's text. */
    static List<String> rows(View history) {
        RecyclerView list = (RecyclerView) history.findViewById(R.id.recycler_view);
        // The RecyclerView is measured and laid out by hand at 800×5000 so it creates its children
        // without a window; the height lets all rows fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 5000);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.history_tv1);
            // History points hold history_tv1; a row without it is read as a comment, from
            // history_comment_tv2.
            if (title == null)
                title = (TextView) list.getChildAt(i).findViewById(R.id.history_comment_tv2);
            rows.add(title.getText().toString());
        }
        return rows;
    }

    private static String commentDate(View history, int row) {
        RecyclerView list = (RecyclerView) history.findViewById(R.id.recycler_view);
        // Reads the date line of the child at that position; it relies on rows() having laid the
        // list out first.
        return ((TextView) list.getChildAt(row).findViewById(R.id.history_comment_tv1)).getText().toString();
    }

    static CMData.OnTaskSavedInCMData saved(final boolean[] saved) {
        return new CMData.OnTaskSavedInCMData() {
            public void onTaskSavedSuccessfully(boolean sendingTask) {
                saved[0] = true;
            }

            // A failed save leaves the flag false, so a waitUntil on it does not end on success.
            public void onTaskSavedUnsuccessfully(boolean sendingTask) {
            }
        };
    }

    /** The logged-in owner's task sent to person Bob, whose address is the assignee's login. */
    static CMTask sendTask(Application app, JSONObject assignee, String text) throws Exception {
        CMPerson bob = person(app, "Bob", assignee.getString("email"));
        // The task is only created once Bob is chatable, so it can be sent to the assignee's
        // account.
        waitUntil(() -> bob.isChatable());
        return newTask(app, text, "Bob");
    }

    /** A person of the logged-in owner with that address, sent to the backend. */
    static CMPerson person(Application app, String name, String email) throws Exception {
        CMData data = CMData.getInstance(app);
        data.createPerson(name);
        CMPerson person = data.getPersonByGuid(data.getGuidByPersonName(name));
        // The contacts are set only after the person has a server id, so the edit request can
        // refer to it.
        waitUntil(() -> person.getId() != -1);
        // One email contact, marked primary, holding the given address; the file is rewritten
        // before the request is sent.
        person.setContacts(new JSONArray().put(new JSONObject().put("type", "email").put("contact", email).put("primary", 1)).toString());
        data.rewritePersonsFile();
        data.editPersonRequest(person);
        settle(200);
        return person;
    }

    /** The app started, its sync done, and the task's row tapped in the list: the task's screen (tablet: the list). */
    static Activity openTask(AppTest test, String guid) throws Exception {
        // On Wi-Fi, so that the list syncs when it opens.
        ConnectivityManager cm = (ConnectivityManager) test.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected Wi-Fi is reported so the list syncs when it opens; the wait below ends when
        // that refresh stops.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final Activity list = test.startApp();
        waitUntil(() -> !((SwipeRefreshLayout) list.findViewById(R.id.task_list_swipe_refresh_layout)).isRefreshing());
        if (!Functions.isPhone) {
            // The tablet starts on "My tasks"; "All" (guid "0") also shows sent and incoming tasks.
            ListView drawer = (ListView) list.findViewById(R.id.task_list_drawer_list);
            shadowOf(drawer).populateItems();
            for (int i = 0; i < drawer.getChildCount(); i++) {
                // On the tablet the drawer row tagged "0" is clicked so sent and incoming tasks
                // are listed too.
                if ("0".equals(drawer.getChildAt(i).getTag())) {
                    shadowOf(drawer).performItemClick(i);
                }
            }
            idle();
        }
        ListView rows = (ListView) list.findViewById(R.id.task_list_list_tasks);
        shadowOf(rows).populateItems();
        ArrayList<CMTask> screen = CMData.getInstance(list).getScreenTasks();
        // The row's position is taken from getScreenTasks, so the list rows must be in the same
        // order as that list.
        for (int i = 0; i < screen.size(); i++) {
            if (screen.get(i).getGuid().equals(guid)) {
                shadowOf(rows).performItemClick(i);
            }
        }
        Intent next = shadowOf(list).getNextStartedActivity();
        // No started activity means the tablet showed the task beside the list; the list is
        // settled and returned.
        if (next == null) {
            idle();
            shadowOf(rows).populateItems();
            idle();
            return list;
        }
        // On the phone the started screen's class is read from the intent and that activity is
        // built and set up.
        Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, next).setup().get();
    }

    static void idle() {
        // Runs the main looper's tasks due within the next 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A request as the other side's app (or the owner's other device) makes it, for setup; the reply's data. */
    static JSONObject call(Application app, String method, String url, String form, JSONObject u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // The token is sent only when a user is given; a null user makes an unauthenticated
        // request.
        if (u != null)
            c.setRequestProperty("X-Auth-token", u.getString("token"));
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // The "\\A" delimiter makes next() return the whole body, parsed as JSON; only its "data"
        // object is returned.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject("data");
    }
}
