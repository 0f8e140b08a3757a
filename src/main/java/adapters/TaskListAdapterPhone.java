/*
 * Builds phone list rows for a task list. Each task position inflates a fresh task_row layout and
 * fills it with the task text, an optional deadline line with alarm and repeat icons, a status
 * strip and a row of indicator icons. The other view type gives a centered text row that switches
 * between showing and hiding performed tasks. The code reads state inherited from TaskListAdapter
 * (tasks, cmData, context, res, flags and listeners). It sets the per-row fields task, isInc, red,
 * blue and gray before it calls the image and color helpers. Incoming tasks with a nonzero state
 * schedule delayed resets of that state through cmData.
 */
package adapters;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cylaro.CMTask;

import data.Fonts;

import other.Functions;

import ru.belmetro.ctrlmanager.R;

public class TaskListAdapterPhone extends TaskListAdapter {
	
	/**
	 * Reassigned for every task row, so it only refers to the holder of the most recently built
	 * row; each row keeps its own holder through setTag.
	 */
	ViewHolderTask holder;
	
	public TaskListAdapterPhone(Activity act, String guid, boolean showThree, int showDay) {
		super(act, guid, showThree, showDay);
	}
	
	public TaskListAdapterPhone(Activity act, String guid, boolean showThree, int showDay, String searchString) {
		super(act, guid, showThree, showDay, searchString);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A position whose type matches neither case below gets the passed convertView returned
		// unchanged.
		viewType = getViewType(position);

		switch(viewType) {
		case VIEWTYPE_TASK:
			// The flags taken from the task here are set before the helper calls further down in
			// this branch.
			task = tasks.get(position);
			isInc = task.isInc();
			doneTask = task.isDone();
			
			// A deadline earlier than now sets red; -1 marks a task with no deadline, which is
			// never overdue.
			red = task.getDeadlineDate() != -1 && task.getDeadlineDate() < System.currentTimeMillis();
			blue = task.isUpcoming();
			gray = doneTask;

			// A new row is inflated on every call instead of reusing convertView, so the views
			// added with addView below start from an empty layout and never pile up on a recycled
			// row.
			convertView = inflater.inflate(R.layout.task_row, parent, false); 
			holder = new ViewHolderTask();
			holder.imageCircle = (ImageView) convertView.findViewById(R.id.image_circle);
			holder.imageSetTime = (ImageView) convertView.findViewById(R.id.image_time);
			holder.imageSend = (ImageView) convertView.findViewById(R.id.image_send); 
			holder.layoutTextAndDate = (LinearLayout) convertView.findViewById(R.id.layout_text_and_date);
			holder.layoutDateAndTime = (LinearLayout) convertView.findViewById(R.id.layout_date_and_time);
			holder.layoutImages = (LinearLayout) convertView.findViewById(R.id.layout_images);
			holder.layoutStatus = (LinearLayout) convertView.findViewById(R.id.layout_status);
			holder.statusImageCorner = (ImageView) convertView.findViewById(R.id.image_corner);
			holder.statusText = (TextView) convertView.findViewById(R.id.text_status);
			holder.textTaskText = (TextView) convertView.findViewById(R.id.task_text);
			
			holder.imageCircle.setImageResource(getImageResForCircle());
			holder.imageCircle.setTag(task.getGuid());
			holder.imageCircle.setOnClickListener(taskCircleClickListener);
			holder.textTaskText.setTypeface(Fonts.getInstance(context).getRegularFont());
			holder.textTaskText.setTextColor(getColorForTaskText());
			holder.textTaskText.setText(formTaskText(task));
			
			// A deadline of -1 means none, so in that case the date text, the alarm icon and the
			// repeat icon are all left out; when present they are added in that order.
			if(task.getDeadlineDate() != -1) {
				TextView textTaskDate = new TextView(context);
				textTaskDate.setTypeface(Fonts.getInstance(context).getRegularFont());
				textTaskDate.setTextColor(getColorForTaskDateText());
				textTaskDate.setTextSize(16);
				textTaskDate.setMaxLines(1);
				textTaskDate.setText(Functions.formTaskDateText(task.getDeadlineDate(), task.isWithTime(), 
						context));
				holder.layoutDateAndTime.addView(textTaskDate);
				
				// An alarm pre-interval of -1 means no alarm, so the ring icon is added only for a
				// real interval.
				if(task.getAlarmPreInterval() != -1) {
					ImageView imageRing = new ImageView(context);
					RelativeLayout.LayoutParams imageRingLP = new RelativeLayout.LayoutParams
							(Functions.fromDpToPixels(context, 15), ViewGroup.LayoutParams.MATCH_PARENT);
					imageRingLP.addRule(RelativeLayout.CENTER_VERTICAL);
					imageRing.setLayoutParams(imageRingLP);
					imageRing.setAdjustViewBounds(true);
					imageRing.setPadding(Functions.fromDpToPixels(context, 3), 0, 0, 0);
					imageRing.setImageResource(getImageResForRing());
					holder.layoutDateAndTime.addView(imageRing);
				}
				if(task.isRepeat()) {
					ImageView imageRepeat = new ImageView(context);
					imageRepeat.setImageResource(getImageResForRepeat());
					RelativeLayout.LayoutParams imageRepeatLP = new RelativeLayout.LayoutParams
							(Functions.fromDpToPixels(context, 15), ViewGroup.LayoutParams.MATCH_PARENT);
					imageRepeatLP.addRule(RelativeLayout.CENTER_VERTICAL);
					imageRepeat.setLayoutParams(imageRepeatLP);
					imageRepeat.setAdjustViewBounds(true);
					imageRepeat.setPadding(Functions.fromDpToPixels(context, 3), 0, 0, 0);
					holder.layoutDateAndTime.addView(imageRepeat);
				}
			}
			// Because && binds tighter than ||, this reads as (incoming, status below 7, not done)
			// or (outgoing, not done). For example, an incoming task with status 7 hides the
			// strip, while an outgoing task with status 7 and doneDate -1 shows it with the green
			// case 7 style.
			if(isInc && task.getStatus() < 7 
					&& task.getDoneDate() == -1
					|| !isInc && task.getDoneDate() == -1) {
				// Defaults are green text on a gray background with the plain left corner; the
				// cases below override only the parts that differ.
				int imageCornerResource = R.drawable.status_bar_left;
				int statColor = R.color.green_text;
				int statBgColor = R.color.status_gray_background;
				String statText = "";
				if(isInc) {
					// State 0 hides the strip. States 1 and 2 keep green text and state 3 switches
					// to red; any other state keeps the defaults with empty text.
					if(task.getState() == 0) {
						holder.layoutStatus.setVisibility(View.GONE);
					}
					else {
						switch(task.getState()) {
						case 1: 
							statText = res.getString(R.string.state1);
							break;
						case 2: 
							statText = res.getString(R.string.state2);
							break;
						case 3: 
							statColor = R.color.red_text;
							statText = res.getString(R.string.state3);
							break;
						}
						holder.statusImageCorner.setImageResource(imageCornerResource);
						holder.statusText.setTextColor(res.getColor(statColor));
						holder.statusText.setBackgroundColor(res.getColor(statBgColor));
						holder.statusText.setText(statText);
					}
					// Each time this row is built, a reset is scheduled 3000 ms later on the
					// thread's Handler. A repeating task clears the state on the parent returned
					// by cmData.getParentTask instead of on the shown occurrence, then the tasks
					// file is rewritten and an edit request is sent.
					if(task.getState() != 0) {
						// reset the state marker of this row's task after a short delay
						final CMTask currentTask = task;
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								CMTask task;
								if(!currentTask.isRepeat()) {
									task = currentTask;
								}
								else {
									task = cmData.getParentTask(currentTask);
								}
								task.setState(0);
								cmData.rewriteTasksFile();
								cmData.editTaskRequest(task);
							}
						}, 3000);
					}
				}
				else {
					// A person guid of "-1" means no person is attached, so the outgoing status
					// strip is hidden.
					if(task.getPersonGuid().equals("-1")) {
						holder.layoutStatus.setVisibility(View.GONE);
					}
					else {
						// Status 0 uses light text and status 6 uses red text. Status 7 swaps in
						// the green corner with white text on a green background; statuses 1 to 5
						// keep the green defaults.
						switch(task.getStatus()) {
						case 0: 
							statColor = R.color.light_text;
							statText = res.getString(R.string.status0);
							break;
						case 1: 
							statText = res.getString(R.string.status1);
							break;
						case 2: 
							statText = res.getString(R.string.status2);
							break;
						case 3: 
							statText = res.getString(R.string.status3);
							break;
						case 4: 
							statText = res.getString(R.string.status4);
							break;
						case 5: 
							statText = res.getString(R.string.status5);
							break;
						case 6: 
							statColor = R.color.red_text;
							statText = res.getString(R.string.status6);
							break;
						case 7: 
							imageCornerResource = R.drawable.status_bar_left_green;
							statColor = R.color.white_text;
							statBgColor = R.color.status_green_background;
							statText = res.getString(R.string.status7);
							break;
						}
						holder.statusImageCorner.setImageResource(imageCornerResource);
						holder.statusText.setTextColor(res.getColor(statColor));
						holder.statusText.setBackgroundColor(res.getColor(statBgColor));
						holder.statusText.setText(statText);
					}
				}
			}
			else {
				holder.layoutStatus.setVisibility(View.GONE);
			}
			// Indicator icons are appended left to right in a fixed order: files, person, project,
			// unread chat, inbox. Each icon is a fixed dp size with 6 dp of left padding.
			if(cmData.isTaskHaveFiles(task.getGuid(), isInc)) {
				ImageView imageFile = new ImageView(context);
				imageFile.setImageResource(R.drawable.file_gray);
				RelativeLayout.LayoutParams imageFilesLp = new RelativeLayout.LayoutParams
						(Functions.fromDpToPixels(context, 17), Functions.fromDpToPixels(context, 15));
				imageFile.setLayoutParams(imageFilesLp);
				imageFile.setPadding(Functions.fromDpToPixels(context, 6), 0, 0, 0);
				holder.layoutImages.addView(imageFile);
			}
			if(isNeedToShowPerson()) {
				ImageView imagePerson = new ImageView(context);
				imagePerson.setImageResource(R.drawable.persons_gray);
				RelativeLayout.LayoutParams imagePersonLp = new RelativeLayout.LayoutParams
						(Functions.fromDpToPixels(context, 25), Functions.fromDpToPixels(context, 15));
				imagePerson.setLayoutParams(imagePersonLp);
				imagePerson.setPadding(Functions.fromDpToPixels(context, 6), 0, 0, 0);
				holder.layoutImages.addView(imagePerson);
			}
			if(isNeedToShowProject()) {
				ImageView imageProject = new ImageView(context);
				imageProject.setImageResource(R.drawable.projects_gray);
				RelativeLayout.LayoutParams imageProjectLp = new RelativeLayout.LayoutParams
						(Functions.fromDpToPixels(context, 25), Functions.fromDpToPixels(context, 15));
				imageProject.setLayoutParams(imageProjectLp);
				imageProject.setPadding(Functions.fromDpToPixels(context, 6), 0, 0, 0);
				holder.layoutImages.addView(imageProject);
			}
			if(cmData.taskHasUnreadMessages(task)) {
				ImageView imageChat = new ImageView(context);
				imageChat.setImageResource(R.drawable.icon_bubble);
				RelativeLayout.LayoutParams imageChatLp = new RelativeLayout.LayoutParams
						(Functions.fromDpToPixels(context, 21), Functions.fromDpToPixels(context, 15));
				imageChat.setLayoutParams(imageChatLp);
				imageChat.setPadding(Functions.fromDpToPixels(context, 6), 0, 0, 0);
				holder.layoutImages.addView(imageChat);
			}
			// The inbox icon marks incoming tasks only when the adapter's guid is "0".
			if(isInc && guid.equals("0")) {
				ImageView imageInc = new ImageView(context);
				imageInc.setImageResource(R.drawable.inbox_gray);
				RelativeLayout.LayoutParams imageIncLp = new RelativeLayout.LayoutParams
						(Functions.fromDpToPixels(context, 25), Functions.fromDpToPixels(context, 15));
				imageInc.setLayoutParams(imageIncLp);
				imageInc.setPadding(Functions.fromDpToPixels(context, 6), 0, 0, 0);
				holder.layoutImages.addView(imageInc);
			}
			// This reset covers every incoming task with a nonzero state, even when the condition
			// above hid the status strip. It clears the shown task itself, not a parent, and
			// rewrites the incoming tasks file after the edit request.
			if(isInc && task.getState() != 0) {
				final CMTask currentTask = task;
				Handler stateHandler = new Handler();
				stateHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						currentTask.setState(0);
						cmData.editTaskRequest(currentTask);
						cmData.rewriteIncomingTasksFile();
					}
				}, 3000);
			}
			// Attaches this row's holder so the views found above stay reachable from the row.
			convertView.setTag(holder);
			break;
		case VIEWTYPE_SHOW_HIDE_ALL_PERFORMED_TASKS:
			TextView tv = new TextView(context); 
			tv.setTextColor(context.getResources().getColor(R.color.blue_text));
			tv.setTypeface(Fonts.getInstance(context).getRegularFont());
			// AbsListView.LayoutParams is used because this TextView is itself the list row, at
			// full width and 80 dp tall.
			tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(context, 80))); 
			tv.setGravity(Gravity.CENTER);
			tv.setOnClickListener(hideClickListener);
			tv.setTextSize(22);
			// The row shows "show all" only when three-task mode is on and it is the last
			// position; in every other case it shows "hide all".
			if(showThree && position == getCount() - 1) {
				tv.setText(context.getString(R.string.show_all));
			}
			else {
				tv.setText(context.getString(R.string.hide_all));
			}
			convertView = tv;
			break;
		}
		
		return convertView;
	}
	
	/**
	 * Keeps references to views found in task_row so that getView can fill them without searching
	 * again.
	 */
	class ViewHolderTask {
		ImageView imageCircle;
		ImageView imageSetTime;
		ImageView imageSend;
		LinearLayout layoutTextAndDate;
		LinearLayout layoutDateAndTime;
		LinearLayout layoutImages;
		LinearLayout layoutStatus;
		ImageView statusImageCorner;
		TextView statusText;
		TextView textTaskText;
	}
}
