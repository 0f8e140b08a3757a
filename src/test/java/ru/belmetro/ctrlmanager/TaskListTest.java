/*
 * Robolectric tests of the task list screen, run once with the default phone layout and once with
 * the TABLET qualifier. Most features have a phone and a tablet @Test that call one shared private
 * scenario, passing layout-specific view ids where the two layouts differ. Each scenario builds
 * accounts and tasks through the base class helpers (some of which reach the backend over http),
 * starts the app, drives views by clicks or raw touches, and checks row texts, drawer rows,
 * dialogs, toasts and started intents. Scenarios that sync call waitUntil on refreshing() before
 * asserting, because sync finishes asynchronously. Tests share the data() store, the CMHistory
 * singleton and the latest shadow dialog, toast and started intent.
 */
package ru.belmetro.ctrlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cylaro.CMHistoryPoint;
import cylaro.CMTask;
import data.CMHistory;
import fragments.IncTaskFragment;
import fragments.TaskFragment;
import other.Functions;

/** The task list: sync, filters, search, sort, done rows, the row circle, opening a task, mailing the list (J17–J27). */
public class TaskListTest extends ListTestBase {

    // J17 sync on opening and on pull-to-refresh, behind the subscription check

    @Test
    public void phoneSyncsOnOpeningAndOnPullOnlyWhilePaid() throws Exception {
        // The phone variant runs the shared scenario with the default configuration; the tablet
        // variant below differs only by its @Config qualifier.
        sync();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSyncsOnOpeningAndOnPullOnlyWhilePaid() throws Exception {
        sync();
    }

    /**
     * Runs the same sync check twice, first unpaid and then paid, so the only difference between
     * the two starts is the subscription flag.
     */
    private void sync() throws Exception {
        // System.nanoTime() in the address gives each run a fresh account, so a rerun does not
        // collide with an earlier sign-up.
        signUp("u" + System.nanoTime() + "@example.com");
        online();
        // Another account sends one task to this user, so a successful sync has something to bring
        // down.
        send(account(), "Call Ivan", user().getEmail());
        Activity list = startApp();
        // Before setPaid() the app opens on a showing dialog, which is how the test knows the
        // unpaid check ran.
        assertTrue("the subscription is over: the list says so", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The pull while unpaid must stop the spinner after a short settle and leave the boss map
        // empty, which shows no fetch took place.
        pull(list);
        settle(300);
        assertFalse(refreshing(list));
        assertTrue("nothing came from the backend", data().getBossMap().isEmpty());

        setPaid();
        // A fresh start after setPaid() syncs on opening; the lambda reads the final local because
        // it runs later inside waitUntil.
        final Activity paid = startApp();
        waitUntil(() -> !refreshing(paid));
        assertEquals("Call Ivan", data().getIncomingTaskMap().values().iterator().next().getText());
        // drawerRow is expected to give -1 when it finds no row, so this asserts that the sender
        // of the incoming task got a drawer row.
        assertNotEquals(-1, drawerRow(paid, data().getSortedBosses().get(0).getGuid()));

        // The project is written straight to the backend with a random guid and the current
        // updated_at, so only the following pull can bring it into the drawer.
        http("POST", app.getString(R.string.path_project), "guid=" + UUID.randomUUID()
                + "&name=Garden&priority=1&updated_at=" + System.currentTimeMillis(), user().getToken());
        pull(paid);
        // Checked right after the pull, before any wait, to prove the spinner starts; the second
        // wait then lets the pull finish.
        assertTrue(refreshing(paid));
        waitUntil(() -> !refreshing(paid));
        assertTrue(drawerNames(paid).contains("Garden"));
    }

    /** J17: a pull without an account does nothing; one without a connection says so; both stop the spinner. */
    @Test
    public void phonePullWithoutAccountOrConnection() throws Exception {
        pullWithoutAccountOrConnection();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletPullWithoutAccountOrConnection() throws Exception {
        pullWithoutAccountOrConnection();
    }

    /**
     * The list starts with no account, so the first pull must stop the spinner and show no toast
     * at all.
     */
    private void pullWithoutAccountOrConnection() throws Exception {
        Activity list = startApp();
        pull(list);
        idle();
        assertFalse(refreshing(list));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Unlike sync(), this scenario never calls online(), so the paid pull ends with the
        // check_internet toast instead of a fetch.
        signUp("u" + System.nanoTime() + "@example.com");
        setPaid();
        pull(list);
        idle();
        assertFalse(refreshing(list));
        assertEquals(app.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());
    }

    // J18 filter by drawer row, with the rows' counts and marks

    @Test
    public void phoneFiltersByDrawerRow() throws Exception {
        filter();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletFiltersByDrawerRow() throws Exception {
        filter();
    }

    /**
     * Builds one incoming task and three own tasks, then walks the drawer rows and checks which
     * rows each pick leaves in the list.
     */
    private void filter() throws Exception {
        JSONObject me = paidUser();
        send(account(), "Boss task", me.getString("email"));
        // Deadlines one day back and one day ahead, given by at(), feed the overdue and upcoming
        // counts checked below; the fourth and fifth arguments are the person and the project, as
        // the picks show.
        task("My overdue", at(-1, 9), -1, "", "");
        task("Ann overdue", at(-1, 10), -1, "Ann", "");
        task("Ann soon", at(1, 10), -1, "Ann", "Garden");
        final Activity list = startApp();
        waitUntil(() -> !refreshing(list));
        String ann = data().getGuidByPersonName("Ann");

        pick(list, ann);
        // Picking Ann's row shows both of her tasks; the row itself is then painted with the
        // drawer_selection color.
        assertEquals("[Ann overdue, Ann soon]", rows(list).toString());
        View row = drawerView(list, ann);
        assertEquals(app.getResources().getColor(R.color.drawer_selection), ((ColorDrawable) row.getBackground()).getColor());
        // One task of Ann's lies a day in the past and one a day ahead, hence one overdue and one
        // upcoming.
        assertEquals("1", text(row, R.id.drawer_item_overdue_text));
        assertEquals("1", text(row, R.id.drawer_item_upcoming_text));
        // Only the phone layout has the task_list_title view, so the title check is skipped on the
        // tablet.
        if (Functions.isPhone)
            assertEquals("Ann", text(list.getWindow().getDecorView(), R.id.task_list_title));

        // Garden is the only project here, so it sits first in getSortedProjects(); picking it
        // narrows the list to Ann's one task in that project.
        pick(list, data().getSortedProjects().get(0).getGuid());
        assertEquals("[Ann soon]", rows(list).toString());
        // The row tagged "-1" shows only My overdue, the one own task given neither a person nor a
        // project.
        pick(list, "-1");
        assertEquals("[My overdue]", rows(list).toString());
        String boss = data().getSortedBosses().get(0).getGuid();
        // The sender's row carries the exclamation_green mark while its incoming task is new.
        assertEquals("new task mark", R.drawable.exclamation_green, drawable(drawerView(list, boss), R.id.drawer_item_has_done_tasks));
        pick(list, boss);
        assertEquals("[Boss task]", rows(list).toString());
        pick(list, "0");
        // The row tagged "0" shows every task: three own ones plus the incoming one.
        assertEquals(4, rows(list).size());
    }

    /** J18: taps on section headers, and any tap while the drawer is edited, leave the list as it is. */
    @Test
    public void drawerHeadersAndEditModeIgnoreTaps() throws Exception {
        // The child at drawer position 2 carries the tag "-2", which the test treats as a section
        // header; clicking it must leave both tasks shown.
        task("Call Ann", at(1, 10), -1, "Ann", "");
        task("Buy milk", at(2, 10), -1, "", "");
        Activity list = startApp();
        assertEquals("-2", drawer(list).getChildAt(2).getTag());
        shadowOf(drawer(list)).performItemClick(2);
        idle();
        assertEquals("[Call Ann, Buy milk]", rows(list).toString());
        // After image_edit puts the drawer in edit mode, even a person's row no longer filters the
        // list.
        list.findViewById(R.id.image_edit).performClick();
        pick(list, data().getGuidByPersonName("Ann"));
        assertEquals("[Call Ann, Buy milk]", rows(list).toString());
    }

    // J19 the warning for tasks sent to an address of mine that is not activated

    @Test
    public void phoneWarnsOfTasksOnAnUnconfirmedAddress() throws Exception {
        unconfirmedAddress();
        // On the phone the warning flow ends by starting EmailActivity, read from the shadow
        // application's started intents.
        assertEquals(EmailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletWarnsOfTasksOnAnUnconfirmedAddress() throws Exception {
        // On the tablet the same flow shows the set_email_fragment inside settings_fragment_holder
        // instead of starting an activity.
        Activity list = unconfirmedAddress();
        assertTrue(((FragmentActivity) list).getSupportFragmentManager().findFragmentByTag("set_email_fragment").isAdded());
        assertTrue(list.findViewById(R.id.settings_fragment_holder).isShown());
    }

    /**
     * A second address is added to my account over the backend but never confirmed, and a task is
     * sent to that address.
     */
    private Activity unconfirmedAddress() throws Exception {
        JSONObject me = paidUser();
        String second = "x" + System.nanoTime() + "@example.com";
        http("POST", app.getString(R.string.path_email), "email=" + second, me.getString("token"));
        send(account(), "Sent to the second address", second);
        final Activity list = startApp();
        waitUntil(() -> !refreshing(list));
        String boss = data().getSortedBosses().get(0).getGuid();
        // The sender's drawer row shows the new-task mark before it is picked.
        assertEquals(R.drawable.exclamation_green, drawable(drawerView(list, boss), R.id.drawer_item_has_done_tasks));
        pick(list, boss);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picking the sender opens a dialog whose message names the unconfirmed address; its
        // negative button then leads to the address screen asserted by each caller.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(second));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        return list;
    }

    // J20 the All / Today / Tomorrow tabs

    @Test
    public void phoneFiltersByDayTabs() throws Exception {
        dayTabs(R.id.tab_all, R.id.tab_today, R.id.tab_tomorrow, R.id.tab_today_indicator);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletFiltersByDayTabs() throws Exception {
        dayTabs(R.id.tablet_tab_all, R.id.tablet_tab_today, R.id.tablet_tab_tomorrow, R.id.tablet_tab_today_indicator);
    }

    /**
     * Four own tasks: one with no deadline (-1), one today at 23:00, one tomorrow at noon and one
     * a week ahead.
     */
    private void dayTabs(int all, int today, int tomorrow, int todayIndicator) throws Exception {
        task("Someday", -1, -1, "", "");
        task("Tonight", at(0, 23), -1, "", "");
        task("Tomorrow noon", at(1, 12), -1, "", "");
        task("Next week", at(7, 12), -1, "", "");
        Activity list = startApp();
        // The Today tab keeps only the 23:00 task and shows its indicator; Tomorrow keeps only the
        // noon task.
        list.findViewById(today).performClick();
        assertEquals("[Tonight]", rows(list).toString());
        assertTrue(list.findViewById(todayIndicator).isShown());
        list.findViewById(tomorrow).performClick();
        assertEquals("[Tomorrow noon]", rows(list).toString());
        list.findViewById(all).performClick();
        // All lists the dated tasks by ascending deadline, with the task that has no deadline
        // last.
        assertEquals("[Tonight, Tomorrow noon, Next week, Someday]", rows(list).toString());
    }

    // J21 search as you type

    @Test
    public void phoneSearchesAsYouType() throws Exception {
        search(R.id.task_list_search, R.id.search_cancel);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSearchesAsYouType() throws Exception {
        search(R.id.task_list_search_button, R.id.tablet_search_cancel);
    }

    /**
     * Three tasks, of which two contain "cal" in some case: "Call Ivan" at the start and "Recall
     * the plan" in the middle.
     */
    private void search(int searchButton, int cancel) throws Exception {
        task("Call Ivan", at(1, 10), -1, "", "");
        task("Recall the plan", at(2, 10), -1, "", "");
        task("Buy milk", at(3, 10), -1, "", "");
        Activity list = startApp();
        list.findViewById(searchButton).performClick();
        ((TextView) list.findViewById(R.id.search_edit_text)).setText("cal");
        assertPictures(list.getWindow().getDecorView(), R.id.task_list_search_clear_text_button);
        // The match ignores case, so "cal" keeps both tasks and drops "Buy milk".
        assertEquals("[Call Ivan, Recall the plan]", rows(list).toString());
        // Phone and tablet rows use different text view ids, chosen by Functions.isPhone.
        Spanned shown = (Spanned) ((TextView) taskList(list).getChildAt(0).findViewById(Functions.isPhone ? R.id.task_text : R.id.taskTV)).getText();
        BackgroundColorSpan mark = shown.getSpans(0, shown.length(), BackgroundColorSpan.class)[0];
        // The highlight span covers "Cal" as written in the task, so the shown text keeps its own
        // case around the matched range.
        assertEquals("Cal", shown.subSequence(shown.getSpanStart(mark), shown.getSpanEnd(mark)).toString());
        list.findViewById(cancel).performClick();
        // Cancel clears the search and brings back all three rows.
        assertEquals(3, rows(list).size());
    }

    // J22 sort by due date or by creation

    @Test
    public void phoneSortsByDueDateOrCreation() throws Exception {
        Activity list = sortSetup();
        // The sort button opens layout_sorter; choosing creation closes it, sorts the newest task
        // first and marks that choice with the sort_galochka drawable.
        list.findViewById(R.id.task_list_sort).performClick();
        assertTrue(list.findViewById(R.id.layout_sorter).isShown());
        list.findViewById(R.id.text_sort_creation).performClick();
        assertEquals("[New late, Old soon]", rows(list).toString());
        assertFalse(list.findViewById(R.id.layout_sorter).isShown());
        assertEquals(R.drawable.sort_galochka, drawable(list.getWindow().getDecorView(), R.id.image_sort_creation));
        list.findViewById(R.id.task_list_sort).performClick();
        list.findViewById(R.id.text_sort_due).performClick();
        assertEquals("[Old soon, New late]", rows(list).toString());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSortsByDueDateOrChange() throws Exception {
        // The tablet offers sort by change instead of by creation; it gives the same order here
        // because each task was last changed when it was created.
        Activity list = sortSetup();
        list.findViewById(R.id.tablet_sort_button).performClick();
        list.findViewById(R.id.sort_on_change).performClick();
        assertEquals("[New late, Old soon]", rows(list).toString());
        assertEquals(View.VISIBLE, list.findViewById(R.id.sort_on_change_galochka).getVisibility());
        list.findViewById(R.id.tablet_sort_button).performClick();
        list.findViewById(R.id.sort_on_deadline).performClick();
        assertEquals("[Old soon, New late]", rows(list).toString());
    }

    /**
     * Creates two tasks so that due date and creation time give opposite orders.
     */
    private Activity sortSetup() throws Exception {
        task("Old soon", at(1, 10), -1, "", "");
        // The 5 ms pause keeps the two creation times apart, so the creation sort has a fixed
        // order.
        Thread.sleep(5);
        task("New late", at(3, 10), -1, "", "");
        Activity list = startApp();
        // Opening order is by due date: the task due in one day comes before the one due in three.
        assertEquals("[Old soon, New late]", rows(list).toString());
        return list;
    }

    // J23 done tasks cut after the third and shown on request

    @Test
    public void phoneCutsDoneTasksAfterTheThird() throws Exception {
        doneCut();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletCutsDoneTasksAfterTheThird() throws Exception {
        doneCut();
    }

    /**
     * One open task and four done tasks, done 1 to 4 minutes ago; with i = 4 the done time is
     * 240000 ms back.
     */
    private void doneCut() throws Exception {
        task("Open", at(1, 10), -1, "", "");
        for (int i = 1; i <= 4; i++)
            task("Done " + i, -1, System.currentTimeMillis() - i * 60000L, "", "");
        Activity list = startApp();
        String showAll = app.getString(R.string.show_all), hideAll = app.getString(R.string.hide_all);
        // Done tasks come after the open one, most recently done first, and only three are shown
        // before a show_all row at position 4.
        assertEquals(Arrays.asList("Open", "Done 1", "Done 2", "Done 3", showAll), rows(list));
        taskList(list).getChildAt(4).performClick();
        // Tapping show_all lists the fourth done task and turns the last row into hide_all, now at
        // position 5.
        assertEquals(Arrays.asList("Open", "Done 1", "Done 2", "Done 3", "Done 4", hideAll), rows(list));
        taskList(list).getChildAt(5).performClick();
        // Tapping hide_all brings the list back to five rows: three done tasks plus show_all
        // again.
        assertEquals(5, rows(list).size());
    }

    /** J23: with the third done task last there is no show/hide row, and that last task opens on a tap. */
    @Test
    public void lastTaskOpensWhenTheThirdDoneTaskEndsTheList() throws Exception {
        // Exactly three done tasks, so the last row is a task and not a show/hide row.
        task("Open", at(1, 10), -1, "", "");
        for (int i = 1; i <= 3; i++)
            task("Done " + i, -1, System.currentTimeMillis() - i * 60000L, "", "");
        Activity list = startApp();
        // The list as the screen lays it out; a finger taps the middle of the last row.
        ListView view = (ListView) list.findViewById(R.id.task_list_list_tasks);
        // Reads the child views the ListView laid out, not the adapter, so the last visible row is
        // the one tapped.
        View last = view.getChildAt(view.getChildCount() - 1);
        assertEquals("Done 3", rowText(last));
        // x is half the row's width and y the row's top plus half its height, both in the list's
        // own coordinates.
        float x = last.getWidth() / 2f, y = last.getTop() + last.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap, which goes through the list's
        // touch handling instead of performItemClick.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The guid extra of the started intent must map back to Done 3, the task in the tapped
        // row.
        assertEquals("Done 3", data().getTaskByGuid(false, opened.getStringExtra("guid")).getText());
    }

    // J24 complete or reopen a task from its row

    @Test
    public void phoneCompletesAndReopensFromTheRow() throws Exception {
        completeAndReopen();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletCompletesAndReopensFromTheRow() throws Exception {
        completeAndReopen();
    }

    /**
     * Completes one synced task from its row circle, checks the row, the history and the backend,
     * then reopens it the same way.
     */
    private void completeAndReopen() throws Exception {
        final JSONObject me = paidUser();
        final String guid = task("Water plants", at(1, 10), -1, "", "").getGuid();
        final Activity list = startApp();
        waitUntil(() -> !refreshing(list));

        taskList(list).getChildAt(0).findViewById(R.id.image_circle).performClick();
        // The row is looked up again after the click rather than kept from before it.
        View row = taskList(list).getChildAt(0);
        // A done task shows circle_done and light_text colored text.
        assertEquals(R.drawable.circle_done, drawable(row, R.id.image_circle));
        assertEquals(app.getResources().getColor(R.color.light_text), ((TextView) row.findViewById(Functions.isPhone ? R.id.task_text : R.id.taskTV)).getCurrentTextColor());
        boolean point = false;
        // With |=, the check passes if any history point records this task's done field going from
        // 0 to 1 by update.
        for (CMHistoryPoint p : CMHistory.getInstance(app).getHistoryMap().values())
            point |= guid.equals(p.getResourceGuid()) && "done".equals(p.getField()) && "update".equals(p.getAction())
                    && p.getIntOldValue() == 0 && p.getIntNewValue() == 1;
        assertTrue("history holds the done point", point);
        // The change reaches the backend asynchronously, so the test polls until the server copy
        // has a done_date other than -1.
        waitUntil(() -> serverTodo(me, guid).getLong("done_date") != -1);

        taskList(list).getChildAt(0).findViewById(R.id.image_circle).performClick();
        // A second click reopens the task: the circle turns gray and the server's done_date goes
        // back to -1.
        assertEquals(R.drawable.circle_gray, drawable(taskList(list).getChildAt(0), R.id.image_circle));
        waitUntil(() -> serverTodo(me, guid).getLong("done_date") == -1);
    }

    /** J24: the circle of a repeating task completes only the shown occurrence, split off as a task of its own. */
    @Test
    public void repeatingRowCompletesOnlyItsOccurrence() throws Exception {
        // A repeating task with a cron string and a first deadline three days back; its guid is
        // kept as the series guid.
        String series = task("Feed the cat", at(-3, 8), -1, "", "", "* * 1 * * *").getGuid();
        Activity list = startApp();
        taskList(list).getChildAt(0).findViewById(R.id.image_circle).performClick();
        // Picking row "0" lists every task, so both the series and the split-off occurrence are
        // shown.
        pick(list, "0");
        ListView rows = taskList(list);
        assertEquals("[Feed the cat, Feed the cat]", rows(list).toString());
        // The series row stays open while the second row, the split-off occurrence, is done.
        assertEquals(R.drawable.circle_gray, drawable(rows.getChildAt(0), R.id.image_circle));
        assertEquals(R.drawable.circle_done, drawable(rows.getChildAt(1), R.id.image_circle));
        // Exactly two tasks exist: the series and one split-off task.
        assertEquals(2, data().getTaskMap().size());
        for (CMTask task : data().getTaskMap().values())
            if (!task.getGuid().equals(series)) {
                // The split-off task points to the series as its parent, has no cron ("-1") and
                // carries a done date.
                assertEquals(series, task.getParentGuid());
                assertEquals("-1", task.getCron());
                assertNotEquals(-1, task.getDoneDate());
            }
        // The series itself keeps a done date of -1, so later occurrences stay open.
        assertEquals(-1, data().getTaskByGuid(false, series).getDoneDate());
    }

    // J25 confirm, or send back, a task the assignee marked done

    @Test
    public void phoneConfirmsOrSendsBackADoneTask() throws Exception {
        confirmOrSendBack();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletConfirmsOrSendsBackADoneTask() throws Exception {
        confirmOrSendBack();
    }

    private void confirmOrSendBack() throws Exception {
        final JSONObject me = paidUser();
        JSONObject bob = account();
        final String roof = doneByAssignee(me, bob, "Fix the roof", at(1, 10));
        final String gate = doneByAssignee(me, bob, "Paint the gate", at(2, 10));
        final Activity list = startApp();
        waitUntil(() -> !refreshing(list));
        String person = data().getGuidByPersonName("Bob");
        // The assignee's drawer row carries the done_green mark while done tasks wait for my
        // answer.
        assertEquals("done mark", R.drawable.done_green, drawable(drawerView(list, person), R.id.drawer_item_has_done_tasks));
        pick(list, person);
        assertEquals("[Fix the roof, Paint the gate]", rows(list).toString());

        taskList(list).getChildAt(0).findViewById(R.id.image_circle).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog text is the assignee's name, a newline, then the task_done string.
        assertEquals("Bob:\n" + app.getString(R.string.task_done), text(dialog.getWindow().getDecorView(), R.id.textView));
        // btn1 confirms: the dialog closes, the task becomes STATUS_READ with a done circle, and
        // the backend later shows that status with a done_date.
        dialog.findViewById(R.id.btn1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(CMTask.STATUS_READ, data().getTaskByGuid(false, roof).getStatus());
        assertEquals(R.drawable.circle_done, drawable(taskList(list).getChildAt(0), R.id.image_circle));
        waitUntil(() -> serverTodo(me, roof).getInt("status") == CMTask.STATUS_READ && serverTodo(me, roof).getLong("done_date") != -1);

        // btn2 on the second task sends it back: locally it is STATE_UPDATED, and the backend
        // later holds STATUS_ASSIGNED_PUSH with STATE_UPDATED.
        taskList(list).getChildAt(1).findViewById(R.id.image_circle).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn2).performClick();
        assertEquals(CMTask.STATE_UPDATED, data().getTaskByGuid(false, gate).getState());
        waitUntil(() -> serverTodo(me, gate).getInt("status") == CMTask.STATUS_ASSIGNED_PUSH
                && serverTodo(me, gate).getInt("state") == CMTask.STATE_UPDATED);
    }

    /** Setup: a task of mine sent to the assignee's address, which the assignee then marks done. */
    private String doneByAssignee(JSONObject me, JSONObject assignee, String text, long deadline) throws Exception {
        // The send gives back the created task as JSON, whose guid the assignee then updates under
        // its own token with status=7 and the current updated_at.
        String guid = send(me, text, assignee.getString("email"), deadline).getString("guid");
        http("PUT", app.getString(R.string.path_task) + "/" + guid, "status=7&updated_at=" + System.currentTimeMillis(),
                assignee.getString("token"));
        return guid;
    }

    // J26 open a task: own ones in the task screen, incoming ones in the incoming task screen

    @Test
    public void phoneOpensOwnAndIncomingTasks() throws Exception {
        // Row 0 is my own task and opens TaskActivity, which shows its text when built from that
        // intent; row 1 is the incoming task and opens IncTaskActivity.
        Activity list = openSetup();
        tapRow(list, 0);
        Intent own = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), own.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(TaskActivity.class, own).setup().get();
        assertEquals("Own task", ((EditText) screen.findViewById(R.id.edit_text)).getText().toString());
        tapRow(list, 1);
        Intent incoming = shadowOf(app).getNextStartedActivity();
        assertEquals(IncTaskActivity.class.getName(), incoming.getComponent().getClassName());
        // The incoming map holds a single task here, so its first key is the guid the intent must
        // carry.
        assertEquals(data().getIncomingTaskMap().keySet().iterator().next(), incoming.getStringExtra("guid"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletOpensOwnAndIncomingTasksInTheRow() throws Exception {
        // On the tablet both taps fill the fragment tagged task_fragment; the second tap swaps in
        // an IncTaskFragment under the same tag.
        Activity list = openSetup();
        tapRow(list, 0);
        Fragment own = ((FragmentActivity) list).getSupportFragmentManager().findFragmentByTag("task_fragment");
        assertTrue(own instanceof TaskFragment);
        // The own fragment's guid argument must match the first task in getScreenTasks().
        assertEquals(data().getScreenTasks().get(0).getGuid(), own.getArguments().getString("guid"));
        assertEquals("Own task", ((EditText) own.getView().findViewById(R.id.edit_text)).getText().toString());
        tapRow(list, 1);
        Fragment incoming = ((FragmentActivity) list).getSupportFragmentManager().findFragmentByTag("task_fragment");
        assertTrue(incoming instanceof IncTaskFragment);
        assertEquals(data().getIncomingTaskMap().keySet().iterator().next(), incoming.getArguments().getString("guid"));
    }

    /**
     * Gives one own task and one incoming task; with row "0" picked, the own task is listed first.
     */
    private Activity openSetup() throws Exception {
        JSONObject me = paidUser();
        send(account(), "Boss task", me.getString("email"));
        task("Own task", at(1, 10), -1, "", "");
        final Activity list = startApp();
        waitUntil(() -> !refreshing(list));
        pick(list, "0");
        assertEquals("[Own task, Boss task]", rows(list).toString());
        return list;
    }

    /**
     * Clicks through the shadow ListView, calls idle(), reads taskList(list) again and calls
     * idle() once more before the caller checks what was opened.
     */
    private void tapRow(Activity list, int position) {
        ListView view = taskList(list);
        shadowOf(view).performItemClick(position);
        idle();
        taskList(list);
        idle();
    }

    /** §10.14: a row opens the task it shows, also after the notifications screen prepared the whole list. */
    @Test
    public void phoneRowOpensItsOwnTaskAfterTheNotificationsScreen() throws Exception {
        // One task the assignee marked done, due today at 01:00, and one own task; picking "-1"
        // narrows the list to the own task.
        JSONObject me = paidUser();
        doneByAssignee(me, account(), "Fix the roof", at(0, 1));
        task("Plant trees", at(1, 10), -1, "", "");
        final Activity list = startApp();
        waitUntil(() -> !refreshing(list));
        pick(list, "-1");
        assertEquals("[Plant trees]", rows(list).toString());

        list.findViewById(R.id.notif_image).performClick();
        // The notifications screen is built from the intent the bell started; tapping its first
        // item opens TaskActivity.
        Activity notifications = Robolectric.buildActivity(NotificationsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        ((RecyclerView) notifications.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        assertEquals(TaskActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Back on the list, tapping row 0 must still open the task shown in that row, Plant trees,
        // and not an item from the notifications screen.
        tapRow(list, 0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("Plant trees", data().getTaskByGuid(false, opened.getStringExtra("guid")).getText());
    }

    // J27 e-mail the shown list (tablet)

    @Test
    @Config(qualifiers = TABLET)
    public void tabletMailsTheShownList() throws Exception {
        // Only the first task is given a person; that person then gets one primary e-mail contact.
        task("Call Ivan", at(1, 10), -1, "Ann", "");
        task("Buy milk", at(2, 10), -1, "", "");
        String ann = data().getGuidByPersonName("Ann");
        String contacts = "[{\"type\":\"email\",\"contact\":\"ann@example.com\",\"primary\":1}]";
        data().updatePerson(ann, "Ann", data().getPersonByGuid(ann).getPriority(), contacts, false);
        // An empty project is added so the last step has a filter that shows no tasks.
        data().createProject("Empty");
        Activity list = startApp();

        // With no filter picked the subject is send_my_tasks and the body lists the task without a
        // person.
        Intent mail = mailed(list);
        assertEquals(app.getString(R.string.send_my_tasks), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Buy milk"));

        pick(list, ann);
        mail = mailed(list);
        // Filtered by the person, the subject adds ": " and the name, the recipient is the primary
        // address, and the body holds only that person's task.
        assertEquals(app.getString(R.string.send_tasks_from) + ": Ann", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("[ann@example.com]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body.contains("Call Ivan"));
        assertFalse(body.contains("Buy milk"));

        // The created project is expected first in getSortedProjects(); with no tasks in it,
        // nothing is started and a toast with fixed text is shown.
        pick(list, data().getSortedProjects().get(0).getGuid());
        list.findViewById(R.id.tablet_sendall).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Нет задач для отправки.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Presses the send button and returns the ACTION_SEND intent wrapped in the chooser, after
     * checking that it is sent as text/html.
     */
    private Intent mailed(Activity list) {
        list.findViewById(R.id.tablet_sendall).performClick();
        // getNextStartedActivity() takes the intent off the queue, so each call here sees only the
        // intent from its own press.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/html", mail.getType());
        return mail;
    }
}
