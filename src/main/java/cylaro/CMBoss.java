/*
 * Holds one serializable record: a title, several ids, a guid, a priority, create, update and sync
 * times, two free-form strings and an int deletion flag. The one constructor fills every field,
 * but only some fields have getters or setters. sync() stamps the sync time with the current
 * clock.
 */
package cylaro;

import java.io.Serializable;

public class CMBoss implements Serializable {
	
	private String title;
	private int id;
	private int userId;
	private int ownerId;
	private int personId;
	private String guid;
	private double priority;
	private long dateOfCreate;
	private long dateOfUpdate;
	private long dateOfSync;
	private String incoming;
	private String contacts;
	private int isDeleted;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getGuid() {
		return guid;
	}

	public double getPriority() {
		return priority;
	}
	public void setPriority(double priority) {
		this.priority = priority;
	}
	
	public String getIncoming() {
		return incoming;
	}

	public String getContacts() {
		return contacts;
	}

	/**
	 * isDeleted comes between the sync time and the two trailing Strings, which are incoming and
	 * then contacts. Swapping those two Strings still compiles, so the order must be checked by
	 * hand.
	 */
	public CMBoss(String title, int id, int userId, int ownerId, int personId, String guid, double priority, long dateOfCreate, long dateOfUpdate, long dateOfSyncronization, int isDeleted, String incoming, String contacts) {
		this.title = title;
		this.id = id;
		this.userId = userId;
		this.ownerId = ownerId;
		this.personId = personId;
		this.guid = guid;				
		this.priority = priority;
		this.dateOfCreate = dateOfCreate;
		this.dateOfUpdate = dateOfUpdate;
		this.dateOfSync = dateOfSyncronization;	
		this.incoming = incoming;
		this.contacts = contacts;
		this.isDeleted = isDeleted;
	}
		
	/**
	 * Only the sync time changes here; dateOfUpdate is left as it is, so a caller that needs both
	 * must also call setDateOfUpdate.
	 */
	public void sync() {
		this.dateOfSync = System.currentTimeMillis();
	}
	public long getDateOfUpdate() {
		return dateOfUpdate;
	}
	public int getId() {
		return id;
	}
	public int getIsDeleted() {
		return isDeleted;
	}
	public void setIsDeleted(int isDeleted) {
		this.isDeleted = isDeleted;
	}
	public void setContacts(String contacs) {
		this.contacts = contacs;
	}
	public void setIncoming(String incoming) {
		this.incoming = incoming;
	}
	public void setDateOfUpdate(long dateOfUpdate) {
		this.dateOfUpdate = dateOfUpdate;
	}
	
}
