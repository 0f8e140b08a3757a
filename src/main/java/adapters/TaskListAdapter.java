/*
 * Supplies the rows of a task list screen from the tasks that CMData prepares for a given guid,
 * day and search word. init fills the list, then calculateThirdTodo finds the index of the third
 * done task. When showThree is set, getCount and getViewType use that index to cut the list and
 * add a show/hide row. The circle click listener changes a task's done date or status, rewrites
 * the task file, refreshes the list and sends an edit or upload request. The image and color
 * helpers read the per-row fields task, doneTask, red and blue, so those must be set for the
 * current row before the helpers are called.
 */
package adapters;

import analytics.Analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cylaro.CMTask;

import data.CMData;
import data.CMHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import other.Functions;

import ru.belmetro.ctrlmanager.R;

public class TaskListAdapter extends ArrayAdapter {

	Context context;
	Resources res;
	protected Activity activity;
	String guid;
	/**
	 * Static, so it is shared by every adapter instance. Each new adapter overwrites it, and
	 * formTaskText reads it when highlighting.
	 */
	static String searchString;
	boolean showThree;
	/**
	 * Static like searchString, so the last adapter created sets it for all instances.
	 */
	static int showDay = 0;
	LayoutInflater inflater;
	ArrayList<CMTask> tasks;
	CMData cmData;
	protected int viewType; // 0 - обычная задача, 1 - пустой ряд с кнопкой для сворачивания скорых или всех выполненных
	protected CMTask task;
	boolean doneTask;
	boolean isInc;
	boolean red;
	boolean blue;
	boolean gray;
	/**
	 * Index of the third task with a done date, or Integer.MAX_VALUE-2 when fewer than three tasks
	 * are done. The -2 keeps thirdTodo + 1 from overflowing in getCount.
	 */
	int thirdTodo;

	protected final int VIEWTYPE_TASK = 0;
	protected final int VIEWTYPE_SHOW_HIDE_ALL_PERFORMED_TASKS = 1;

	/**
	 * Passing an empty search word turns off highlighting in formTaskText.
	 */
	public TaskListAdapter(Activity activity, String guid, boolean showThree, int showday) {
		super(activity, 0);
		init(activity, guid, showThree, showday, "");
	}

	public TaskListAdapter(Activity activity, String guid, boolean showThree, int showday, String searchWord) {
		super(activity, 0);
		init(activity, guid, showThree, showday, searchWord);
	}

	private void init(Activity activity, String guid, boolean showThree, int showday, String searchWord) {
		this.activity = activity;
		context = activity.getApplicationContext();
		inflater = (LayoutInflater.from(context));
		this.guid = guid;
		this.showThree = showThree;
		this.showDay = showday;
		this.searchString = searchWord;
		res = activity.getResources();
		cmData = CMData.getInstance(context);
		// prepareTasksForScreen must run before getScreenTasks, which returns the list this
		// adapter then indexes.
		cmData.prepareTasksForScreen(this.guid, this.showDay, this.searchString);
		tasks = cmData.getScreenTasks();
		calculateThirdTodo();
	}

	/**
	 * Walks the tasks in screen order, counting those whose done date is not -1. For done flags
	 * [no, yes, yes, no, yes], the count reaches 3 at index 4, so thirdTodo is 4.
	 */
	private void calculateThirdTodo() {
		thirdTodo = Integer.MAX_VALUE-2;
		int doneCount = 0;
		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i).getDoneDate() != -1) {
				doneCount++;
			}
			if (doneCount == 3) {
				thirdTodo = i;
				break;
			}
		}
	}

	@Override
	public int getCount() {
			// Example with 10 tasks and thirdTodo 4: collapsed gives 6 rows (5 tasks plus the
			// toggle row). Expanded gives 11 rows (all tasks plus the toggle row). If thirdTodo is
			// 9, the last task, collapsed gives 10 rows with no toggle row.
			if (showThree && thirdTodo + 1 <= tasks.size()) {
				return (thirdTodo + 1 == tasks.size() ? thirdTodo + 1 : thirdTodo + 2);
			} else {
				if (!showThree && thirdTodo + 1 <= tasks.size()) {
					return tasks.size() + 1;
				} else {
					// сделанных задач меньше трёх
					return tasks.size();
				}
			}
	}

	@Override
	public Object getItem(int position) {
		// Positions map one-to-one onto tasks, which holds for task rows because they always come
		// before the toggle row.
		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	/**
	 * Flips between collapsed and expanded. getCount and getViewType both read showThree, so
	 * notifyDataSetChanged rebuilds the rows with the new count.
	 */
	View.OnClickListener hideClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showThree = !showThree;
			notifyDataSetChanged();
		}
	};

	@Override
	public boolean isEnabled(int position) {
		// The show/hide row is disabled; getViewType places it where getCount adds it.
		if (getViewType(position) == VIEWTYPE_SHOW_HIDE_ALL_PERFORMED_TASKS) {
			return false;
		}
		return true;
	}

	protected int getViewType (int position) { // 0 - обычная задача, 1 - кнопка показа/скрытия выполненных
			// With thirdTodo 4, collapsed mode makes positions 0 to 4 tasks and position 5 the
			// toggle row. Expanded mode makes every position below tasks.size() a task and the
			// position equal to tasks.size() the toggle row.
			if ((showThree && position <= thirdTodo) || (!showThree && position < tasks.size())) {
				return VIEWTYPE_TASK;
			} else {
				return VIEWTYPE_SHOW_HIDE_ALL_PERFORMED_TASKS;
			}
	}

	protected Spannable formTaskText(CMTask task) {
		String ans = task.getText();
		if (ans.equals("")) {
			// When a task has no text, its creation time is shown instead, in the "kk:mm " format
			// (hour 1 to 24) followed by the app's date mask.
			SimpleDateFormat sdf = new SimpleDateFormat("kk:mm " + Functions.formDateMask());
			ans = sdf.format(new Date(task.getDateOfCreate()));
		}
		Spannable spannableText = new SpannableString(ans);
		int searchWordLength = searchString.length();
		if (searchWordLength > 0) { // если надо выделять фрагменты
			int index = -1;
			while (true) {
				// Both strings are lowercased, so matching ignores case. Searching from index+1
				// also finds overlapping matches: "aa" in "aaa" is marked at 0 and at 1.
				index = ans.toLowerCase().indexOf(searchString.toLowerCase(), index+1);
				if (index == -1) {
					break;	
				}
				spannableText.setSpan(
						new BackgroundColorSpan(context.getResources().getColor(R.color.found_text_bg)),
						index, index+searchWordLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableText;
	}

	View.OnClickListener taskCircleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked view's tag holds the task guid. A guid missing from the screen tasks
			// gives null, and then the click does nothing.
			String guid = (String) v.getTag();
			final CMTask task = cmData.getScreenTask(guid);
			if (task != null) {
				if (task.isInc()) {
					// A cron of "", "-1", "null" or "0" is handled as a non-repeating task.
					if (task.getCron().equals("") || task.getCron().equals("-1") || task.getCron().equals("null") ||	task.getCron().equals("0")) {
						CMHistory.getInstance(context).changeTaskHistory(task,"","","","",task.getText(),task.getDoneDate(),task.getStatus(),task.getDeadlineDate(),true);
						// For an incoming non-repeating task, the status switches between 7 and 5.
						// History is written first, while the task still has its old status.
						if (task.getStatus() == 7) {
							task.setStatus(5);
							cmData.rewriteIncomingTasksFile();
							TaskListAdapter.this.notifyDataSetChanged();
							cmData.editTaskRequest(task);
						} else {
							task.setStatus(7);
							cmData.rewriteIncomingTasksFile();
							TaskListAdapter.this.notifyDataSetChanged();
							cmData.editTaskRequest(task);
						}
					} else {
						// An incoming repeating task is only acted on while it is not done and its
						// status is not 7. It is marked status 7, its cron is cleared to "-1", it
						// is stored in the incoming map and it is uploaded as a boss task.
						if (task.getDoneDate() == -1 && task.getStatus() != 7) {
							CMHistory.getInstance(context).createTaskHistory(task,"","",true);
							task.setStatus(7);
							task.setCron("-1");
							cmData.getIncomingTaskMap().put(task.getGuid(), task);
							cmData.rewriteIncomingTasksFile();
							TaskListAdapter.this.notifyDataSetChanged();
							cmData.uploadBossTask(task);
						}
					}
				} else {
					if (task.getCron().equals("") || task.getCron().equals("-1") || task.getCron().equals("null") || task.getCron().equals("0")) {
						if (task.getStatus() != 7) { // если это задача активная или сделанная
							// The done date given to history is the value after the toggle: now if
							// the task was open, -1 if it was done.
							CMHistory.getInstance(context).changeTaskHistory(task,"","","","",task.getText(),task.getDoneDate() == -1 ? System.currentTimeMillis() : -1,task.getStatus(),task.getDeadlineDate(),false);
							if (task.getDoneDate() == -1) {
								task.setDoneDate(System.currentTimeMillis());
							} else {
								task.setDoneDate(-1);
							}
							cmData.rewriteTasksFile();
							TaskListAdapter.this.notifyDataSetChanged();
							cmData.editTaskRequest(task);
						} else { // если задача выполнена входящим исполнителем
							// Status 7 on a task the user owns leads to a dialog. Confirm sets
							// status 5 and the done date to now. Reopen sets status 1 and state 2
							// and passes -1 as the done date to history.
							LayoutInflater inflater = activity.getLayoutInflater();
							View dialoglayout = inflater.inflate(R.layout.dialog_confirmation, null);
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setView(dialoglayout);
							builder.setCancelable(true);
							final AlertDialog dialog = builder.create();
							dialog.setCanceledOnTouchOutside(true);

							LinearLayout confirmButton = (LinearLayout) dialoglayout.findViewById(R.id.btn1);
							LinearLayout reopenButton = (LinearLayout) dialoglayout.findViewById(R.id.btn2);
							confirmButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									CMHistory.getInstance(context).changeTaskHistory(task,"","","","",task.getText(),System.currentTimeMillis(),5,task.getDeadlineDate(),false);
									task.setDoneDate(System.currentTimeMillis());
									task.setStatus(5);
									cmData.rewriteTasksFile();
									TaskListAdapter.this.notifyDataSetChanged();
									cmData.editTaskRequest(task);
									dialog.dismiss();
									((Analytics)activity.getApplication()).sendTrackEvent("confirmScreenConfirmBtnClk");
								}
							});
							reopenButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									CMHistory.getInstance(context).changeTaskHistory(task,"","","","",task.getText(),-1L,1,task.getDeadlineDate(),false);
									task.setStatus(1);
									task.setState(2);
									cmData.rewriteTasksFile();
									TaskListAdapter.this.notifyDataSetChanged();
									cmData.editTaskRequest(task);
									dialog.dismiss();
									((Analytics)activity.getApplication()).sendTrackEvent("confirmScreenReopenBtnClk");
								}
							});
							TextView tv = (TextView) dialoglayout.findViewById(R.id.textView);
							// Assumes the person map contains the task's person guid.
							String name = cmData.getPersonMap().get(task.getPersonGuid()).getText();
							tv.setText(name + ":\n" + activity.getResources().getString(R.string.task_done));
							dialog.show();
							((Analytics)activity.getApplication()).sendTrackEvent("ConfirmDoneScreen");
						}
					} else {
						// A repeating task of the user's own is only handled while not done.
						// History gets the person and project names, where a guid of "-1" means
						// none. The task is then marked done, its cron is cleared, and it is sent
						// with uploadTaskRequest rather than editTaskRequest.
						if (task.getDoneDate() == -1) {
							CMHistory.getInstance(context).createTaskHistory(task,task.getPersonGuid().equals("-1") ? "" : cmData.getPersonMap().get(task.getPersonGuid()).getText(), task.getProjectGuid().equals("-1") ? "" : cmData.getProjectMap().get(task.getProjectGuid()).getText(),false);
							task.setDoneDate(System.currentTimeMillis());
							task.setCron("-1");
							cmData.getTaskMap().put(task.getGuid(), task);
							cmData.rewriteTasksFile();
							TaskListAdapter.this.notifyDataSetChanged();
							cmData.uploadTaskRequest(task);
						}
					}
				}
			}
		}

	};

	/**
	 * Done takes precedence over overdue. A deadline of -1 means there is none, so the circle is
	 * never red.
	 */
	protected int getImageResForCircle() {
		int resid = R.drawable.circle_gray;
		if (doneTask) {
			resid = R.drawable.circle_done;
		} else if ((task.getDeadlineDate() != -1) && (task.getDeadlineDate() < System.currentTimeMillis())) {
			resid = R.drawable.circle_red;
		}
		return resid;
	}

	/**
	 * Done tasks stay gray; otherwise red takes precedence over blue. getImageResForRepeat follows
	 * the same rule.
	 */
	protected int getImageResForRing() {
		int resid = R.drawable.ringbell_gray;
		if (!doneTask) {
			if (red) {
				resid = R.drawable.ringbell_red;
			} else if (blue) {
				resid = R.drawable.ringbell_blue;
			}
		}
		return resid;
	}

	protected int getImageResForRepeat() {
		int resid = R.drawable.repeat_gray;
		if (!doneTask) {
			if (red) {
				resid = R.drawable.repeat_red;
			} else if (blue) {
				resid = R.drawable.repeat_blue;
			}
		}
		return resid;
	}

	protected int getColorForTaskText() {
		return doneTask ? context.getResources().getColor(R.color.light_text) : context.getResources().getColor(R.color.dark_text);
	}

	/**
	 * Done tasks get light text; otherwise red, then blue, then dark.
	 */
	protected int getColorForTaskDateText() {
		return doneTask ?
				context.getResources().getColor(R.color.light_text) :
					(red ? context.getResources().getColor(R.color.red_text) :
						(blue ? context.getResources().getColor(R.color.blue_text) :
							context.getResources().getColor(R.color.dark_text)));
	}

	protected boolean isNeedToShowPerson() {
		// The person is shown only when the screen's guid is not itself a person key, that is,
		// when the list is not already a single person's tasks.
		return (task.havePerson() && !cmData.getPersonMap().keySet().contains(guid));
	}

	protected boolean isNeedToShowProject() {
		// The project is shown only for tasks the user owns that have a project, and only when the
		// screen's guid is not a project key.
		return (!task.isInc() && !"-1".equals(task.getProjectGuid()) && !cmData.getProjectMap().keySet().contains(guid));
	}
}
