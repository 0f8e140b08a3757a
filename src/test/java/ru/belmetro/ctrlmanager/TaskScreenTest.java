/*
 * Robolectric tests drive the task screen the way a user would, covering create, edit, due date,
 * time and reminder, repeat, send and delete. On a phone the list starts a separate TaskActivity;
 * on a tablet a fragment tagged task_fragment opens inside the list activity itself. Each test
 * starts the app with startApp, acts through the static helpers below, and checks the list rows,
 * the screen's views and the CMData singleton. Every helper idles the main looper after it taps,
 * types or touches. A started screen is caught with open, and its result reaches the caller only
 * through backTo, so steps must run in that order. The picker's choices are read from static
 * fields of TimeDatePickerActivity, which the picker and these checks share.
 */
package ru.belmetro.ctrlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cylaro.CMTask;
import data.CMData;
import other.Functions;

/** The task screen as the list opens it: create, edit, dates, time, repeat, send and delete. */
public class TaskScreenTest extends AppTest {
    /**
     * Robolectric qualifiers for a large landscape screen. Tests configured with it expect the
     * list activity to hold a new_task_button and an in-list task panel instead of starting
     * TaskActivity.
     */
    static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    // ---------------------------------------------------------------- J36 create

    @Test
    public void phoneCreatesTaskFromTheList() throws Exception {
        Activity list = startApp();
        TaskActivity task = openNewTask(list);
        // The text is still empty, so Done must leave the screen open. isFinishing is checked
        // because finish only marks the activity and does not destroy it under Robolectric.
        click(task, R.id.text_done);
        assertFalse("blank text: Done does nothing", task.isFinishing());

        // Spaces are typed around the text; the row later reads "Buy milk", so the screen saves
        // the text trimmed.
        type(task, task, R.id.edit_text, "  Buy milk ");
        click(task, R.id.text_done);
        assertTrue(task.isFinishing());
        // The list reads its rows only after the finished screen's result has been handed to it.
        backTo(list, task);
        assertEquals("[Buy milk]", rowTexts(list).toString());
        // A fresh task is expected to have status 0 and the cron string "-1", the same value a
        // pinned-out occurrence gets further down.
        CMTask saved = CMData.getInstance(app).getScreenTasks().get(0);
        assertEquals(0, saved.getStatus());
        assertEquals("-1", saved.getCron());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletCreatesTaskInTheNewTaskPanel() throws Exception {
        Activity list = startApp();
        list.findViewById(R.id.new_task_button).performClick();
        View panel = taskPanel(list);
        assertTrue(list.findViewById(R.id.new_task_layout).isShown());
        // The delete strip stays hidden for a task that has not been saved yet.
        assertEquals(View.GONE, panel.findViewById(R.id.layout_delete).getVisibility());

        // Focus is set by hand so the panel sees the text field as the one in use, even though
        // nothing is typed into it.
        focus(list, panel.findViewById(R.id.edit_text));
        click(panel, R.id.text_done);
        // Unlike the phone screen, which stays open on empty text, Done on an empty panel closes
        // it and stores nothing.
        assertFalse("nothing saved, the panel closes", list.findViewById(R.id.new_task_layout).isShown());
        assertEquals(0, CMData.getInstance(app).getTaskMap().size());

        list.findViewById(R.id.new_task_button).performClick();
        // The panel was closed, so its view is looked up again instead of reusing the old
        // reference.
        panel = taskPanel(list);
        type(list, panel, R.id.edit_text, "Call Ann");
        click(panel, R.id.text_done);
        assertEquals("[Call Ann]", rowTexts(list).toString());
    }

    // ---------------------------------------------------------------- J37 edit

    @Test
    public void phoneEditsTextPersonAndProject() throws Exception {
        Activity list = startApp();
        createTask(list, "Buy milk");
        TaskActivity task = openRow(list, 0);
        type(task, task, R.id.edit_text, "Buy oat milk");
        type(task, task, R.id.edit_person, "Bob");
        type(task, task, R.id.edit_project, "Home");
        click(task, R.id.text_done);
        backTo(list, task);

        assertEquals("[Buy oat milk]", rowTexts(list).toString());
        task = openRow(list, 0);
        assertEquals("Bob", text(task, R.id.edit_person));
        assertEquals("Home", text(task, R.id.edit_project));
        // After saving, each field's suggestion adapter offers the name just saved as its first
        // item.
        assertEquals("Bob", ((AutoCompleteTextView) task.findViewById(R.id.edit_person)).getAdapter().getItem(0));
        assertEquals("Home", ((AutoCompleteTextView) task.findViewById(R.id.edit_project)).getAdapter().getItem(0));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletEditsTaskInItsRow() throws Exception {
        Activity list = startApp();
        createOnTablet(list, "Buy milk");
        View panel = openTabletRow(list, 0);
        type(list, panel, R.id.edit_text, "Buy oat milk");
        type(list, panel, R.id.edit_project, "Home");
        click(panel, R.id.text_done);

        assertEquals("[Buy oat milk]", rowTexts(list).toString());
        CMData data = CMData.getInstance(app);
        // The task keeps only a project guid; CMData turns it back into the name.
        assertEquals("Home", data.getProjectNameByGuid(data.getScreenTasks().get(0).getProjectGuid()));
    }

    @Test
    public void phoneCircleKeepsTheEditsAndTheDateIconsInPlace() throws Exception {
        Activity list = startApp();
        TaskActivity task = openNewTask(list);
        type(task, task, R.id.edit_text, "Swim");
        type(task, task, R.id.edit_person, "Bob");
        // The Time tab control 700002 sets a reminder (see the time test) and the Repeat control
        // 600000 sets a cron (see the repeat test), so the task gets both a time and a repeat.
        FragmentActivity picker = openPicker(task);
        tab(picker, "Time").findViewById(700002).performClick();
        tab(picker, "Repeat").findViewById(600000).performClick();
        // Done finishes the picker, and its result reaches the task screen through backTo.
        pickerResult(task, picker, R.id.text_done);
        click(task, R.id.text_done);
        backTo(list, task);

        task = openRow(list, 0);
        type(task, task, R.id.edit_text, "Swim far");
        type(task, task, R.id.edit_person, "Ann");
        // Tapping the circle must keep the unsaved text and person. The repeat icon must stay at
        // its 70dp left margin now that a time and a repeat are set.
        click(task, R.id.image_circle);
        assertEquals("Swim far", text(task, R.id.edit_text));
        assertEquals("Ann", text(task, R.id.edit_person));
        // Converting dp to pixels keeps the check independent of the screen density.
        assertEquals(Functions.fromDpToPixels(app, 70), leftMargin(task.findViewById(R.id.image_repeat)));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletCircleKeepsTheEditsAndTheDateIconsInPlace() throws Exception {
        Activity list = startApp();
        createOnTablet(list, "Swim");
        View panel = openTabletRow(list, 0);
        type(list, panel, R.id.edit_person, "Bob");
        Fragment picker = openPicker(list, panel);
        tab(picker, "Time").findViewById(700002).performClick();
        tab(picker, "Repeat").findViewById(600000).performClick();
        // The overlay is a fragment, not an activity, so its Done needs no backTo.
        click(picker.getView(), R.id.text_done);
        click(panel, R.id.text_done);

        panel = openTabletRow(list, 0);
        type(list, panel, R.id.edit_text, "Swim far");
        type(list, panel, R.id.edit_person, "Ann");
        click(panel, R.id.image_circle);
        assertEquals("Swim far", text(panel, R.id.edit_text));
        assertEquals("Ann", text(panel, R.id.edit_person));
        // On the tablet the date text's 90dp left padding is checked as well.
        assertEquals(Functions.fromDpToPixels(app, 90), panel.findViewById(R.id.text_date).getPaddingLeft());
        assertEquals(Functions.fromDpToPixels(app, 70), leftMargin(panel.findViewById(R.id.image_repeat)));
    }

    /** A notification row whose task has gone since opens the screen with its guid. */
    @Test
    public void phoneTaskThatIsGoneClosesItsScreen() throws Exception {
        startApp();
        Intent row = new Intent(app, TaskActivity.class).putExtra("guid", "gone");
        // No task has the guid "gone", so the screen finishes already during setup.
        assertTrue(Robolectric.buildActivity(TaskActivity.class, row).setup().get().isFinishing());
    }

    // ---------------------------------------------------------------- J38 due date

    @Test
    public void phoneSetsAndClearsTheDueDate() throws Exception {
        Activity list = startApp();
        TaskActivity task = openNewTask(list);
        type(task, task, R.id.edit_text, "Pay rent");

        FragmentActivity picker = openPicker(task);
        todayCell(tab(picker, "Date")).performClick();
        pickerResult(task, picker, R.id.text_done);
        // Picking today's cell and Done sets the label to the today string.
        assertEquals(app.getString(R.string.today), text(task, R.id.text_date));

        // The no-date button clears the date and the label falls back to the due_date hint.
        pickerResult(task, openPicker(task), R.id.text_no_date);
        assertEquals(app.getString(R.string.due_date), text(task, R.id.text_date));

        // The date is set again so the saved task has one to check.
        picker = openPicker(task);
        todayCell(tab(picker, "Date")).performClick();
        pickerResult(task, picker, R.id.text_done);
        click(task, R.id.text_done);
        backTo(list, task);
        CMTask saved = CMData.getInstance(app).getScreenTasks().get(0);
        // formTaskDateText with false renders the stored deadline back to the today string, which
        // proves the saved date is today.
        assertEquals(app.getString(R.string.today), Functions.formTaskDateText(saved.getDeadlineDate(), false, app));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSetsTheDueDateInTheOverlay() throws Exception {
        Activity list = startApp();
        createOnTablet(list, "Pay rent");
        View panel = openTabletRow(list, 0);
        click(panel, R.id.text_date);
        Fragment pickerFragment = ((FragmentActivity) list).getSupportFragmentManager().findFragmentById(R.id.settings_fragment_holder);
        // The overlay fragment is fetched first; the looper is idled before its child Date
        // fragment is looked up, so that child is attached by then.
        shadowOf(Looper.getMainLooper()).idle();
        todayCell(pickerFragment.getChildFragmentManager().findFragmentByTag("Date").getView()).performClick();
        click(pickerFragment.getView(), R.id.text_done);
        assertEquals(app.getString(R.string.today), text(panel, R.id.text_date));

        click(panel, R.id.text_done);
        // Done on the panel saves at once; no result has to be passed back on the tablet.
        long saved = CMData.getInstance(app).getScreenTasks().get(0).getDeadlineDate();
        assertEquals(app.getString(R.string.today), Functions.formTaskDateText(saved, false, app));
    }

    // ---------------------------------------------------------------- J39 time and reminder

    @Test
    public void phoneSetsTimeAndReminderWhichNeedsTheClock() throws Exception {
        Activity list = startApp();
        TaskActivity task = openNewTask(list);
        type(task, task, R.id.edit_text, "Call the bank");
        FragmentActivity picker = openPicker(task);
        View time = tab(picker, "Time");

        // Choosing reminder 700002 turns the clock on and stores 900 in the picker's static
        // alarmPreInterval.
        time.findViewById(700002).performClick();
        assertTrue("a reminder switches the clock on", TimeDatePickerActivity.withTime);
        assertEquals(900, TimeDatePickerActivity.alarmPreInterval);
        time.findViewById(700002).performClick();
        assertEquals("tapping the chosen reminder clears it", -1, TimeDatePickerActivity.alarmPreInterval);
        // Reminder 700004 is set and then the clock is switched off with 700012, which must also
        // clear the reminder.
        time.findViewById(700004).performClick();
        time.findViewById(700012).performClick();
        assertFalse(TimeDatePickerActivity.withTime);
        assertEquals("the clock off clears the reminder", -1, TimeDatePickerActivity.alarmPreInterval);

        // Reminder 700003 is what gets saved as 1800 below.
        time.findViewById(700003).performClick();
        int width = time.getWidth();
        // The hour bar has 24 cells, so for a width of 1000, 1000*10/24 = 416 and 416+3 = 419
        // lands just inside the cell for 10. On the 12-cell minute bar, width*6/12+3 lands in the
        // seventh cell, giving 30, as the label check shows.
        touch(time.findViewById(700007), width * 10 / 24 + 3);
        touch(time.findViewById(700006), width * 6 / 12 + 3);
        pickerResult(task, picker, R.id.text_done);
        // A time on today is shown as the today string, the "at" string and HH:mm.
        assertEquals(app.getString(R.string.today) + " " + app.getString(R.string.at) + " 10:30", text(task, R.id.text_date));
        assertEquals(View.VISIBLE, task.findViewById(R.id.image_ringbell).getVisibility());

        click(task, R.id.text_done);
        // The app started empty, so the map's first value is the task just saved.
        CMTask saved = CMData.getInstance(app).getTaskMap().values().iterator().next();
        assertTrue(saved.isWithTime());
        assertEquals(1800, saved.getAlarmPreInterval());
    }

    @Test
    public void phoneClockSwitchedOnByOneBarKeepsTheOtherBarsShownValue() throws Exception {
        TaskActivity task = openNewTask(startApp());
        View time = tab(openPicker(task), "Time");
        int width = time.getWidth();
        View hours = time.findViewById(700007);
        View minutes = time.findViewById(700006);
        // Hour cell 2 of 24 and the last of 12 minute cells (55) are touched while the clock is
        // off.
        touch(hours, width * 2 / 24 + 3);
        touch(minutes, width * 11 / 12 + 3);
        // 700012 toggles the clock. The next touch on the minute bar switches it on again, and the
        // hour bar must then still show 2.
        time.findViewById(700012).performClick();
        touch(minutes, width * 11 / 12 + 3);
        // pickedTime reads the static deadlineDate the picker keeps updated.
        assertEquals("the hour bar keeps 02", 2, pickedTime().get(Calendar.HOUR_OF_DAY));
        // The same check runs the other way round: the hour bar switches the clock on and the
        // minute bar must keep 55.
        time.findViewById(700012).performClick();
        touch(hours, width * 2 / 24 + 3);
        assertEquals("the minute bar keeps 55", 55, pickedTime().get(Calendar.MINUTE));
        assertEquals(2, pickedTime().get(Calendar.HOUR_OF_DAY));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletTimeBarsLightTheCellsOfTheTimeInTheOverlay() throws Exception {
        Activity list = startApp();
        createOnTablet(list, "Call the bank");
        View panel = openTabletRow(list, 0);
        View time = tabletTime(list, panel);
        // With the clock on, the default time is expected to be 08:00, which lights hour cells 0
        // to 8 and only the first minute cell.
        time.findViewById(700012).performClick();
        assertEquals("08:00 lights hours 0-8", 9, lit(time.findViewById(700007)));
        assertEquals(1, lit(time.findViewById(700006)));
        // Half the width of the minute bar selects 30.
        touch(time.findViewById(700006), time.getWidth() * 6 / 12 + 3);
        // The overlay's Done is in the settings holder's fragment view, and the panel's Done then
        // saves the task.
        click(((FragmentActivity) list).getSupportFragmentManager().findFragmentById(R.id.settings_fragment_holder).getView(), R.id.text_done);
        click(panel, R.id.text_done);

        // Reopening the row reads the saved 08:30 back into the bars.
        time = tabletTime(list, openTabletRow(list, 0));
        assertEquals("08:30 lights minutes 0-30", 7, lit(time.findViewById(700006)));
        assertEquals(9, lit(time.findViewById(700007)));
    }

    // ---------------------------------------------------------------- J40 repeat

    @Test
    public void phoneSetsRepeatWhichStartsToday() throws Exception {
        Activity list = startApp();
        TaskActivity task = openNewTask(list);
        type(task, task, R.id.edit_text, "Water plants");
        FragmentActivity picker = openPicker(task);
        View repeat = tab(picker, "Repeat");

        // Each repeat control writes a cron with its 1 in a different field, and every tap
        // replaces the previous one. 600002, tapped last, gives the saved "* * * 1 * *".
        repeat.findViewById(600000).performClick();
        assertEquals("* * 1 * * *", TimeDatePickerActivity.cron);
        repeat.findViewById(600001).performClick();
        assertEquals("* * * * 1 *", TimeDatePickerActivity.cron);
        repeat.findViewById(600003).performClick();
        assertEquals("* * * * * 1", TimeDatePickerActivity.cron);
        repeat.findViewById(600002).performClick();
        pickerResult(task, picker, R.id.text_done);
        // No date was picked, so choosing a repeat sets the date to today.
        assertEquals("repeat without a date starts today", app.getString(R.string.today), text(task, R.id.text_date));
        assertEquals(View.VISIBLE, task.findViewById(R.id.image_repeat).getVisibility());

        click(task, R.id.text_done);
        CMTask saved = CMData.getInstance(app).getTaskMap().values().iterator().next();
        assertEquals("* * * 1 * *", saved.getCron());
        assertTrue(saved.isRepeat());
    }

    // ---------------------------------------------------------------- J41 send

    @Test
    public void phoneSendIsBehindTheSubscriptionAndNeedsAPerson() throws Exception {
        // The user is registered and logged in but has no paid subscription yet.
        logIn(app, register(app));
        Activity list = startApp();
        TaskActivity task = openNewTask(list);
        type(task, task, R.id.edit_text, "Fix the roof");
        click(task, R.id.text_send);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.unavailable_sub), shadowOf(dialog).getTitle());
        // peekNextStartedActivity does not consume anything, and null means no screen was started.
        assertNull("nothing started", shadowOf(task).peekNextStartedActivity());

        // Paid, and the user now has a name, but no person is assigned, so send stops with a toast
        // and saves nothing.
        setPaid();
        user().setName("Ann");
        click(task, R.id.text_send);
        assertEquals(app.getString(R.string.assign_person), ShadowToast.getTextOfLatestToast());
        assertEquals(0, CMData.getInstance(app).getTaskMap().size());
    }

    @Test
    public void phoneSendsAfterNameAndContactsAndShowsTheServerStatus() throws Exception {
        logIn(app, register(app));
        setPaid();
        Activity list = startApp();
        TaskActivity task = openNewTask(list);
        type(task, task, R.id.edit_text, "Fix the roof");
        type(task, task, R.id.edit_person, "Bob");
        click(task, R.id.text_send);

        // The peek leaves the intent in place for open, which consumes it.
        Intent nameIntent = shadowOf(task).peekNextStartedActivity();
        assertTrue(nameIntent.getBooleanExtra("send_task", false));
        SetNameActivity name = open(task, SetNameActivity.class);
        type(name, name, R.id.edit_name, "Ann");
        click(name, R.id.text_done);
        backTo(task, name);

        // After the name is saved, the task screen goes on to start ContactsActivity.
        ContactsActivity contacts = open(task, ContactsActivity.class);
        // nanoTime makes the address different on every run.
        type(contacts, contacts, R.id.auto_contact, "bob" + System.nanoTime() + "@example.com");
        click(contacts, R.id.text_save);
        backTo(task, contacts);

        // The server answers asynchronously, so the status label is polled until it shows status2.
        waitUntil(() -> app.getString(R.string.status2).equals(text(task, R.id.text_status)));
        // The id above 0 comes from the server's reply.
        CMTask sent = CMData.getInstance(app).getTaskMap().get(task.task.getGuid());
        assertEquals(CMTask.STATUS_ASSIGNED_EMAIL, sent.getStatus());
        assertTrue(sent.getId() > 0);
        assertFalse("a send keeps the screen open", task.isFinishing());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSendsAfterContactsAndTheButtonShowsTheServerStatus() throws Exception {
        logIn(app, register(app));
        setPaid();
        Activity list = startApp();
        list.findViewById(R.id.new_task_button).performClick();
        View panel = taskPanel(list);
        type(list, panel, R.id.edit_text, "Fix the roof");
        type(list, panel, R.id.edit_person, "Bob");
        click(panel, R.id.text_send);
        // The first send opens the name prompt in the settings holder; the name is then set
        // directly on the user instead of through the prompt.
        shadowOf(Looper.getMainLooper()).idle();
        View holder = list.findViewById(R.id.settings_fragment_holder);
        assertNotNull("asks for the user's name", holder.findViewById(R.id.edit_name));
        user().setName("Ann");

        // With a name present, the second send opens the contacts fragment in the same holder.
        click(panel, R.id.text_send);
        shadowOf(Looper.getMainLooper()).idle();
        View contacts = ((FragmentActivity) list).getSupportFragmentManager().findFragmentById(R.id.settings_fragment_holder).getView();
        type(list, contacts, R.id.auto_contact, "bob" + System.nanoTime() + "@example.com");
        click(contacts, R.id.text_save);
        // The stored status is awaited first; the send button then has to show status2.
        waitUntil(() -> CMData.getInstance(app).getTaskMap().values().iterator().next().getStatus() == CMTask.STATUS_ASSIGNED_EMAIL);
        assertEquals(app.getString(R.string.status2), text(panel, R.id.text_send));
    }

    // ---------------------------------------------------------------- J42 delete

    @Test
    public void phoneDeleteNeedsTwoTaps() throws Exception {
        Activity list = startApp();
        createTask(list, "Old note");
        TaskActivity task = openRow(list, 0);
        // The first tap arms delete, the circle tap disarms it, so the next tap only arms it again
        // and the fourth tap deletes.
        click(task, R.id.text_delete);
        click(task, R.id.image_circle);
        click(task, R.id.text_delete);
        assertFalse("another action disarmed the first tap", task.isFinishing());
        click(task, R.id.text_delete);
        assertTrue(task.isFinishing());
        // The screen finishes with RESULT_OK so the list drops the row.
        assertEquals(Activity.RESULT_OK, shadowOf(task).getResultCode());
        backTo(list, task);
        assertEquals("[]", rowTexts(list).toString());
        assertEquals(0, CMData.getInstance(app).getTaskMap().size());
    }

    @Test
    public void phoneDeletesOneOccurrenceOrTheFutureOfARepeatingTask() throws Exception {
        Activity list = startApp();
        TaskActivity task = openNewTask(list);
        type(task, task, R.id.edit_text, "Gym");
        FragmentActivity picker = openPicker(task);
        tab(picker, "Repeat").findViewById(600000).performClick();
        pickerResult(task, picker, R.id.text_done);
        click(task, R.id.text_done);
        backTo(list, task);
        // The series object is kept; its finish date is read from this same reference later, so
        // the change is expected on this instance.
        CMTask series = CMData.getInstance(app).getTaskMap().values().iterator().next();

        task = openRow(list, 0);
        // The date of the occurrence opened now, compared further down with the next one.
        long occurrence = task.task.getDeadlineDate();
        // The negative choice removes only this occurrence. It is stored as its own task with a
        // pinout date and cron "-1", and the series keeps finish date -1.
        deleteTwiceAndChoose(task, DialogInterface.BUTTON_NEGATIVE);
        backTo(list, task);
        CMTask pinned = CMData.getInstance(app).getTaskMap().get(task.task.getGuid());
        assertTrue("this occurrence is pinned out", pinned.getPinoutDate() != -1);
        assertEquals("-1", pinned.getCron());
        assertEquals(-1, series.getFinishDate());

        // Row 0 now opens the next occurrence of the series.
        task = openRow(list, 0);
        // The positive choice ends the series one second (1000 ms) before this occurrence's
        // deadline, which leaves no rows.
        deleteTwiceAndChoose(task, DialogInterface.BUTTON_POSITIVE);
        backTo(list, task);
        assertEquals(task.task.getDeadlineDate() - 1000, series.getFinishDate());
        assertTrue(task.task.getDeadlineDate() > occurrence);
        assertEquals("[]", rowTexts(list).toString());
        // After a reload from the stored files the list must still be empty.
        resetApp(); // the app starts anew from its files
        assertEquals("[]", rowTexts(startApp()).toString());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletDeletedFutureOfARepeatingTaskStaysDeletedAfterARestart() throws Exception {
        Activity list = startApp();
        createOnTablet(list, "Gym");
        View panel = openTabletRow(list, 0);
        Fragment picker = openPicker(list, panel);
        tab(picker, "Repeat").findViewById(600000).performClick();
        click(picker.getView(), R.id.text_done);
        click(panel, R.id.text_done);
        panel = openTabletRow(list, 0);
        click(panel, R.id.text_delete);
        click(panel, R.id.text_delete);
        // A repeating task asks after the second tap; the positive button deletes the future.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Back is pressed before the reset, as the user would leave.
        list.onBackPressed();
        resetApp(); // the user has left with Back; the app starts anew from its files
        assertEquals("[]", rowTexts(startApp()).toString());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletDeletesFromTheRowWithTwoTaps() throws Exception {
        Activity list = startApp();
        createOnTablet(list, "Old note");
        View panel = openTabletRow(list, 0);
        click(panel, R.id.text_delete);
        // The first tap only arms delete, so the task is still stored.
        assertEquals(1, CMData.getInstance(app).getTaskMap().size());
        click(panel, R.id.text_delete);
        assertEquals("[]", rowTexts(list).toString());
        assertEquals(0, CMData.getInstance(app).getTaskMap().size());
    }

    /**
     * Both delete choices share this helper. It checks that the repeat question is asked, then
     * idles so the button's work finishes the screen.
     */
    private void deleteTwiceAndChoose(TaskActivity task, int button) {
        click(task, R.id.text_delete);
        click(task, R.id.text_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.this_is_repeat_delete), shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isFinishing());
    }

    // ---------------------------------------------------------------- helpers (also used by TaskFilesTest)

    static TaskActivity openNewTask(Activity list) {
        list.findViewById(R.id.text_new_todo).performClick();
        return open(list, TaskActivity.class);
    }

    /**
     * Phone-only: creates and saves one task and returns its result to the list.
     */
    static void createTask(Activity list, String text) {
        TaskActivity task = openNewTask(list);
        type(task, task, R.id.edit_text, text);
        click(task, R.id.text_done);
        backTo(list, task);
    }

    /**
     * The item is clicked with a null view and its position as id, and TaskActivity is expected to
     * start.
     */
    static TaskActivity openRow(Activity list, int position) {
        ((ListView) list.findViewById(R.id.task_list_list_tasks)).performItemClick(null, position, position);
        return open(list, TaskActivity.class);
    }

    /**
     * Tablet-only: the task is saved from the new-task panel without leaving the list.
     */
    static void createOnTablet(Activity list, String text) {
        list.findViewById(R.id.new_task_button).performClick();
        View panel = taskPanel(list);
        type(list, panel, R.id.edit_text, text);
        click(panel, R.id.text_done);
    }

    /** The row is tapped and laid out; its TaskFragment opens in the row's frame. */
    static View openTabletRow(Activity list, int position) {
        ListView rows = (ListView) list.findViewById(R.id.task_list_list_tasks);
        rows.performItemClick(null, position, position);
        // The list is measured with EXACTLY specs at its current size and laid out at its current
        // bounds, so it rebuilds its rows without changing size.
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        return taskPanel(list);
    }

    /**
     * Idling first commits pending fragment work. If no task_fragment is open, findFragmentByTag
     * returns null and getView throws.
     */
    static View taskPanel(Activity list) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentActivity) list).getSupportFragmentManager().findFragmentByTag("task_fragment").getView();
    }

    /**
     * getNextStartedActivity consumes the intent, so each started screen is opened once. setup
     * drives the activity to resumed before the looper is idled.
     */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The result the finished screen set, handed to its caller as Android does. */
    static void backTo(Activity caller, Activity screen) {
        // The screen's own intent serves as the request to match, as receiveResult needs.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Phone-only: tapping the date starts TimeDatePickerActivity.
     */
    static FragmentActivity openPicker(TaskActivity task) {
        click(task, R.id.text_date);
        return open(task, TimeDatePickerActivity.class);
    }

    /**
     * The button must finish the picker with a result, which is then passed back to the task
     * screen.
     */
    static void pickerResult(TaskActivity task, Activity picker, int button) {
        click(picker, button);
        backTo(task, picker);
    }

    /** The tab's indicator is tapped; its picker fragment's view is returned. */
    static View tab(FragmentActivity picker, String tag) {
        FragmentTabHost tabs = (FragmentTabHost) picker.findViewById(R.id.tab_host_tabs);
        // Date maps to the first tab, Time to the second and any other tag to the third.
        int index = "Date".equals(tag) ? 0 : "Time".equals(tag) ? 1 : 2;
        tabs.getTabWidget().getChildTabViewAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Today's cell of the shown month (today is drawn in white). */
    static View todayCell(View datePicker) {
        // Only cells whose Integer tag equals today's day number and whose text is white count.
        // The first match in tree order is returned.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int white = datePicker.getResources().getColor(R.color.white_text);
        List<View> cells = new ArrayList<View>();
        collect(datePicker, cells);
        for (View v : cells)
            if (Integer.valueOf(day).equals(v.getTag()) && ((TextView) v).getCurrentTextColor() == white)
                return v;
        throw new AssertionError("no cell for today");
    }

    /** The tablet's date overlay, opened from the task panel. */
    static Fragment openPicker(Activity list, View panel) {
        // Tablet-only: the date opens the picker as a fragment in the settings holder, not as an
        // activity.
        click(panel, R.id.text_date);
        return ((FragmentActivity) list).getSupportFragmentManager().findFragmentById(R.id.settings_fragment_holder);
    }

    static View tab(Fragment picker, String tag) {
        FragmentTabHost tabs = (FragmentTabHost) picker.getView().findViewById(R.id.tab_host_tabs);
        // Time maps to the second tab and any other tag to the third.
        tabs.getTabWidget().getChildTabViewAt("Time".equals(tag) ? 1 : 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    static int leftMargin(View v) {
        // The cast fails with ClassCastException when the view's layout params carry no margins.
        return ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).leftMargin;
    }

    private static void collect(View v, List<View> out) {
        // The walk is depth first, parent before children. EditText and other TextView subclasses
        // are collected as well.
        if (v instanceof TextView)
            out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static Calendar pickedTime() {
        Calendar c = Calendar.getInstance();
        // The picker's static deadline is read as a calendar in the default time zone.
        c.setTimeInMillis(TimeDatePickerActivity.deadlineDate);
        return c;
    }

    /** The tablet's picker overlay opened from the task's date, on its Time tab. */
    private static View tabletTime(Activity list, View panel) {
        // The looper is idled once so the overlay's tabs exist, and once more after the Time tab
        // is tapped so its fragment is attached.
        click(panel, R.id.text_date);
        Fragment picker = ((FragmentActivity) list).getSupportFragmentManager().findFragmentById(R.id.settings_fragment_holder);
        shadowOf(Looper.getMainLooper()).idle();
        ((FragmentTabHost) picker.getView().findViewById(R.id.tab_host_tabs)).getTabWidget().getChildTabViewAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker.getChildFragmentManager().findFragmentByTag("Time").getView();
    }

    /** How many cells of an hour or minute bar are lit. */
    private static int lit(View bar) {
        // The bar's second child holds its cells; only VISIBLE cells count, so INVISIBLE and GONE
        // ones do not.
        ViewGroup cells = (ViewGroup) ((ViewGroup) bar).getChildAt(1);
        int n = 0;
        for (int i = 0; i < cells.getChildCount(); i++)
            if (cells.getChildAt(i).getVisibility() == View.VISIBLE)
                n++;
        return n;
    }

    static void touch(View bar, float x) {
        // Only a down event is sent, at height 5 and with no meta state, so the bar has to act on
        // the down alone. The event is recycled back to the pool.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 5, 0);
        bar.dispatchTouchEvent(down);
        down.recycle();
    }

    static void click(Activity a, int id) {
        // The looper is idled after every tap, so posted work has run before the next check.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A tap into the field, then the text, as a user types it. */
    static void type(Activity a, Activity root, int id, String text) {
        // The decor view is used as the root so that every view in the window can be found.
        type(a, root.getWindow().getDecorView(), id, text);
    }

    static void type(Activity a, View root, int id, String text) {
        EditText field = (EditText) root.findViewById(id);
        // Focus comes before the text because the screens may read getCurrentFocus.
        focus(a, field);
        field.setText(text);
    }

    /** Robolectric's Activity.getCurrentFocus answers only what the test sets. */
    static void focus(Activity a, View field) {
        field.requestFocus();
        // Without this call getCurrentFocus would not report the field.
        shadowOf(a).setCurrentFocus(field);
    }

    static List<String> rowTexts(Activity list) {
        // Each row is built fresh through getView with a null convertView; rows that lack the text
        // view are skipped.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) list.findViewById(R.id.task_list_list_tasks);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // Phone and tablet rows keep their text under different ids, chosen by
            // Functions.isPhone.
            TextView text = (TextView) row.findViewById(Functions.isPhone ? R.id.task_text : R.id.taskTV);
            if (text != null)
                texts.add(text.getText().toString());
        }
        return texts;
    }
}
