/*
 * Abstract base for serializable records with an int id, a guid, a text, and create, update,
 * delete and sync timestamps in milliseconds. Subclasses pass every value through the one
 * protected constructor. updateDateOfUpdate, delete and sync each stamp one timestamp with
 * System.currentTimeMillis().
 */
package cylaro;

import java.io.Serializable;

public abstract class CMEntity implements Serializable{
	protected int id;
	protected String guid;
	protected long dateOfCreate;
	protected long dateOfUpdate;
	protected long dateOfDelete;
	protected long dateOfSync;
	protected String text;
	
	protected CMEntity(int id, String guid, long dateOfCreate, long dateOfUpdate, long dateOfDelete, long dateOfSyncronization, String text) {
		this.id = id;
		this.guid = guid;				
		this.dateOfCreate = dateOfCreate;
		this.dateOfUpdate = dateOfUpdate;
		this.dateOfDelete = dateOfDelete;
		this.dateOfSync = dateOfSyncronization;	
		this.text = text;
	}
	
	public void updateDateOfUpdate() {
		this.dateOfUpdate = System.currentTimeMillis();
	}
	
	/**
	 * Deletion is marked only by stamping dateOfDelete. Nothing is removed, and the update time is
	 * not touched.
	 */
	public void delete() {
		this.dateOfDelete = System.currentTimeMillis();
	}

	public String getText() {
		return text;
	}

	public int getId() {
		return id;
	}

	public String getGuid() {
		return guid;
	}

	public long getDateOfCreate() {
		return dateOfCreate;
	}

	public long getDateOfUpdate() {
		return dateOfUpdate;
	}

	public long getDateOfDelete() {
		return dateOfDelete;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * dateOfSync has no getter, so this stamp can only be read through the field itself, by
	 * subclasses or by classes in this package.
	 */
	public void sync() {
		this.dateOfSync = System.currentTimeMillis();
	}
	
	public void setId(int id) {		
		this.id = id;
	}
	
	public void setGuid(String guid) {
			
		this.guid = guid;
	}
	
	public void setDateOfUpdate(long dateOfUpdate) {
		this.dateOfUpdate = dateOfUpdate;
	}
	

}
