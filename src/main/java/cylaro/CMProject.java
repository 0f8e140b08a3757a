/*
 * A project as an entity whose text is its name, plus a priority. The second constructor creates a
 * new project with id -1, a random UUID guid, create and update times of now, and delete and sync
 * of -1.
 */
package cylaro;

import java.io.Serializable;
import java.util.UUID;

public class CMProject extends CMEntity implements Serializable{
	
	private double priority;

	public double getPriority() {
		return priority;
	}
	public void setPriority(double priority) {
		this.priority = priority;
	}
	public CMProject(int id, String guid, long dateOfCreate, long dateOfUpdate, long dateOfDelete, long dateOfSyncronization, String text, double priority) {
		super(id, guid, dateOfCreate, dateOfUpdate, dateOfDelete, dateOfSyncronization, text);
		this.priority = priority;
	}
	
	public CMProject(String name, double priority) {
		super(-1, UUID.randomUUID().toString(), System.currentTimeMillis(), System.currentTimeMillis(), -1, -1, name);
		this.priority = priority;
	}
	
}
