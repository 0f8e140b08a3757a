/*
 * Checks the notification centre and the reminder alarms by driving the app under Robolectric. The
 * centre tests seed the backend through IncomingTaskTest's helpers, start the app, wait until the
 * sync has put the seeded tasks into CMData, then open the centre from the bell and find its rows
 * by their first line. The reminder tests skip the backend: they save tasks straight into CMData,
 * run NotificationCreatorService once, and read the scheduled alarms back from the shadow
 * AlarmManager by each alarm's message text. The private helpers at the end are shared by both
 * groups.
 */
package ru.belmetro.ctrlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.belmetro.ctrlmanager.IncomingTaskTest.call;
import static ru.belmetro.ctrlmanager.IncomingTaskTest.text;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import cylaro.CMFile;
import cylaro.CMTask;
import data.CMData;
import fragments.IncTaskFragment;
import services.NotificationCreatorService;
import services.NotificationReceiver;

/**
 * The notification centre (J58) and the reminders (J59, J60).
 */
public class NotificationsTest extends AppTest {

    /**
     * Seeds four events: a new incoming task, an incoming task sent with state 2, a comment on the
     * new task, and the user's own task given to a person and then set to status 7 by the owner.
     * It then checks which screen each of the four rows starts.
     */
    @Test
    public void bellListsNotificationsAndATapOpensTheTaskOrItsChat() throws Exception {
        IncomingTaskTest.Owner owner = new IncomingTaskTest.Owner(loggedIn());
        String fresh = owner.send("Buy tea");
        String changed = owner.send("Fix lamp", "state", "2");
        call("POST", "messages", owner.token, "guid", UUID.randomUUID().toString(), "todo_id", fresh, "text", "Hi");
        // The person Ann has the owner's e-mail as primary contact; the row for the task given to
        // her is later found by its first line "Ann:".
        String person = UUID.randomUUID().toString();
        call("POST", "persons", user().getToken(), "guid", person, "name", "Ann",
                "contacts", "[{\"type\":\"email\",\"contact\":\"" + owner.email + "\",\"primary\":1}]");
        final String mine = UUID.randomUUID().toString();
        call("POST", "todos", user().getToken(), "guid", mine, "name", "Send invoice", "person_guid", person, "status", "1");
        // The owner, not the user, sets status 7 on the user's task, so this change comes from the
        // other side.
        call("PUT", "todos/" + mine, owner.token, "status", "7");
        Activity list = startApp();
        // The wait is on the last seeded item, so the sync has arrived before the bell and the
        // centre are read.
        waitUntil(() -> CMData.getInstance(app).getTaskMap().containsKey(mine));

        ImageView bell = (ImageView) list.findViewById(R.id.notif_image);
        assertEquals(View.VISIBLE, bell.getVisibility());
        // Green here, against the gray of the empty case in the next test.
        assertEquals(R.drawable.icon_notify_center_green, shadowOf(bell.getDrawable()).getCreatedFromResId());
        Activity centre = open(list, bell);
        RecyclerView rows = rows(centre);
        // One row per seeded event; the rows exist only because rows() lays the RecyclerView out.
        assertEquals(4, rows.getChildCount());

        // The comment row starts the chat with the task's guid under "task_guid", while the
        // changed-task row passes its guid under "guid".
        Intent chat = tap(centre, rows, app.getString(R.string.new_comment_from) + ":");
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(fresh, chat.getStringExtra("task_guid"));
        assertEquals(TaskActivity.class.getName(), tap(centre, rows, "Ann:").getComponent().getClassName());
        assertEquals(changed, tap(centre, rows, owner.email + ":").getStringExtra("guid"));
        // This intent is started for real to prove the screen it opens shows the sent task's text.
        Intent task = tap(centre, rows, app.getString(R.string.new_task_from) + ":");
        Activity screen = Robolectric.buildActivity(IncTaskActivity.class, task).setup().get();
        assertEquals("Buy tea", text(screen.findViewById(R.id.text_task)));
    }

    /**
     * startApp runs before loggedIn, so the first screen sees no account and hides the bell.
     */
    @Test
    public void bellIsHiddenLoggedOutAndAnEmptyCentreSaysSo() throws Exception {
        assertEquals(View.GONE, startApp().findViewById(R.id.notif_image).getVisibility());

        loggedIn();
        Activity list = startApp();
        ImageView bell = (ImageView) list.findViewById(R.id.notif_image);
        assertEquals(R.drawable.icon_notify_center_gray, shadowOf(bell.getDrawable()).getCreatedFromResId());
        Activity centre = open(list, bell);
        assertEquals(View.VISIBLE, centre.findViewById(R.id.no_notif_tv).getVisibility());
        assertEquals(View.GONE, centre.findViewById(R.id.recycler_view).getVisibility());
    }

    /**
     * The centre is built alone and CMData's task map is edited between resumes, so each resume
     * must decide again between the list and the placeholder; a single done task is enough for the
     * list.
     */
    @Test
    public void centreShowsTheListOrThePlaceholderAsEachResumeFindsIt() throws Exception {
        ActivityController<NotificationsActivity> centre = Robolectric.buildActivity(NotificationsActivity.class).setup();
        CMTask done = new CMTask();
        done.setStatus(CMTask.STATUS_DONE);
        CMData.getInstance(app).getTaskMap().put(done.getGuid(), done);
        centre.pause().resume();
        assertEquals(View.VISIBLE, centre.get().findViewById(R.id.recycler_view).getVisibility());
        assertEquals(View.GONE, centre.get().findViewById(R.id.no_notif_tv).getVisibility());

        CMData.getInstance(app).getTaskMap().remove(done.getGuid());
        centre.pause().resume();
        assertEquals(View.VISIBLE, centre.get().findViewById(R.id.no_notif_tv).getVisibility());
        assertEquals(View.GONE, centre.get().findViewById(R.id.recycler_view).getVisibility());
    }

    /**
     * A repeating task with a deadline a day back is shown in the centre, then deleted on the
     * backend and synced away; its still-shown row must start a task screen that closes at once.
     */
    @Test
    public void rowWhoseTaskIsGoneOpensNothing() throws Exception {
        IncomingTaskTest.Owner owner = new IncomingTaskTest.Owner(loggedIn());
        GregorianCalendar yesterday = new GregorianCalendar();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        final String series = owner.send("Feed cat", "cron", "* * 1 * * *", "deadline", String.valueOf(yesterday.getTimeInMillis()));
        Activity list = startApp();
        final CMData cmData = CMData.getInstance(app);
        waitUntil(() -> cmData.getIncomingTaskMap().containsKey(series));
        Activity centre = open(list, list.findViewById(R.id.notif_image));
        // The rows are laid out before the sync, so the row tapped below still points at the
        // series.
        RecyclerView rows = rows(centre);

        // A sync that lands while the centre is shown (the list's, still on its way) removes the series.
        call("DELETE", "todos/" + series, owner.token);
        // The sync result is fed to newSynchronizeData by hand; a failure is ignored, so only the
        // wait below notices it.
        cmData.syncData(new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                cmData.newSynchronizeData(new String(body));
            }

            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            }
        });
        waitUntil(() -> !cmData.getIncomingTaskMap().containsKey(series));
        Intent task = tap(centre, rows, app.getString(R.string.new_task_from) + ":");
        // isFinishing shows the task screen gave up because the task is no longer in CMData.
        assertTrue(Robolectric.buildActivity(IncTaskActivity.class, task).setup().get().isFinishing());
    }

    /**
     * On a tablet the bell shows the centre in a panel of the list instead of starting an
     * activity; a row tap hides the panel and shows the task in the list's "task_fragment" card.
     */
    @Test
    @Config(qualifiers = IncomingTaskTest.TABLET)
    public void tabletBellOpensThePanelAndATapSelectsTheTask() throws Exception {
        IncomingTaskTest.Owner owner = new IncomingTaskTest.Owner(loggedIn());
        final String fresh = owner.send("Buy tea");
        Activity list = startApp();
        waitUntil(() -> CMData.getInstance(app).getIncomingTaskMap().containsKey(fresh));
        list.findViewById(R.id.notif_image).performClick();
        // Runs the posted main-thread work so the panel and its content are in place before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        View panel = list.findViewById(R.id.settings_fragment_holder);
        assertEquals(View.VISIBLE, panel.getVisibility());

        RecyclerView rows = (RecyclerView) panel.findViewById(R.id.recycler_view);
        // The only seeded event is the new task, so the first row is its row.
        layout(rows);
        rows.getChildAt(0).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // The task list's rows are built and the looper run before the card fragment is looked up.
        ListView tasks = (ListView) list.findViewById(R.id.task_list_list_tasks);
        shadowOf(tasks).populateItems();
        shadowOf(Looper.getMainLooper()).idle();
        IncTaskFragment card = (IncTaskFragment) ((FragmentActivity) list).getSupportFragmentManager().findFragmentByTag("task_fragment");
        assertEquals("Buy tea", text(card.getView().findViewById(R.id.text_task)));
    }

    /**
     * Of six tasks only Dentist and Standup must get alarms: Past's deadline is an hour gone, No
     * reminder has interval -1, Ended's finish date is before its deadline, and Incoming lives
     * only in the incoming map. Dentist's alarm is 900 s before noon, that is noon minus 900000
     * ms.
     */
    @Test
    public void reminderAlarmsFollowDeadlinesAndIntervalsWithoutPilingUp() throws Exception {
        CMData cmData = CMData.getInstance(app);
        long noon = tomorrowNoon();
        CMTask dentist = save("Dentist", noon, 900, "-1");
        GregorianCalendar standup = new GregorianCalendar();
        standup.setTimeInMillis(noon);
        standup.add(Calendar.DAY_OF_YEAR, -2);
        save("Standup", standup.getTimeInMillis(), 900, "* * 1 * * *");
        save("Past", System.currentTimeMillis() - 3600000L, 900, "-1");
        save("No reminder", noon, -1, "-1");
        save("Ended", noon, 900, "* * 1 * * *").setFinishDate(noon - 1000);
        // An incoming task built with CMTask's full constructor, holding the text "Incoming" and
        // the same noon.
        CMTask incoming = new CMTask(-1, "inc", 0, 0, -1, -1, "Incoming", noon, 0, true, "-1", -1, -1, "", 900,
                -1, 4, 0, -1, "-1", -1, "-1", -1, "-1", -1, -1, "-1", -1, true);
        cmData.getIncomingTaskMap().put(incoming.getGuid(), incoming);
        // Moves Standup's expected time on in whole days until its reminder lies ahead; with now
        // at 14:00, noon two days back and yesterday's noon give past reminders, today's 11:45
        // reminder is past too, so tomorrow's noon is expected.
        while (standup.getTimeInMillis() - 900000L < System.currentTimeMillis())
            standup.add(Calendar.DAY_OF_YEAR, 1);

        // One start of the service, then an idle so the alarms it posts are set.
        Robolectric.buildService(NotificationCreatorService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms().getScheduledAlarms();
        assertEquals(2, alarms.size());
        assertEquals(noon - 900000L, alarm(alarms, "12:00 Dentist").triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm(alarms, "12:00 Dentist").type);
        assertEquals(standup.getTimeInMillis() - 900000L, alarm(alarms, "12:00 Standup").triggerAtTime);

        // A minute later the service runs again: it follows edits and keeps one alarm a reminder.
        dentist.setText("Dentist, bring card");
        // Sixty seconds of looper time let the service run again and pick up the changed text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        alarms = alarms().getScheduledAlarms();
        assertEquals(2, alarms.size());
        // CMData's own alarm list stays at two, so a second run replaces entries instead of adding
        // them.
        assertEquals(2, cmData.getAlarmList().size());
        assertEquals(noon - 900000L, alarm(alarms, "12:00 Dentist, bring card").triggerAtTime);
    }

    /**
     * A repeat whose cron is all stars must get no alarm while an ordinary task saved beside it
     * still gets one.
     */
    @Test
    public void repeatWhoseStepsAreAllStarsGetsNoReminderAndTheOthersStillDo() throws Exception {
        save("Every moment", System.currentTimeMillis() - 3600000L, 900, "* * * * * *");
        save("Dentist", tomorrowNoon(), 900, "-1");
        Robolectric.buildService(NotificationCreatorService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms().getScheduledAlarms();
        assertEquals(1, alarms.size());
        // alarm() throws when nothing matches, so this line is itself the check.
        alarm(alarms, "12:00 Dentist");
    }

    /**
     * Clears CMData's static localInstance so getInstance builds a new object, which must read the
     * saved alarm list back from storage.
     */
    @Test
    public void reminderListIsSavedAndReadBackAfterARestart() throws Exception {
        save("Dentist", tomorrowNoon(), 900, "-1");
        Robolectric.buildService(NotificationCreatorService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Field instance = CMData.class.getDeclaredField("localInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(1, CMData.getInstance(app).getAlarmList().size());
    }

    /**
     * One reminder fires through the shadow AlarmManager and the other through a fresh receiver
     * given the saved intent; both must post a notification.
     */
    @Test
    public void firedReminderPostsTheTasksNotification() throws Exception {
        long noon = tomorrowNoon();
        save("Dentist", noon, 900, "-1");
        save("Pharmacy", noon, 900, "-1");
        Robolectric.buildService(NotificationCreatorService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms().getScheduledAlarms();

        alarms().fireAlarm(alarm(alarms, "12:00 Dentist"));
        shadowOf(Looper.getMainLooper()).idle();
        // The system gives every broadcast a new receiver object.
        new NotificationReceiver().onReceive(app, shadowOf(alarm(alarms, "12:00 Pharmacy").operation).getSavedIntent());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());
        Notification first = shown.get(0);
        assertEquals(app.getString(R.string.app_name), first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The order of the two notifications is not fixed, so the text may be either task's.
        assertTrue(first.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("12:00 (Dentist|Pharmacy)"));
        assertTrue((first.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    // ---------------------------------------------------------------- helpers

    private String loggedIn() throws Exception {
        // nanoTime makes each address new, so every sign-up creates a fresh account.
        String email = "ntf" + System.nanoTime() + "@example.com";
        signUp(email);
        setPaid();
        IncomingTaskTest.wifi(app);
        return email;
    }

    private static Activity open(Activity list, View bell) {
        bell.performClick();
        // The bell only queues the centre's intent; the centre is built from that intent so it
        // sees what the list passed.
        return Robolectric.buildActivity(NotificationsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static RecyclerView rows(Activity centre) {
        RecyclerView rows = (RecyclerView) centre.findViewById(R.id.recycler_view);
        layout(rows);
        return rows;
    }

    /**
     * Measures and lays out at a fixed 800 by 2000 pixels so the RecyclerView creates its child
     * rows.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 2000);
    }

    /** Taps the row whose first line is the text and returns the screen it starts. */
    private static Intent tap(Activity centre, RecyclerView rows, String firstLine) {
        // If several rows match, each is clicked and the earliest started intent is returned; if
        // none matches, the result is null.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (firstLine.equals(text(rows.getChildAt(i).findViewById(R.id.tv1))))
                rows.getChildAt(i).performClick();
        return shadowOf(centre).getNextStartedActivity();
    }

    /**
     * The interval is in seconds: 900 gives an alarm 900000 ms before the deadline in the tests
     * above.
     */
    private CMTask save(String text, long deadline, int alarmPreInterval, String cron) {
        CMTask task = new CMTask();
        CMData.getInstance(app).saveTask(true, task, text, -1, deadline, true, alarmPreInterval, cron, "", "", 0, 0, null,
                new ArrayList<CMFile>(), new ArrayList<CMFile>(), new CMData.OnTaskSavedInCMData() {
                    public void onTaskSavedSuccessfully(boolean sendingTask) { }
                    public void onTaskSavedUnsuccessfully(boolean sendingTask) { }
                }, false);
        return task;
    }

    /**
     * Seconds and milliseconds are cleared so trigger times can be compared for exact equality.
     */
    private static long tomorrowNoon() {
        GregorianCalendar noon = new GregorianCalendar();
        noon.add(Calendar.DAY_OF_YEAR, 1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        noon.set(Calendar.MILLISECOND, 0);
        return noon.getTimeInMillis();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Matches on the "message" extra of the alarm's saved intent, which is the deadline time
     * followed by the task text, as in "12:00 Dentist".
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(List<ShadowAlarmManager.ScheduledAlarm> alarms, String message) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms)
            if (message.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("message")))
                return alarm;
        // Throwing makes every lookup an assertion that the alarm exists.
        throw new AssertionError("no alarm with " + message);
    }
}
