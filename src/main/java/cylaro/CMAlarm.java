package cylaro;

import android.app.PendingIntent;

import java.io.Serializable;

/**
 * Serializable wrapper around a single PendingIntent, set once in the constructor.
 */
public class CMAlarm implements Serializable {
	
	private PendingIntent pendingIntent;

	public PendingIntent getPendingIntent() {
		return pendingIntent;
	}

	public CMAlarm(PendingIntent pendingIntent) {
		this.pendingIntent = pendingIntent;
	}
	
}
