/*
 * Rebuilds all task reminder alarms once a minute. Each pass cancels and clears the alarms kept in
 * CMData's alarm list. Then, for every task with a pre-interval, it schedules at most one
 * AlarmManager broadcast to NotificationReceiver, carrying the deadline time and task text. A
 * one-off task gets an alarm at its deadline minus the pre-interval, if that moment is still
 * ahead. A repeating task steps forward from its deadline by its cron fields until it reaches an
 * occurrence whose alarm time is not past and which has no forked copy. The rebuilt alarm list is
 * written to file at the end.
 */
package services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import cylaro.CMAlarm;
import cylaro.CMTask;

import data.CMData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

public class NotificationCreatorService extends Service {
    public static boolean working = false;
    Handler handler;
    Runnable runnable;

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                createNotifications();

                // The pass repeats every 60000 ms, one minute, so alarms track task edits within
                // about a minute.
                handler.postDelayed(this, 60000L);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        working = true;
        // Marks the service as running and triggers an immediate pass.
        handler.post(runnable);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds "HH:mm text" from the deadline in the device's default time zone, padding single
     * digits with a zero: a deadline at 9:05 with text "Call" gives "09:05 Call".
     */
    private String formText(CMTask task) {
        String answer;
        String hours;
        String minutes;
        GregorianCalendar deadlineCal = new GregorianCalendar();
        deadlineCal.setTimeInMillis(task.getDeadlineDate());
        if (deadlineCal.get(Calendar.HOUR_OF_DAY) < 10)
            hours = "0" + deadlineCal.get(Calendar.HOUR_OF_DAY);
        else
            hours = Integer.toString(deadlineCal.get(Calendar.HOUR_OF_DAY));
        if (deadlineCal.get(Calendar.MINUTE) < 10)
            minutes = "0" + deadlineCal.get(Calendar.MINUTE);
        else
            minutes = "" + deadlineCal.get(Calendar.MINUTE);
        answer = hours + ":" + minutes;
        answer += " " + task.getText();
        return answer;
    }

    private void createNotifications() {
        // Every alarm from the previous pass is cancelled before the list is cleared. Without
        // this, edited or deleted tasks would keep firing stale reminders.
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        for (int i = 0; i < CMData.getInstance(getApplicationContext())
                .getAlarmList().size(); i++)
            manager.cancel(CMData.getInstance(getApplicationContext())
                    .getAlarmList().get(i).getPendingIntent());
        CMData.getInstance(getApplicationContext()).getAlarmList().clear();
        // Request codes count up from 0 on each run, so every PendingIntent made in one run gets a
        // distinct code. The same code in a later run gets the same PendingIntent, which
        // FLAG_UPDATE_CURRENT gives the new message.
        int requestCode = 0;
        for (CMTask task : CMData.getInstance(getApplicationContext()).getTaskMap().values()) {
            // The pre-interval is in seconds (it is multiplied by 1000), and -1 means the task has
            // no reminder.
            if (task.getAlarmPreInterval() != -1) {
                // A cron of "-1", "null" or empty marks a task that does not repeat.
                if (task.getCron().equals("-1") || task.getCron().equals("null") ||
                        task.getCron().equals("")) {
                    // Example: with a pre-interval of 600, the alarm is set 600000 ms before the
                    // deadline, and only if that moment is still in the future.
                    if (task.getDeadlineDate() - task.getAlarmPreInterval() * 1000
                            > System.currentTimeMillis()) {
                        Intent intent = new Intent(getApplicationContext(), NotificationReceiver.class);
                        intent.putExtra("message", formText(task));
                        // FLAG_ONE_SHOT lets the PendingIntent be sent only once.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                                getApplicationContext(), requestCode++, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                        CMData.getInstance(getApplicationContext()).getAlarmList().add(
                                new CMAlarm(pendingIntent)
                        );
                        // RTC_WAKEUP is wall-clock time that wakes the device.
                        manager.set(AlarmManager.RTC_WAKEUP, task.getDeadlineDate()
                                - task.getAlarmPreInterval() * 1000, pendingIntent);
                    }
                } else {
                    long curLong = task.getDeadlineDate();
                    ArrayList<CMTask> forkedTasks = CMData.getInstance(getApplicationContext())
                            .getForkedTasks(task.getGuid());
                    long finishTime = task.getFinishDate();
                    // The cron string is split on single spaces into six fields: minute, hour,
                    // day, month, week and year. Each field is read as an amount to add per
                    // repetition, with "*" adding nothing. So "0 0 1 * * *" steps one day at a
                    // time.
                    String min = task.getCron().split(Pattern.quote(" "))[0];
                    String hour = task.getCron().split(Pattern.quote(" "))[1];
                    String day = task.getCron().split(Pattern.quote(" "))[2];
                    String month = task.getCron().split(Pattern.quote(" "))[3];
                    String week = task.getCron().split(Pattern.quote(" "))[4];
                    String year = task.getCron().split(Pattern.quote(" "))[5];
                    int minToAdd = min.equals("*") ? 0 : Integer.valueOf(min);
                    int hourToAdd = hour.equals("*") ? 0 : Integer.valueOf(hour);
                    int dayToAdd = day.equals("*") ? 0 : Integer.valueOf(day);
                    int monthToAdd = month.equals("*") ? 0 : Integer.valueOf(month);
                    int weekToAdd = week.equals("*") ? 0 : Integer.valueOf(week);
                    int yearToAdd = year.equals("*") ? 0 : Integer.valueOf(year);
                    // Stepping starts at the task's first deadline. Calendar.add handles month
                    // lengths and year boundaries.
                    GregorianCalendar curCal = new GregorianCalendar();
                    curCal.setTimeInMillis(curLong);
                    long now = System.currentTimeMillis();
                    boolean run = true;
                    boolean makeNotification = false;
                    while (run) {
                        // Once past finishTime (-1 means no end), the loop stops after this pass
                        // and this occurrence gets no notification.
                        if (finishTime != -1 && curLong > finishTime)
                            run = false;
                        // An occurrence whose time equals a forked task's parent time is passed
                        // over and gets no reminder from this task.
                        boolean hasForked = false;
                        for (CMTask forkedTask : forkedTasks)
                            if (curLong == forkedTask.getParentTime()) {
                                hasForked = true;
                                break;
                            }
                        // An occurrence is chosen only while still inside the finish bound, with
                        // an alarm time not yet past and no fork. Example: daily steps from 08:00
                        // with a pre-interval of 900 s, and now is 09:00. That day's alarm time,
                        // 07:45, is past, so the loop steps to the next day, whose 07:45 alarm is
                        // chosen.
                        if (run && !(curLong - task.getAlarmPreInterval() * 1000 < now || hasForked)) {
                            makeNotification = true;
                            run = false;
                        } else {
                            // The six increments are applied in this order, from minute up to
                            // year, on every step.
                            curCal.add(Calendar.MINUTE, minToAdd);
                            curCal.add(Calendar.HOUR_OF_DAY, hourToAdd);
                            curCal.add(Calendar.DAY_OF_YEAR, dayToAdd);
                            curCal.add(Calendar.MONTH, monthToAdd);
                            curCal.add(Calendar.WEEK_OF_YEAR, weekToAdd);
                            curCal.add(Calendar.YEAR, yearToAdd);
                            // Steps that do not move the time forward (all "*") give no later
                            // occurrence, so the loop stops without a notification.
                            if (curCal.getTimeInMillis() <= curLong)
                                run = false;
                            curLong = curCal.getTimeInMillis();
                        }
                    }
                    if (makeNotification) {
                        Intent intent = new Intent(getApplicationContext(), NotificationReceiver.class);
                        intent.putExtra("message", formText(task));
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                                getApplicationContext(), requestCode++, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                        CMData.getInstance(getApplicationContext()).getAlarmList().add(
                                new CMAlarm(pendingIntent)
                        );
                        // The alarm fires the pre-interval before the chosen occurrence, not
                        // before the first deadline.
                        manager.set(AlarmManager.RTC_WAKEUP, curLong - task.getAlarmPreInterval() * 1000,
                                pendingIntent);
                    }
                }
            }
        }
        // Persists the rebuilt alarm list, so the stored alarms match what is now scheduled.
        CMData.getInstance(getApplicationContext()).rewriteAlarmsFile();
    }


}
