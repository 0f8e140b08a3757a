package cylaro;

import java.io.Serializable;
import java.util.UUID;

public class CMFile extends CMEntity implements Serializable {
	
	/**
	 * These are the values stored in type. Neither the constructors nor setType check that type is
	 * one of them.
	 */
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_SOUND = 1;
	
	private String fileName;
	private int parentId;
	private String parentGuid;
	private String path;
	private String todoGuid;
	private int todoId;
	private int type;
	
	public String getFileName() {
		return fileName;
	}

	public int getType() {
		return type;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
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

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getTodoGuid() {
		return todoGuid;
	}
	public void setTodoGuid(String todoGuid) {
		this.todoGuid = todoGuid;
	}
	public void setType(int type) {
		this.type = type;
	}

	public CMFile(int id, String guid, long dateOfCreate, long dateOfUpdate, long dateOfDelete, long dateOfSyncronization, String name, String fileName, int parentId, String parentGuid, String path, String todoGuid, int todoId, int type) {
		super(id, guid, dateOfCreate, dateOfUpdate, dateOfDelete, dateOfSyncronization, name);
		this.fileName = fileName;
		this.parentId = parentId;
		this.parentGuid = parentGuid;
		this.path = path;
		this.todoGuid = todoGuid;
		this.todoId = todoId;
		this.type = type;
	}
	
	/**
	 * The new file gets id -1, a random UUID guid and create and update times of now. Delete and
	 * sync are -1, the name, file name and path are empty, the parent id is -1 and the parent guid
	 * is "-1".
	 */
	public CMFile(int type, String todoGuid, int todoId) {
		super(-1, UUID.randomUUID().toString(), System.currentTimeMillis(), System.currentTimeMillis(), -1, -1, "");
		fileName = "";
		parentId = -1;
		parentGuid = "-1";
		path = "";
		this.type = type;
		this.todoGuid = todoGuid;
		this.todoId=todoId;
	}
	
}
