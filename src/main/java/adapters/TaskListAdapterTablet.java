/*
 * Builds the tablet task-list rows and lets one selected row expand in place with a task detail
 * fragment. getView inflates a new row for each task and fills its text, date, ring, repeat,
 * status strip, file icon and person and project labels. For the row matching selectedPosition it
 * hosts the fragment in the row's frame. It also sets up the show-all and hide-all footer.
 * selectedItem only records the position, so the expansion appears on the next getView for that
 * row, and oldselectedPosition decides whether the fragment animates in. Much of the row state,
 * such as task, isInc and the colour flags, lives in fields shared with the parent adapter.
 */
package adapters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cylaro.CMPerson;
import cylaro.CMTask;

import data.Fonts;

import fragments.IncTaskFragment;
import fragments.TaskFragment;

import org.json.JSONObject;

import other.Functions;

import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

public class TaskListAdapterTablet extends TaskListAdapter {


	/**
	 * Holder for the row being built; each task row overwrites it with a fresh instance.
	 */
	ViewHolderTask holder;
	
	/**
	 * -1 means no row is expanded, since list positions start at 0.
	 */
	int selectedPosition = -1;
	/**
	 * Position that last received a fragment; a render of the same selected position passes
	 * animate=false so the row does not animate again.
	 */
	int oldselectedPosition = -1;
	int defaultHeight=0;
	
	public TaskListAdapterTablet(Activity _activity, String _guid, boolean _showThree, int _showDay) {
		super(_activity, _guid, _showThree, _showDay);
	}
	
	public TaskListAdapterTablet(Activity _activity, String _guid, boolean _showThree, int _showDay, String _searchExp) {
		super(_activity, _guid, _showThree, _showDay, _searchExp);
	}
		
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only the task and show/hide footer types are built here; any other type returns
		// convertView unchanged.
		viewType = getViewType(position);
		switch (viewType) {
		case VIEWTYPE_TASK:
			task = tasks.get(position);
			isInc = task.isInc();
			doneTask = task.isDone();
			// A deadline of -1 means no deadline, so only a set deadline earlier than now counts
			// as overdue, e.g. a deadline one minute ago gives red=true.
			red = task.getDeadlineDate() != -1 && task.getDeadlineDate() < System.currentTimeMillis();
			blue = task.isUpcoming();
			gray = doneTask;
			// A new row is inflated on each call rather than reusing convertView, so every view
			// starts from the layout's defaults before the GONE settings below.
			convertView = inflater.inflate(R.layout.task_row, parent, false);
			holder = new ViewHolderTask();
			holder.frameForExpandedTask = (FrameLayout) convertView.findViewById(R.id.frame_for_task_fragment);
			holder.layoutTextAndDate = (LinearLayout) convertView.findViewById(R.id.layout_text_and_date);
			holder.layoutImages = (LinearLayout) convertView.findViewById(R.id.layout_images);
			holder.layoutStatus = (LinearLayout) convertView.findViewById(R.id.layout_status);
			holder.statusImageCorner = (ImageView) convertView.findViewById(R.id.image_corner);
			holder.statusText = (TextView) convertView.findViewById(R.id.text_status);
			holder.imageCircle = (ImageView) convertView.findViewById(R.id.image_circle);
			holder.taskTV = (TextView) convertView.findViewById(R.id.taskTV);
			holder.dateTV = (TextView) convertView.findViewById(R.id.dateTV);
			holder.ringIV = (ImageView) convertView.findViewById(R.id.ringIV);
			holder.repeatIV = (ImageView) convertView.findViewById(R.id.repeatIV);
			holder.executorTV = (TextView) convertView.findViewById(R.id.executorTV);
			holder.divView = convertView.findViewById(R.id.divView);
			holder.projectTV = (TextView) convertView.findViewById(R.id.projectTV);
			holder.fileIV = (ImageView) convertView.findViewById(R.id.fileIV);
			
			holder.imageCircle.setImageResource(getImageResForCircle());
			holder.imageCircle.setTag(task.getGuid());
			holder.imageCircle.setOnClickListener(taskCircleClickListener);
			holder.taskTV.setTextColor(getColorForTaskText());
			holder.taskTV.setText(formTaskText(task));
			// if item is selected
			if (selectedPosition == position){
					
					// unique id for the FrameLayout that hosts the task fragment
					int positionId = position+1;
					holder.frameForExpandedTask.setId(positionId);
					RelativeLayout itemRoot = (RelativeLayout) convertView.findViewById(R.id.item_root);
					
					ViewGroup.LayoutParams params = itemRoot.getLayoutParams();
										
					// add top padding to first task and bottom padding to last task
					int addTopPadding = 0;
					int addBottomPadding = 0;
					if (position == 0){
						// Only the first row gets the extra 10dp top padding, passed to the
						// fragment instead of being applied to the row.
						addTopPadding = Functions.fromDpToPixels(context, 10);
					}
					
					if (position == getCount()-1){
						// Example: a row height of 200 pixels gives round(180) = 180 pixels.
						addBottomPadding = (int)Math.round(params.height*0.9);						
					}
					
					// put args: guid, animate, padding top, padding bottom
					Bundle args = new Bundle();
					args.putString("guid", tasks.get(position).getGuid());
					// animate is true only when the selection moved since the last expanded
					// render, e.g. selecting 3 after 1 animates, but re-rendering 3 does not.
					if (selectedPosition != oldselectedPosition){
					    args.putBoolean("animate", true);
					    
					}else{
						args.putBoolean("animate", false);
					}
					args.putInt("addTopPadding", addTopPadding);
					args.putInt("addBottomPadding", addBottomPadding);
					if (isInc){
						IncTaskFragment f = new IncTaskFragment();
						f.setArguments(args);
						((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().replace(positionId, f, "task_fragment").commit();
						// commit() only schedules the transaction, so the expandable root is
						// assigned before the fragment's views are created on the main thread.
						f.expandableViewGroup = itemRoot;
						
					} else {
						TaskFragment f = new TaskFragment();
						f.setArguments(args);
						((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().replace(positionId, f, "task_fragment").commit();
						f.expandableViewGroup = itemRoot;
					}
					oldselectedPosition = selectedPosition;
					
					// Incoming tasks with a non-zero state get their state reset to 0 three
					// seconds after being opened. For repeating tasks (isRepeat), the parent task
					// is reset instead of this occurrence.
					if ((isInc)&&(task.getState()!=0)){						
						final CMTask taskLocal = task;
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {							
							@Override
							public void run() {								
								if (taskLocal.isRepeat()){
									CMTask parentTask = cmData.getParentTask(taskLocal);
									parentTask.setState(0);
									cmData.editTaskRequest(parentTask);
								} else {
									taskLocal.setState(0);
									cmData.editTaskRequest(taskLocal);
								}
								cmData.rewriteIncomingTasksFile();
								((TaskListActivityTablet) activity).updateNotificationState();									
							}
						}, 3000);
					}
					
				} else { // if item is not selected
					if (position == 0){						
						// Collapsed first row is fixed at 90dp with 10dp more top padding. If the
						// list has one row, the last-row branch below also runs, so that row ends
						// up 151dp high with both paddings.
						convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(context, 90)));						
						convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop() + Functions.fromDpToPixels(context, 10), convertView.getPaddingRight(), convertView.getPaddingBottom());
					}
					
					if (position == getCount()-1){						
						// Collapsed last row is fixed at 151dp with 71dp extra bottom padding,
						// which leaves space below the final task.
						convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(context, 151)));						
						convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom() + Functions.fromDpToPixels(context, 71));
					}
					
										
				}
			
			if (task.getDeadlineDate() != -1) {
				holder.dateTV.setText(Functions.formTaskDateText(task.getDeadlineDate(), true, context));
				holder.dateTV.setTextColor(getColorForTaskDateText());
				// An alarm pre-interval of -1 means no alarm, so the ring icon is hidden; icons
				// are only considered when a deadline exists.
				if (task.getAlarmPreInterval()!=-1) 
					holder.ringIV.setImageResource(getImageResForRing());
				else
					holder.ringIV.setVisibility(View.GONE);
				
				if (task.isRepeat()) 
					holder.repeatIV.setImageResource(getImageResForRepeat());
				else
					holder.repeatIV.setVisibility(View.GONE);
			} else {
				holder.dateTV.setVisibility(View.GONE);
				holder.ringIV.setVisibility(View.GONE);
				holder.repeatIV.setVisibility(View.GONE);
			}
			
			// The status strip is hidden for finished tasks, except for incoming tasks whose
			// status is below 7, which still show their state.
			if ((task.getDoneDate() != -1) && (!isInc || task.getStatus() >= 7 ))
				holder.layoutStatus.setVisibility(View.GONE);
			else 
				if (isInc) {
					// For incoming tasks the strip reflects getState(). State 0 hides it, and 3 is
					// shown in red. A state outside 1 to 3 keeps an empty text on the gray
					// background.
					if (task.getState() == 0) {
						holder.layoutStatus.setVisibility(View.GONE);
					} else {
						int imageCornerResource = R.drawable.status_bar_left;
						int statColor = R.color.green_text;
						int statBgColor = R.color.status_gray_background;
						String statText = "";
						switch (task.getState()) {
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
				} else
					if (task.getPersonGuid().equals("-1")) 
						holder.layoutStatus.setVisibility(View.GONE);
					else {
						int imageCornerResource = R.drawable.status_bar_left;
						int statColor = R.color.blue_text;
						int statBgColor = R.color.status_gray_background;
						String statText = "";
						// Status 0 uses light text, 6 uses red text, and 7 switches to the green
						// corner image with white text on a green background. Other values keep
						// blue text with an empty label.
						switch (task.getStatus()) {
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
			
			// The file icon stays only when the data layer reports attached files for this task,
			// looked up by guid and incoming flag.
			if (cmData.isTaskHaveFiles(task.getGuid(), isInc))
				holder.fileIV.setImageResource(R.drawable.file_gray);
			else
				holder.fileIV.setVisibility(View.GONE);
			
			// An unknown person guid gives an empty executor text rather than failing.
			if (isNeedToShowPerson()) {
				CMPerson person = cmData.getPersonMap().get(task.getPersonGuid());
				if (person != null) {
					holder.executorTV.setText(person.getText());
				} else {
					holder.executorTV.setText("");
				}
			} else {
				holder.executorTV.setText("");
				// The divider is hidden if either the person or the project is not shown.
				holder.divView.setVisibility(View.GONE);
			}
			
			if (isNeedToShowProject())
				holder.projectTV.setText(cmData.getProjectNameByGuid(task.getProjectGuid()));
			else {
				holder.projectTV.setText("");
				holder.divView.setVisibility(View.GONE);
			}
			
			// For outgoing tasks with neither label filled, both views are removed so the row does
			// not keep empty space.
			if (!isInc && "".equals(holder.executorTV.getText().toString())&&"".equals(holder.projectTV.getText().toString())) {
				holder.executorTV.setVisibility(View.GONE);
				holder.projectTV.setVisibility(View.GONE);
			}
				
			
			// Incoming tasks store the project as JSON and show its "title". Any parse failure or
			// missing key leaves the name empty, which hides the project view. Executor and
			// divider are always hidden for them.
			if (isInc) {		
		        String projectName = "";
		        try {
					 projectName = new JSONObject(task.getProjectName()).getString("title");
				} catch (Exception e) {}
		        if ("".equals(projectName))
		        	holder.projectTV.setVisibility(View.GONE);
		        else
		        	holder.projectTV.setText(projectName);
		        holder.executorTV.setVisibility(View.GONE);
		        holder.divView.setVisibility(View.GONE);
			}
			
			// The inbox icon is added only for incoming tasks when the adapter's guid is "0";
			// because rows are freshly inflated, it is never added twice.
			if (isInc && guid.equals("0")) {
				ImageView imageInc = new ImageView(context);
				imageInc.setImageResource(R.drawable.inbox_gray);
				RelativeLayout.LayoutParams imageIncLp =  new RelativeLayout.LayoutParams(Functions.fromDpToPixels(context, 25), Functions.fromDpToPixels(context, 15));
				imageInc.setLayoutParams(imageIncLp);
				imageInc.setPadding(Functions.fromDpToPixels(context, 6), 0, 0, 0);
				holder.layoutImages.addView(imageInc);
			}
			
			convertView.setTag(holder);
			break;
			
		case VIEWTYPE_SHOW_HIDE_ALL_PERFORMED_TASKS:
			TextView tv = new TextView(context);
			tv.setTextColor(context.getResources().getColor(R.color.blue_text));
			tv.setTypeface(Fonts.getInstance(context).getRegularFont());			
			// The footer is a plain TextView 156dp high, with 15dp top and 76dp bottom padding,
			// and clicks are handled by hideClickListener.
			tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(context, 156)));
			tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			tv.setPadding(0, Functions.fromDpToPixels(context, 15), 0, Functions.fromDpToPixels(context, 76));
			tv.setOnClickListener(hideClickListener);
			tv.setTextSize(22);
			// It shows the show-all text only when the list is limited (showThree) and this is the
			// last position; otherwise it offers hide-all.
			if (showThree && position == getCount() - 1)
				tv.setText(context.getString(R.string.show_all));
			else
				tv.setText(context.getString(R.string.hide_all));
			
			convertView = tv;
			break;
		}
		
		return convertView;
	}

	
    // expand selected row
	public void selectedItem(int _position){
		  // Only stores the position; the caller must have the list redraw for the row to expand.
		  selectedPosition = _position;
	}
	
	/**
	 * Caches the views of one task row so getView can configure them after a single lookup each.
	 */
	class ViewHolderTask {
		LinearLayout layoutTextAndDate;
		LinearLayout layoutImages;
		LinearLayout layoutStatus;
		ImageView statusImageCorner;
		TextView statusText;
		ImageView imageCircle;
		TextView taskTV;
		TextView dateTV;
		ImageView ringIV;
		ImageView repeatIV;
		TextView executorTV;
		View divView;
		TextView projectTV;
		ImageView fileIV;
		ImageView imageDelete;
		ImageView imageSend;
		FrameLayout frameForExpandedTask;
		ImageView imageSetTime;
		
	}

}
