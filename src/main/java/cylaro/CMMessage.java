package cylaro;

import java.io.Serializable;
import java.util.UUID;

public class CMMessage implements Serializable {

	/**
	 * The status values in order are -1 not sent, 0 default, 1 sending and 2 sent. setStatus
	 * accepts any int.
	 */
	public static final int STATUS_NOT_SEND = -1;
	public static final int STATUS_DEFAULT = 0;
	public static final int STATUS_SENDING = 1;
	public static final int STATUS_SEND = 2;
	
	private int id;
	private String guid;
	private long dateOfCreate;
	private boolean isOut;
	private boolean isRead;
	private String senderGuid;
	private String senderName;
	/**
	 * The constructors set senderType and userId, but neither has an accessor here.
	 */
	private String senderType;
	private String text;
	private String todoGuid;
	private int todoId;
	private int userId;
	private int status;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public long getDateOfCreate() {
		return dateOfCreate;
	}
	public void setDateOfCreate(long dateOfCreate) {
		this.dateOfCreate = dateOfCreate;
	}
	public boolean isOut() {
		return isOut;
	}
	public void setOut(boolean isOut) {
		this.isOut = isOut;
	}
	public boolean isRead() {
		return isRead;
	}
	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}
	public String getSenderGuid() {
		return senderGuid;
	}
	public String getSenderName() {
		return senderName;
	}	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getTodoGuid() {
		return todoGuid;
	}
	public int getTodoId() {
		return todoId;
	}
	
	/**
	 * The arguments follow the field order, except that status comes before text.
	 */
	public CMMessage(int id, String guid, long dateOfCreate, boolean isOut, boolean isRead, String senderGuid, String senderName, String senderType, int status, String text, String todoGuid, int todoId, int userId) {
		this.id = id;
		this.guid = guid;
		this.dateOfCreate = dateOfCreate;
		this.isOut = isOut;
		this.isRead = isRead;
		this.senderGuid = senderGuid;
		this.senderName = senderName;
		this.senderType = senderType;
		this.status = status;
		this.text = text;
		this.todoGuid = todoGuid;
		this.todoId = todoId;
		this.userId = userId;
	}
	
	/**
	 * The new message gets a random UUID guid, id and userId of -1, and a creation time of now. It
	 * is outgoing and unread, its sender name and type are empty, and its sender guid is "-1".
	 */
	public CMMessage(String text, String todoGuid, int todoId) {
		this.guid = UUID.randomUUID().toString();
		this.id = -1;
		this.dateOfCreate = System.currentTimeMillis();
		this.userId = -1;
		this.text = text;
		this.todoGuid = todoGuid;
		this.todoId = todoId;
		this.isRead = false;
		this.isOut = true;
		this.senderName = "";
		this.senderGuid = "-1";
		this.senderType = "";
		this.status = STATUS_NOT_SEND;
	}
	
}
