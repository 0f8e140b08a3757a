/*
 * Checks CMData's local rules without the server: which tasks the list shows for a drawer
 * selection, day filter and search; the two sort orders; how a repeating task yields occurrences;
 * the overdue and upcoming counts; what deleting a person or project does to tasks; and reading
 * every store back after a restart. Most tests fill CMData's maps directly through put, person and
 * boss, then read results through prepareTasksForScreen and getScreenTasks. restart drops the
 * shared instance by reflection so the next getInstance has to read the files again.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

import cylaro.CMBoss;
import cylaro.CMFile;
import cylaro.CMMessage;
import cylaro.CMTask;
import ru.belmetro.ctrlmanager.AppTest;
import ru.belmetro.ctrlmanager.TaskListActivity;

/** The local rules of CMData that the task list, the drawer and the task screens rest on. */
public class CMDataTest extends AppTest {
    private static final long HOUR = 3600000L;
    /**
     * Stands for no person, project or boss; as a selection it means own tasks with no person.
     */
    private static final String NONE = "-1";

    private CMData data;
    private long now;

    @Before
    public void setUp() {
        data = CMData.getInstance(app);
        // Taken once, so every time in a test is measured from the same instant.
        now = System.currentTimeMillis();
    }

    @Test
    public void screenListFollowsDrawerSelectionDayFilterAndSearch() {
        String ivan = person("Ivan");
        data.createProject("Home");
        String home = data.getSortedProjects().get(0).getGuid();
        String chief = boss("Chief");
        put("Call Ivan", 1, noon(0), -1, ivan, NONE, NONE);
        put("Buy milk", 2, noon(1), -1, NONE, home, NONE);
        put("Plan week", 3, -1, -1, NONE, NONE, NONE);
        put("Report to chief", 4, noon(0), -1, NONE, NONE, chief);
        put("Deleted", 5, noon(0), -1, NONE, NONE, NONE).delete();
        put("Pinned out", 6, noon(0), -1, NONE, NONE, NONE).setPinoutDate(now);
        put("Rejected", 7, noon(0), -1, NONE, NONE, chief).setStatus(CMTask.STATUS_REJECTED);

        int all = TaskListActivity.SHOWDAY_ALL;
        // "0" shows own and incoming open tasks alike, but no deleted, pinned-out or rejected one.
        assertEquals(set("Call Ivan", "Buy milk", "Plan week", "Report to chief"), set(screen("0", all, "")));
        // Buy milk has a project yet no person, so it still counts as own with no person.
        assertEquals(set("Buy milk", "Plan week"), set(screen(NONE, all, "")));
        assertEquals(set("Report to chief"), set(screen(chief, all, "")));
        assertEquals(set("Call Ivan"), set(screen(ivan, all, "")));
        assertEquals(set("Buy milk"), set(screen(home, all, "")));
        // Today and tomorrow go by the deadline's day; an undated task is in neither.
        assertEquals(set("Call Ivan", "Report to chief"), set(screen("0", TaskListActivity.SHOWDAY_TODAY, "")));
        assertEquals(set("Buy milk"), set(screen("0", TaskListActivity.SHOWDAY_TOMORROW, "")));
        // Search is a case-insensitive substring match: "cAL" finds only Call Ivan.
        assertEquals(set("Call Ivan"), set(screen("0", all, "cAL")));
        // Selection and day filter combine: Ivan's one task is due today, not tomorrow.
        assertEquals(set(), set(screen(ivan, TaskListActivity.SHOWDAY_TOMORROW, "")));
    }

    @Test
    public void bothSortModesPutOpenTasksBeforeDoneOnes() {
        put("late", 1, now + 2 * HOUR, -1, NONE, NONE, NONE);
        put("early", 2, now + HOUR, -1, NONE, NONE, NONE);
        put("undated", 3, -1, -1, NONE, NONE, NONE);
        put("done", 4, now - HOUR, now, NONE, NONE, NONE);

        // The sort mode is static, so it is set before each build it is meant to affect.
        CMData.currentSortMode = 0;
        // Mode 0: dated tasks by ascending deadline, then undated, then done; mode 1 puts undated
        // first.
        assertEquals(Arrays.asList("early", "late", "undated", "done"), texts(screen("0", 0, "")));
        CMData.currentSortMode = 1;
        assertEquals(Arrays.asList("undated", "early", "late", "done"), texts(screen("0", 0, "")));
    }

    @Test
    public void repeatingTaskShowsItsCurrentOccurrenceUntilItsFinishDate() {
        GregorianCalendar cal = new GregorianCalendar();
        // The series starts three days and an hour back; the test expects its occurrences a day
        // apart, so current is now minus one hour and next is now plus 23 hours.
        cal.setTimeInMillis(now - HOUR);
        cal.add(Calendar.DAY_OF_YEAR, -3);
        CMTask series = put("Water plants", 1, cal.getTimeInMillis(), -1, NONE, NONE, NONE);
        series.setCron("* * 1 * * *");
        cal.add(Calendar.DAY_OF_YEAR, 3);
        long current = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        long next = cal.getTimeInMillis();

        CMTask shown = screen("0", 0, "").get(0);
        // The shown occurrence is a generated task of its own, linked to the series by parent guid
        // and parent time.
        assertNotEquals(series.getGuid(), shown.getGuid());
        assertEquals(series.getGuid(), shown.getParentGuid());
        assertEquals(current, shown.getParentTime());
        assertEquals(current, shown.getDeadlineDate());
        assertTrue(shown.isRepeat());
        assertSame(series, data.getParentTask(shown));
        assertEquals("the same occurrence on every rebuild", shown.getGuid(), screen("0", 0, "").get(0).getGuid());

        // Once the occurrence is made a task of its own, it stays in the list and the following
        // occurrence appears after it.
        data.setTaskIndependence(false, shown);
        ArrayList<CMTask> list = screen("0", 0, "");
        assertEquals(2, list.size());
        assertSame(shown, list.get(0));
        assertEquals(next, list.get(1).getParentTime());

        // Finish at current + 1 h, that is now, falls before next, so only the independent
        // occurrence remains.
        series.setFinishDate(current + HOUR);
        assertEquals(Arrays.asList(shown), screen("0", 0, ""));
    }

    @Test
    public void overdueAndUpcomingCountOpenTasksOfTheSelection() {
        String ivan = person("Ivan");
        String chief = boss("Chief");
        put("overdue", 1, now - HOUR, -1, NONE, NONE, NONE);
        put("overdue but done", 2, now - HOUR, now, NONE, NONE, NONE);
        put("soon", 3, now + HOUR, -1, NONE, NONE, NONE);
        put("next week", 4, now + 7 * 24 * HOUR, -1, NONE, NONE, NONE);
        put("undated", 5, -1, -1, NONE, NONE, NONE);
        put("soon for Ivan", 6, now + HOUR, -1, ivan, NONE, NONE);
        put("boss overdue", 7, now - HOUR, -1, NONE, NONE, chief);
        put("boss done", 8, now - HOUR, -1, NONE, NONE, chief).setStatus(CMTask.STATUS_DONE);

        // For NONE: overdue counts only "overdue" (done, Ivan's and boss tasks are left out);
        // upcoming counts only "soon", so a deadline a week off is not upcoming.
        assertEquals(1, data.getOverdueTasksCount(NONE, false));
        assertEquals(1, data.getUpcomingTasksCount(NONE, false));
        assertEquals(0, data.getOverdueTasksCount(ivan, false));
        assertEquals(1, data.getUpcomingTasksCount(ivan, false));
        // With true the guid is read as a boss and incoming tasks are counted; a done status
        // excludes a task just as a done date does.
        assertEquals(1, data.getOverdueTasksCount(chief, true));
        assertEquals(0, data.getUpcomingTasksCount(chief, true));
    }

    @Test
    public void deletingAPersonOrProjectOnlyLeavesItsTasksInMy() {
        String ivan = person("Ivan");
        data.createProject("Home");
        String home = data.getSortedProjects().get(0).getGuid();
        CMTask open = put("Call Ivan", 1, -1, -1, ivan, home, NONE);
        CMTask done = put("Paid Ivan", 2, -1, now, ivan, NONE, NONE);

        // The tasks move to the own, no-person list and keep their project and done date.
        data.deletePersonAndSaveTasksToMy(ivan);
        assertNull(data.getPersonByGuid(ivan));
        assertEquals(0, data.getSortedPersons().size());
        assertEquals(set("Call Ivan", "Paid Ivan"), set(screen(NONE, 0, "")));
        assertEquals(home, open.getProjectGuid());
        assertEquals(now, done.getDoneDate());

        // A deleted project's name reads as "" and its tasks' project goes back to NONE.
        data.deleteProjectAndClearTasksProjects(home);
        assertEquals("", data.getProjectNameByGuid(home));
        assertEquals(NONE, open.getProjectGuid());
        assertEquals(set(), set(screen(home, 0, "")));
        assertEquals(set("Call Ivan", "Paid Ivan"), set(screen(NONE, 0, "")));
    }

    @Test
    public void storesAreReadBackFromTheirFilesAfterARestart() throws Exception {
        CMTask task = new CMTask();
        // "Ivan" and "Home" are passed by name; the checks after the restart expect saveTask to
        // have created that person and project.
        data.saveTask(true, task, "Call Ivan", -1, noon(1), false, -1, "-1", "Ivan", "Home", 0, 0, null,
                new ArrayList<CMFile>(), new ArrayList<CMFile>(), new CMData.OnTaskSavedInCMData() {
                    public void onTaskSavedSuccessfully(boolean sendingTask) { }
                    public void onTaskSavedUnsuccessfully(boolean sendingTask) { }
                }, false);
        String chief = boss("Chief");
        CMTask incoming = put("Report", 1, -1, -1, NONE, NONE, chief);
        CMMessage message = new CMMessage("Hello", incoming.getGuid(), -1);
        data.getMessageMap().put(message.getGuid(), message);
        // Only the three stores filled by hand are written out here; the saved task is expected to
        // reach its file through saveTask.
        data.rewriteBossesFile();
        data.rewriteIncomingTasksFile();
        data.rewriteMessagesFile();

        data = restart();
        CMTask read = data.getTaskByGuid(false, task.getGuid());
        assertEquals("Call Ivan", read.getText());
        assertEquals(noon(1), read.getDeadlineDate());
        assertEquals("Ivan", data.getPersonByGuid(read.getPersonGuid()).getText());
        assertEquals("Home", data.getProjectNameByGuid(read.getProjectGuid()));
        assertEquals("Report", data.getTaskByGuid(true, incoming.getGuid()).getText());
        assertEquals("Chief", data.getNameByGuid(chief));
        assertEquals("Hello", data.getMessagesByTaskGuid(incoming.getGuid()).get(0).getText());

        // After the wipe, a fresh instance finds nothing in any of the six stores.
        data.deleteLocalData();
        data = restart();
        assertEquals(0, data.getTaskMap().size() + data.getIncomingTaskMap().size() + data.getPersonMap().size()
                + data.getProjectMap().size() + data.getBossMap().size() + data.getMessageMap().size());
    }

    private CMData restart() throws Exception {
        Field instance = CMData.class.getDeclaredField("localInstance");
        instance.setAccessible(true);
        // Clearing the private static field makes getInstance build a new instance from the files;
        // the old one is no longer the shared instance.
        instance.set(null, null);
        return CMData.getInstance(app);
    }

    /** An own task, or an incoming one (status delivered) when it comes from a boss. */
    private CMTask put(String text, long created, long deadline, long done, String person, String project, String boss) {
        // A task with a boss goes to the incoming map with status delivered; any other goes to the
        // own map with status 0.
        boolean inc = !NONE.equals(boss);
        CMTask t = new CMTask(-1, UUID.randomUUID().toString(), created, created, -1, -1, text, deadline, 0, false,
                "-1", -1, -1, "", -1, done, inc ? CMTask.STATUS_DELIVERED : 0, 0, -1, person, -1, project, -1, NONE, -1,
                -1, boss, -1, inc);
        (inc ? data.getIncomingTaskMap() : data.getTaskMap()).put(t.getGuid(), t);
        return t;
    }

    private String person(String name) {
        data.createPerson(name);
        return data.getGuidByPersonName(name);
    }

    private String boss(String title) {
        CMBoss boss = new CMBoss(title, 1, 1, 2, 3, UUID.randomUUID().toString(), 1, now, now, now, 0, "[]", "[]");
        data.getBossMap().put(boss.getGuid(), boss);
        return boss.getGuid();
    }

    /**
     * Noon in local time, days away from now: noon(1) is tomorrow at 12:00; DAY_OF_YEAR carries
     * across the year's end.
     */
    private long noon(int days) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal.getTimeInMillis();
    }

    private ArrayList<CMTask> screen(String guid, int showDay, String search) {
        data.prepareTasksForScreen(guid, showDay, search);
        return data.getScreenTasks();
    }

    private static List<String> texts(List<CMTask> tasks) {
        List<String> texts = new ArrayList<String>();
        for (CMTask t : tasks)
            texts.add(t.getText());
        return texts;
    }

    /**
     * Compares texts ignoring order and duplicates.
     */
    private static HashSet<String> set(List<CMTask> tasks) {
        return new HashSet<String>(texts(tasks));
    }

    private static HashSet<String> set(String... texts) {
        return new HashSet<String>(Arrays.asList(texts));
    }
}
