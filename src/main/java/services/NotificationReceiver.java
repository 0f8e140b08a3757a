package services;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import ru.belmetro.ctrlmanager.R;

/**
 * Shows the text of the "message" extra as a notification titled with the app name.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Counts notification ids across receiver instances (the system makes a new one for every
     * broadcast). Calling notify with an id that is already shown replaces that notification.
     */
    static int id = 0;
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setContentText(intent.getStringExtra("message"))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setWhen(System.currentTimeMillis() + 1000)
                .setDefaults(Notification.DEFAULT_ALL);

        NotificationManagerCompat.from(context).notify(id++, builder.build());
    }
}
