package cylaro;

import android.app.PendingIntent;

import java.io.Serializable;

/**
 * Serializable wrapper around a single PendingIntent, set once in the constructor. A
 * PendingIntent cannot be serialized, so it is not saved: an alarm read back has none.
 */
public class CMAlarm implements Serializable {
	
	private transient PendingIntent pendingIntent;

	public PendingIntent getPendingIntent() {
		return pendingIntent;
	}

	public CMAlarm(PendingIntent pendingIntent) {
		this.pendingIntent = pendingIntent;
	}
	
}
