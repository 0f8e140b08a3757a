/*
 * Lists notifications in a RecyclerView with one row layout, choosing the icon and two texts from
 * the notification's numeric type. onBindViewHolder also gives each holder a click listener, and
 * ViewHolder forwards row clicks and long clicks to it with the holder's current position. A short
 * click opens the notification's task or chat. On a phone this starts an activity; otherwise it
 * drives TaskListActivityTablet's panels and fragments. For new and changed tasks,
 * defineTaskInList first maps the notification's parent task guid and time to the guid of the
 * matching task on the device.
 */
package adapters;

import analytics.Analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cylaro.CMNotification;
import cylaro.CMTask;

import data.CMData;
import data.Fonts;

import fragments.ChatFragment;

import java.util.ArrayList;

import other.Functions;

import ru.belmetro.ctrlmanager.ChatActivity;
import ru.belmetro.ctrlmanager.IncTaskActivity;
import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskActivity;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

public class RecyclerViewNotifAdapter  extends RecyclerView.Adapter<RecyclerViewNotifAdapter.ViewHolder>
{
	/**
	 * Raw list of CMNotification items, kept by reference; the click listener re-reads it at click
	 * time, so changes must be reported to the adapter.
	 */
	ArrayList arraylistForAdapter;
	LayoutInflater inflater;
	Context context;
	/**
	 * The same object as context, kept with the Activity type for getApplication, getResources and
	 * the tablet casts in the click handler.
	 */
	Activity activity;

	public RecyclerViewNotifAdapter(ArrayList arraylistForAdapter, Activity activity)
	{
		this.context=activity;
		this.activity=activity;
		this.inflater=LayoutInflater.from(context);
		this.arraylistForAdapter=arraylistForAdapter;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_row, viewGroup, false);
		return new ViewHolder(v, activity);
	}

	@Override
	public int getItemCount()
	{
		return arraylistForAdapter.size();
	}
	
	/**
	 * Both listeners are attached to the whole row in the constructor, but clickListener is
	 * assigned only in onBindViewHolder, so clicks depend on the holder having been bound first.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{
        private ImageView icon;
        private final TextView tv1;
        private final TextView tv2;
		private final TextView dateTV;
        private ClickListener clickListener;

        public ViewHolder(View itemView, Activity activity) {
            super(itemView);
            this.icon= (ImageView) itemView.findViewById(R.id.item_icon);

            tv1=(TextView) itemView.findViewById(R.id.tv1);
            tv1.setTypeface(Fonts.getInstance(activity).getRegularFont());

            tv2=(TextView) itemView.findViewById(R.id.tv2);
            tv2.setTypeface(Fonts.getInstance(activity).getRegularFont());

			dateTV= (TextView) itemView.findViewById(R.id.date_tv);
			dateTV.setTypeface(Fonts.getInstance(activity).getRegularFont());

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public interface ClickListener {
            public void onClick(View v, int position, boolean isLongClick);
        }

        public void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so the listener fetches whatever item is at that
            // position now rather than the one captured at bind.
            clickListener.onClick(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getPosition(), true);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }


    }
	

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position)
	{
		CMNotification notif = (CMNotification)arraylistForAdapter.get(position);

		// Types 0 to 3 stand for new task, changed task, task done and new comment; any other
		// value leaves the icon and texts as an earlier bind of this holder set them.
		switch(notif.type)
		{
			case 0:
                viewHolder.icon.setImageResource(R.drawable.icon_history_changed);
				// For new tasks and comments, the sender's name goes on the second line under a
				// "from" label; for changed and done tasks, it heads the first line.
				viewHolder.tv1.setText(activity.getResources().getString(R.string.new_task_from)+":");
				viewHolder.tv2.setText(notif.personName);
				break;
			case 1:
                viewHolder.icon.setImageResource(R.drawable.icon_history_changed);
                viewHolder.tv1.setText(notif.personName+":");
                viewHolder.tv2.setText(R.string.task_changed);
                break;
			case 2:
                viewHolder.icon.setImageResource(R.drawable.done_green);
                viewHolder.tv1.setText(notif.personName+":");
                viewHolder.tv2.setText(R.string.sended_task_done);
                break;
			case 3:
				viewHolder.icon.setImageResource(R.drawable.icon_bubble);
				viewHolder.tv1.setText(activity.getResources().getString(R.string.new_comment_from)+":");
				viewHolder.tv2.setText(notif.personName);
				break;
		}

		// The date is shown exactly as the notification stores it, with no parsing or formatting.
		viewHolder.dateTV.setText(notif.date);

		viewHolder.setClickListener(new ViewHolder.ClickListener() {
			@Override
			public void onClick(View v, int pos, boolean isLongClick) {
				// A long click does nothing here beyond being consumed by the holder.
				if(!isLongClick) {
					CMNotification notif = (CMNotification)arraylistForAdapter.get(pos);

					if(Functions.isPhone){
						if(notif.type==3) {//Comment
							((Analytics)(activity.getApplication())).sendTrackEvent("startChatFromLocalNotificationBtnClk");
							// The chat opens with the task guid, the incoming flag and the chat
							// partner guid; unlike the task screens below, it gets no
							// FLAG_ACTIVITY_NEW_TASK.
							context.startActivity(new Intent(context, ChatActivity.class)
									.putExtra("task_guid", notif.taskGuid)
									.putExtra("is_inc", notif.isInc)
									.putExtra("person_guid", notif.chatPersonGuid));
						} else
						if(notif.type==0) {//New task
							// New and changed tasks resolve the device task from the parent guid
							// and time, and open in IncTaskActivity.
							String neededTaskGuid = defineTaskInList(notif.taskGuid, notif.taskParentTime);
							((Analytics)(activity.getApplication())).sendTrackEvent("startFromLocalNotificationBtnClk");
							context.startActivity(new Intent(context, IncTaskActivity.class).putExtra("guid", neededTaskGuid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}else
						if(notif.type==1){
							String neededTaskGuid = defineTaskInList(notif.taskGuid, notif.taskParentTime);
							((Analytics)(activity.getApplication())).sendTrackEvent("startFromLocalNotificationBtnClk");
							context.startActivity(new Intent(context, IncTaskActivity.class).putExtra("guid", neededTaskGuid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}else
						if(notif.type==2) {
							// A done notification passes -1 as the time, so defineTaskInList
							// returns its guid unchanged, and the task opens in TaskActivity
							// instead.
							String neededTaskGuid = defineTaskInList(notif.taskGuid, -1);
							((Analytics)(activity.getApplication())).sendTrackEvent("startFromLocalNotificationBtnClk");
							context.startActivity(new Intent(context, TaskActivity.class).putExtra("guid", neededTaskGuid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}
					} else {
						((TaskListActivityTablet)(activity)).hideSettings();
						// After hideSettings, a comment adds the chat fragment into the settings
						// fragment holder and then shows the panels holding it; task notifications
						// instead hide those panels and select the task in the list, passing -1 as
						// the time for done tasks.
						if(notif.type==3){//Comment
							((Analytics)(activity.getApplication())).sendTrackEvent("startChatFromLocalNotificationBtnClk");
							ChatFragment chatFragment = new ChatFragment();
							Bundle args = new Bundle();
							args.putString("task_guid", notif.taskGuid);
							args.putBoolean("is_inc", notif.isInc);
							args.putString("person_guid", notif.chatPersonGuid);
							chatFragment.setArguments(args);
							((FragmentActivity)(activity)).getSupportFragmentManager().beginTransaction().add(R.id.settings_fragment_holder, chatFragment).commit();
							((TaskListActivityTablet)(activity)).showFragmentsRL();
							((TaskListActivityTablet)(activity)).showFragmentHolder();
						} else
						if(notif.type==0) {//New task
							((TaskListActivityTablet)(activity)).hideFragmentHolder();
							((TaskListActivityTablet)(activity)).hideFragmentsRL();
							((Analytics)(activity.getApplication())).sendTrackEvent("startFromLocalNotificationBtnClk");
							((TaskListActivityTablet)(activity)).openTaskInList(notif.taskGuid, notif.taskParentTime);
						}else
						if(notif.type==1) {
							((TaskListActivityTablet)(activity)).hideFragmentHolder();
							((TaskListActivityTablet)(activity)).hideFragmentsRL();
							((Analytics)(activity.getApplication())).sendTrackEvent("startFromLocalNotificationBtnClk");
							((TaskListActivityTablet)(activity)).openTaskInList(notif.taskGuid, notif.taskParentTime);
						}else
						if(notif.type==2) {
							((TaskListActivityTablet)(activity)).hideFragmentHolder();
							((TaskListActivityTablet)(activity)).hideFragmentsRL();
							((Analytics)(activity.getApplication())).sendTrackEvent("startFromLocalNotificationBtnClk");
							((TaskListActivityTablet)(activity)).openTaskInList(notif.taskGuid, -1);
						}

						((TaskListActivityTablet)(activity)).initNotificationImage();
					}


				}
			}
		});

	}

	// Функция для получения нужой таски на устройстве по данным из уведомления
	private String defineTaskInList(String taskGuid, long taskTime) {
		// The device's task list is prepared for notification lookup before getScreenTasks is
		// read. A taskTime of -1 returns taskGuid as it is. Otherwise the result is the guid of
		// the screen task whose parent guid and parent time both match; if several match, the last
		// one wins, and if none matches the result is "-1". Example: taskGuid G with time T, where
		// the screen tasks include children of G at times T and T2, yields the guid of the child
		// at T.
		CMData cmData = CMData.getInstance(context);
		cmData.prepareTodosForNotifications();
		String neededTaskGuid = "-1";

		if(taskTime == -1) {
			neededTaskGuid = taskGuid;
		}else
		{
			ArrayList<CMTask> screenTasks = cmData.getScreenTasks();

			for (int i =0; i<screenTasks.size(); i++){
				CMTask task = screenTasks.get(i);

				if(taskGuid.equals(task.getParentGuid()) && taskTime == task.getParentTime())
					neededTaskGuid = task.getGuid();

			}
		}

		return neededTaskGuid;
	}

	@Override
	public int getItemViewType(int position)
	{
		// All rows share notification_row, so every position reports view type 0.
		return 0;
	}
}
