/*
 * Keeps the app's tasks, incoming tasks, persons, projects, bosses, messages, files and alarms in
 * guid-keyed maps that are loaded from Java-serialized files when the singleton is first created.
 * The UI-facing methods change these maps and then call the matching rewrite*File method, which
 * writes that whole store again. When the user may send, each change also goes out through
 * RequestClient, and the reply handlers later find the local object by guid and copy the server id
 * into it. Task lists are built by visibleTasks, which replaces each repeating series with one
 * computed occurrence (forkTimes, occurrenceTime and nextTime do this). syncData posts every
 * store, and newSynchronizeData merges the server's answer back into the maps.
 */
package data;

import android.content.Context;

import cylaro.CMAlarm;
import cylaro.CMBoss;
import cylaro.CMFile;
import cylaro.CMMessage;
import cylaro.CMNotification;
import cylaro.CMPerson;
import cylaro.CMProject;
import cylaro.CMTask;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import other.Functions;
import other.RequestClient;

import ru.belmetro.ctrlmanager.R;

/**
 * Singleton holding the app's tasks, incoming tasks, persons, projects, bosses, messages, files
 * and alarms. Each store is Java-serialized whole to its own file in the app files directory and
 * read back on creation. Requests to the backend leave only while
 * User.allFeaturesAvailable(); their replies are applied to the stores and files.
 */
public class CMData {

    /**
     * 0 sorts open tasks by deadline, 1 by creation time (newest first).
     */
    public static int currentSortMode = 0;

    /**
     * Callback from saveTask. sendingTask is passed back unchanged, so the caller can tell which
     * of its save paths finished.
     */
    public interface OnTaskSavedInCMData {
        void onTaskSavedSuccessfully(boolean sendingTask);

        void onTaskSavedUnsuccessfully(boolean sendingTask);
    }

    /**
     * volatile makes the double-checked locking in getInstance work: without it, another thread
     * could see a reference to an object whose constructor has not finished.
     */
    private static volatile CMData localInstance = null;
    /**
     * Application context, taken in getInstance so that the singleton never holds an Activity. It
     * is used for the files directory, string resources and shared preferences.
     */
    private Context context;

    /**
     * Own tasks, keyed by task guid. rewriteFileOf sends tasks with isInc() false to this store's
     * file.
     */
    private HashMap<String, CMTask> taskMap;
    /**
     * Tasks received from bosses (isInc() true), keyed by guid. getTasksByGuid filters them by
     * their boss guid.
     */
    private HashMap<String, CMTask> incomingTaskMap;
    /**
     * Keyed by person guid. A deleted person stays here, marked, until the server confirms the
     * DELETE.
     */
    private HashMap<String, CMPerson> personMap;
    private HashMap<String, CMProject> projectMap;
    private HashMap<String, CMBoss> bossMap;
    private HashMap<String, CMMessage> messageMap;
    private HashMap<String, CMFile> fileMap;
    /**
     * Alarms live in a list, not a map, and are written as a whole by rewriteAlarmsFile.
     */
    private ArrayList<CMAlarm> alarmList;
    /**
     * The last list built by prepareTasksForScreen. It can hold occurrence copies that are in no
     * map, so a guid lookup should check this list before the maps.
     */
    private ArrayList<CMTask> screenTasks = new ArrayList<CMTask>();

    /**
     * The first call creates the instance and reads every store file on the calling thread. Later
     * calls return the same object and ignore rcontext.
     */
    public static CMData getInstance(Context rcontext) {
        // Checked once without the lock so later calls do not synchronize, and again inside the
        // lock so two threads cannot both build an instance.
        if (localInstance == null) {
            synchronized (CMData.class) {
                if (localInstance == null)
                    localInstance = new CMData(rcontext.getApplicationContext());
            }
        }
        return localInstance;
    }

    /**
     * A missing or unreadable file leaves an empty store; errors are only printed.
     */
    private CMData(Context context) {
        // The context has to be set before the reads, because readFile resolves each name against
        // context.getFilesDir().
        this.context = context;
        // The new empty map is what the store gets only when reading fails; otherwise the store is
        // the object read from the file.
        taskMap = (HashMap<String, CMTask>) readFile("tasks.dc", new HashMap<String, CMTask>());
        incomingTaskMap = (HashMap<String, CMTask>) readFile("inc_tasks.dc", new HashMap<String, CMTask>());
        personMap = (HashMap<String, CMPerson>) readFile("persons.dc", new HashMap<String, CMPerson>());
        projectMap = (HashMap<String, CMProject>) readFile("projects.dc", new HashMap<String, CMProject>());
        bossMap = (HashMap<String, CMBoss>) readFile("bosses.dc", new HashMap<String, CMBoss>());
        messageMap = (HashMap<String, CMMessage>) readFile("messages.dc", new HashMap<String, CMMessage>());
        fileMap = (HashMap<String, CMFile>) readFile("files.dc", new HashMap<String, CMFile>());
        // Alarms read back this way have no PendingIntent (see rewriteAlarmsFile).
        alarmList = (ArrayList<CMAlarm>) readFile("alarms.dc", new ArrayList<CMAlarm>());
    }

    /**
     * Returns the single object stored in the file. Any exception, such as a missing file on first
     * start or a class that no longer matches the stream, gives back the supplied empty value
     * instead.
     */
    private Object readFile(String name, Object empty) {
        try {
            FileInputStream fileIn = new FileInputStream(new File(context.getFilesDir(), name));
            ObjectInputStream in = new ObjectInputStream(fileIn);
            Object result = in.readObject();
            in.close();
            fileIn.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return empty;
    }

    /**
     * Replaces the whole file with one serialized object, so the cost grows with the size of the
     * store. A failure is printed and the maps in memory stay as they were.
     */
    private void writeFile(String name, Object data) {
        try {
            FileOutputStream fileOut = new FileOutputStream(new File(context.getFilesDir(), name));
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(data);
            out.close();
            fileOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- stores and files

    public HashMap<String, CMTask> getTaskMap() {
        // Returns the live map, not a copy. Changes made by the caller reach disk only after the
        // caller calls rewriteTasksFile.
        return taskMap;
    }

    public HashMap<String, CMTask> getIncomingTaskMap() {
        return incomingTaskMap;
    }

    public HashMap<String, CMPerson> getPersonMap() {
        return personMap;
    }

    public HashMap<String, CMProject> getProjectMap() {
        return projectMap;
    }

    public HashMap<String, CMBoss> getBossMap() {
        return bossMap;
    }

    public HashMap<String, CMMessage> getMessageMap() {
        return messageMap;
    }

    public ArrayList<CMAlarm> getAlarmList() {
        return alarmList;
    }

    /**
     * Every rewrite*File call serializes the complete store again, including its
     * deleted-but-unconfirmed entries.
     */
    public void rewriteTasksFile() {
        writeFile("tasks.dc", taskMap);
    }

    public void rewriteIncomingTasksFile() {
        writeFile("inc_tasks.dc", incomingTaskMap);
    }

    public void rewritePersonsFile() {
        writeFile("persons.dc", personMap);
    }

    public void rewriteProjectsFile() {
        writeFile("projects.dc", projectMap);
    }

    public void rewriteBossesFile() {
        writeFile("bosses.dc", bossMap);
    }

    public void rewriteMessagesFile() {
        writeFile("messages.dc", messageMap);
    }

    /**
     * CMAlarm's PendingIntent is not Serializable and is left out (transient), so an alarm read
     * back has none.
     */
    public void rewriteAlarmsFile() {
        writeFile("alarms.dc", alarmList);
    }

    private void rewriteFilesFile() {
        writeFile("files.dc", fileMap);
    }

    /**
     * An incoming task goes to inc_tasks.dc and an own task to tasks.dc, so callers do not have to
     * know which map holds it.
     */
    private void rewriteFileOf(CMTask task) {
        if (task.isInc())
            rewriteIncomingTasksFile();
        else
            rewriteTasksFile();
    }

    /**
     * Log out: every store is emptied and written, and the local history is cleared.
     */
    public void deleteLocalData() {
        // The maps are cleared in place, so any caller still holding one sees it empty.
        taskMap.clear();
        incomingTaskMap.clear();
        personMap.clear();
        projectMap.clear();
        bossMap.clear();
        messageMap.clear();
        fileMap.clear();
        alarmList.clear();
        // The screen list is replaced rather than cleared, so a list handed out earlier keeps its
        // contents.
        screenTasks = new ArrayList<CMTask>();
        rewriteTasksFile();
        rewriteIncomingTasksFile();
        rewritePersonsFile();
        rewriteProjectsFile();
        rewriteBossesFile();
        rewriteMessagesFile();
        rewriteFilesFile();
        rewriteAlarmsFile();
        // The history is cleared last, after all stores are written empty.
        CMHistory.getInstance(context).deleteLocal();
    }

    // ---------------------------------------------------------------- screen list

    /**
     * Builds a new screen list for a drawer guid ("0" all, "-1" my, a boss, person or project
     * guid), a day filter (0 all, 1 today, 2 tomorrow) and a search text, sorted by sortTodos.
     * A repeating series is shown as its current occurrence (see occurrenceTime).
     */
    public void prepareTasksForScreen(String guid, int showDay, String search) {
        // Builds local midnight of today. The day offset is then applied from there.
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_YEAR, showDay - 1);
        long from = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        // to is exclusive: a deadline exactly at the next midnight belongs to the next day.
        long to = cal.getTimeInMillis();
        // search must not be null. An empty search keeps every task.
        String word = search.toLowerCase();
        ArrayList<CMTask> list = new ArrayList<CMTask>();
        // A guid that is a key of bossMap switches to boss mode, so callers pass only the guid.
        for (CMTask task : visibleTasks(guid, bossMap.containsKey(guid))) {
            // An undated task has deadline -1, which is below any from, so any day filter drops
            // it.
            if (showDay != 0 && (task.getDeadlineDate() < from || task.getDeadlineDate() >= to))
                continue;
            // The match is case-insensitive and uses the task text only.
            if (word.length() > 0 && !task.getText().toLowerCase().contains(word))
                continue;
            list.add(task);
        }
        // The sorted copy becomes the screen list, and the unsorted list is dropped.
        screenTasks = sortTodos(list);
    }

    /**
     * Replaces the screen list with every shown task, with no day or search filter. A list shown
     * on screen is overwritten as a side effect.
     */
    public void prepareTodosForNotifications() {
        prepareTasksForScreen("0", 0, "");
    }

    public ArrayList<CMTask> getScreenTasks() {
        return screenTasks;
    }

    public void setScreenTasks(ArrayList<CMTask> screenTasks) {
        this.screenTasks = screenTasks;
    }

    /**
     * Linear search, so it also finds occurrence copies that exist only in this list. Returns null
     * when the guid is not on screen.
     */
    public CMTask getScreenTask(String guid) {
        for (CMTask task : screenTasks)
            if (task.getGuid().equals(guid))
                return task;
        return null;
    }

    /**
     * Open tasks first, then done ones (most recently done first). Open tasks: mode 0 by
     * deadline ascending with undated ones last, mode 1 by creation time descending.
     */
    public ArrayList<CMTask> sortTodos(ArrayList<CMTask> tasks) {
        // Sorts a copy, so the caller's list keeps its order.
        ArrayList<CMTask> sorted = new ArrayList<CMTask>(tasks);
        Collections.sort(sorted, new Comparator<CMTask>() {
            @Override
            public int compare(CMTask a, CMTask b) {
                // Open tasks come before done ones, whatever the sort mode.
                if (a.isDone() != b.isDone())
                    return a.isDone() ? 1 : -1;
                // Both tasks are done: the one with the larger done time comes first.
                if (a.isDone())
                    return Long.compare(doneTime(b), doneTime(a));
                // Only in deadline mode, and only when the deadlines differ. Equal deadlines fall
                // through to creation time.
                if (currentSortMode == 0 && a.getDeadlineDate() != b.getDeadlineDate()) {
                    // Deadline -1 means undated. Example: deadlines 5000 and -1 give 1 here, so
                    // the undated task sorts after the dated one even though -1 is the smaller
                    // number.
                    if (a.getDeadlineDate() == -1)
                        return 1;
                    if (b.getDeadlineDate() == -1)
                        return -1;
                    return Long.compare(a.getDeadlineDate(), b.getDeadlineDate());
                }
                // The tie-break in mode 0 and the only key in mode 1: the larger creation time
                // comes first.
                return Long.compare(b.getDateOfCreate(), a.getDateOfCreate());
            }
        });
        return sorted;
    }

    /**
     * Falls back to the update time when a done task has no done date, so it still has a place in
     * the done order.
     */
    private long doneTime(CMTask task) {
        return task.getDoneDate() != -1 ? task.getDoneDate() : task.getDateOfUpdate();
    }

    /**
     * Live stored tasks of a drawer guid, without deleted ones: "0" own and incoming, "-1" own
     * tasks without a person, a boss guid (isBoss) its incoming tasks, otherwise own tasks of
     * that person or project.
     */
    public HashMap<String, CMTask> getTasksByGuid(String guid, boolean isBoss) {
        // Keyed by guid, so a task that matches more than one rule appears once.
        HashMap<String, CMTask> result = new HashMap<String, CMTask>();
        // Incoming tasks are read only in boss mode or for "0". With "0", incoming tasks from
        // every boss are included.
        if (isBoss || "0".equals(guid)) {
            for (CMTask task : incomingTaskMap.values())
                if (task.getDateOfDelete() == -1 && ("0".equals(guid) || guid.equals(task.getBossGuid())))
                    result.put(task.getGuid(), task);
        }
        // Own tasks are skipped in boss mode.
        if (!isBoss) {
            // "-1" matches own tasks whose person guid is "-1". The project test excludes "-1", so
            // tasks without a project are not pulled in as well.
            for (CMTask task : taskMap.values())
                if (task.getDateOfDelete() == -1 && ("0".equals(guid) || guid.equals(task.getPersonGuid())
                        || (!"-1".equals(guid) && guid.equals(task.getProjectGuid()))))
                    result.put(task.getGuid(), task);
        }
        return result;
    }

    /**
     * The tasks a list shows before the day and search filters: not deleted, not pinned out,
     * incoming ones not rejected, each repeating series replaced by its current occurrence.
     */
    private ArrayList<CMTask> visibleTasks(String guid, boolean isBoss) {
        // Computed once per call and shared by every series in the loop.
        HashMap<String, HashSet<Long>> forks = forkTimes();
        ArrayList<CMTask> list = new ArrayList<CMTask>();
        for (CMTask task : getTasksByGuid(guid, isBoss).values()) {
            // Pinned-out tasks, and incoming tasks the user rejected, never reach a list or a
            // count.
            if (task.getPinoutDate() != -1 || (task.isInc() && task.getStatus() == CMTask.STATUS_REJECTED))
                continue;
            // A series is replaced by its current occurrence copy, or left out when occurrenceTime
            // gives -1 (finished, or the cron cannot move on). Tasks split off a series are not
            // series and are listed as they are.
            if (isSeries(task)) {
                long time = occurrenceTime(task, forks);
                if (time != -1)
                    list.add(occurrence(task, time));
            } else {
                list.add(task);
            }
        }
        return list;
    }

    /**
     * Only a top-level repeating task with a deadline is a series, because occurrences are counted
     * from that deadline. A split-off task has a parent guid and is not a series.
     */
    private boolean isSeries(CMTask task) {
        return task.isRepeat() && "-1".equals(task.getParentGuid()) && task.getDeadlineDate() != -1;
    }

    /**
     * Series guid -> the occurrence times that already have a stored task of their own.
     */
    private HashMap<String, HashSet<Long>> forkTimes() {
        // Maps each parent guid to the parent times of stored tasks that carry that parent.
        HashMap<String, HashSet<Long>> forks = new HashMap<String, HashSet<Long>>();
        // Both stores are scanned, and the key is only the parent guid, so forks in either map
        // count against the series.
        ArrayList<CMTask> all = new ArrayList<CMTask>(taskMap.values());
        all.addAll(incomingTaskMap.values());
        for (CMTask task : all) {
            // Tasks with parent "-1" are top-level and are not forks.
            if (!"-1".equals(task.getParentGuid())) {
                if (!forks.containsKey(task.getParentGuid()))
                    forks.put(task.getParentGuid(), new HashSet<Long>());
                // Each fork records the occurrence time it replaced. That time is skipped when the
                // series' current occurrence is computed.
                forks.get(task.getParentGuid()).add(task.getParentTime());
            }
        }
        return forks;
    }

    /**
     * The occurrence a series shows now: the latest one not after now (the first one if that is
     * still ahead), moved on past the times that have their own stored task; -1 when that time
     * is after the series' finish date. Occurrences step from the deadline by the cron fields, as
     * NotificationCreatorService does.
     */
    private long occurrenceTime(CMTask series, HashMap<String, HashSet<Long>> forks) {
        // Every call reads the clock, so the result moves forward as time passes.
        long now = System.currentTimeMillis();
        long finish = series.getFinishDate();
        // The first occurrence is the series deadline.
        long time = series.getDeadlineDate();
        long next = nextTime(series.getCron(), time);
        // Steps forward while the next occurrence is not after now. Example: deadline Monday
        // 09:00, cron "0 0 7 0 0 0" (7 days), now Wednesday of the third week: Monday 1 goes to
        // Monday 2, then to Monday 3, and stops because Monday 4 is after now. next > time ends
        // the loop when nextTime gives -1 or a step that does not move forward.
        while (next > time && next <= now) {
            time = next;
            next = nextTime(series.getCron(), time);
        }
        // null when no fork exists for this series, so the skip loop does not run.
        HashSet<Long> forked = forks.get(series.getGuid());
        // Each pass skips one occurrence that already has its own stored task. In the example, if
        // Monday 3 was forked, Monday 4 is returned even though it is still ahead.
        while (forked != null && forked.contains(time)) {
            next = nextTime(series.getCron(), time);
            // A cron that cannot move forward while the time is still forked would loop forever,
            // so the series shows nothing.
            if (next <= time)
                return -1;
            time = next;
        }
        // A finish date of -1 means the series has no end. Otherwise an occurrence after the
        // finish date hides the series.
        return (finish != -1 && time > finish) ? -1 : time;
    }

    /**
     * Six space-separated steps: minute, hour, day, month, week, year; "*" is 0. -1 when the cron
     * cannot be read.
     */
    private long nextTime(String cron, long time) {
        // Fields are split on single spaces. Fewer than 6 fields make the cron unreadable, and
        // fields after the sixth are ignored.
        String[] steps = cron.split(" ");
        if (steps.length < 6)
            return -1;
        // Positions match the cron fields: minute, hour, day, month, week, year. DAY_OF_YEAR is
        // used for the day step.
        int[] fields = {Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_YEAR, Calendar.MONTH,
                Calendar.WEEK_OF_YEAR, Calendar.YEAR};
        // Each field is added in turn with Calendar.add, which carries over month ends. Example:
        // Jan 31 plus one month gives the last day of February.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(time);
        try {
            for (int i = 0; i < 6; i++)
                cal.add(fields[i], steps[i].equals("*") ? 0 : Integer.valueOf(steps[i]));
        } catch (NumberFormatException e) {
            // Any non-numeric field, such as a list or range, makes the cron unreadable.
            return -1;
        }
        return cal.getTimeInMillis();
    }

    /**
     * A copy of the series for one time. It is not stored; its guid is the same for the same
     * series and time, and it keeps the series' cron so that isRepeat() stays true.
     */
    private CMTask occurrence(CMTask s, long time) {
        // nameUUIDFromBytes gives a fixed, name-based UUID for the same series guid and time text.
        // A rebuilt screen list therefore gives the same occurrence the same guid, and guid
        // lookups on screenTasks still find it.
        String guid = UUID.nameUUIDFromBytes((s.getGuid() + time).getBytes()).toString();
        // The copy has id -1 and no delete date, and uses time as its deadline. Its parent id and
        // guid are the series' own, and its parent time is the occurrence time, so forkTimes lists
        // that time once the copy is stored.
        return new CMTask(-1, guid, s.getDateOfCreate(), s.getDateOfUpdate(), -1, -1, s.getText(), time,
                s.getGmt(), s.isWithTime(), s.getCron(), s.getFinishDate(), s.getPinoutDate(),
                s.getProjectName(), s.getAlarmPreInterval(), s.getDoneDate(), s.getStatus(), s.getState(),
                s.getPersonId(), s.getPersonGuid(), s.getProjectId(), s.getProjectGuid(), s.getId(),
                s.getGuid(), time, s.getBossId(), s.getBossGuid(), s.getUserId(), s.isInc());
    }

    /**
     * Returns null when the chosen map has no such guid.
     */
    public CMTask getTaskByGuid(boolean isInc, String guid) {
        return isInc ? incomingTaskMap.get(guid) : taskMap.get(guid);
    }

    /**
     * Looks only in the map the task itself belongs to. It returns null for a top-level task
     * unless a task is stored under its parent guid.
     */
    public CMTask getParentTask(CMTask task) {
        return getTaskByGuid(task.isInc(), task.getParentGuid());
    }

    /**
     * Scans both stores, so forks of an incoming series are found too.
     */
    public ArrayList<CMTask> getForkedTasks(String seriesGuid) {
        ArrayList<CMTask> result = new ArrayList<CMTask>();
        for (CMTask task : taskMap.values())
            if (seriesGuid.equals(task.getParentGuid()))
                result.add(task);
        for (CMTask task : incomingTaskMap.values())
            if (seriesGuid.equals(task.getParentGuid()))
                result.add(task);
        return result;
    }

    /**
     * An occurrence that is not stored yet becomes a task of its own (cron "-1"), is stored and
     * sent, so that it gets a server id (the chat needs it). Stored tasks are left as they are.
     */
    public void setTaskIndependence(boolean isInc, CMTask task) {
        // Chooses the map by the flag, not by task.isInc().
        HashMap<String, CMTask> map = isInc ? incomingTaskMap : taskMap;
        // Only an occurrence copy qualifies: it is not stored and has a parent. Stored tasks and
        // top-level tasks are skipped.
        if (!map.containsKey(task.getGuid()) && !"-1".equals(task.getParentGuid())) {
            // Cron "-1" ends its repeat. It keeps its parent guid and time, so forkTimes now lists
            // that time and the series moves on to its next occurrence.
            task.setCron("-1");
            map.put(task.getGuid(), task);
            rewriteFileOf(task);
            // Incoming copies go through the boss endpoint and own ones through the task POST.
            // applyReply then stores the server id.
            if (isInc)
                uploadBossTask(task);
            else
                uploadTaskRequest(task);
        }
    }

    // ---------------------------------------------------------------- counts and marks

    public int getOverdueTasksCount(String guid, boolean isBoss) {
        int count = 0;
        long now = System.currentTimeMillis();
        // Counts over visible tasks, so a series counts at most once, through its current
        // occurrence. Undated tasks are never overdue.
        for (CMTask task : visibleTasks(guid, isBoss))
            if (!task.isDone() && task.getDeadlineDate() != -1 && task.getDeadlineDate() < now)
                count++;
        return count;
    }

    public int getUpcomingTasksCount(String guid, boolean isBoss) {
        int count = 0;
        for (CMTask task : visibleTasks(guid, isBoss))
            if (!task.isDone() && task.isUpcoming())
                count++;
        return count;
    }

    /**
     * True when a shown incoming task of the boss is new, updated or reopened.
     */
    public boolean hasNewTasks(String bossGuid) {
        // Stops at the first shown task whose state is not viewed.
        for (CMTask task : visibleTasks(bossGuid, true))
            if (task.getState() != CMTask.STATE_VIEWED)
                return true;
        return false;
    }

    /**
     * True when the assignee has marked a shown task of this person done and the owner has not
     * confirmed it yet.
     */
    public boolean hasDoneTasks(String personGuid) {
        // A done status without a done date is what marks the assignee's report that the owner has
        // not confirmed.
        for (CMTask task : visibleTasks(personGuid, false))
            if (task.getStatus() == CMTask.STATUS_DONE && task.getDoneDate() == -1)
                return true;
        return false;
    }

    /**
     * Scans every message on each call.
     */
    public boolean taskHasUnreadMessages(CMTask task) {
        for (CMMessage message : messageMap.values())
            if (task.getGuid().equals(message.getTodoGuid()) && !message.isRead() && !message.isOut())
                return true;
        return false;
    }

    /**
     * Unread received messages on own tasks assigned to this person.
     */
    public ArrayList<CMMessage> getUnreadMessagesByPersonGuid(String personGuid) {
        // Only tasks in taskMap are checked. Messages on incoming tasks, and on occurrence copies
        // that are not stored, are not counted.
        ArrayList<CMMessage> result = new ArrayList<CMMessage>();
        for (CMMessage message : messageMap.values()) {
            CMTask task = taskMap.get(message.getTodoGuid());
            if (task != null && personGuid.equals(task.getPersonGuid()) && !message.isRead() && !message.isOut())
                result.add(message);
        }
        return result;
    }

    /**
     * A new list of the task's messages, oldest first; the server gives whole seconds, so
     * messages of the same second keep the order of their server ids.
     */
    public ArrayList<CMMessage> getMessagesByTaskGuid(String todoGuid) {
        // Oldest first. Example: two messages both at 12000 ms with ids 7 and 5 come out as 5,
        // then 7.
        ArrayList<CMMessage> result = new ArrayList<CMMessage>();
        for (CMMessage message : messageMap.values())
            if (todoGuid.equals(message.getTodoGuid()))
                result.add(message);
        Collections.sort(result, new Comparator<CMMessage>() {
            @Override
            public int compare(CMMessage a, CMMessage b) {
                int byTime = Long.compare(a.getDateOfCreate(), b.getDateOfCreate());
                return byTime != 0 ? byTime : Integer.compare(a.getId(), b.getId());
            }
        });
        return result;
    }

    /**
     * Computed from the current data on every call, newest first: incoming tasks that are new
     * (NEW_TASK) or updated/reopened (CHANGE_TASK), own tasks done by their person and not yet
     * confirmed (DONE_TASK), and tasks with unread received messages (CHAT_MESSAGE, one per
     * task). For a repeating series the notification names the series and its current
     * occurrence time.
     */
    public ArrayList<CMNotification> getNotificationList() {
        // Holds each notification's sort time beside it for the final ordering.
        final HashMap<CMNotification, Long> times = new HashMap<CMNotification, Long>();
        // Computed once for all the series checked in the first loop.
        HashMap<String, HashSet<Long>> forks = forkTimes();
        for (CMTask task : incomingTaskMap.values()) {
            // Viewed, deleted, pinned-out and rejected incoming tasks give no notification.
            if (task.getState() == CMTask.STATE_VIEWED || task.getDateOfDelete() != -1
                    || task.getPinoutDate() != -1 || task.getStatus() == CMTask.STATUS_REJECTED)
                continue;
            long parentTime = -1;
            String parentGuid = task.getParentGuid();
            // For a series, the notification carries the series' own guid as parent and the
            // current occurrence as parent time. Other tasks keep their own parent guid and -1.
            if (isSeries(task)) {
                parentTime = occurrenceTime(task, forks);
                parentGuid = task.getGuid();
                // A finished series, or one whose cron cannot move on, gives no notification.
                if (parentTime == -1)
                    continue;
            }
            // A boss missing from the map gives an empty title rather than skipping the
            // notification.
            CMBoss boss = bossMap.get(task.getBossGuid());
            times.put(new CMNotification(task.getState() == CMTask.STATE_NEW ? CMNotification.NEW_TASK : CMNotification.CHANGE_TASK,
                    boss == null ? "" : boss.getTitle(), Functions.formTaskDateText(task.getDateOfUpdate(), true, context),
                    task.getGuid(), true, task.getBossGuid(), parentGuid, parentTime), task.getDateOfUpdate());
        }
        for (CMTask task : taskMap.values()) {
            // Unconfirmed done reports on own tasks, excluding deleted and pinned-out ones.
            if (task.getStatus() == CMTask.STATUS_DONE && task.getDoneDate() == -1 && task.getDateOfDelete() == -1
                    && task.getPinoutDate() == -1) {
                CMPerson person = personMap.get(task.getPersonGuid());
                times.put(new CMNotification(CMNotification.DONE_TASK, person == null ? "" : person.getText(),
                        Functions.formTaskDateText(task.getDateOfUpdate(), true, context), task.getGuid(), false,
                        task.getPersonGuid(), task.getParentGuid(), -1), task.getDateOfUpdate());
            }
        }
        // Keeps only the newest unread received message per task guid. Example: unread messages at
        // 10 s and 20 s keep the 20 s one.
        HashMap<String, CMMessage> lastUnread = new HashMap<String, CMMessage>();
        for (CMMessage message : messageMap.values()) {
            CMMessage last = lastUnread.get(message.getTodoGuid());
            if (!message.isRead() && !message.isOut() && (last == null || last.getDateOfCreate() < message.getDateOfCreate()))
                lastUnread.put(message.getTodoGuid(), message);
        }
        for (CMMessage message : lastUnread.values()) {
            // A guid found in incomingTaskMap is treated as incoming; any other guid is looked up
            // in taskMap.
            boolean isInc = incomingTaskMap.containsKey(message.getTodoGuid());
            CMTask task = getTaskByGuid(isInc, message.getTodoGuid());
            // A message whose task is not stored in either map is skipped.
            if (task == null)
                continue;
            String chatGuid = isInc ? task.getBossGuid() : task.getPersonGuid();
            // Chat notifications need the boss or person to exist. An own task whose person guid
            // is not in personMap gives none.
            if (!(isInc ? bossMap.containsKey(chatGuid) : personMap.containsKey(chatGuid)))
                continue;
            times.put(new CMNotification(CMNotification.CHAT_MESSAGE, message.getSenderName(),
                    Functions.formTaskDateText(message.getDateOfCreate(), true, context), task.getGuid(), isInc,
                    chatGuid, task.getParentGuid(), -1), message.getDateOfCreate());
        }
        // The notifications sorted newest first by the time saved with each one.
        ArrayList<CMNotification> result = new ArrayList<CMNotification>(times.keySet());
        Collections.sort(result, new Comparator<CMNotification>() {
            @Override
            public int compare(CMNotification a, CMNotification b) {
                return Long.compare(times.get(b), times.get(a));
            }
        });
        return result;
    }

    // ---------------------------------------------------------------- files

    /**
     * A new list of the task's files that are not deleted, oldest first. An occurrence of a
     * series shows the series' files.
     */
    public ArrayList<CMFile> getFilesToDisplay(CMTask task) {
        // A new list of the task's own files plus, for a repeating task, the files attached to its
        // parent guid.
        ArrayList<CMFile> result = new ArrayList<CMFile>();
        for (CMFile file : fileMap.values())
            if (file.getDateOfDelete() == -1 && (task.getGuid().equals(file.getTodoGuid())
                    || (task.isRepeat() && task.getParentGuid().equals(file.getTodoGuid()))))
                result.add(file);
        Collections.sort(result, new Comparator<CMFile>() {
            @Override
            public int compare(CMFile a, CMFile b) {
                return Long.compare(a.getDateOfCreate(), b.getDateOfCreate());
            }
        });
        return result;
    }

    public boolean isTaskHaveFiles(String taskGuid, boolean isInc) {
        // The screen list is checked first, because occurrence copies exist only there. The stored
        // task is the fallback.
        CMTask task = getScreenTask(taskGuid);
        if (task == null)
            task = getTaskByGuid(isInc, taskGuid);
        if (task == null)
            return false;
        return getFilesToDisplay(task).size() > 0;
    }

    // ---------------------------------------------------------------- names and drawer lists

    public ArrayList<CMBoss> getSortedBosses() {
        // Bosses marked deleted are left out. The rest are ordered by ascending priority.
        ArrayList<CMBoss> result = new ArrayList<CMBoss>();
        for (CMBoss boss : bossMap.values())
            if (boss.getIsDeleted() == 0)
                result.add(boss);
        Collections.sort(result, new Comparator<CMBoss>() {
            @Override
            public int compare(CMBoss a, CMBoss b) {
                return Double.compare(a.getPriority(), b.getPriority());
            }
        });
        return result;
    }

    public ArrayList<CMPerson> getSortedPersons() {
        ArrayList<CMPerson> result = new ArrayList<CMPerson>();
        for (CMPerson person : personMap.values())
            if (person.getDateOfDelete() == -1)
                result.add(person);
        Collections.sort(result, new Comparator<CMPerson>() {
            @Override
            public int compare(CMPerson a, CMPerson b) {
                return Double.compare(a.getPriority(), b.getPriority());
            }
        });
        return result;
    }

    public ArrayList<CMProject> getSortedProjects() {
        ArrayList<CMProject> result = new ArrayList<CMProject>();
        for (CMProject project : projectMap.values())
            if (project.getDateOfDelete() == -1)
                result.add(project);
        Collections.sort(result, new Comparator<CMProject>() {
            @Override
            public int compare(CMProject a, CMProject b) {
                return Double.compare(a.getPriority(), b.getPriority());
            }
        });
        return result;
    }

    public String[] getPersonNamesFromSortedPersons() {
        // Names in drawer order: index i matches getSortedPersons().get(i) as long as the store
        // has not changed in between.
        ArrayList<CMPerson> persons = getSortedPersons();
        String[] names = new String[persons.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = persons.get(i).getText();
        return names;
    }

    public String[] getProjectNamesFromSortedProjects() {
        ArrayList<CMProject> projects = getSortedProjects();
        String[] names = new String[projects.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = projects.get(i).getText();
        return names;
    }

    public CMPerson getPersonByGuid(String guid) {
        return personMap.get(guid);
    }

    /**
     * Guid of the first person (not deleted) with exactly this name, "-1" if none.
     */
    public String getGuidByPersonName(String name) {
        // An exact, case-sensitive match. With duplicate names the one with the lower priority
        // wins, and deleted persons never match.
        for (CMPerson person : getSortedPersons())
            if (person.getText().equals(name))
                return person.getGuid();
        return "-1";
    }

    private String getGuidByProjectName(String name) {
        for (CMProject project : getSortedProjects())
            if (project.getText().equals(name))
                return project.getGuid();
        return "-1";
    }

    public String getProjectNameByGuid(String guid) {
        CMProject project = projectMap.get(guid);
        return project == null ? "" : project.getText();
    }

    public String getNameByGuid(String guid) {
        // Persons are checked first, then projects, then bosses. The first map holding the guid
        // gives the name.
        if (personMap.containsKey(guid))
            return personMap.get(guid).getText();
        if (projectMap.containsKey(guid))
            return projectMap.get(guid).getText();
        if (bossMap.containsKey(guid))
            return bossMap.get(guid).getTitle();
        return "";
    }

    public boolean isBossExistInBossMap(String guid) {
        return bossMap.containsKey(guid);
    }

    /**
     * JSON array text of {email, count, activated}: the assignee's addresses this boss sent to.
     */
    public String getBossInfo(String bossGuid) {
        CMBoss boss = bossMap.get(bossGuid);
        // A missing boss or one with no incoming data gives an empty JSON array.
        return (boss == null || boss.getIncoming() == null) ? "[]" : boss.getIncoming();
    }

    public boolean hasNotActivatedEmails(String bossGuid) {
        try {
            // Malformed text is printed and counts as false.
            JSONArray array = new JSONArray(getBossInfo(bossGuid));
            for (int i = 0; i < array.length(); i++)
                if (array.getJSONObject(i).getInt("count") > 0 && array.getJSONObject(i).getInt("activated") == 0)
                    return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    // ---------------------------------------------------------------- persons, projects, bosses

    /**
     * A new person after the last one (priority max + 1), with history, file and request. Blank
     * names are ignored.
     */
    public void createPerson(String name) {
        // A blank name does nothing. Any other name is stored trimmed.
        if (name.trim().length() == 0)
            return;
        // New priority is the highest live priority plus 1, with a minimum of 1. Example:
        // priorities 1 and 2.5 give 3.5, and an empty store gives 1. Deleted persons are not
        // counted.
        double priority = 1;
        for (CMPerson person : getSortedPersons())
            priority = Math.max(priority, person.getPriority() + 1);
        CMPerson person = new CMPerson(name.trim(), priority);
        personMap.put(person.getGuid(), person);
        // The history entry is written before the persons file.
        CMHistory.getInstance(context).createPersonHistory(person);
        CMHistory.getInstance(context).rewriteHistoryFile();
        rewritePersonsFile();
        // The POST reply reaches applyReply, which stores the server id and the chatable flag.
        if (canSend())
            new RequestClient(true, context.getString(R.string.path_person), personParams(person),
                    replyHandler("person"), context).post();
    }

    public void createProject(String name) {
        if (name.trim().length() == 0)
            return;
        // Same rule as persons: highest live project priority plus 1, at least 1.
        double priority = 1;
        for (CMProject project : getSortedProjects())
            priority = Math.max(priority, project.getPriority() + 1);
        CMProject project = new CMProject(name.trim(), priority);
        projectMap.put(project.getGuid(), project);
        CMHistory.getInstance(context).createProjectHistory(project);
        CMHistory.getInstance(context).rewriteHistoryFile();
        rewriteProjectsFile();
        if (canSend())
            new RequestClient(true, context.getString(R.string.path_project), projectParams(project),
                    replyHandler("project"), context).post();
    }

    /**
     * True when a person with this name already exists; otherwise it is created.
     */
    public boolean addPerson(String name) {
        // The name is trimmed for the lookup, so "Ann " finds "Ann". createPerson trims it again.
        if (!"-1".equals(getGuidByPersonName(name.trim())))
            return true;
        createPerson(name);
        return false;
    }

    public boolean addProject(String name) {
        if (!"-1".equals(getGuidByProjectName(name.trim())))
            return true;
        createProject(name);
        return false;
    }

    public void updatePerson(String guid, String name, double priority, String contacts, boolean chatable) {
        // The guid must be in personMap; history and the setters use the object without a null
        // check.
        CMPerson person = personMap.get(guid);
        // History is written before the setters so it still sees the old name.
        CMHistory.getInstance(context).updatePersonHistory(person, name);
        CMHistory.getInstance(context).rewriteHistoryFile();
        // Priority, contacts and chatable are applied without history entries.
        person.setText(name);
        person.setPriority(priority);
        person.setContacts(contacts);
        person.setChatable(chatable);
        person.updateDateOfUpdate();
        rewritePersonsFile();
        editPersonRequest(person);
    }

    public void updateProject(String guid, String name, double priority) {
        // Same precondition as updatePerson: the guid must be stored, and history runs before the
        // name changes.
        CMProject project = projectMap.get(guid);
        CMHistory.getInstance(context).updateProjectHistory(project, name);
        CMHistory.getInstance(context).rewriteHistoryFile();
        project.setText(name);
        project.setPriority(priority);
        project.updateDateOfUpdate();
        rewriteProjectsFile();
        if (canSend())
            new RequestClient(true, url(R.string.path_project, guid), projectParams(project),
                    replyHandler("project"), context).put();
    }

    public void updateBoss(String guid, String title, double priority) {
        // The guid must be stored. Unlike persons and projects, boss changes write no history.
        CMBoss boss = bossMap.get(guid);
        boss.setTitle(title);
        boss.setPriority(priority);
        boss.setDateOfUpdate(System.currentTimeMillis());
        rewriteBossesFile();
        if (canSend()) {
            RequestParams params = new RequestParams();
            params.put("title", title);
            // Numbers are sent as text form fields; updated_at is in milliseconds.
            params.put("priority", String.valueOf(priority));
            params.put("updated_at", String.valueOf(boss.getDateOfUpdate()));
            new RequestClient(true, url(R.string.path_boss, guid), params, replyHandler("boss"), context).put();
        }
    }

    /**
     * PUT of the whole person (the server creates it if it does not know the guid).
     */
    public void editPersonRequest(CMPerson person) {
        // The update time moves even when nothing is sent, so the next sync carries the newer
        // time.
        person.updateDateOfUpdate();
        if (canSend())
            new RequestClient(true, url(R.string.path_person, person.getGuid()), personParams(person),
                    replyHandler("person"), context).put();
    }

    /**
     * Soft delete and DELETE request; the person leaves the map when the server confirms, or at
     * once when it never reached the server or nothing can be sent.
     */
    public void deletePerson(String guid) {
        // An unknown guid does nothing.
        CMPerson person = personMap.get(guid);
        if (person == null)
            return;
        // The person is marked deleted first, so getSortedPersons and name lookups drop it at
        // once.
        person.delete();
        person.updateDateOfUpdate();
        if (canSend())
            new RequestClient(true, url(R.string.path_person, guid), new RequestParams(),
                    removeHandler(personMap, guid), context).delete();
        // An id of -1 means applyReply never stored a server id. Such a person leaves the map now,
        // although a DELETE is still sent when sending is possible. A person with an id stays
        // marked until removeHandler confirms.
        if (!canSend() || person.getId() == -1)
            personMap.remove(guid);
        // The file is written in either case, with the entry either marked or gone.
        rewritePersonsFile();
    }

    public void deleteProject(String guid) {
        CMProject project = projectMap.get(guid);
        if (project == null)
            return;
        project.delete();
        project.updateDateOfUpdate();
        if (canSend())
            new RequestClient(true, url(R.string.path_project, guid), new RequestParams(),
                    removeHandler(projectMap, guid), context).delete();
        if (!canSend() || project.getId() == -1)
            projectMap.remove(guid);
        rewriteProjectsFile();
    }

    /**
     * The person's tasks move to "My" (no person) and are sent as edits, then the person is
     * deleted.
     */
    public void deletePersonAndSaveTasksToMy(String guid) {
        // Tasks matched through a project with this guid are also returned, so the check below
        // keeps only tasks assigned to the person.
        for (CMTask task : getTasksByGuid(guid, false).values()) {
            if (guid.equals(task.getPersonGuid())) {
                task.setPersonGuid("-1");
                task.setPersonId(-1);
                task.updateDateOfUpdate();
                // Each task is written and sent on its own before the person is deleted.
                editTaskRequest(task);
            }
        }
        rewriteTasksFile();
        deletePerson(guid);
    }

    public void deleteProjectAndClearTasksProjects(String guid) {
        // As for persons, only tasks whose project is this guid are changed.
        for (CMTask task : getTasksByGuid(guid, false).values()) {
            if (guid.equals(task.getProjectGuid())) {
                task.setProjectGuid("-1");
                task.setProjectId(-1);
                task.updateDateOfUpdate();
                editTaskRequest(task);
            }
        }
        rewriteTasksFile();
        deleteProject(guid);
    }

    /**
     * The caller has already rejected the boss's incoming tasks. The boss is marked deleted and
     * leaves the map when the server confirms (at once when nothing can be sent).
     */
    public void deleteBossByGuid(String guid) {
        // An unknown guid does nothing.
        CMBoss boss = bossMap.get(guid);
        if (boss == null)
            return;
        // There is no server-id check here: a boss leaves the map at once only when nothing can be
        // sent.
        boss.setIsDeleted(1);
        boss.setDateOfUpdate(System.currentTimeMillis());
        if (canSend())
            new RequestClient(true, url(R.string.path_boss, guid), new RequestParams(),
                    removeHandler(bossMap, guid), context).delete();
        else
            bossMap.remove(guid);
        rewriteBossesFile();
    }

    // ---------------------------------------------------------------- task save and requests

    /**
     * Saves a created or edited task: resolves (or creates) the person and project by name,
     * writes history, applies the values, stores the task (an occurrence becomes a task of its
     * own), stores and sends the added and removed files, sends the task (create or edit) and
     * reports to callback. handler, when given, also gets the server's reply. When nothing can be
     * sent the callback reports success after the local save.
     */
    public void saveTask(boolean createTask, CMTask task, String text, long doneDate, long deadlineDate,
                         boolean withTime, int alarmPreInterval, String cron, String personName,
                         String projectName, int status, int state, final AsyncHttpResponseHandler handler,
                         ArrayList<CMFile> oldFiles, ArrayList<CMFile> currentFiles,
                         final OnTaskSavedInCMData callback, final boolean sendingTask) {
        // Both names must be non-null. A name made only of spaces counts as none.
        personName = personName.trim();
        projectName = projectName.trim();
        String personGuid = "-1";
        if (personName.length() > 0) {
            // An unknown name creates the person, sending a request when possible. The second
            // lookup then finds it, because createPerson stores the same trimmed name.
            if ("-1".equals(getGuidByPersonName(personName)))
                createPerson(personName);
            personGuid = getGuidByPersonName(personName);
        }
        String projectGuid = "-1";
        if (projectName.length() > 0) {
            if ("-1".equals(getGuidByProjectName(projectName)))
                createProject(projectName);
            projectGuid = getGuidByProjectName(projectName);
        }
        // An edit of an occurrence copy that is not in taskMap but has a parent becomes a new own
        // task with cron "-1", which is POSTed instead of PUT.
        boolean fork = !createTask && !taskMap.containsKey(task.getGuid()) && !"-1".equals(task.getParentGuid());
        if (!createTask) {
            // Old names are read before the setters run, so the history can compare old with new.
            CMPerson oldPerson = personMap.get(task.getPersonGuid());
            CMProject oldProject = projectMap.get(task.getProjectGuid());
            CMHistory.getInstance(context).changeTaskHistory(task, oldPerson == null ? "" : oldPerson.getText(), personName,
                    oldProject == null ? "" : oldProject.getText(), projectName, text, doneDate, status, deadlineDate, false);
        }
        task.setText(text);
        task.setDoneDate(doneDate);
        task.setDeadlineDate(deadlineDate);
        task.setWithTime(withTime);
        task.setAlarmPreInterval(alarmPreInterval);
        task.setCron(fork ? "-1" : cron);
        task.setPersonGuid(personGuid);
        // The lookup cannot miss because the guid came from the name lookup above. The id is -1
        // while the server has not yet answered the person's creation.
        task.setPersonId("-1".equals(personGuid) ? -1 : personMap.get(personGuid).getId());
        task.setProjectGuid(projectGuid);
        task.setProjectId("-1".equals(projectGuid) ? -1 : projectMap.get(projectGuid).getId());
        task.setStatus(status);
        task.setState(state);
        task.updateDateOfUpdate();
        // Stores new, edited and forked tasks alike; a put with an existing guid replaces the
        // entry.
        taskMap.put(task.getGuid(), task);
        rewriteTasksFile();
        // For a new task the history is written after it is stored.
        if (createTask)
            CMHistory.getInstance(context).createTaskHistory(task, personName, projectName, false);

        // Files are compared by guid. Example: old {A, B} and current {B, C}: C is attached and
        // uploaded, A is deleted, and B is left alone.
        HashSet<String> oldGuids = new HashSet<String>();
        for (CMFile file : oldFiles)
            oldGuids.add(file.getGuid());
        HashSet<String> currentGuids = new HashSet<String>();
        for (CMFile file : currentFiles) {
            currentGuids.add(file.getGuid());
            if (!oldGuids.contains(file.getGuid())) {
                // A new file is tied to this task's guid before it is stored and uploaded.
                file.setTodoGuid(task.getGuid());
                fileMap.put(file.getGuid(), file);
                uploadFile(file, task);
            }
        }
        for (CMFile file : oldFiles) {
            if (!currentGuids.contains(file.getGuid())) {
                // A removed file is marked deleted. It leaves the map when the server confirms, or
                // at once when nothing can be sent.
                file.delete();
                if (canSend())
                    new RequestClient(true, url(R.string.path_file, file.getGuid()), new RequestParams(),
                            removeHandler(fileMap, file.getGuid()), context).delete();
                else
                    fileMap.remove(file.getGuid());
            }
        }
        rewriteFilesFile();

        // With no sending allowed, the local save counts as success and no request is made for the
        // task.
        if (!canSend()) {
            callback.onTaskSavedSuccessfully(sendingTask);
            return;
        }
        AsyncHttpResponseHandler saveHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The reply is applied before the caller's handler runs, so that handler already
                // sees the server id on the task.
                applyReply("todo", responseBody);
                if (handler != null)
                    handler.onSuccess(statusCode, headers, responseBody);
                callback.onTaskSavedSuccessfully(sendingTask);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (handler != null)
                    handler.onFailure(statusCode, headers, responseBody, error);
                callback.onTaskSavedUnsuccessfully(sendingTask);
            }
        };
        // New tasks and forks are POSTed; stored tasks are PUT to their own guid's path.
        if (createTask || fork)
            new RequestClient(true, context.getString(R.string.path_task), taskParams(task), saveHandler, context).post();
        else
            new RequestClient(true, url(R.string.path_task, task.getGuid()), taskParams(task), saveHandler, context).put();
    }

    /**
     * Does nothing when sending is not allowed; the file stays in the map without a server id.
     */
    private void uploadFile(CMFile file, CMTask task) {
        if (!canSend())
            return;
        RequestParams params = new RequestParams();
        try {
            // The file's content must already be in files/<guid> under the app files directory.
            // Without it the upload is dropped and the error printed.
            params.put("file", new File(context.getFilesDir(), "files/" + file.getGuid()));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        params.put("guid", file.getGuid());
        params.put("todo_guid", file.getTodoGuid());
        params.put("todo_id", String.valueOf(task.getId()));
        params.put("type", String.valueOf(file.getType()));
        params.put("name", file.getText());
        params.put("created_at", String.valueOf(file.getDateOfCreate()));
        new RequestClient(true, context.getString(R.string.path_file), params, replyHandler("file"), context).post();
    }

    /**
     * Reads the reply to a sent task, stores the server id and status on the task and returns
     * that status; -1 when the reply cannot be read.
     */
    public int getSendedTaskFromServerResponse(byte[] body) {
        return applyReply("todo", body);
    }

    /**
     * POST of an own task (an occurrence made independent, or one that never reached the
     * server). Returns -1 when nothing can be sent.
     */
    public int uploadTaskRequest(CMTask task) {
        // The update time moves even when nothing is sent.
        task.updateDateOfUpdate();
        if (!canSend())
            return -1;
        new RequestClient(true, context.getString(R.string.path_task), taskParams(task), replyHandler("todo"), context).post();
        return 0;
    }

    /**
     * PUT of an own or incoming task; the task's file is written. An occurrence that is not
     * stored stands for its series here: its read state goes to the series, which is sent.
     * Returns -1 when nothing can be sent.
     */
    public int editTaskRequest(CMTask task) {
        HashMap<String, CMTask> map = task.isInc() ? incomingTaskMap : taskMap;
        // An occurrence copy that is not stored but whose series is stored stands for that series:
        // its state is copied onto the series, and the series is what gets sent.
        if (!map.containsKey(task.getGuid()) && map.containsKey(task.getParentGuid())) {
            map.get(task.getParentGuid()).setState(task.getState());
            task = map.get(task.getParentGuid());
        }
        task.updateDateOfUpdate();
        // Written before the send check, so the local change is kept when offline.
        rewriteFileOf(task);
        if (!canSend())
            return -1;
        new RequestClient(true, url(R.string.path_task, task.getGuid()), taskParams(task), replyHandler("todo"), context).put();
        return 0;
    }

    /**
     * The caller has already marked the task deleted. The task leaves the map when the server
     * confirms, or at once when it never reached the server or nothing can be sent.
     */
    public void deleteTaskRequest(CMTask task) {
        // The DELETE goes out whenever possible. The entry stays until removeHandler confirms,
        // unless it never had a server id or nothing can be sent.
        if (canSend())
            new RequestClient(true, url(R.string.path_task, task.getGuid()), new RequestParams(),
                    removeHandler(taskMap, task.getGuid()), context).delete();
        if (!canSend() || task.getId() == -1)
            taskMap.remove(task.getGuid());
    }

    /**
     * The assignee's own stored copy of one occurrence of an incoming series (or a task split off
     * it) is created in the boss's space.
     */
    public void uploadBossTask(CMTask task) {
        // Does nothing except move the update time when sending is not allowed. The reply stores
        // the id through applyReply.
        task.updateDateOfUpdate();
        if (canSend())
            new RequestClient(true, context.getString(R.string.path_create_boss_todo), taskParams(task),
                    replyHandler("todo"), context).post();
    }

    /**
     * "Delete future" of an incoming series: the split-off child (already stored, parent "-1")
     * is created in the boss's space like uploadBossTask; the caller then sends the series' new
     * finish date.
     */
    public void createNewBossTask(CMTask child, CMTask parentSeries) {
        uploadBossTask(child);
    }

    // ---------------------------------------------------------------- sync

    /**
     * POST of every local task, person, project, incoming task and boss; the caller's handler
     * gets the reply and hands its body to newSynchronizeData. When nothing can be sent the
     * handler gets a failure without a request.
     */
    public void syncData(AsyncHttpResponseHandler handler) {
        // The handler gets status 0 and no body without any request being made.
        if (!canSend()) {
            handler.sendFailureMessage(0, null, null, new Exception("all features are not available"));
            return;
        }
        // The five data fields are put only after all arrays are built. A JSON error while
        // building any of them leaves all five out, and the request still goes.
        RequestParams params = new RequestParams();
        try {
            JSONArray todos = new JSONArray();
            for (CMTask task : taskMap.values())
                todos.put(taskJson(task));
            JSONArray incoming = new JSONArray();
            for (CMTask task : incomingTaskMap.values())
                incoming.put(taskJson(task));
            JSONArray persons = new JSONArray();
            for (CMPerson person : personMap.values())
                persons.put(personJson(person));
            JSONArray projects = new JSONArray();
            for (CMProject project : projectMap.values())
                projects.put(projectJson(project));
            JSONArray bosses = new JSONArray();
            for (CMBoss boss : bossMap.values()) {
                JSONObject o = new JSONObject();
                o.put("id", boss.getId());
                o.put("guid", boss.getGuid());
                o.put("title", boss.getTitle());
                o.put("priority", boss.getPriority());
                o.put("is_deleted", boss.getIsDeleted());
                o.put("updated_at", boss.getDateOfUpdate());
                bosses.put(o);
            }
            params.put("todos", todos.toString());
            params.put("incoming", incoming.toString());
            params.put("persons", persons.toString());
            params.put("projects", projects.toString());
            params.put("bosses", bosses.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The user's name is sent only when the name_edit flag is set in the package-named
        // preferences.
        if (context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("name_edit", false))
            params.put("first_name", User.getInstance(context).getName());
        new RequestClient(true, context.getString(R.string.path_get_all_data), params, handler, context).post();
    }

    /**
     * Applies a sync reply: every object replaces the local one with the same guid, deleted ones
     * are removed, local objects the reply does not name are kept; messages keep a local read
     * mark; the user's name, e-mails and account are set. All files are written.
     */
    public void newSynchronizeData(String json) {
        try {
            // The reply must have a data object; otherwise the error is printed and nothing is
            // merged, though every file is still written.
            JSONObject data = new JSONObject(json).getJSONObject("data");
            // Each array is optional; a missing key skips that store.
            JSONArray array = data.optJSONArray("todos");
            for (int i = 0; array != null && i < array.length(); i++)
                putOrRemove(taskMap, taskFromJson(array.getJSONObject(i), false));
            array = data.optJSONArray("incoming");
            for (int i = 0; array != null && i < array.length(); i++)
                putOrRemove(incomingTaskMap, taskFromJson(array.getJSONObject(i), true));
            array = data.optJSONArray("persons");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Each object needs a guid; other fields fall back to -1, empty text or priority 1
                // when absent.
                CMPerson person = new CMPerson(o.optInt("id", -1), o.getString("guid"), o.optLong("created_at", -1),
                        o.optLong("updated_at", -1), o.optLong("deleted_at", -1), System.currentTimeMillis(),
                        o.optString("name", ""), text(o, "contacts"), o.optDouble("priority", 1), o.optInt("chatable", 0) == 1);
                if (person.getDateOfDelete() == -1)
                    personMap.put(person.getGuid(), person);
                else
                    personMap.remove(person.getGuid());
            }
            array = data.optJSONArray("projects");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CMProject project = new CMProject(o.optInt("id", -1), o.getString("guid"), o.optLong("created_at", -1),
                        o.optLong("updated_at", -1), o.optLong("deleted_at", -1), System.currentTimeMillis(),
                        o.optString("name", ""), o.optDouble("priority", 1));
                if (project.getDateOfDelete() == -1)
                    projectMap.put(project.getGuid(), project);
                else
                    projectMap.remove(project.getGuid());
            }
            array = data.optJSONArray("bosses");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // is_deleted 0 keeps the boss; any other value removes it.
                CMBoss boss = new CMBoss(o.optString("title", ""), o.optInt("id", -1), o.optInt("user_id", -1),
                        o.optInt("owner_id", -1), o.optInt("person_id", -1), o.getString("guid"), o.optDouble("priority", 1),
                        o.optLong("created_at", -1), o.optLong("updated_at", -1), System.currentTimeMillis(),
                        o.optInt("is_deleted", 0), text(o, "incoming"), text(o, "contacts"));
                if (boss.getIsDeleted() == 0)
                    bossMap.put(boss.getGuid(), boss);
                else
                    bossMap.remove(boss.getGuid());
            }
            array = data.optJSONArray("files");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // A file without a type is taken as an image.
                CMFile file = new CMFile(o.optInt("id", -1), o.getString("guid"), o.optLong("created_at", -1),
                        o.optLong("updated_at", -1), o.optLong("deleted_at", -1), System.currentTimeMillis(),
                        o.optString("name", ""), o.optString("file_name", ""), o.optInt("parent_id", -1),
                        o.optString("parent_guid", "-1"), o.optString("path", ""), o.optString("todo_guid", "-1"),
                        o.optInt("todo_id", -1), o.optInt("type", CMFile.TYPE_IMAGE));
                if (file.getDateOfDelete() == -1)
                    fileMap.put(file.getGuid(), file);
                else
                    fileMap.remove(file.getGuid());
            }
            array = data.optJSONArray("messages");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Every key here is required. A message missing one stops the merge of the rest of
                // the reply, including the user part, while everything merged before it stays.
                CMMessage message = new CMMessage(o.getInt("id"), o.getString("guid"), o.getLong("created_at") * 1000,
                        o.getInt("is_out") == 1, o.getInt("unread") == 0, o.getString("sender_guid"),
                        o.getString("sender_name"), o.getString("sender_type"), CMMessage.STATUS_SEND,
                        o.getString("text"), o.getString("todo_guid"), o.getInt("todo_id"), o.getInt("sender_id"));
                CMMessage local = messageMap.get(message.getGuid());
                // A message read locally stays read even when the server still reports it unread.
                if (local != null && local.isRead())
                    message.setRead(true);
                messageMap.put(message.getGuid(), message);
            }
            JSONObject user = data.optJSONObject("user");
            if (user != null) {
                User u = User.getInstance(context);
                // A JSON null name becomes empty text; a missing key leaves the name unchanged.
                if (user.has("first_name"))
                    u.setName(user.isNull("first_name") ? "" : user.getString("first_name"));
                if (user.optJSONArray("emails") != null)
                    u.setEmails(user.getJSONArray("emails").toString());
                JSONObject account = user.optJSONObject("account");
                if (account != null) {
                    u.setAccountType(account.getString("type_name"));
                    // The server gives seconds, stored as milliseconds.
                    u.setUntilDate(account.getLong("until_date") * 1000);
                    u.setType(account.getInt("type"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The files are written after the try, so partial merges are kept on disk too. The alarms
        // file is not written here.
        rewriteTasksFile();
        rewriteIncomingTasksFile();
        rewritePersonsFile();
        rewriteProjectsFile();
        rewriteBossesFile();
        rewriteFilesFile();
        rewriteMessagesFile();
    }

    /**
     * A task with a delete date is removed by guid instead of stored, so deletes made elsewhere
     * reach this device.
     */
    private void putOrRemove(HashMap<String, CMTask> map, CMTask task) {
        if (task.getDateOfDelete() == -1)
            map.put(task.getGuid(), task);
        else
            map.remove(task.getGuid());
    }

    /**
     * A value that may come as a JSON array/object or as its text; "[]" when absent.
     */
    private String text(JSONObject o, String key) {
        // isNull is true both for a missing key and for JSON null. An array or object is kept as
        // its JSON text.
        return o.isNull(key) ? "[]" : o.opt(key).toString();
    }

    // ---------------------------------------------------------------- wire format

    private boolean canSend() {
        // Checked again on each call, so a change of the user's account takes effect at once.
        return User.getInstance(context).allFeaturesAvailable();
    }

    private String url(int pathRes, String guid) {
        return context.getString(pathRes) + "/" + guid;
    }

    /**
     * Carries every task field except the project name; booleans are sent as 1 or 0.
     */
    private JSONObject taskJson(CMTask t) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", t.getId());
        o.put("guid", t.getGuid());
        o.put("name", t.getText());
        o.put("created_at", t.getDateOfCreate());
        o.put("updated_at", t.getDateOfUpdate());
        o.put("deleted_at", t.getDateOfDelete());
        o.put("deadline", t.getDeadlineDate());
        o.put("gmt", t.getGmt());
        o.put("with_time", t.isWithTime() ? 1 : 0);
        o.put("cron", t.getCron());
        o.put("finish_date", t.getFinishDate());
        o.put("pinout_date", t.getPinoutDate());
        o.put("alarm_pre_interval", t.getAlarmPreInterval());
        o.put("done_date", t.getDoneDate());
        o.put("status", t.getStatus());
        o.put("state", t.getState());
        o.put("person_id", t.getPersonId());
        o.put("person_guid", t.getPersonGuid());
        o.put("project_id", t.getProjectId());
        o.put("project_guid", t.getProjectGuid());
        o.put("parent_id", t.getParentId());
        o.put("parent_guid", t.getParentGuid());
        o.put("parent_time", t.getParentTime());
        o.put("boss_id", t.getBossId());
        o.put("boss_guid", t.getBossGuid());
        o.put("user_id", t.getUserId());
        o.put("is_inc", t.isInc() ? 1 : 0);
        return o;
    }

    private CMTask taskFromJson(JSONObject o, boolean isInc) throws JSONException {
        // Only a cron that CMTask.isRepeat accepts is kept; any other value is stored as "-1".
        String cron = o.optString("cron", "-1");
        JSONObject project = o.optJSONObject("project");
        // The project object, when present, is kept as its JSON text in the project name field.
        // The sync time is set to now.
        return new CMTask(o.optInt("id", -1), o.getString("guid"), o.optLong("created_at", -1),
                o.optLong("updated_at", -1), o.optLong("deleted_at", -1), System.currentTimeMillis(),
                o.optString("name", ""), o.optLong("deadline", -1), o.optLong("gmt", 0), o.optInt("with_time", 0) == 1,
                CMTask.isRepeat(cron) ? cron : "-1", o.optLong("finish_date", -1), o.optLong("pinout_date", -1),
                project == null ? "" : project.toString(), o.optInt("alarm_pre_interval", -1), o.optLong("done_date", -1),
                o.optInt("status", 0), o.optInt("state", 0), o.optInt("person_id", -1), o.optString("person_guid", "-1"),
                o.optInt("project_id", -1), o.optString("project_guid", "-1"), o.optInt("parent_id", -1),
                o.optString("parent_guid", "-1"), o.optLong("parent_time", -1), o.optInt("boss_id", -1),
                o.optString("boss_guid", "-1"), o.optInt("user_id", -1), isInc);
    }

    private JSONObject personJson(CMPerson p) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", p.getId());
        o.put("guid", p.getGuid());
        o.put("name", p.getText());
        o.put("priority", p.getPriority());
        o.put("contacts", p.getContacts());
        o.put("chatable", p.isChatable() ? 1 : 0);
        o.put("created_at", p.getDateOfCreate());
        o.put("updated_at", p.getDateOfUpdate());
        o.put("deleted_at", p.getDateOfDelete());
        return o;
    }

    private JSONObject projectJson(CMProject p) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", p.getId());
        o.put("guid", p.getGuid());
        o.put("name", p.getText());
        o.put("priority", p.getPriority());
        o.put("created_at", p.getDateOfCreate());
        o.put("updated_at", p.getDateOfUpdate());
        o.put("deleted_at", p.getDateOfDelete());
        return o;
    }

    /**
     * Form fields: every key of the object as text.
     */
    private RequestParams params(JSONObject o) {
        // Every value becomes its text form. Example: with_time 1 becomes "1" and deadline -1
        // becomes "-1".
        RequestParams params = new RequestParams();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            params.put(key, String.valueOf(o.opt(key)));
        }
        return params;
    }

    /**
     * A task with a person also carries the person's name and contacts, so that the server can
     * create a person it does not know yet.
     */
    private RequestParams taskParams(CMTask task) {
        // When building the JSON fails, the params start empty, but the person fields below are
        // still added.
        RequestParams params = new RequestParams();
        try {
            params = params(taskJson(task));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CMPerson person = personMap.get(task.getPersonGuid());
        // Only own tasks with a stored person carry the person's name and contacts.
        if (!task.isInc() && person != null) {
            params.put("person_name", person.getText());
            params.put("person_contacts", person.getContacts());
        }
        return params;
    }

    /**
     * An empty form is sent when the person's JSON cannot be built.
     */
    private RequestParams personParams(CMPerson person) {
        try {
            return params(personJson(person));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new RequestParams();
    }

    private RequestParams projectParams(CMProject project) {
        try {
            return params(projectJson(project));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new RequestParams();
    }

    /**
     * Shared reply handler for creates and edits: on success applyReply copies the server values
     * for key. On failure nothing changes locally, so the object keeps id -1 until a later sync
     * posts it again.
     */
    private AsyncHttpResponseHandler replyHandler(final String key) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                applyReply(key, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        };
    }

    /**
     * Takes the server's id (and for a task its status, for a person chatable, for a file its
     * path and name) from data.<key> into the local object with that guid and writes its file.
     * Returns the task status, or -1.
     */
    private int applyReply(String key, byte[] body) {
        try {
            // The body must hold data.<key> with a guid; any error, including a null body, is
            // printed and gives -1.
            JSONObject o = new JSONObject(new String(body)).getJSONObject("data").getJSONObject(key);
            String guid = o.getString("guid");
            if ("todo".equals(key)) {
                // Own tasks are searched first, then incoming ones.
                CMTask task = taskMap.containsKey(guid) ? taskMap.get(guid) : incomingTaskMap.get(guid);
                // Read before the lookup, so the status is returned even when no local task has
                // the guid.
                int status = o.getInt("status");
                if (task != null) {
                    task.setId(o.getInt("id"));
                    task.setStatus(status);
                    task.sync();
                    // The task's own file is written, chosen by its isInc().
                    rewriteFileOf(task);
                }
                return status;
            } else if ("person".equals(key) && personMap.containsKey(guid)) {
                personMap.get(guid).setId(o.getInt("id"));
                personMap.get(guid).setChatable(o.optInt("chatable", 0) == 1);
                personMap.get(guid).sync();
                rewritePersonsFile();
            } else if ("project".equals(key) && projectMap.containsKey(guid)) {
                projectMap.get(guid).setId(o.getInt("id"));
                projectMap.get(guid).sync();
                rewriteProjectsFile();
            } else if ("file".equals(key) && fileMap.containsKey(guid)) {
                CMFile file = fileMap.get(guid);
                file.setId(o.getInt("id"));
                file.setPath(o.getString("path"));
                file.setFileName(o.getString("file_name"));
                file.sync();
                rewriteFilesFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Replies for persons, projects and files also return -1, even when applied.
        return -1;
    }

    /**
     * On success the entry leaves its map and the map's file is written.
     */
    private AsyncHttpResponseHandler removeHandler(final HashMap<String, ?> map, final String guid) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Removes the entry confirmed by the server. The file to write is chosen by which
                // store this is.
                map.remove(guid);
                if (map == taskMap)
                    rewriteTasksFile();
                else if (map == personMap)
                    rewritePersonsFile();
                else if (map == projectMap)
                    rewriteProjectsFile();
                else if (map == bossMap)
                    rewriteBossesFile();
                else
                    rewriteFilesFile();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        };
    }
}
