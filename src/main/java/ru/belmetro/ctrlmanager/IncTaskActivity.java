/*
 * Shows one incoming task, found by the "guid" extra among CMData's screen tasks, and lets the
 * user mark it done or open again, reject it, chat with its assigner or open its files. Opening
 * the screen marks the task viewed and saves that. Tapping the circle changes only the local
 * status field. The done button writes that status back, and tasks that CMTask.isRepeat reports as
 * repeating are saved by a different route than plain ones. Delete needs two taps: the first arms
 * the deleting flag, and any touch elsewhere, the circle or chat disarms it. initValues redraws
 * the screen from task fields and the local status, and runs again after each circle toggle.
 */
package ru.belmetro.ctrlmanager;

import adapters.FileGridAdapter;

import analytics.Analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cylaro.CMBoss;
import cylaro.CMFile;
import cylaro.CMTask;

import data.CMData;
import data.Fonts;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;

import other.Functions;

public class IncTaskActivity extends Activity {

    TextView textAssigner;
    TextView textOrder;
    TextView textDone;
    TextView textTask;
    TextView textDueDate;
    TextView textProject;
    TextView textChat;
    TextView textDelete;

    ImageView imageCircle;
    GridView gridFiles;

    String currentSelected;

    CMTask task;

    /**
     * Copies taken from the task in onCreate. status is edited here by the circle and only reaches
     * the task when done is pressed.
     */
    long deadlineDate;
    long doneDate;
    int status;

    /**
     * Armed by the first tap on delete. While it is set, the delete button shows white text on a
     * pushed red background.
     */
    boolean deleting = false;

    Context context;
    private CMData cmData;
    static ArrayList<CMFile> filesToDisplay;
    CMBoss boss;
    private Fonts fonts;

    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Analytics application = (Analytics) getApplication();
        application.sendTrackEvent("sIncomeTaskScreen");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inc_task);
        
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        context = getApplicationContext();
        activity = this;

        cmData = CMData.getInstance(context);

        fonts = Fonts.getInstance(context);

        currentSelected = getIntent().getStringExtra("currentSelected");


        //Init screen task
        String guid = getIntent().getStringExtra("guid");
        // The "guid" extra must match a screen task. If nothing matches (a notification row whose
        // task is gone passes "-1"), the screen closes.
        for (CMTask t : cmData.getScreenTasks()) {
            if (t.getGuid().equals(guid)) {
                task = t;
                break;
            }
        }
        if (task == null) {
            finish();
            return;
        }

        //Mark the task as read
        if (task.getState() != CMTask.STATE_VIEWED) {

            task.setState(CMTask.STATE_VIEWED);
            cmData.editTaskRequest(task);
            cmData.rewriteIncomingTasksFile();
        }

        deadlineDate = task.getDeadlineDate();
        doneDate = task.getDoneDate();
        status = task.getStatus();

        filesToDisplay = cmData.getFilesToDisplay(task);

        initViews();
        initValues();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void initViews() {

        textAssigner = (TextView) findViewById(R.id.text_assigner);
        textOrder = (TextView) findViewById(R.id.text_order);
        textDone = (TextView) findViewById(R.id.text_done);

        // Nothing is written unless the circle changed the status. Plain tasks get the status set,
        // the file rewritten and an edit request sent. Repeating tasks also get cron set to "-1",
        // are put back into the incoming map under their guid, and are sent with uploadBossTask.
        // Either way the screen closes with RESULT_OK.
        textDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (task.getStatus() != status) {

                    if (!CMTask.isRepeat(task.getCron())) {
                        task.setStatus(status);
                        cmData.rewriteIncomingTasksFile();
                        cmData.editTaskRequest(task);
                    } else {
                        task.setStatus(status);
                        task.setCron("-1");
                        cmData.getIncomingTaskMap().put(task.getGuid(), task);
                        cmData.rewriteIncomingTasksFile();
                        cmData.uploadBossTask(task);
                    }

                }

                setResult(RESULT_OK);
                finish();
            }
        });

        textTask = (TextView) findViewById(R.id.text_task);
        textDueDate = (TextView) findViewById(R.id.text_date_value);
        textProject = (TextView) findViewById(R.id.text_project_value);
        textDelete = (TextView) findViewById(R.id.text_delete);

        imageCircle = (ImageView) findViewById(R.id.image_circle);
        // The status only toggles while doneDate is -1. STATUS_DONE becomes STATUS_READ, and any
        // other status becomes STATUS_DONE. initValues then redraws with the new value.
        imageCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (deleting) {
                    deleting = false;
                    textDelete.setBackgroundResource(R.drawable.rounded_corners_red_transparent);
                    textDelete.setTextColor(getResources().getColor(R.color.red_text));
                }

                if (doneDate == -1) {
                    //inc done/ inc open
                    status = (status == CMTask.STATUS_DONE) ?
                            CMTask.STATUS_READ : CMTask.STATUS_DONE;
                    initValues();
                }
            }
        });

        gridFiles = (GridView) findViewById(R.id.grid_files);

        textChat = (TextView) findViewById(R.id.text_chat);
        textChat.setTypeface(fonts.getRegularFont());
        textChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // boss is dereferenced here without a check. That holds because initViews hides
                // this button when boss is null, and a GONE view takes no clicks.
                cmData.setTaskIndependence(true, task);
                if (deleting) {
                    deleting = false;
                    textDelete.setBackgroundResource(R.drawable.rounded_corners_red_transparent);
                    textDelete.setTextColor(getResources().getColor(R.color.red_text));
                }
                startActivity(new Intent(IncTaskActivity.this, ChatActivity.class)
                        .putExtra("task_guid", task.getGuid())
                        .putExtra("is_inc", true)
                        .putExtra("person_guid", boss.getGuid()));
            }
        });

        textAssigner.setTypeface(fonts.getRegularFont());
        textOrder.setTypeface(fonts.getRegularFont());
        textDone.setTypeface(fonts.getRegularFont());
        textTask.setTypeface(fonts.getRegularFont());
        textDueDate.setTypeface(fonts.getRegularFont());
        textProject.setTypeface(fonts.getRegularFont());
        textDelete.setTypeface(fonts.getRegularFont());

        // On the first tap only the armed look is set. On the second, a plain task is rejected and
        // saved at once, while a repeating task asks whether to reject this one occurrence or it
        // and the ones after.
        textDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleting) {


                    if (!CMTask.isRepeat(task.getCron())) {
                        task.setStatus(CMTask.STATUS_REJECTED);
                        cmData.rewriteIncomingTasksFile();
                        cmData.editTaskRequest(task);
                        cmData.rewriteIncomingTasksFile();
                        setResult(RESULT_OK);
                        finish();
                    } else {

                        new AlertDialog.Builder(activity)
                                .setCancelable(true)
                                .setMessage(context.getString(R.string.this_is_repeat_delete))
                                .setNegativeButton(context.getString(R.string.delete_edit_one),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                                // Same saving path as done for a repeating task:
                                                // cron "-1", put into the incoming map, file
                                                // rewritten and uploadBossTask.
                                                task.setStatus(CMTask.STATUS_REJECTED);
                                                task.setCron("-1");
                                                cmData.getIncomingTaskMap().put(task.getGuid(), task);
                                                cmData.rewriteIncomingTasksFile();
                                                cmData.uploadBossTask(task);
                                                setResult(RESULT_OK);
                                                finish();

                                            }
                                        })
                                .setPositiveButton(context.getString(R.string.delete_edit_future),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                                // The child is fetched from the screen tasks and its
                                                // parent from the incoming map. parentTime is read
                                                // before the child's parent fields are reset to -1,
                                                // because it is still needed for the parent.
                                                CMTask childtask = cmData.getScreenTask(task.getGuid());
                                                CMTask parentTask = cmData.getIncomingTaskMap().get(childtask.getParentGuid());
                                                long parentTime = childtask.getParentTime();

                                                //Init temp child
                                                childtask.setStatus(CMTask.STATUS_REJECTED);
                                                childtask.setParentGuid("-1");
                                                childtask.setParentId(-1);
                                                childtask.setParentTime(-1);

                                                //Init parent
                                                parentTask.setFinishDate(parentTime - 1000);
                                                cmData.getIncomingTaskMap().put(childtask.getGuid(), childtask);
                                                cmData.rewriteIncomingTasksFile();

                                                //Create autonomous task
                                                cmData.createNewBossTask(childtask, parentTask);


                                                //Affect parent
                                                cmData.editTaskRequest(parentTask);
                                                setResult(RESULT_OK);
                                                finish();

                                            }
                                        })
                                .show();

                    }
                } else {
                    deleting = true;
                    textDelete.setTextColor(getResources().getColor(R.color.white_text));
                    textDelete.setBackgroundResource(R.drawable.rounded_button_red_push);
                }
            }
        });

        // The same listener goes on the layouts and the text views, so touching any of them
        // disarms delete.
        findViewById(R.id.main_layout).setOnTouchListener(touchListener);
        findViewById(R.id.scroll_view).setOnTouchListener(touchListener);

        textAssigner.setOnTouchListener(touchListener);
        textOrder.setOnTouchListener(touchListener);
        textTask.setOnTouchListener(touchListener);
        textDueDate.setOnTouchListener(touchListener);
        textProject.setOnTouchListener(touchListener);

        // boss may be null. initValues then shows an empty assigner, and with no one to chat
        // with the chat button is hidden.
        boss = cmData.getBossMap().get(task.getBossGuid());
        if (boss == null)
            textChat.setVisibility(View.GONE);
    }

    /**
     * Returns false, so the touched view still handles the event itself.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Resets the delete state and leaves the touch to the view, so the scroll view still
            // scrolls.
            deleting = false;
            textDelete.setBackgroundResource(R.drawable.rounded_corners_red_transparent);
            textDelete.setTextColor(getResources().getColor(R.color.red_text));

            return false;
        }
    };

    private void initValues() {

        // Circle priority: done if a done date is recorded or the local status is done. Otherwise
        // red if a deadline is set and already past. Otherwise gray.
        textAssigner.setText((boss == null) ? "" : boss.getTitle());

        textTask.setText(task.getText());
        if (doneDate != -1 || status == CMTask.STATUS_DONE) {
            imageCircle.setImageResource(R.drawable.circle_done);
        } else if (deadlineDate < System.currentTimeMillis() && deadlineDate != -1) {
            //incoming overdue
            imageCircle.setImageResource(R.drawable.circle_red);
        } else {
            //incoming open
            imageCircle.setImageResource(R.drawable.circle_gray);
        }

        // Midnight today plus two days, the start of the day after tomorrow. A deadline before it
        // but not yet past, such as one tomorrow evening, is coloured blue.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(GregorianCalendar.SECOND, 0);
        calendar.set(GregorianCalendar.MINUTE, 0);
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        calendar.add(GregorianCalendar.DAY_OF_YEAR, 2);

        long timeTomorrow = calendar.getTimeInMillis();
        textDueDate.setText((deadlineDate == -1) ?
                "" : Functions.formTaskDateText(deadlineDate, task.isWithTime(), context));
        if (doneDate != -1 || status == CMTask.STATUS_DONE) {
            //incoming done

            imageCircle.setImageResource(R.drawable.circle_done);

            textTask.setTextColor(getResources().getColor(R.color.light_text));
            textDueDate.setTextColor(getResources().getColor(R.color.light_text));

        } else {

            textTask.setTextColor(getResources().getColor(R.color.dark_text));

            // With no deadline (-1) this branch is taken, but the date text is empty, so the red
            // colour shows nothing.
            if (deadlineDate < System.currentTimeMillis()) {
                textDueDate.setTextColor(getResources().getColor(R.color.red_text));
            } else if (deadlineDate < timeTomorrow) {
                textDueDate.setTextColor(getResources().getColor(R.color.blue_text));
            } else {
                textDueDate.setTextColor(getResources().getColor(R.color.dark_text));
            }

        }

        // The project name is stored as JSON with a "title" key. Any parse failure or missing key
        // leaves the field blank.
        String projectName = "";
        try {
            projectName = new JSONObject(task.getProjectName()).getString("title");
        } catch (Exception ignored) {

        }

        textProject.setText(projectName);

        // A new adapter is set on every initValues call, so each circle toggle rebuilds the file
        // grid.
        gridFiles.setAdapter(new FileGridAdapter(filesToDisplay, context));
        gridFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The grid position and the incoming mark are passed to the viewer.
                startActivity(new Intent(IncTaskActivity.this, FilesViewerActivity.class)
                        .putExtra("num", position).putExtra("is_inc", true));

            }

        });
    }

}
