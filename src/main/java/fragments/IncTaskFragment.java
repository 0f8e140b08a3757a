/*
 * Shows one incoming task on the tablet task list and lets the user complete it, reject it or open
 * its chat. onCreateView finds the task by the "guid" argument, caches its dates and status, then
 * calls initViews to wire the views and initValues to fill them. The circle flips only the cached
 * status, and the done button writes that status back to the task, persists it and sends it.
 * onViewCreated animates expandableViewGroup open and the done button collapses it, so the host
 * must assign that field before the view is created. Outcomes reach the host activity, which must
 * implement OnTaskSaved.
 */
package fragments;

import adapters.RecyclerViewFileAdapter;

import analytics.Analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cylaro.CMBoss;
import cylaro.CMFile;
import cylaro.CMTask;

import data.CMData;
import data.Fonts;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

import other.ExtendedAnimation;
import other.Functions;

import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

public class IncTaskFragment extends Fragment {
    ViewGroup container;
    boolean ready = false;
    boolean finish;
    long deadlineDate;
    long doneDate;
    int alarmPreInterval;
    boolean withTime;
    String cron;
    public ArrayList<CMFile> currentFileList;
    boolean deleting = false;
    String guid;
    /**
     * Working copy of the task status. The circle toggle changes only this value, and the done
     * button compares it with the task's own status to decide whether anything needs saving.
     */
    int status;

    String taskText;
    String personGuid;
    String projectGuid;
    private CMData cmData;
    private int result = 0;
    TextView textAssigner;
    TextView textOrder;
    TextView textDone;
    TextView textTask;
    TextView textDueDate;
    TextView textProject;
    TextView textDelete;
    TextView textChat;
    View rootView;
    ImageView imageCircle;
    private Fonts fonts;
    public RecyclerView gridFiles;
    RecyclerViewFileAdapter filesAdapter;
    AlertDialog addFileDialog;
    /**
     * Static, so every instance shares it, and each onCreateView replaces it with the file list of
     * the task being shown.
     */
    public static ArrayList<CMFile> filesToDisplay;
    File voiceFile;
    CMFile cmVoiceFile;

    CMBoss boss;
    TaskListActivityTablet activity;
    Context context;
    CMTask task;
    Bundle args;

    /**
     * The host activity must implement this, because finishFragment casts the activity to it when
     * reporting a save or a rejection.
     */
    public interface OnTaskSaved {
        public void onTaskSaved(boolean resultOK);
    }

    /**
     * Public and assigned from outside. expandViewGroup and collapseViewGroup read it without a
     * null check, so it must be set before onViewCreated runs.
     */
    public ViewGroup expandableViewGroup;
    OnTaskSaved mOnTaskSaved;
    private static final int RESULT_OK = -1;
    private RelativeLayout layoutChat;
    private RelativeLayout layoutDelete;

    @Override
    public void onAttach(Activity hostActivity) {
        super.onAttach(hostActivity);
        // The cast ties this fragment to TaskListActivityTablet; attaching it to any other
        // activity throws ClassCastException.
        activity = (TaskListActivityTablet) hostActivity;
        context = getActivity().getApplicationContext();
        cmData = CMData.getInstance(context);
        fonts = Fonts.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentContainer, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ((Analytics) getActivity().getApplication()).sendTrackEvent("bIncomeTaskScreen");
        container = parentContainer;
        rootView = inflater.inflate(R.layout.fragment_inc_task_tablet, container, false);

        // The task must be among cmData's screen tasks. With no arguments or no matching guid,
        // task stays null and the first read of its deadline throws.
        args = getArguments();
        if (args != null) {
            guid = args.getString("guid");
        }
        // The loop does not stop at the first match, so if several screen tasks share the guid,
        // the last one wins.
        for (CMTask screenTask : cmData.getScreenTasks()) {
            if (screenTask.getGuid().equals(guid)) {
                task = screenTask;
            }
        }
        deadlineDate = task.getDeadlineDate();
        doneDate = task.getDoneDate();
        status = task.getStatus();
        filesToDisplay = cmData.getFilesToDisplay(task);
        initViews();
        initValues();

        return rootView;
    }

    private void initViews() {
        textAssigner = (TextView) rootView.findViewById(R.id.text_assigner);
        textOrder = (TextView) rootView.findViewById(R.id.text_order);
        textDone = (TextView) rootView.findViewById(R.id.text_done);
        textDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the status changed, a one-off task is saved and sent as an edit. A repeating
                // task gets cron "-1" and goes into the incoming map as a single task before
                // upload. Either way the host is told and the row collapses; with no change it
                // only collapses.
                if (task.getStatus() != status) {
                    if (!CMTask.isRepeat(task.getCron())) {
                        task.setStatus(status);
                        cmData.rewriteIncomingTasksFile();
                        cmData.editTaskRequest(task);
                        finishFragment(true);
                        activity.onEditTaskDoneButtonPressed();
                        collapseViewGroup();
                    } else {
                        task.setStatus(status);
                        task.setCron("-1");
                        cmData.getIncomingTaskMap().put(task.getGuid(), task);
                        cmData.rewriteIncomingTasksFile();
                        cmData.uploadBossTask(task);
                        finishFragment(true);
                        activity.onEditTaskDoneButtonPressed();
                        collapseViewGroup();
                    }
                } else {
                    activity.onEditTaskDoneButtonPressed();
                    collapseViewGroup();
                }

            }
        });
        textTask = (TextView) rootView.findViewById(R.id.text_task);
        textDueDate = (TextView) rootView.findViewById(R.id.text_date_value);
        textProject = (TextView) rootView.findViewById(R.id.text_project_value);
        textDelete = (TextView) rootView.findViewById(R.id.text_delete);
        imageCircle = (ImageView) rootView.findViewById(R.id.image_circle);
        imageCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle works only while no done date is recorded, and it calls initValues so
                // the circle and text colours follow the new status right away.
                if (doneDate == -1) {
                    // Toggle between done (7) and not done (5)
                    status = status == CMTask.STATUS_DONE ? CMTask.STATUS_READ : CMTask.STATUS_DONE;
                    initValues();
                }
            }
        });
        gridFiles = (RecyclerView) rootView.findViewById(R.id.grid_files);
        // Gives each file thumbnail 10dp of spacing; see SpacesItemDecoration below.
        gridFiles.addItemDecoration(new SpacesItemDecoration(Functions.fromDpToPixels(context, 10)));
        textChat = (TextView) rootView.findViewById(R.id.text_chat);
        textChat.setOnClickListener(buttonsListener);


        //Set fonts
        textAssigner.setTypeface(fonts.getRegularFont());
        textOrder.setTypeface(fonts.getRegularFont());
        textDone.setTypeface(fonts.getRegularFont());
        textTask.setTypeface(fonts.getRegularFont());
        textDueDate.setTypeface(fonts.getRegularFont());
        textProject.setTypeface(fonts.getRegularFont());
        textDelete.setTypeface(fonts.getRegularFont());

        //Set listener that resets the delete button when touching elsewhere
        rootView.findViewById(R.id.main_layout).setOnTouchListener(touchListener);
        textAssigner.setOnTouchListener(touchListener);
        textOrder.setOnTouchListener(touchListener);
        textTask.setOnTouchListener(touchListener);
        textDueDate.setOnTouchListener(touchListener);
        textProject.setOnTouchListener(touchListener);

        // boss may be null. initValues then shows an empty assigner, and with no one to chat
        // with the chat button, which reads boss.getGuid(), is hidden.
        boss = cmData.getBossMap().get(task.getBossGuid());
        if (boss == null)
            textChat.setVisibility(View.GONE);
    }


    /**
     * Runs once when the view is created and again after every circle toggle. Each run rebuilds
     * the file adapter and layout manager and sets a new delete listener.
     */
    private void initValues() {
        textAssigner.setText(boss == null ? "" : boss.getTitle());
        textTask.setText(task.getText());

        // Picks the circle: done if a done date exists or the working status is done; gray if the
        // deadline is still ahead or absent (-1); red once it has passed.
        if (doneDate != -1 || status == CMTask.STATUS_DONE) {
            imageCircle.setImageResource(R.drawable.circle_done);
        } else if (deadlineDate >= System.currentTimeMillis() || deadlineDate == -1)
            imageCircle.setImageResource(R.drawable.circle_gray);
        else imageCircle.setImageResource(R.drawable.circle_red);

        // Midnight today plus two days, which is the end of tomorrow. For example, on Tuesday at
        // 15:00 this gives Thursday 00:00:00; the milliseconds field is left at its current value.
        GregorianCalendar tomorrowN = new GregorianCalendar();
        tomorrowN.set(Calendar.SECOND, 0);
        tomorrowN.set(Calendar.MINUTE, 0);
        tomorrowN.set(Calendar.HOUR_OF_DAY, 0);
        tomorrowN.add(GregorianCalendar.DAY_OF_YEAR, 2);
        long tomorrowNight = tomorrowN.getTimeInMillis();
        textDueDate.setText(deadlineDate == -1 ? "" : Functions.formTaskDateText(deadlineDate, task.isWithTime(), context));
        if (doneDate != -1 || status == CMTask.STATUS_DONE) {
            imageCircle.setImageResource(R.drawable.circle_done);
            textTask.setTextColor(getResources().getColor(R.color.light_text));
            textDueDate.setTextColor(getResources().getColor(R.color.light_text));
        } else {
            textTask.setTextColor(getResources().getColor(R.color.dark_text));
            // An open task's date is red once past, blue if due before the end of tomorrow, and
            // dark later. A missing deadline (-1) falls into the red branch, but its text is
            // empty.
            if (deadlineDate < System.currentTimeMillis())
                textDueDate.setTextColor(getResources().getColor(R.color.red_text));
            else if (deadlineDate < tomorrowNight)
                textDueDate.setTextColor(getResources().getColor(R.color.blue_text));
            else textDueDate.setTextColor(getResources().getColor(R.color.dark_text));
        }
        // The project name is stored as a JSON string, and only its "title" field is shown. Any
        // parse failure or missing key leaves the label empty.
        String projectName = "";
        try {
            JSONObject jsonObject = new JSONObject(task.getProjectName());
            projectName = jsonObject.getString("title");
        } catch (Exception e) {
        }
        textProject.setText(projectName);

        gridFiles.setAdapter(filesAdapter = new RecyclerViewFileAdapter(filesToDisplay, context));
        // A horizontal LinearLayoutManager makes the file "grid" a single scrolling row.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        gridFiles.setLayoutManager(mLayoutManager);


        textDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deleting takes two taps. The first tap only arms the button (the else branch),
                // and the second rejects the task. Touching the other views in between disarms it
                // through touchListener.
                if (deleting) {
                    // A one-off task is simply marked rejected, saved and sent as an edit. A
                    // repeating task opens a dialog that asks whether to reject just this
                    // occurrence or this and all later ones.
                    if (!CMTask.isRepeat(task.getCron())) {
                        task.setStatus(CMTask.STATUS_REJECTED);
                        cmData.rewriteIncomingTasksFile();
                        cmData.editTaskRequest(task);
                        cmData.rewriteIncomingTasksFile();
                        finishFragment(true);
                    } else {
                        new AlertDialog.Builder(activity).setCancelable(true).setMessage(context.getString(R.string.this_is_repeat_delete)).setNegativeButton(context.getString(R.string.delete_edit_one), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Rejects only this occurrence. Setting cron to "-1" detaches it
                                // from the series, so it is saved and uploaded as a single
                                // rejected task.
                                task.setStatus(CMTask.STATUS_REJECTED);
                                task.setCron("-1");
                                cmData.getIncomingTaskMap().put(task.getGuid(), task);
                                cmData.rewriteIncomingTasksFile();
                                cmData.uploadBossTask(task);
                                finishFragment(true);
                            }
                        }).setPositiveButton(context.getString(R.string.delete_edit_future), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The child's parent comes from the incoming map via its parent
                                // guid. The local task here shadows the field and refers to the
                                // parent series, not the shown task.
                                CMTask childtask = cmData.getScreenTask(task.getGuid());
                                CMTask task = cmData.getIncomingTaskMap().get(childtask.getParentGuid());
                                long parentTime = childtask.getParentTime();
                                // Cuts the child off from its series by marking it rejected and
                                // setting its parent guid, id and time to -1.
                                childtask.setStatus(CMTask.STATUS_REJECTED);
                                childtask.setParentGuid("-1");
                                childtask.setParentId(-1);
                                childtask.setParentTime(-1);

                                // Ends the parent series one second before this occurrence, so
                                // later occurrences are no longer generated. For example, a
                                // parentTime of 1,000,000 ms gives a finish date of 999,000 ms.
                                // The detached child and the edited parent are then sent
                                // separately.
                                task.setFinishDate(parentTime - 1000);
                                cmData.getIncomingTaskMap().put(childtask.getGuid(), childtask);
                                cmData.rewriteIncomingTasksFile();
                                cmData.createNewBossTask(childtask, task);
                                cmData.editTaskRequest(task);
                                finishFragment(true);
                            }
                        }).show();
                    }
                } else {
                    deleting = true;
                    textDelete.setTextColor(getResources().getColor(R.color.white_text));
                    textDelete.setBackgroundResource(R.drawable.rounded_button_red_push);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        expandViewGroup();
    }

    /**
     * resultOK is passed straight to the host. Every call shown here passes true.
     */
    private void finishFragment(boolean resultOK) {
        mOnTaskSaved = (OnTaskSaved) activity;
        mOnTaskSaved.onTaskSaved(resultOK);
    }

    private void expandViewGroup() {
        // Bundle.getInt returns 0 for a missing key, so absent padding arguments add nothing.
        int addTop = args.getInt("addTopPadding");
        int addBottom = args.getInt("addBottomPadding");
        // Reserves 100dp for the file row only when the task has files.
        int filesHeight = cmData.getFilesToDisplay(task).size() > 0 ? Functions.fromDpToPixels(context, 100) : 0;
        float heightFactor = 2.66f;
        ViewGroup.LayoutParams params = expandableViewGroup.getLayoutParams();
        // The new height is top padding + current height × 2.66 + file row + bottom padding. For
        // example, with a height of 100px, 10px of padding on each side and the file row at 100px,
        // the result is 10 + 266 + 100 + 10 = 386px.
        int newHeight = (int) (addTop + params.height * heightFactor + filesHeight + addBottom);
        expandableViewGroup.setPadding(expandableViewGroup.getPaddingLeft(), addTop, expandableViewGroup.getPaddingRight(), addBottom);
        int w = expandableViewGroup.getMeasuredWidth();
        Animation animation = new ExtendedAnimation(expandableViewGroup, w, w, params.height, newHeight);
        // Fill-after keeps the group at the final size instead of snapping back when the 200 ms
        // animation ends.
        animation.setFillAfter(true);
        animation.setDuration(200);
        expandableViewGroup.startAnimation(animation);
    }

    private void collapseViewGroup() {
        ViewGroup.LayoutParams params = expandableViewGroup.getLayoutParams();
        int w = expandableViewGroup.getMeasuredWidth();
        // Shrinks the group back to a fixed 69dp row height. The width stays the same throughout.
        Animation animation = new ExtendedAnimation(expandableViewGroup, w, w, params.height, Functions.fromDpToPixels(context, 69));
        animation.setFillAfter(true);
        animation.setDuration(200);
        expandableViewGroup.startAnimation(animation);
    }

    /**
     * Disarms the delete button and restores its idle look. Returning true consumes the touch.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            deleting = false;
            textDelete.setBackgroundResource(R.drawable.rounded_corners_white);
            textDelete.setTextColor(getResources().getColor(R.color.red_text));
            return true;
        }
    };

    View.OnClickListener buttonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                // boss cannot be null here, because initViews hides the chat button when there is
                // no boss. The chat gets the task guid, marks the task as incoming and passes the
                // boss as the other person.
                case R.id.text_chat:
                    cmData.setTaskIndependence(true, task);
                    ChatFragment chatFragment = new ChatFragment();
                    Bundle chatArgs = new Bundle();
                    chatArgs.putString("task_guid", task.getGuid());
                    chatArgs.putBoolean("is_inc", true);
                    chatArgs.putString("person_guid", boss.getGuid());
                    chatFragment.setArguments(chatArgs);
                    // Adds the chat to the activity's settings holder, then the activity switches
                    // its panels so the holder is visible.
                    getFragmentManager().beginTransaction().add(R.id.settings_fragment_holder, chatFragment).commit();
                    activity.hideSettings();
                    activity.showFragmentsRL();
                    activity.showFragmentHolder();
                    break;
            }
        }
    };

    /**
     * Puts the given space above, below and to the right of every item, plus to the left of the
     * first item only. Neighbours are therefore separated by one space, not two.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.top = space;
            outRect.right = space;
            outRect.bottom = space;

            // Add left margin only for the first item to avoid double space between items
            if (parent.getChildPosition(view) == 0) {
                outRect.left = space;
            }
        }
    }

}
