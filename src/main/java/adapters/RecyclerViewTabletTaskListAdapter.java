/*
 * Builds a RecyclerView list of tasks for one screen key (guid) from the shared CMData store and
 * binds each task to a row. The constructors store the day and search filters in static fields.
 * prepareTodos then keeps tasks with no delete or pinout date, applies both filters, sorts through
 * CMData and finds the third done task, and the result is handed back to CMData as the screen's
 * tasks. thirdTodo and showThree together set getItemCount and decide whether a position is a task
 * or the footer that switches between the short and full list. The selected row is expanded by
 * placing a task fragment in its frame, and a tap on a row's circle changes done state or status,
 * saves through CMData and rebinds the list.
 */
package adapters;

import analytics.Analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cylaro.CMPerson;
import cylaro.CMProject;
import cylaro.CMTask;

import data.CMData;
import data.CMHistory;
import data.Fonts;

import fragments.IncTaskFragment;
import fragments.TaskFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import other.Functions;

import ru.belmetro.ctrlmanager.R;

/**
 * Адаптер списка задач.
 */
public class RecyclerViewTabletTaskListAdapter extends RecyclerView.Adapter<RecyclerViewTabletTaskListAdapter.ViewHolder> {

    /**
     * Tasks shown on screen, in the order sortTodos returns. Only prepareTodos rebuilds it, so the
     * click handlers change these objects in place and rebind without filtering again.
     */
    ArrayList<CMTask> tasks;
    /**
     * Key of the screen being listed; passed to getTasksByGuid and compared with the boss, person
     * and project map keys and with "0".
     */
    String guid;
    Activity activity;
    /**
     * When true, only rows up to the third done task are shown, followed by a footer; the footer's
     * click listener flips it.
     */
    boolean showThree;
    /**
     * Static, so all instances share the filter and highlight text and it outlives an adapter; the
     * four-argument constructor leaves whatever value was set last.
     */
    static String searchString = "";
    /**
     * Static day filter read by prepareTodos: 1 keeps tasks due today, 2 keeps tasks due tomorrow,
     * any other value keeps all.
     */
    static int showDay = 0;
    /**
     * Index in tasks of the third task with a done date, or Integer.MAX_VALUE - 2 when fewer than
     * three are done. The sentinel keeps thirdTodo + 1 + 1 in getItemCount from overflowing and
     * makes thirdTodo + 1 <= tasks.size() false.
     */
    int thirdTodo;
    boolean showButton;
    boolean showedButton;
    /**
     * Application context, used for resources, CMData and the views built during bind; the dialog
     * and fragment transactions use activity instead.
     */
    Context context;
    LayoutInflater inflater;
    /**
     * Position whose row is expanded with a task fragment, -1 for none; set from outside through
     * selectedItem.
     */
    int selectedPosition = -1;
    /**
     * Selected position at the last expanded bind; when it equals selectedPosition the fragment
     * opens without animation.
     */
    int oldselectedPosition = -1;

    /**
     * Builds the list at once, so the activity and the CMData contents must be ready; the search
     * text is not touched and keeps the static value last set.
     */
    public RecyclerViewTabletTaskListAdapter(Activity activity,
                                             String guid,
                                             boolean showThree,
                                             int showDay) {
        this.activity = activity;
        context = activity.getApplicationContext();
        inflater = LayoutInflater.from(context);
        this.guid = guid;
        this.showThree = showThree;
        RecyclerViewTabletTaskListAdapter.showDay = showDay;
        prepareTodos();
        // Runs after prepareTodos has filled tasks; called any earlier, it would pass null.
        CMData.getInstance(context).setScreenTasks(tasks);
    }

    /**
     * Same as the other constructor, but it also sets the shared search text before filtering, so
     * both the rows and the highlight in formTaskText use it.
     */
    public RecyclerViewTabletTaskListAdapter(Activity activity,
                                             String guid,
                                             boolean showThree,
                                             int showDay,
                                             String searchString) {
        this.activity = activity;
        context = activity.getApplicationContext();
        inflater = LayoutInflater.from(context);
        this.guid = guid;
        this.showThree = showThree;
        RecyclerViewTabletTaskListAdapter.searchString = searchString;
        RecyclerViewTabletTaskListAdapter.showDay = showDay;
        prepareTodos();
        CMData.getInstance(context).setScreenTasks(tasks);
    }

    public RecyclerViewTabletTaskListAdapter(Context context, int resource) {
    }

    /**
     * Looks up a row's child views once per inflated row. Task rows and the footer row share one
     * layout, so every holder also carries the footer text view tv.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        LinearLayout layoutTextAndDate, layoutImages, layoutStatus;
        ImageView imageCorner, imageCircle, ringIV, repeatIV, fileIV,
                imageDelete, imageSend, imageSetTime;
        TextView textStatus, taskTV,
                dateTV, executorTV, projectTV, tv;
        View divView;
        FrameLayout frameForTaskFragment;
        RelativeLayout itemRoot;

        public ViewHolder(View itemView, Activity activity) {
            super(itemView);
            this.itemView = itemView;
                layoutTextAndDate = (LinearLayout) itemView.findViewById(R.id.layout_text_and_date);
                layoutImages = (LinearLayout) itemView.findViewById(R.id.layout_images);
                layoutStatus = (LinearLayout) itemView.findViewById(R.id.layout_status);
                imageCorner = (ImageView) itemView.findViewById(R.id.image_corner);
                textStatus = (TextView) itemView.findViewById(R.id.text_status);
                imageCircle = (ImageView) itemView.findViewById(R.id.image_circle);
                taskTV = (TextView) itemView.findViewById(R.id.taskTV);
                dateTV = (TextView) itemView.findViewById(R.id.dateTV);
                ringIV = (ImageView) itemView.findViewById(R.id.ringIV);
                repeatIV = (ImageView) itemView.findViewById(R.id.repeatIV);
                executorTV = (TextView) itemView.findViewById(R.id.executorTV);
                divView = itemView.findViewById(R.id.divView);
                projectTV = (TextView) itemView.findViewById(R.id.projectTV);
                fileIV = (ImageView) itemView.findViewById(R.id.fileIV);
                frameForTaskFragment = (FrameLayout) itemView.findViewById(R.id.frame_for_task_fragment);
                itemRoot = (RelativeLayout) itemView.findViewById(R.id.item_root);
                tv = (TextView) itemView.findViewById(R.id.tv);
        }
    }

    /**
     * Rebuilds tasks from CMData; the second argument to getTasksByGuid is whether guid is a key
     * of the boss map. HashMap order is not defined, so sorting follows filtering and comes before
     * the third done task is located. The sentinel must be set first, because calculateThirdTodo
     * leaves it unchanged when fewer than three tasks are done.
     */
    private void prepareTodos() {
        HashMap<String, CMTask> hashMap = CMData.getInstance(activity).getTasksByGuid(guid, CMData.getInstance(activity).getBossMap().keySet().contains(guid));
        ArrayList<CMTask> ans = new ArrayList<>();
        Iterator it = hashMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            CMTask task = (CMTask) pair.getValue();
            // -1 marks an unset date; a task that has either a delete date or a pinout date is
            // dropped.
            if (task.getDateOfDelete() == -1 && task.getPinoutDate() == -1)
                ans.add(task);
        }
        // The day filter runs first and the text filter second, both reading the static values.
        ArrayList<CMTask> daysAns = filterByDay(ans, showDay);
        ArrayList<CMTask> filteredAns = filter(daysAns, searchString);
        thirdTodo = Integer.MAX_VALUE - 2;
        tasks = CMData.getInstance(context).sortTodos(filteredAns);
        calculateThirdTodo();
    }

    /**
     * Walks the sorted list and stores the index of the third task whose done date is set.
     * Example: done flags no, yes, no, yes, yes give thirdTodo 4. With two or fewer done tasks the
     * loop ends without writing.
     */
    private void calculateThirdTodo() {
        int doneCount = 0;
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getDoneDate() != -1)
                doneCount++;
            if (doneCount == 3) {
                thirdTodo = i;
                break;
            }
        }
    }

    /**
     * Case-insensitive substring match on the task text. An empty search returns the same list
     * object; otherwise the result is a new list in input order.
     */
    private ArrayList<CMTask> filter(ArrayList<CMTask> ans, String searchWord) {
        if (searchWord.length() > 0) {
            ArrayList<CMTask> filtered = new ArrayList<>();
            for (CMTask task : ans) {
                if (task.getText().toLowerCase().contains(searchWord.toLowerCase())) {
                    filtered.add(task);
                }
            }
            return filtered;
        } else
            return ans;
    }

    /**
     * Keeps tasks whose deadline falls within one calendar day in the default time zone. The three
     * calendar variables are one object: each bound is read with getTimeInMillis before the next
     * add moves it, so the longs hold midnight today, tomorrow and the day after. Reordering these
     * calls would shift them. Milliseconds are not cleared, so each bound keeps the current
     * millisecond. Example: at 15:20 on the 10th, showDay 2 keeps deadlines from 00:00 on the 11th
     * up to, but not including, 00:00 on the 12th.
     */
    private ArrayList<CMTask> filterByDay(ArrayList<CMTask> ans, int showDay) {
        GregorianCalendar todayStartcal = new GregorianCalendar();
        todayStartcal.set(Calendar.HOUR_OF_DAY, 0);
        todayStartcal.set(Calendar.MINUTE, 0);
        todayStartcal.set(Calendar.SECOND, 0);
        long todayStartLong = todayStartcal.getTimeInMillis();
        GregorianCalendar tomorrowStartcal = todayStartcal;
        tomorrowStartcal.add(Calendar.DAY_OF_YEAR, 1);
        long tomorrowStartLong = tomorrowStartcal.getTimeInMillis();
        GregorianCalendar nextdayStartcal = tomorrowStartcal;
        nextdayStartcal.add(Calendar.DAY_OF_YEAR, 1);
        long nextdayStartLong = nextdayStartcal.getTimeInMillis();

        ArrayList<CMTask> answer = new ArrayList<>();
        switch (showDay) {
            // Any showDay other than 1 or 2 returns the input list itself.
            default:
                answer = ans;
                break;
            case 1:
                for (CMTask task : ans) {
                    if (task.getDeadlineDate() != -1 &&
                            task.getDeadlineDate() >= todayStartLong && task.getDeadlineDate() < tomorrowStartLong)
                        answer.add(task);
                }
                break;
            case 2:
                for (CMTask task : ans) {
                    if (task.getDeadlineDate() != -1 &&
                            task.getDeadlineDate() >= tomorrowStartLong && task.getDeadlineDate() < nextdayStartLong)
                        answer.add(task);
                }
                break;
        }
        return answer;
    }

    /**
     * getItemViewType returns 0 for every position, so only the first case runs here and task rows
     * and the footer both use task_row.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = null;

        switch (viewType) {
            case 0:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.task_row, viewGroup, false);
                break;
            case 1:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.task_row, viewGroup, false);
                break;
            case 2:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.task_row_top_bottom, viewGroup, false);
                break;
        }

        return new ViewHolder(view, activity);
    }

    /**
     * With showThree and a third done task, the count is rows 0 to thirdTodo plus one footer, or
     * no footer when that task is the last one. Without showThree but with a third done task, the
     * count is every task plus a footer. Otherwise it is every task and no footer. Example: 10
     * tasks with thirdTodo 4 give 6 rows under showThree (footer at 5) and 11 without it (footer
     * at 10).
     */
    @Override
    public int getItemCount() {
        return showThree
                && thirdTodo + 1 <= tasks.size() ?
                thirdTodo + 1 == tasks.size() ?
                        thirdTodo + 1 :
                        thirdTodo + 1 + 1 :
                (!showThree && thirdTodo + 1 <= tasks.size()) ?
                        tasks.size() + 1 :
                        tasks.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Binds either a task row or the footer. The task test mirrors getItemCount, so when a footer
     * exists it is exactly the last position. A task row gets, in order, the expanded fragment or
     * the first/last row sizing, then the circle, text, deadline colours and icons, status label,
     * file icon, executor and project line, and inbox icon.
     */
    @Override
    public void onBindViewHolder(final RecyclerViewTabletTaskListAdapter.ViewHolder viewHolder, final int position) {
        if ((showThree && position <= thirdTodo) || (!showThree && position < tasks.size())) {
            final CMTask task = tasks.get(position);
            final boolean isInc = task.isInc();
            // A recycled holder keeps the views its earlier task hid; the branches below only hide.
            viewHolder.dateTV.setVisibility(View.VISIBLE);
            viewHolder.ringIV.setVisibility(View.VISIBLE);
            viewHolder.repeatIV.setVisibility(View.VISIBLE);
            viewHolder.layoutStatus.setVisibility(View.VISIBLE);
            viewHolder.fileIV.setVisibility(View.VISIBLE);
            viewHolder.executorTV.setVisibility(View.VISIBLE);
            viewHolder.divView.setVisibility(View.VISIBLE);
            viewHolder.projectTV.setVisibility(View.VISIBLE);

            // Only the selected row hosts a fragment; every other task row takes the sizing path
            // below.
            if (selectedPosition == position) {
                // The frame gets id position + 1 so the transaction can target it by id; replace
                // rejects a container id of 0, which row 0 would otherwise get.
                int positionId = position + 1;
                viewHolder.frameForTaskFragment.setId(positionId);

                ViewGroup.LayoutParams params = viewHolder.itemRoot.getLayoutParams();

                int addTopPadding = 0;
                // The first selected row gets 10dp extra top padding. Only the last row gets
                // bottom padding, 0.9 of the row's current layout height in pixels.
                if (position == 0) {
                    addTopPadding = Functions.fromDpToPixels(context, 10);
                }
                int addBottomPadding = 0;
                // When a footer exists it is the last position, so a selected task gets bottom
                // padding only when the list has no footer.
                if (position == getItemCount() - 1) {
                    addBottomPadding = (int) Math.round(params.height * 0.9);
                }
                Bundle args = new Bundle();
                args.putString("guid", tasks.get(position).getGuid());
                // animate is true only on the first bind of a newly selected row; later rebinds of
                // the same selection, such as after notifyDataSetChanged, open without animation.
                if (selectedPosition != oldselectedPosition) {
                    args.putBoolean("animate", true);
                } else {
                    args.putBoolean("animate", false);
                }
                args.putInt("addTopPadding", addTopPadding);
                args.putInt("addBottomPadding", addBottomPadding);
                // Incoming tasks open IncTaskFragment and all others TaskFragment; either one
                // replaces whatever fragment this frame already holds, under the same tag.
                if (isInc) {
                    IncTaskFragment f = new IncTaskFragment();
                    f.setArguments(args);

                    ((FragmentActivity) activity).
                            getSupportFragmentManager().
                            beginTransaction().replace(positionId, f, "task_fragment").commit();
                    // Set after commit, which only schedules the transaction, so the field is in
                    // place before the fragment builds its views.
                    f.expandableViewGroup = viewHolder.itemRoot;
                } else {
                    TaskFragment f = new TaskFragment();
                    f.setArguments(args);

                    ((FragmentActivity) activity).
                            getSupportFragmentManager().
                            beginTransaction().replace(positionId, f, "task_fragment").commit();
                    f.expandableViewGroup = viewHolder.itemRoot;
                }

                oldselectedPosition = selectedPosition;

                // Three seconds after an incoming task with a non-zero state is expanded, its
                // state is set to 0; for a repeating task the parent from the incoming map is
                // changed instead. The change is sent with editTaskRequest and the incoming file
                // is rewritten. The list is not notified, so the label bound below stays until the
                // row is bound again.
                if (task.isInc() && task.getState() != 0) {
                    Handler stateHandler = new Handler();
                    stateHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (task.isRepeat()) {
                                CMTask parentTask = CMData.getInstance(context).getIncomingTaskMap().
                                        get(task.getParentGuid());
                                parentTask.setState(0);
                                CMData.getInstance(context).editTaskRequest(parentTask);
                            } else {
                                task.setState(0);
                                CMData.getInstance(context).editTaskRequest(task);
                            }
                            CMData.getInstance(context).rewriteIncomingTasksFile();
                        }
                    }, 3000);
                }
            } else {
                View v = viewHolder.itemView;
                // Unselected rows: the first gets 90dp height and 10dp top padding, and the last
                // gets 151dp height and 71dp bottom padding. task_row has none of its own, and the
                // padding is set, not added, so a rebind does not grow it.
                if (position == 0) {
                    v.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(context, 90)));
                    v.setPadding(viewHolder.itemView.getPaddingLeft(),
                            Functions.fromDpToPixels(context, 10),
                            v.getPaddingRight(),
                            v.getPaddingBottom());
                }

                // As with the selected row, this matches only when there is no footer, because
                // otherwise the footer holds the last position.
                if (position == getItemCount() - 1) {
                    v.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(context, 151)));
                    v.setPadding(v.getPaddingLeft(),
                            v.getPaddingTop(),
                            v.getPaddingRight(),
                            Functions.fromDpToPixels(context, 71));
                }
            }

            // Incoming tasks also count as done at status 7 without a done date; own tasks count
            // as done only by their done date.
            boolean doneTask = (task.getDoneDate() != -1) || (isInc && task.getStatus() == 7);
            // Priority: done first, then no deadline (gray), then a past deadline (red), otherwise
            // gray.
            viewHolder.imageCircle.setImageResource(
                    doneTask ?
                            R.drawable.circle_done :
                            task.getDeadlineDate() == -1 ?
                                    R.drawable.circle_gray : task.getDeadlineDate() < System.currentTimeMillis() ?
                                    R.drawable.circle_red : R.drawable.circle_gray
            );
            // The circle listener object is shared by all rows, so the guid stored here is how it
            // finds the tapped task.
            viewHolder.imageCircle.setTag(task.getGuid());
            viewHolder.imageCircle.setOnClickListener(taskCircleClickListener);
            viewHolder.taskTV.setText(formTaskText(task));

            // red is also true for a missing deadline (-1), but red and blue are read only inside
            // the deadline branch below.
            boolean red = task.getDeadlineDate() < System.currentTimeMillis();
            boolean blue = isTaskUpcoming(task);

            if (task.getDeadlineDate() != -1) {
                viewHolder.dateTV.setText(Functions.formTaskDateText(task.getDeadlineDate(), true, context));
                // Colour priority: done gives light text, overdue red, due before the day after
                // tomorrow blue, and anything else dark; the bell and repeat icons follow the same
                // order.
                viewHolder.dateTV.setTextColor(doneTask ?
                        context.getResources().getColor(R.color.light_text) :
                        red ?
                                context.getResources().getColor(R.color.red_text) :
                                blue ?
                                        context.getResources().getColor(R.color.blue_text) :
                                        context.getResources().getColor(R.color.dark_text));

                // The bell shows only when an alarm interval is set.
                if (task.getAlarmPreInterval() != -1) {
                    viewHolder.ringIV.setImageResource(doneTask ?
                            R.drawable.ringbell_gray : red ?
                            R.drawable.ringbell_red :
                            blue ?
                                    R.drawable.ringbell_blue : R.drawable.ringbell_gray);
                } else {
                    viewHolder.ringIV.setVisibility(View.GONE);
                }

                // These four cron values mean no repeat; taskCircleClickListener uses the same
                // test.
                if (task.getCron().equals("") || task.getCron().equals("null") || task.getCron().equals("-1") || task.getCron().equals("0")) {
                    viewHolder.repeatIV.setVisibility(View.GONE);
                } else {
                    viewHolder.repeatIV.setImageResource(doneTask ? R.drawable.repeat_gray : red ?
                            R.drawable.repeat_red : blue ?
                            R.drawable.repeat_blue : R.drawable.repeat_gray);
                }
            } else {
                // Without a deadline the date, bell and repeat icon are all hidden, even when the
                // task has an alarm or a cron.
                viewHolder.dateTV.setVisibility(View.GONE);
                viewHolder.ringIV.setVisibility(View.GONE);
                viewHolder.repeatIV.setVisibility(View.GONE);
            }

            // Own tasks with a done date hide the label, but incoming ones hide it only at status
            // 7; an incoming task with a done date and another status still shows its state.
            if (task.getDoneDate() != -1 && (!isInc || task.getStatus() == 7)) {
                viewHolder.layoutStatus.setVisibility(View.GONE);
            } else {
                // Incoming tasks are labelled by state (0 hides the label) and own tasks by
                // status; own tasks with no executor (person guid "-1") get no label.
                if (isInc) {
                    switch (task.getState()) {
                        case 0:
                            viewHolder.layoutStatus.setVisibility(View.GONE);
                            break;
                        case 1:
                            viewHolder.imageCorner.setImageResource(R.drawable.status_bar_left);
                            viewHolder.textStatus.setTextColor(context.getResources().getColor(R.color.blue_text));
                            viewHolder.textStatus.setBackgroundColor(context.getResources().getColor(R.color.status_gray_background));
                            viewHolder.textStatus.setText(context.getString(R.string.state1));
                            break;
                        case 2:
                            viewHolder.imageCorner.setImageResource(R.drawable.status_bar_left);
                            viewHolder.textStatus.setTextColor(context.getResources().getColor(R.color.blue_text));
                            viewHolder.textStatus.setBackgroundColor(context.getResources().getColor(R.color.status_gray_background));
                            viewHolder.textStatus.setText(context.getString(R.string.state2));
                            break;
                        case 3:
                            viewHolder.imageCorner.setImageResource(R.drawable.status_bar_left);
                            viewHolder.textStatus.setTextColor(context.getResources().getColor(R.color.red_text));
                            viewHolder.textStatus.setBackgroundColor(context.getResources().getColor(R.color.status_gray_background));
                            viewHolder.textStatus.setText(context.getString(R.string.state3));
                            break;
                    }
                } else {
                    if (task.getPersonGuid().equals("-1")) {
                        viewHolder.layoutStatus.setVisibility(View.GONE);
                    } else {
                        // Status 0 uses light text, 6 red text and 7 the green corner and
                        // background; the rest use blue text.
                        switch (task.getStatus()) {
                            case 0:
                                viewHolder.imageCorner.setImageResource(R.drawable.status_bar_left);
                                viewHolder.textStatus.setTextColor(context.getResources().getColor(R.color.light_text));
                                viewHolder.textStatus.setBackgroundColor(context.getResources().getColor(R.color.status_gray_background));
                                viewHolder.textStatus.setText(context.getString(R.string.status0));
                                break;
                            case 1:
                                viewHolder.imageCorner.setImageResource(R.drawable.status_bar_left);
                                viewHolder.textStatus.setTextColor(context.getResources().getColor(R.color.blue_text));
                                viewHolder.textStatus.setBackgroundColor(context.getResources().getColor(R.color.status_gray_background));
                                viewHolder.textStatus.setText(context.getString(R.string.status1));
                                break;
                            case 2:
                                viewHolder.imageCorner.setImageResource(R.drawable.status_bar_left);
                                viewHolder.textStatus.setTextColor(context.getResources().getColor(R.color.blue_text));
                                viewHolder.textStatus.setBackgroundColor(context.getResources().getColor(R.color.status_gray_background));
                                viewHolder.textStatus.setText(context.getString(R.string.status2));
                                break;
                            case 3:
                                viewHolder.imageCorner.setImageResource(R.drawable.status_bar_left);
                                viewHolder.textStatus.setTextColor(context.getResources().getColor(R.color.blue_text));
                                viewHolder.textStatus.setBackgroundColor(context.getResources().getColor(R.color.status_gray_background));
                                viewHolder.textStatus.setText(context.getString(R.string.status3));
                                break;
                            case 4:
                                viewHolder.imageCorner.setImageResource(R.drawable.status_bar_left);
                                viewHolder.textStatus.setTextColor(context.getResources().getColor(R.color.blue_text));
                                viewHolder.textStatus.setBackgroundColor(context.getResources().getColor(R.color.status_gray_background));
                                viewHolder.textStatus.setText(context.getString(R.string.status4));
                                break;
                            case 5:
                                viewHolder.imageCorner.setImageResource(R.drawable.status_bar_left);
                                viewHolder.textStatus.setTextColor(context.getResources().getColor(R.color.blue_text));
                                viewHolder.textStatus.setBackgroundColor(context.getResources().getColor(R.color.status_gray_background));
                                viewHolder.textStatus.setText(context.getString(R.string.status5));
                                break;
                            case 6:
                                viewHolder.imageCorner.setImageResource(R.drawable.status_bar_left);
                                viewHolder.textStatus.setTextColor(context.getResources().getColor(R.color.red_text));
                                viewHolder.textStatus.setBackgroundColor(context.getResources().getColor(R.color.status_gray_background));
                                viewHolder.textStatus.setText(context.getString(R.string.status6));
                                break;
                            case 7:
                                viewHolder.imageCorner.setImageResource(R.drawable.status_bar_left_green);
                                viewHolder.textStatus.setTextColor(context.getResources().getColor(R.color.white_text));
                                viewHolder.textStatus.setBackgroundColor(context.getResources().getColor(R.color.status_green_background));
                                viewHolder.textStatus.setText(context.getString(R.string.status7));
                                break;
                        }
                    }
                }
            }

            // The file icon shows only when CMData reports files for this guid, checked with the
            // incoming flag.
            if (CMData.getInstance(activity).isTaskHaveFiles(task.getGuid(), isInc)) {
                viewHolder.fileIV.setImageResource(R.drawable.file_gray);
            } else {
                viewHolder.fileIV.setVisibility(View.GONE);
            }

            // For own tasks this line shows the executor and project. Each part is blanked and the
            // divider hidden when it is unset ("-1") or when the screen's guid is a key of the
            // person or project map respectively.
            if (!isInc) {
                if (task.getPersonGuid().equals("-1") || CMData.getInstance(activity).getPersonMap().keySet().contains(guid)) {
                    viewHolder.executorTV.setText("");
                    viewHolder.divView.setVisibility(View.GONE);
                } else {
                    // Looked up by exact key, whereas the project name below is found by a
                    // case-insensitive scan.
                    CMPerson person = CMData.getInstance(activity).getPersonMap().get(task.getPersonGuid());
                    viewHolder.executorTV.setText(person.getText());
                }

                if (task.getProjectGuid().equals("-1") || CMData.getInstance(activity).getProjectMap().keySet().contains(guid)) {
                    viewHolder.projectTV.setText("");
                    viewHolder.divView.setVisibility(View.GONE);
                } else
                    viewHolder.projectTV.setText(getProjectNameByGuid(task.getProjectGuid()));

                // Both views are hidden only when both are blank; if one has text, the other stays
                // visible but empty.
                if ("".equals(viewHolder.executorTV.getText().toString()) &&
                        "".equals(viewHolder.projectTV.getText().toString())) {
                    viewHolder.executorTV.setVisibility(View.GONE);
                    viewHolder.projectTV.setVisibility(View.GONE);
                }
            }

            // Incoming tasks carry the project as a JSON string with a title field. Any exception
            // while parsing leaves the name empty and hides the project view. The executor and
            // divider are always hidden for these tasks.
            if (isInc) {
                String projectName = "";
                try {
                    projectName = (new JSONObject(task.getProjectName())).getString("title");
                } catch (Exception e) {
                }

                if ("".equals(projectName)) {
                    viewHolder.projectTV.setVisibility(View.GONE);
                } else {
                    viewHolder.projectTV.setText(projectName);
                }

                viewHolder.executorTV.setVisibility(View.GONE);
                viewHolder.divView.setVisibility(View.GONE);
            }

            // Incoming tasks get an extra inbox icon only on the screen whose guid is "0". The icon
            // an earlier bind of this holder added is removed first.
            viewHolder.layoutImages.removeView(viewHolder.layoutImages.findViewWithTag(R.drawable.inbox_gray));
            if (isInc && guid.equals("0")) {
                ImageView imageInc = new ImageView(context);
                imageInc.setTag(R.drawable.inbox_gray);
                imageInc.setImageResource(R.drawable.inbox_gray);
                RelativeLayout.LayoutParams imageIncLp = new RelativeLayout.LayoutParams(Functions.fromDpToPixels(context, 25), Functions.fromDpToPixels(context, 15));
                imageInc.setLayoutParams(imageIncLp);
                imageInc.setPadding(Functions.fromDpToPixels(context, 6), 0, 0, 0);
                viewHolder.layoutImages.addView(imageInc);
            }
            // Only task rows are tagged with their holder; the footer branch sets no tag.
            viewHolder.itemView.setTag(viewHolder);
        } else {
            // The footer reads show all while the short list is shown and hide all in the full
            // list.
            if (showThree && position == getItemCount() - 1)
                viewHolder.tv.setText(context.getString(R.string.show_all));
            else
                viewHolder.tv.setText(context.getString(R.string.hide_all));

            viewHolder.tv.setTypeface(Fonts.getInstance(context).getRegularFont());
            // Tapping the footer switches between the short and the full list.
            viewHolder.tv.setOnClickListener(hideClickListener);
        }
    }

    /**
     * Scans every project and compares guids case-insensitively; the last match wins and an
     * unknown guid gives an empty string.
     */
    public String getProjectNameByGuid(String projectGuid) {
        String ans = "";
        Iterator<Map.Entry<String, CMProject>> iterator = CMData.getInstance(activity).getProjectMap().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CMProject> entry = iterator.next();
            if (entry.getValue().getGuid().equalsIgnoreCase(projectGuid)) {
                ans = entry.getValue().getText();
            }
        }
        return ans;
    }

    /**
     * Only records the position; the caller must rebind the adapter for the row to expand or
     * collapse.
     */
    public void selectedItem(int position) {
        selectedPosition = position;
    }

    public boolean isEnabled(int position) {
        // The footer row is not selectable; it is every row onBindViewHolder does not bind as a
        // task.
        if (!((showThree && position <= thirdTodo) || (!showThree && position < tasks.size())))
            return false;
        return true;
    }

    /**
     * Flips showThree and rebinds every row; tasks and thirdTodo are not recomputed, so
     * getItemCount just switches between the short and full counts.
     */
    View.OnClickListener hideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showThree = !showThree;
            notifyDataSetChanged();
        }
    };

    /**
     * Handles a tap on a row's circle and chooses an action by task kind (incoming or own) and by
     * whether the cron marks it as repeating. Each path that changes the task writes the file,
     * rebinds the list and sends the change through CMData. Tasks are changed in place without
     * filtering again, so a task that becomes done or undone keeps its position until prepareTodos
     * runs again.
     */
    View.OnClickListener taskCircleClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            String taskGuid = (String) v.getTag();
            // Only tasks in the current filtered list can be found; any other guid makes the tap
            // do nothing.
            final CMTask task = getTask(taskGuid);
            if (task != null) {
                if (task.isInc()) {
                    if (task.getCron().equals("") || task.getCron().equals("-1") || task.getCron().equals("null") || task.getCron().equals("0")) { //не повторяющаяся задача
                        // History is recorded with the values from before the change below.
                        // Incoming non-repeating tasks swap between statuses: 7 becomes 5, and any
                        // other status becomes 7.
                        CMHistory.getInstance(context).changeTaskHistory(task, "", "", "", "", task.getText(), task.getDoneDate(), task.getStatus(), task.getDeadlineDate(), true);
                        if (task.getStatus() == 7) { //повтор
                            task.setStatus(5);
                            CMData.getInstance(activity).rewriteIncomingTasksFile();
                            notifyDataSetChanged();
                            CMData.getInstance(activity).editTaskRequest(task);
                        } else { //завершение, до повтора
                            task.setStatus(7);
                            CMData.getInstance(activity).rewriteIncomingTasksFile();
                            notifyDataSetChanged();
                            CMData.getInstance(activity).editTaskRequest(task);
                        }
                    } else { //повторяющаяся
                        // Acts only on a repeating incoming task that is not yet done. Setting
                        // cron to "-1" sends later taps down the non-repeating branch, and the
                        // task is put back in the incoming map before the file is written and
                        // uploadBossTask sends it.
                        if (task.getDoneDate() == -1 && task.getStatus() != 7) {
                            CMHistory.getInstance(context).createTaskHistory(task, "", "", true);
                            task.setStatus(7);
                            task.setCron("-1");
                            CMData.getInstance(activity).getIncomingTaskMap().put(task.getGuid(), task);
                            CMData.getInstance(activity).rewriteIncomingTasksFile();
                            notifyDataSetChanged();
                            CMData.getInstance(activity).uploadBossTask(task);
                        }
                    }
                } else { //не входящая
                    if (task.getCron().equals("") || task.getCron().equals("-1") || task.getCron().equals("null") || task.getCron().equals("0")) { //не повторяющаяся задача
                        // Own non-repeating tasks below status 7 toggle their done date; the
                        // history gets the new done date, now or -1, matching the toggle.
                        if (task.getStatus() < 7) {
                            CMHistory.getInstance(context).changeTaskHistory(task, "", "", "", "", task.getText(),
                                    task.getDoneDate() == -1 ? System.currentTimeMillis() : -1,
                                    task.getStatus(), task.getDeadlineDate(), false);
                            if (task.getDoneDate() == -1)
                                task.setDoneDate(System.currentTimeMillis());
                            else
                                task.setDoneDate(-1);
                            CMData.getInstance(activity).rewriteTasksFile();
                            notifyDataSetChanged();
                            CMData.getInstance(activity).editTaskRequest(task);
                        } else {
                            //подтверждение выполнения или возврат задачи в работу
                            LayoutInflater inflater = activity.getLayoutInflater();
                            // At status 7 or above a dialog asks instead: confirm sets a done date
                            // and status 5, while reopen sets status 1 and state 2 and leaves the
                            // done date as it is.
                            View dialoglayout = inflater.inflate(R.layout.dialog_confirmation, null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setView(dialoglayout);
                            builder.setCancelable(true);
                            // Back or a tap outside closes the dialog and leaves the task
                            // unchanged.
                            final AlertDialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(true);
                            LinearLayout confirmButton = (LinearLayout) dialoglayout.findViewById(R.id.btn1);
                            LinearLayout reopenButton = (LinearLayout) dialoglayout.findViewById(R.id.btn2);
                            confirmButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    CMHistory.getInstance(context).changeTaskHistory(task, "", "", "", "", task.getText(), System.currentTimeMillis(),
                                            5, task.getDeadlineDate(), false);
                                    task.setDoneDate(System.currentTimeMillis());
                                    task.setStatus(5);
                                    CMData.getInstance(activity).rewriteTasksFile();
                                    notifyDataSetChanged();
                                    CMData.getInstance(activity).editTaskRequest(task);
                                    dialog.dismiss();
                                    ((Analytics) activity.getApplication()).sendTrackEvent("confirmScreenConfirmBtnClk");
                                }
                            });
                            reopenButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    CMHistory.getInstance(context).changeTaskHistory(task, "", "", "", "", task.getText(), -1,
                                            1, task.getDeadlineDate(), false);
                                    task.setStatus(1);
                                    task.setState(2);
                                    CMData.getInstance(activity).rewriteTasksFile();
                                    notifyDataSetChanged();
                                    CMData.getInstance(activity).editTaskRequest(task);
                                    dialog.dismiss();
                                    ((Analytics) activity.getApplication()).sendTrackEvent("confirmScreenReopenBtnClk");
                                }
                            });
                            dialog.show();
                            ((Analytics) activity.getApplication()).sendTrackEvent("ConfirmDoneScreen");
                        }
                    } else { //повторяющаяся
                        // Own repeating tasks are handled only when not done. The history gets the
                        // executor and project names, blank for "-1". Then the done date is set,
                        // cron becomes "-1" so the task no longer counts as repeating, and the
                        // task is stored, written and sent with uploadTaskRequest.
                        if (task.getDoneDate() == -1) {
                            CMHistory.getInstance(context).createTaskHistory(task, //здесь всегда false
                                    task.getPersonGuid().equals("-1") ? "" :
                                            CMData.getInstance(context).getPersonMap().get(task.getPersonGuid()).getText(),
                                    task.getProjectGuid().equals("-1") ? "" :
                                            CMData.getInstance(context).getProjectMap().get(task.getProjectGuid()).getText(),
                                    false);
                            task.setDoneDate(System.currentTimeMillis());
                            task.setCron("-1");
                            CMData.getInstance(activity).getTaskMap().put(task.getGuid(), task);
                            CMData.getInstance(activity).rewriteTasksFile();
                            notifyDataSetChanged();
                            CMData.getInstance(activity).uploadTaskRequest(task);
                        }
                    }
                }
            }
        }
    };

    /**
     * Uses the task text or, when that is empty, the creation time formatted as hour (kk, 1 to 24)
     * and minute plus the date mask from Functions. Every case-insensitive match of the static
     * search text gets a background span. The search restarts at i + 1, so overlapping matches
     * count: "aa" in "aaa" marks 0 to 2 and 1 to 3.
     */
    private Spannable formTaskText(CMTask task) {
        String ans;
        if (task.getText().equals("")) {
            SimpleDateFormat sdf = new SimpleDateFormat("kk:mm " + Functions.formDateMask());
            ans = sdf.format(new Date(task.getDateOfCreate()));
        } else
            ans = task.getText();
        Spannable spannableText = new SpannableString(ans);
        int searchWordLength = searchString.length();
        if (searchWordLength > 0) {
            int i = -1;
            while ((i = ans.toLowerCase().indexOf(searchString.toLowerCase(), i + 1)) != -1)
                spannableText.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.found_text_bg)), i, i + searchWordLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableText;
    }

    /**
     * True when the deadline is in the future and before midnight that starts the day after
     * tomorrow. Example: at 15:00 on a Tuesday the cutoff is Thursday 00:00, so a Wednesday 18:00
     * deadline is upcoming. A missing deadline (-1) is never upcoming.
     */
    boolean isTaskUpcoming(CMTask task) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.add(Calendar.DAY_OF_YEAR, 2);
        return (task.getDeadlineDate() > System.currentTimeMillis() && task.getDeadlineDate() < cal.getTimeInMillis());
    }

    /**
     * Exact guid match over the displayed tasks only; returns null when the guid is not among
     * them.
     */
    private CMTask getTask(String taskGuid) {
        for (CMTask task : tasks) {
            if (task.getGuid().equals(taskGuid)) {
                return task;
            }
        }
        return null;
    }
}
