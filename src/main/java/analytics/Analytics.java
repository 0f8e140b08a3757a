/*
 * Sends Google Analytics screen views and UI click events from the application object through one
 * shared tracker. getTracker builds the tracker on first use. On every call it copies the current
 * user id into the "&uid" field, so hits from both send methods carry whoever is signed in at that
 * moment.
 */
package analytics;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import data.User;

public class Analytics extends Application {
	
	Tracker tracker;
	
	final String PROPERTY_ID = "UA-00000000-0";
	
	boolean isDebuggable;
	

    
    public synchronized Tracker getTracker() {
		if (tracker == null) {
            isDebuggable =  ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            // In a debuggable build the dry-run flag is set, so hits are built but not sent.
            analytics.setDryRun(isDebuggable);
            tracker = analytics.newTracker(PROPERTY_ID);
		}
        
        // An id above zero is sent as a decimal string. Zero or a negative id clears the field, so
        // later hits carry no user id.
        if (User.getInstance(getApplicationContext()).getId() > 0) {
            tracker.set("&uid", ""+User.getInstance(getApplicationContext()).getId());
        }
        else {
            tracker.set("&uid", null);
        }

		return tracker;
	}
    
    public void sendScreenEvent(String screen) {
        Tracker t = getTracker();
        // The screen name stays set on the shared tracker and goes out with later hits too.
        t.setScreenName(screen);
        t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    public void sendTrackEvent(String label) {
        Tracker t = getTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("btn_clk")
                .setLabel(label)
                .build());
    }

}
