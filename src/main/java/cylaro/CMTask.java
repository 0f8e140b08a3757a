/*
 * Holds one task record on top of the base entity fields: deadline, repeat rule, assignment,
 * project, parent and status data, with -1 or "-1" marking unset values. The no-argument
 * constructor fills the fields with those markers, plus empty text, false flags, status and state
 * 0 and a fresh random guid. The long constructor copies the caller's values unchanged.
 * Serializable lets the object pass through Java object streams. The query methods at the end
 * derive repeat, done, upcoming and assigned-person flags from the stored fields.
 */
package cylaro;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

public class CMTask extends CMEntity implements Serializable {

    /**
     * Delivery status codes kept in status. isDone checks STATUS_DONE when isInc is true.
     * CMHistory treats any value above STATUS_NOT_ASSIGNED as assigned when it attaches a person
     * name.
     */
    public static final int STATUS_NOT_ASSIGNED = 0;
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_ASSIGNED_EMAIL = 2;
    public static final int STATUS_ASSIGNED_PUSH = 3;
    public static final int STATUS_DELIVERED = 4;
    public static final int STATUS_READ = 5;
    public static final int STATUS_REJECTED = 6;
    public static final int STATUS_DONE = 7;
    /**
     * View-state codes kept in state, separate from the delivery status; a new task starts at
     * STATE_VIEWED.
     */
    public static final int STATE_VIEWED = 0;
    public static final int STATE_NEW = 1;
    public static final int STATE_UPDATED = 2;
    public static final int STATE_REOPENED = 3;
    private long deadlineDate;
    /**
     * Raw zone offset in milliseconds, as read from Calendar.ZONE_OFFSET, which leaves out any
     * daylight-saving shift.
     */
    private long gmt;
    private boolean withTime;
    /**
     * Repeat rule as text; "-1", "0", "" and "null" all mean no repeat, as isRepeat decides.
     */
    private String cron;
    private long finishDate;
    private long pinoutDate;
    private String projectName;
    private int alarmPreInterval;
    private long doneDate;
    private int status;
    private int state;
    private int personId;
    private String personGuid;
    private int projectId;
    private String projectGuid;
    private long parentTime;
    private int bossId;
    private String bossGuid;
    private int userId;
    private boolean isInc;
    private String parentGuid;
    private int parentId;

    public CMTask() {
        // The base entity gets id -1, a new random UUID, creation and update times of now, -1 for
        // delete and sync times, and empty text.
        super(-1, UUID.randomUUID().toString(), System.currentTimeMillis(), System.currentTimeMillis(), -1, -1, "");
        deadlineDate = -1;
        // Taken from the device's default time zone at the moment the task object is built.
        gmt = new GregorianCalendar().get(Calendar.ZONE_OFFSET);
        withTime = false;
        cron = "-1";
        finishDate = -1;
        pinoutDate = -1;
        projectName = "";
        alarmPreInterval = -1;
        doneDate = -1;
        status = STATUS_NOT_ASSIGNED;
        state = STATE_VIEWED;
        personId = -1;
        personGuid = "-1";
        projectId = -1;
        projectGuid = "-1";
        parentTime = -1;
        bossId = -1;
        bossGuid = "-1";
        userId = -1;
        isInc = false;
        parentGuid = "-1";
        parentId = -1;
    }

    /**
     * Arguments are stored as given, with no checks. parentId and parentGuid come before
     * parentTime here, unlike the field order, so positional callers must follow this signature.
     */
    public CMTask(int id, String guid, long dateOfCreate, long dateOfUpdate, long dateOfDelete, long dateOfSyncronization, String text, long deadlineDate, long gmt, boolean withTime, String cron, long finishDate, long pinoutDate, String projectName, int alarmPreInterval, long doneDate, int status, int state, int personId, String personGuid, int projectId, String projectGuid, int parentId, String parentGuid, long parentTime, int bossId, String bossGuid, int userId, boolean isInc) {
        super(id, guid, dateOfCreate, dateOfUpdate, dateOfDelete, dateOfSyncronization, text);
        this.deadlineDate = deadlineDate;
        this.gmt = gmt;
        this.withTime = withTime;
        this.cron = cron;
        this.finishDate = finishDate;
        this.pinoutDate = pinoutDate;
        this.projectName = projectName;
        this.alarmPreInterval = alarmPreInterval;
        this.doneDate = doneDate;
        this.status = status;
        this.state = state;
        this.personId = personId;
        this.personGuid = personGuid;
        this.projectId = projectId;
        this.projectGuid = projectGuid;
        this.parentId = parentId;
        this.parentGuid = parentGuid;
        this.parentTime = parentTime;
        this.bossId = bossId;
        this.bossGuid = bossGuid;
        this.userId = userId;
        this.isInc = isInc;
    }

    public void setDeadlineDate(long deadlineDate) {
        this.deadlineDate = deadlineDate;
    }

    public long getDeadlineDate() {
        return deadlineDate;
    }

    public boolean isWithTime() {
        return withTime;
    }

    public void setWithTime(boolean withTime) {
        this.withTime = withTime;
    }

    public int getAlarmPreInterval() {
        return alarmPreInterval;
    }

    public void setAlarmPreInterval(int alarmPreInterval) {
        this.alarmPreInterval = alarmPreInterval;
    }

    public long getDoneDate() {
        return doneDate;
    }

    public void setDoneDate(long doneDate) {
        this.doneDate = doneDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPersonId() {
        return personId;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public String getPersonGuid() {
        return personGuid;
    }

    public void setPersonGuid(String personGuid) {
        this.personGuid = personGuid;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public String getProjectGuid() {
        return projectGuid;
    }

    public void setProjectGuid(String projectGuid) {
        this.projectGuid = projectGuid;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getParentGuid() {
        return parentGuid;
    }

    public void setParentGuid(String parentGuid) {
        this.parentGuid = parentGuid;
    }

    public String getBossGuid() {
        return bossGuid;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public long getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(long finishDate) {
        this.finishDate = finishDate;
    }

    public long getPinoutDate() {
        return pinoutDate;
    }

    public void setPinoutDate(long pinoutDate) {
        this.pinoutDate = pinoutDate;
    }

    public String getProjectName() {
        return projectName;
    }

    public int getUserId() {
        return userId;
    }

    public long getGmt() {
        return gmt;
    }

    public int getBossId() {
        return bossId;
    }

    public long getParentTime() {
        return parentTime;
    }

    public void setParentTime(long parentTime) {
        this.parentTime = parentTime;
    }

    public boolean isInc() {
        return isInc;
    }

    /**
     * Applies the static rule to this task's own cron text.
     */
    public boolean isRepeat() {
        return isRepeat(cron);
    }

    /**
     * cron must not be null, since cron.equals on a null reference throws NullPointerException.
     * For example "-1" gives false, and any other text such as "x" gives true.
     */
    public static boolean isRepeat(String cron) {
        return !(cron.equals("null") || cron.equals("") || cron.equals("-1") || cron.equals("0"));
    }

    /**
     * Done once doneDate holds a real time, or, when isInc is true, once status reaches
     * STATUS_DONE even with no done date.
     */
    public boolean isDone() {
        return doneDate != -1 || (isInc && status == STATUS_DONE);
    }

    /**
     * True when the deadline is after the current moment and before the start of the day after
     * tomorrow. For example, at 15:00 on a Monday the window ends at Wednesday 00:00:00 local
     * time, so deadlines later on Monday and all of Tuesday qualify. An unset deadline of -1 never
     * passes the first test.
     */
    public boolean isUpcoming() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // Adding days after the move to midnight lets Calendar roll over month and year ends.
        cal.add(Calendar.DAY_OF_YEAR, 2);
        return deadlineDate > System.currentTimeMillis() && (deadlineDate < cal.getTimeInMillis());
    }

    /**
     * Requires isInc to be false and a person guid other than the "-1" marker; comparing from the
     * literal side keeps a null personGuid from throwing.
     */
    public boolean havePerson() {
        return !isInc && !"-1".equals(personGuid);
    }
}
