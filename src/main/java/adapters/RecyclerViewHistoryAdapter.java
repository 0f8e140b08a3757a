/*
 * Shows a task's history as a vertical timeline in a RecyclerView that mixes two row kinds:
 * history points and comments. getItemViewType picks the kind from the item's class, and
 * onCreateViewHolder inflates the matching layout. One ViewHolder class looks up the views of
 * either layout. onBindViewHolder fills a point row with an icon, a text and a colored block of
 * description lines, all chosen by the event type; it fills a comment row with its date and text.
 * The connector line below a row is hidden for the last row, and through isRestPointsAreComments
 * for any row that no history point follows.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import data.Fonts;

import fragments.TaskHistoryFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import ru.belmetro.ctrlmanager.R;

public class RecyclerViewHistoryAdapter extends RecyclerView.Adapter<RecyclerViewHistoryAdapter.ViewHolder>
{
	/**
	 * Raw list of TaskHistoryFragment.CMViewBaseEntity items, kept by reference as passed in; an
	 * item of any other class fails the casts in getItemViewType and onBindViewHolder with a
	 * ClassCastException.
	 */
	ArrayList arraylistForAdapter;
	LayoutInflater inflater;
	/**
	 * View type codes returned by getItemViewType and matched in both onCreateViewHolder and
	 * onBindViewHolder.
	 */
	final private int TYPE_HISTORY_POINT=0, TYPE_COMMENT=1;
	/**
	 * Must be an Activity, because onCreateViewHolder casts it to one; it also supplies the
	 * strings, drawables and colors used while binding.
	 */
	Context context;

	public RecyclerViewHistoryAdapter(ArrayList arraylistForAdapter, Context context)
	{
		this.context=context;
		this.inflater=LayoutInflater.from(context);
		this.arraylistForAdapter=arraylistForAdapter;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		View v=null;

		// Only the two codes from getItemViewType reach this switch, so v is assigned before the
		// holder is built.
		switch (viewType)
		{
			case TYPE_HISTORY_POINT:
				v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_point_row, viewGroup, false);
				break;
			case TYPE_COMMENT:
				v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_comment_row, viewGroup, false);
				break;
		}

		return new ViewHolder(v, (Activity) context);
	}

	@Override
	public int getItemCount()
	{
		return arraylistForAdapter.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Any item that is not a CMHistoryViewEntity is treated as a comment, and onBindViewHolder
		// then casts it to CMCommentViewEntity.
		TaskHistoryFragment.CMViewBaseEntity item = (TaskHistoryFragment.CMViewBaseEntity) arraylistForAdapter.get(position);
		if(item instanceof TaskHistoryFragment.CMHistoryViewEntity) {
			return TYPE_HISTORY_POINT;
		} else {
			return TYPE_COMMENT;
		}
	}

	/**
	 * Serves both layouts: findViewById returns null for views missing from the inflated layout,
	 * so a comment holder has null point fields and a point holder has null comment fields, which
	 * is why fonts are set only after null checks. Both layouts must contain R.id.history_line,
	 * since onBindViewHolder changes line on every row.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
        private ImageView icon;
        private TextView historyText;
        private LinearLayout historyItemColorBlock;
        private View topLine;
        private View line;
		private TextView commentDate;
		private TextView commentText;


        public ViewHolder(View itemView, Activity activity)
		{
			super(itemView);

            icon= (ImageView) itemView.findViewById(R.id.history_item_icon);

            historyText= (TextView) itemView.findViewById(R.id.history_tv1);
            if (historyText!=null)
				historyText.setTypeface(Fonts.getInstance(activity).getRegularFont());

			historyItemColorBlock= (LinearLayout) itemView.findViewById(R.id.history_item_color_block);

            topLine=itemView.findViewById(R.id.history_top_line);

            line=itemView.findViewById(R.id.history_line);

			commentDate = (TextView) itemView.findViewById(R.id.history_comment_tv1);
			if (commentDate!=null)
				commentDate.setTypeface(Fonts.getInstance(activity).getRegularFont());

			commentText = (TextView) itemView.findViewById(R.id.history_comment_tv2);
			if (commentText!=null)
				commentText.setTypeface(Fonts.getInstance(activity).getBoldFont());

		}
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position)
	{
		TaskHistoryFragment.CMViewBaseEntity item = (TaskHistoryFragment.CMViewBaseEntity)arraylistForAdapter.get(position);
		// Parsing expects seconds while display drops them, so stored "dd.MM.yyyy HH:mm:ss" text
		// is shown as "dd.MM.yyyy HH:mm"; both formatters use the device's default locale and time
		// zone.
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		SimpleDateFormat dtParse = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		Date pointDate = new Date(0);

		String dtString=null;
        // Recycled holders may carry INVISIBLE or GONE from an earlier row, so visibility is
        // reset on every bind.
        viewHolder.line.setVisibility(View.VISIBLE);

		switch (getItemViewType(position)) {
			case TYPE_HISTORY_POINT:
				// Both are reset to VISIBLE because this bind may hide them further down, and the
				// holder may be reused for another point row.
				viewHolder.topLine.setVisibility(View.VISIBLE);
				viewHolder.historyItemColorBlock.setVisibility(View.VISIBLE);
				TaskHistoryFragment.CMHistoryViewEntity hpEntity = (TaskHistoryFragment.CMHistoryViewEntity)item;
				HashMap hpEntityMap = hpEntity.pointMap;
				// The stored epoch-millisecond value is unboxed here, so a point map without a
				// "pointDate" entry throws a NullPointerException.
				long pDate = (Long)hpEntityMap.get("pointDate");
				pointDate = new Date(pDate);
				dtString = dtFormat.format(pointDate);
				String assignedTo=(String)hpEntityMap.get("assigned_to");

				String historyTextToShow="";

				// Blue is the default background; the default case below keeps it and also clears
				// the icon.
				Drawable drawable= context.getResources().getDrawable(R.drawable.rounded_button_blue);

				// Each event type sets an icon, a label and a block color: blue for creation and
				// assignment, green for changes, completion and confirmation, red for returns,
				// undo and rejection. Events that name an assignee show "label: assignee" with the
				// date on a second line; the others append the date after a space on the same
				// line.
				switch (hpEntity.type){
					case CREATE:
						viewHolder.icon.setImageResource(R.drawable.icon_history_created);
						if (dtString!=null)
							historyTextToShow=context.getString(R.string.history_created)+" "+dtString;
						else
							historyTextToShow=context.getString(R.string.history_created);
						drawable= context.getResources().getDrawable(R.drawable.rounded_button_blue);
						break;
					case CREATE_WITH_ASSIGN:
						viewHolder.icon.setImageResource(R.drawable.icon_history_assigned);
						if (assignedTo!=null)
							historyTextToShow=context.getString(R.string.history_created_and_assigned_to)+": "+assignedTo;
						else
							historyTextToShow=context.getString(R.string.history_created_and_assigned);
						if (dtString!=null)
							historyTextToShow+="\n"+dtString;
						drawable= context.getResources().getDrawable(R.drawable.rounded_button_blue);
						break;
					case ASSIGN:
						viewHolder.icon.setImageResource(R.drawable.icon_history_assigned);
						if (assignedTo!=null)
							historyTextToShow=context.getString(R.string.history_assigned_to)+": "+assignedTo;
						else
							historyTextToShow=context.getString(R.string.history_assigned);
						if (dtString!=null)
							historyTextToShow+="\n"+dtString;
						drawable= context.getResources().getDrawable(R.drawable.rounded_button_blue);
						break;
					case CHANGE:
						viewHolder.icon.setImageResource(R.drawable.icon_history_changed);
						if (dtString!=null)
							historyTextToShow=context.getString(R.string.history_changed)+" "+dtString;
						else
							historyTextToShow=context.getString(R.string.history_changed);
						drawable= context.getResources().getDrawable(R.drawable.rounded_button_green);
						break;
					case CHANGE_WITH_RETURN:
						viewHolder.icon.setImageResource(R.drawable.icon_history_return);
						if (assignedTo!=null)
							historyTextToShow=context.getString(R.string.history_returned_to)+": "+assignedTo;
						else
							historyTextToShow=context.getString(R.string.history_returned);
						if (dtString!=null)
							historyTextToShow+="\n"+dtString;
						drawable= context.getResources().getDrawable(R.drawable.rounded_button_red);
						break;
					case DONE_BY_PERSON:
						viewHolder.icon.setImageResource(R.drawable.icon_history_finished);
						if (dtString!=null)
							historyTextToShow=context.getString(R.string.history_person_marked_as_done)+" "+dtString;
						else
							historyTextToShow=context.getString(R.string.history_person_marked_as_done);
						drawable= context.getResources().getDrawable(R.drawable.rounded_button_green);
						break;
					case UNDONE_BY_PERSON:
						viewHolder.icon.setImageResource(R.drawable.icon_history_return);
						if (dtString!=null)
							historyTextToShow=context.getString(R.string.history_person_marked_as_undone)+" "+dtString;
						else
							historyTextToShow=context.getString(R.string.history_person_marked_as_undone);
						drawable= context.getResources().getDrawable(R.drawable.rounded_button_red);
						break;
					case REJECTED_BY_PERSON:
						viewHolder.icon.setImageResource(R.drawable.icon_history_return);
						if (dtString!=null)
							historyTextToShow=context.getString(R.string.history_rejected_by_person)+" "+dtString;
						else
							historyTextToShow=context.getString(R.string.history_rejected_by_person);
						drawable= context.getResources().getDrawable(R.drawable.rounded_button_red);
						break;
					case RETURNED_BY_AUTHOR:
						viewHolder.icon.setImageResource(R.drawable.icon_history_return);
						if (dtString!=null)
							historyTextToShow=context.getString(R.string.history_returned_by_author)+" "+dtString;
						else
							historyTextToShow=context.getString(R.string.history_returned_by_author);
						drawable= context.getResources().getDrawable(R.drawable.rounded_button_red);
						break;
					case DONE:
						viewHolder.icon.setImageResource(R.drawable.icon_history_finished);
						if (dtString!=null)
							historyTextToShow=context.getString(R.string.history_done)+" "+dtString;
						else
							historyTextToShow=context.getString(R.string.history_done);
						drawable= context.getResources().getDrawable(R.drawable.rounded_button_green);
						break;
					case UNDONE:
						viewHolder.icon.setImageResource(R.drawable.icon_history_return);
						if (dtString!=null)
							historyTextToShow=context.getString(R.string.history_undone)+" "+dtString;
						else
							historyTextToShow=context.getString(R.string.history_undone);
						drawable= context.getResources().getDrawable(R.drawable.rounded_button_red);
						break;
					case CONFIRMED:
						viewHolder.icon.setImageResource(R.drawable.icon_history_finished);
						if (dtString!=null)
							historyTextToShow=context.getString(R.string.history_confirmed)+" "+dtString;
						else
							historyTextToShow=context.getString(R.string.history_confirmed);
						drawable= context.getResources().getDrawable(R.drawable.rounded_button_green);
						break;
					default:
						historyTextToShow="";
						// Resource id 0 removes any icon left from an earlier bind.
						viewHolder.icon.setImageResource(0);
						break;
				}
				viewHolder.historyText.setText(historyTextToShow);


				if (hpEntity.descrValues!=null)
					if (hpEntity.descrValues.size()>0)
					{
						// Child TextViews from an earlier bind of this holder are removed before
						// the description lines are rebuilt, otherwise they would pile up.
						viewHolder.historyItemColorBlock.removeAllViews();
						viewHolder.historyItemColorBlock.setBackgroundDrawable(drawable);
						for (int i=0;i<hpEntity.descrValues.size();i++)
						{
							TextView descriptionTextToShow=new TextView(context);
							TaskHistoryFragment.HistoryViewDescriptionEntity entity=(TaskHistoryFragment.HistoryViewDescriptionEntity)hpEntity.descrValues.get(i);
							descriptionTextToShow.setText(entity.title+" "+entity.elementValue);
							// Only a due-date line whose value is not the "no due date" text is
							// reformatted, and its title must equal the due_date string followed
							// by a colon. A value in "dd.MM.yyyy HH:mm:ss" form is parsed by
							// dtParse and loses its seconds through dtFormat.
							if ((context.getResources().getString(R.string.due_date)+":").equals(entity.title)&&(!context.getResources().getString(R.string.no_due_date).equals(entity.elementValue)))
							{//This is due_date, reformat it without seconds
								String displayDate="01.01.1970 00:00";
								try
								{
									// A value that does not parse is shown as it is.
									pointDate = dtParse.parse(entity.elementValue);
									displayDate = dtFormat.format(pointDate);
								} catch (Exception e)
								{
									displayDate = entity.elementValue;
								}
								displayDate=entity.title+" "+displayDate;
								descriptionTextToShow.setText(displayDate);
							}else
							{//just show as it is
								String displayDate=entity.title+" "+entity.elementValue;
								descriptionTextToShow.setText(displayDate);
							}
							// setTextSize with a single float uses scaled pixels, while the
							// padding values are raw pixels.
							descriptionTextToShow.setTextSize(16);
							descriptionTextToShow.setTextColor(context.getResources().getColor(R.color.white_text));
							descriptionTextToShow.setPadding(0, 5, 0, 5);
							viewHolder.historyItemColorBlock.addView(descriptionTextToShow);
						}
					}
					else
					{
						// Hides the block for points without description lines; the next point
						// bind makes it visible again at the top of its case.
						viewHolder.historyItemColorBlock.setVisibility(View.GONE);
					}
				else
				{
					viewHolder.historyItemColorBlock.setVisibility(View.GONE);
				}

                // The first row has no row above it, so the connector above its icon is hidden.
                if (position==0)
                    viewHolder.topLine.setVisibility(View.INVISIBLE);


				if (isRestPointsAreComments(position))
					viewHolder.line.setVisibility(View.INVISIBLE);


				break;
			case TYPE_COMMENT:
				TaskHistoryFragment.CMCommentViewEntity commEntity = (TaskHistoryFragment.CMCommentViewEntity)item;

				// A comment without dateStr (not the first of its group) shows no date. If parsing
				// fails otherwise, the comment shows epoch 0 formatted in the device time zone.
				try {
					pointDate = dtParse.parse(commEntity.dateStr);
				} catch (Exception e) {
					e.printStackTrace();
				}

				dtString = commEntity.dateStr == null ? "" : dtFormat.format(pointDate);
				viewHolder.commentDate.setText(dtString);
				viewHolder.commentText.setText(commEntity.text);
				break;
		}


		//Solve the last point problem
		Log.i("MY","position="+position+", getItemCount()-1="+(getItemCount()-1));
		// The last row has nothing below it, so its connector is hidden; isRestPointsAreComments
		// also returns true there, because its loop has no positions to check.
		if (position==getItemCount()-1)
		{
			viewHolder.line.setVisibility(View.INVISIBLE);
		}
		//hide the line when only comments follow

		if (isRestPointsAreComments(position))
			viewHolder.line.setVisibility(View.INVISIBLE);

		Log.i("MY","viewHolder.line.getVisibility()="+viewHolder.line.getVisibility());
	}

	/*
	Return:
	true if every item after position is a comment
	false if at least 1 subsequent history point exists
	*/
	public boolean isRestPointsAreComments(int position)
	{
		// Starts true, so a position with no later items counts as followed only by comments.
		boolean onlyComments=true;
		// Checks every later position through getItemViewType, so each call costs time
		// proportional to the number of items after position. With items point, point, comment,
		// comment: position 1 sees only comments and returns true, while position 0 sees a point
		// at 1 and returns false.
		for (int i=position+1;i<getItemCount();i++)
		{
			if (getItemViewType(i)==TYPE_HISTORY_POINT)
				onlyComments=false;
		}
		return onlyComments;
	}




}
