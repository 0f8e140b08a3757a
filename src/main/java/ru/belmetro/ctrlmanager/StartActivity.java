/*
 * Shows a splash screen that picks the orientation by device type, refreshes the push token for a
 * signed-in user and starts the two background services if their flags say they are not running.
 * It then opens the phone or tablet task list after a 2-second delay, or sooner on a tap of the
 * image. The wentToNextActivity flag ensures that only the first of the timer or the tap launches
 * the list.
 */
package ru.belmetro.ctrlmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import data.User;

import other.Functions;

import services.HistoryService;
import services.NotificationCreatorService;

/**
 * Стартовая активити.
 */
public class StartActivity extends Activity {

    /**
     * Shared by the timer and the tap, so the list opens once even if both fire.
     */
    boolean wentToNextActivity = false;

    Handler handler;
    Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Must run before isPhone is read here and in launchTaskListActivity.
        Functions.defineDevice(this);
        if (Functions.isPhone) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // An empty token means no signed-in user, so no push token is formed.
        if (!User.getInstance(getApplicationContext()).getToken().equals("")) {
            User.getInstance(this).formPushToken();
        }
        startServices();

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if (!wentToNextActivity) {
                    wentToNextActivity = true;
                    launchTaskListActivity();
                }
            }
        };
        // After 2000 ms the list opens if the tap has not already opened it.
        handler.postDelayed(runnable, 2000);

        findViewById(R.id.activity_start_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the flag before launching stops the delayed runnable from starting a
                // second list.
                if (!wentToNextActivity) {
                    wentToNextActivity = true;
                    launchTaskListActivity();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left during the splash delay, by Back for one, opens no list afterwards.
        handler.removeCallbacks(runnable);
    }

    /**
     * The static working flags keep a service that reports itself running from being started
     * again.
     */
    private void startServices() {
        if (!HistoryService.working) {
            startService(new Intent(this, HistoryService.class));
        }
        if (!NotificationCreatorService.working) {
            startService(new Intent(this, NotificationCreatorService.class));
        }
    }

    /**
     * finish removes the splash screen from the back stack, so Back from the list does not return
     * to it.
     */
    private void launchTaskListActivity() {
        if (Functions.isPhone) {
            startActivity(new Intent(this, TaskListActivityPhone.class));
        } else {
            startActivity(new Intent(this, TaskListActivityTablet.class));
        }
        finish();
    }
}
