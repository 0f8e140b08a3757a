/*
 * Represents a person as an entity whose text is the name, with a contacts JSON array string, a
 * priority and a chat flag. A new person starts with no contacts, written as "[]", and with chat
 * turned off. getPrimaryEmail scans the contacts array.
 */
package cylaro;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONArray;

public class CMPerson extends CMEntity implements Serializable {
	
	private String contacts;
	private double priority;
	private boolean chatable;
	
	public String getContacts() {
		return contacts;
	}

	public void setContacts(String contacts) {
		this.contacts = contacts;
	}
	
	public double getPriority() {
		return priority;
	}
	public void setPriority(double priority) {
		this.priority = priority;
	}
	
	public boolean isChatable() {
		return chatable;
	}

	public void setChatable(boolean chatable) {
		this.chatable = chatable;
	}
	
	public CMPerson(int id, String guid, long dateOfCreate, long dateOfUpdate, long dateOfDelete, long dateOfSyncronization, String text, String contacs, double priority, boolean chatable) {
		super(id, guid, dateOfCreate, dateOfUpdate, dateOfDelete, dateOfSyncronization, text);
		this.contacts = contacs;
		this.priority = priority;
		this.chatable = chatable;
	}
	
	public CMPerson(String name, double priority) {
		super(-1, UUID.randomUUID().toString(), System.currentTimeMillis(), System.currentTimeMillis(), -1, -1, name);
		this.contacts = "[]";
		this.priority = priority;
		this.chatable = false;
	}

	/**
	 * Returns the contact of the first element whose type is "email" and whose primary is 1, and
	 * an empty string if there is none. Malformed JSON, or a checked element without a needed key,
	 * also ends the scan with an empty string; for example, [{"type":"email"}] returns "".
	 */
	public String getPrimaryEmail() {
		try {
			JSONArray array = new JSONArray(contacts);
			for (int i = 0; i < array.length(); ++i) {
				if ("email".equals(array.getJSONObject(i).getString("type")) && array.getJSONObject(i).getInt("primary") == 1) {
					return array.getJSONObject(i).getString("contact");
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	
}
