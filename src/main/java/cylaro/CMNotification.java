/*
 * Plain holder for one notification, with all fields public and set by the constructor. It keeps a
 * type from the four constants, a person name, a date as text, a task guid, an isInc flag, a chat
 * person guid, and the task's parent guid and time.
 */
package cylaro;

public class CMNotification {

	public final static int NEW_TASK = 0;
	public final static int CHANGE_TASK = 1;
	public final static int DONE_TASK = 2;
	public final static int CHAT_MESSAGE = 3;
	
	public int type;
	public String personName;
	public String date;
	public String taskGuid;
    public boolean isInc;
    public String chatPersonGuid;
	public String taskParentGuid;
	public long taskParentTime;

	
	public CMNotification(int type, String personName, String date, String taskGuid, boolean isInc, String chatPersonGuid, String taskParentGuid, long taskParentTime) {
		this.type = type;
		this.personName = personName;
		this.date = date;
		this.taskGuid = taskGuid;
        this.chatPersonGuid = chatPersonGuid;
		this.isInc = isInc;
		this.taskParentGuid = taskParentGuid;
		this.taskParentTime = taskParentTime;
	}
	
}
