/*
 * Backs the navigation drawer list: fixed All and My rows, then optional Inbox, Persons and
 * Projects sections, each a header row followed by one row per item from CMData's sorted lists.
 * Row positions are derived from the three list sizes, and the same offsets are recomputed in
 * prepareData, apply, onDrop and getView, so any change to the layout must keep them in step with
 * getCount. In view mode getView shows names, task counters and badges. edit() switches to
 * editable rows whose typed text collects in editTextContent until apply() writes changed names
 * back and rewrites the data files. onDrop reorders items inside one section by giving the moved
 * item a new priority, and the delete controls lead through dialogs that remove tasks and then
 * notify the host activity through OnItemDeleted.
 */
package adapters;

import analytics.Analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cylaro.CMBoss;
import cylaro.CMPerson;
import cylaro.CMProject;
import cylaro.CMTask;

import data.CMData;
import data.Fonts;
import data.User;

import fragments.ContactsFragment;

import java.util.ArrayList;
import java.util.HashMap;

import other.Functions;

import ru.belmetro.ctrlmanager.ContactsActivity;
import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityPhone;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

/**
 * The host Activity's Application must be an Analytics and the Activity itself an OnItemDeleted,
 * because both are cast without a type check when an event is sent or an item is deleted.
 */
public class DrawerListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Shared instance from CMData.getInstance; every read and write of bosses, persons, projects
	 * and tasks in this adapter goes through it.
	 */
	private CMData cmData;
	private User user;
	private Fonts fonts;
	private LayoutInflater inflater;
	
	/**
	 * Snapshots of CMData's sorted lists, reloaded by initStructs. All row-to-item indexing goes
	 * through these, so they are reloaded after any change that can alter order or membership.
	 */
	ArrayList<CMBoss> sortedBosses;
	ArrayList<CMPerson> sortedPersons;
	ArrayList<CMProject> sortedProjects;
	
	/**
	 * Both lists have one entry per row, indexed by list position, with "" for fixed and header
	 * rows. textContent keeps the names as loaded, editTextContent the text currently in each
	 * row's editor, and apply() compares the two.
	 */
	ArrayList<String> textContent, editTextContent;
	
	/**
	 * True while rows are drawn with editors and delete controls; edit() sets it and apply()
	 * clears it.
	 */
	private boolean edit = false;
	
	/**
	 * Row drawn highlighted, and only in view mode.
	 */
	private int selectedPosition;
	
	/**
	 * Rows per section including its header, or 0 for an empty section, e.g. 2 bosses give
	 * inboxCnt 3. Set only by calculateRowsCounts, which only the constructor calls; getView and
	 * setSelectedPosition read them.
	 */
	int inboxCnt, personCnt, projectCnt;
	
	/**
	 * Row whose final delete label is currently shown, or -1 for none; getView reads it so the
	 * label stays visible after a redraw.
	 */
	private int deletePosition = -1;
	
	/**
	 * Used only to find the on-screen view of the row in deletePosition.
	 */
	ListView listview;
	private Activity activity;
	/**
	 * Assigned from the activity at each deletion; a ClassCastException follows if the activity
	 * does not implement OnItemDeleted.
	 */
	private OnItemDeleted mOnItemDeleted;
	
	/**
	 * Order matters: initStructs loads the lists that prepareData and getCount read, and
	 * calculateRowsCounts must run before getView relies on the section counts.
	 */
	public DrawerListAdapter(Context context, int selectedPosition, Activity activity, ListView listview) {
		this.context = context;
		this.activity = activity;
		cmData = CMData.getInstance(context);
		user = User.getInstance(context);
		fonts = Fonts.getInstance(context);
		this.selectedPosition = selectedPosition;
		inflater = LayoutInflater.from(context);
		this.listview = listview;
		textContent = new ArrayList<String>();
		editTextContent = new ArrayList<String>();
		
		initStructs();
		
		prepareData();
		
		calculateRowsCounts();
	}
	
	/**
	 * Reloads the three sorted lists from CMData. It rebuilds neither the text lists nor the
	 * section counts.
	 */
	private void initStructs() {
		sortedBosses = cmData.getSortedBosses();
		sortedPersons = cmData.getSortedPersons();
		sortedProjects = cmData.getSortedProjects();
		
	}
	
	/**
	 * Sizes both text lists to one "" per row, then copies each item's name into its row. The
	 * locals shadow the fields and hold raw list sizes without headers, hence the 3, 4 and 5
	 * offsets: the first item row is 3, and each earlier non-empty section adds its header row.
	 * Example with 2 bosses, 3 persons and 1 project: bosses at rows 3-4, persons at 6-8 (4+2 up
	 * to 3+2+3), the project at 10 (5+2+3).
	 */
	private void prepareData() {
		int inboxCnt = sortedBosses.size(), personCnt = sortedPersons.size(), projectCnt = sortedProjects.size();
		// Filling to getCount first makes every row index valid for the set calls below.
		for (int i = 0; i < getCount(); i++) {
			editTextContent.add("");
			textContent.add("");
		}
		// Rows 0 and 1 are All and My, and row 2, when present, is always a header, so all stay
		// "".
		for (int i = 3; i < getCount(); i++) {
			if (inboxCnt > 0) {
				if (i >= 3 && i < 3 + inboxCnt) {
					editTextContent.set(i, sortedBosses.get(i-3).getTitle());
					textContent.set(i, sortedBosses.get(i-3).getTitle());
				}
				else if (personCnt > 0) {
					if (i >= 4 + inboxCnt && i < 4 + inboxCnt + personCnt) {
						editTextContent.set(i, sortedPersons.get(i-4-inboxCnt).getText());
						textContent.set(i, sortedPersons.get(i-4-inboxCnt).getText());
					}
					if (projectCnt > 0) {
						if (i >= 5 + inboxCnt + personCnt && i < 5 + inboxCnt + personCnt + projectCnt) {
							editTextContent.set(i, sortedProjects.get(i-5-inboxCnt-personCnt).getText());
							textContent.set(i, sortedProjects.get(i-5-inboxCnt-personCnt).getText());
						}
					}
				}
				else if (projectCnt > 0) {
					if (i >= 4 + inboxCnt && i < 4 + inboxCnt + projectCnt) {
						editTextContent.set(i, sortedProjects.get(i-4-inboxCnt).getText());
						textContent.set(i, sortedProjects.get(i-4-inboxCnt).getText());
					}
				}
			}
			else if (personCnt > 0) {
				if (i >= 3 && i < 3 + personCnt) {
					editTextContent.set(i, sortedPersons.get(i-3).getText());
					textContent.set(i, sortedPersons.get(i-3).getText());
				}
				else if (projectCnt > 0) {
					if (i >= 4 + personCnt && i < 4 + personCnt + projectCnt) {
						editTextContent.set(i, sortedProjects.get(i-4-personCnt).getText());
						textContent.set(i, sortedProjects.get(i-4-personCnt).getText());
					}
				}
			}
			else if (projectCnt > 0) {
				if (i >= 3 && i < 3 + projectCnt) {
					editTextContent.set(i, sortedProjects.get(i-3).getText());
					textContent.set(i, sortedProjects.get(i-3).getText());
				}
			}
		}
	}
	
	/**
	 * Only flips the mode; getView rebuilds every row with editors and delete buttons on the
	 * redraw.
	 */
	public void edit() {
		edit = true;
		notifyDataSetChanged();
	}
	
	public boolean isEdit() {
		return edit;
	}
	
	/**
	 * Stores the highlighted row and reports the tap to the Analytics application. Rows 0-2 are
	 * matched by number; the person and project events fire when pos equals a section header row
	 * found from the stored counts, e.g. inboxCnt 3 puts the persons header at row 5 and with
	 * personCnt 4 the projects header at row 9.
	 */
	public void setSelectedPosition(int pos) {
		selectedPosition = pos;
		switch (selectedPosition) {
		case 0:
			((Analytics) activity.getApplication()).sendTrackEvent("showAllBtnClk");
			break;
		case 1:
			((Analytics) activity.getApplication()).sendTrackEvent("showMineBtnClk");
			break;
		case 2:
			((Analytics) activity.getApplication()).sendTrackEvent("showBossBtnClk");
			break;
		default:
			break;
		}
		
		if (selectedPosition == inboxCnt + 2)
			((Analytics) activity.getApplication()).sendTrackEvent("showPersonBtnCLk");
		if (selectedPosition == inboxCnt + 2 + personCnt)
			((Analytics) activity.getApplication()).sendTrackEvent("showProjectBtnClk");
		
		notifyDataSetChanged();
	}
	
	/**
	 * Commits edit mode: each row whose trimmed editor text differs from its stored name and is
	 * not empty is written to its boss, person or project, keeping the item's current priority,
	 * and for persons its contacts and isChatable value. Empty edits are dropped and the item
	 * keeps its old name.
	 */
	public void apply() {
		// First and last row of each section, or -1 when the section is empty; -1 bounds never
		// match any row i >= 0, so an empty section is skipped. Example: 2 bosses, 0 persons, 3
		// projects give bosses 3-4, persons -1, projects 4+2 = 6 to 8.
		int bossFrom = sortedBosses.size() == 0 ? -1 : 3;
		int bossTo = bossFrom == -1 ? -1 : bossFrom + sortedBosses.size() - 1;
		int personFrom = bossFrom == -1 ? 
				(sortedPersons.size() == 0 ? -1 : 3) 
				: (sortedPersons.size() == 0 ? -1 : 4 + sortedBosses.size());
		int personTo = personFrom == -1 ? -1 : personFrom + sortedPersons.size() - 1;
		int projectFrom = bossFrom == -1 ? 
				(personFrom == -1 ? (sortedProjects.size() == 0 ? -1 : 3) 
						: (sortedProjects.size() == 0 ? -1 : 4 + sortedPersons.size())) 
				: (personFrom == -1 ? (sortedProjects.size() == 0 ? -1 : 4 + sortedBosses.size()) 
						: (sortedProjects.size() == 0 ? -1 : 5 + sortedBosses.size() + sortedPersons.size()));
		int projectTo = projectFrom == -1 ? -1 : projectFrom + sortedProjects.size() - 1;
		for (int i = 0; i < textContent.size(); i++) {
			// Trimming makes whitespace-only input count as empty and keeps surrounding spaces out
			// of stored names.
			String newString = editTextContent.get(i).trim();
			// Header and fixed rows hold "" in both lists, so they never pass this test.
			if (!textContent.get(i).equals(newString) && !"".equals(newString)) {
				if (i >= bossFrom && i <= bossTo) {
					cmData.updateBoss(sortedBosses.get(i-bossFrom).getGuid(), 
							newString, 
							sortedBosses.get(i-bossFrom).getPriority());
				}
				else if (i >= personFrom && i <= personTo) {
					// A person cannot be renamed to the text of the string resources i, my or
					// mine; such an edit is silently ignored.
					if (!newString.equals(context.getString(R.string.i)) &&
							!newString.equals(context.getString(R.string.my)) &&
							!newString.equals(context.getString(R.string.mine)))
					cmData.updatePerson(sortedPersons.get(i-personFrom).getGuid(), 
							newString, 
							sortedPersons.get(i-personFrom).getPriority(), 
							sortedPersons.get(i-personFrom).getContacts(), 
							sortedPersons.get(i-personFrom).isChatable());
				}
				else if (i >= projectFrom && i <= projectTo) {
					cmData.updateProject(sortedProjects.get(i-projectFrom).getGuid(), 
							newString, 
							sortedProjects.get(i-projectFrom).getPriority());
				}
			}
		}
		// All three files are rewritten even when no row changed, and initStructs reloads the
		// lists so later row lookups see the saved names.
		cmData.rewriteBossesFile();
		cmData.rewritePersonsFile();
		cmData.rewriteProjectsFile();
		initStructs();
		// Edit mode ends only after the data is saved and reloaded, so the redraw reads the
		// updated lists.
		edit = false;
		notifyDataSetChanged();
	}
	
	/**
	 * One extra row for each non-empty section's header; an empty section takes no rows at all.
	 */
	private void calculateRowsCounts() {
		inboxCnt = sortedBosses.size() == 0 ? 0 : sortedBosses.size() + 1;
		personCnt = sortedPersons.size() == 0 ? 0 : sortedPersons.size() + 1;
		projectCnt = sortedProjects.size() == 0 ? 0 : sortedProjects.size() + 1;
	}
	
	/**
	 * Moves the item at row from to row to inside its own section by giving it a new priority
	 * through CMData, then shifts the cached row texts to match. A to outside the section is
	 * clamped to its first or last row. The new priority is half the first item's when dropped at
	 * the top, the last item's plus 1.0 at the bottom, and otherwise the mean of the item now at
	 * to and its neighbour on the side away from from.
	 */
	public void onDrop(int from, int to) {
		if (from != to) {
			// Same section bounds as in apply, recomputed from the current list sizes.
			int bossFrom = sortedBosses.size() == 0 ? -1 : 3;
			int bossTo = bossFrom == -1 ? -1 : bossFrom + sortedBosses.size() - 1;
			int personFrom = bossFrom == -1 ? 
					(sortedPersons.size() == 0 ? -1 : 3) 
					: (sortedPersons.size() == 0 ? -1 : 4 + sortedBosses.size());
			int personTo = personFrom == -1 ? -1 : personFrom + sortedPersons.size() - 1;
			int projectFrom = bossFrom == -1 ? 
					(personFrom == -1 ? (sortedProjects.size() == 0 ? -1 : 3) 
							: (sortedProjects.size() == 0 ? -1 : 4 + sortedPersons.size())) 
					: (personFrom == -1 ? (sortedProjects.size() == 0 ? -1 : 4 + sortedBosses.size()) 
							: (sortedProjects.size() == 0 ? -1 : 5 + sortedBosses.size() + sortedPersons.size()));
			int projectTo = projectFrom == -1 ? -1 : projectFrom + sortedProjects.size() - 1;
			// Example with bosses at rows 3-6 and priorities 1, 2, 3, 4: dragging row 3 to row 5
			// gives (3 + 4) / 2 = 3.5, between the items at rows 5 and 6; dragging row 6 to row 3
			// gives 1 / 2 = 0.5.
			if (bossFrom <= from && from <= bossTo) {
				// to is reassigned, not just tested, because the text shift after the priority
				// update uses it.
				if (to <= bossFrom) {
					to = bossFrom;
					cmData.updateBoss(sortedBosses.get(from-bossFrom).getGuid(), 
							sortedBosses.get(from-bossFrom).getTitle(), 
							sortedBosses.get(0).getPriority() / 2.0);
				}
				else if (to >= bossTo) {
					to = bossTo;
					cmData.updateBoss(sortedBosses.get(from-bossFrom).getGuid(), 
							sortedBosses.get(from-bossFrom).getTitle(), 
							sortedBosses.get(sortedBosses.size()-1).getPriority() + 1.0);
				}
				else {
					cmData.updateBoss(sortedBosses.get(from-bossFrom).getGuid(), 
							sortedBosses.get(from-bossFrom).getTitle(), 
							(sortedBosses.get(to-bossFrom).getPriority() + sortedBosses.get(to-bossFrom+(from < to ? 1 : -1)).getPriority()) / 2.0);
				}
			}
			else if (personFrom <= from && from <= personTo) {
				if (to <= personFrom) {
					to = personFrom;
					cmData.updatePerson(sortedPersons.get(from-personFrom).getGuid(), 
							sortedPersons.get(from-personFrom).getText(), 
							sortedPersons.get(0).getPriority() / 2.0,
							sortedPersons.get(from-personFrom).getContacts(), 
							sortedPersons.get(from-personFrom).isChatable());
				}
				else if (to >= personTo) {
					to = personTo;
					cmData.updatePerson(sortedPersons.get(from-personFrom).getGuid(), 
							sortedPersons.get(from-personFrom).getText(), 
							sortedPersons.get(sortedPersons.size()-1).getPriority() + 1.0,
							sortedPersons.get(from-personFrom).getContacts(), 
							sortedPersons.get(from-personFrom).isChatable());
				}
				else if (from < to) {
					cmData.updatePerson(sortedPersons.get(from-personFrom).getGuid(), 
							sortedPersons.get(from-personFrom).getText(), 
							(sortedPersons.get(to-personFrom).getPriority() + sortedPersons.get(to-personFrom+1).getPriority()) / 2.0,
							sortedPersons.get(from-personFrom).getContacts(), 
							sortedPersons.get(from-personFrom).isChatable());
				}
				else {
					cmData.updatePerson(sortedPersons.get(from-personFrom).getGuid(), 
							sortedPersons.get(from-personFrom).getText(), 
							(sortedPersons.get(to-personFrom).getPriority() + sortedPersons.get(to-personFrom-1).getPriority()) / 2.0,
							sortedPersons.get(from-personFrom).getContacts(), 
							sortedPersons.get(from-personFrom).isChatable());	
				}
			}
			else if (projectFrom <= from && from <= projectTo) {
				if (to <= projectFrom) {
					to = projectFrom;
					cmData.updateProject(sortedProjects.get(from-projectFrom).getGuid(), 
							sortedProjects.get(from-projectFrom).getText(), 
							sortedProjects.get(0).getPriority() / 2.0);	
				}
				else if (to >= projectTo) {
					to = projectTo;
					cmData.updateProject(sortedProjects.get(from-projectFrom).getGuid(), 
							sortedProjects.get(from-projectFrom).getText(), 
							sortedProjects.get(sortedProjects.size()-1).getPriority() + 1.0);	
				}
				else {
					cmData.updateProject(sortedProjects.get(from-projectFrom).getGuid(), 
							sortedProjects.get(from-projectFrom).getText(), 
							(sortedProjects.get(to-projectFrom).getPriority() + sortedProjects.get(to-projectFrom+(from < to ? 1 : -1)).getPriority()) / 2.0);
				}
			}
			// Rotates the cached texts so both lists keep matching the rows: entries between from
			// and to move one step toward from and the saved entry lands at to. Example from 3 to
			// 5: row 3 takes row 4's text, row 4 takes row 5's, and row 5 gets the saved one.
			String savedText = textContent.get(from);
			String savedEditText = editTextContent.get(from);
			if (from < to)
				for (int i = from; i < to; i++) {
					textContent.set(i, textContent.get(i+1));
					editTextContent.set(i, editTextContent.get(i+1));
				}
			else 
				for (int i = from; i > to; i--) {
					textContent.set(i, textContent.get(i-1));
					editTextContent.set(i, editTextContent.get(i-1));
				}
			textContent.set(to, savedText);
			editTextContent.set(to, savedEditText);
			// Reloads the lists from CMData after the priority update, before the redraw.
			initStructs();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Slides away the final delete label of the row in deletePosition when that row is on screen
	 * and its label is visible. getChildAt is indexed from the first visible row and returns null
	 * for an off-screen row or for deletePosition -1, so nothing happens then.
	 */
	private void hidePrevFinalDeleteText() {
		View v = listview.getChildAt(deletePosition - listview.getFirstVisiblePosition());
		if (v != null && v.findViewById(R.id.drawer_item_delete_final) != null)
			if (v.findViewById(R.id.drawer_item_delete_final).getVisibility() == View.VISIBLE)
				hideFinalDeleteText(v.findViewById(R.id.drawer_item_delete_final));
	}
	
	/**
	 * Makes the label visible and slides it in from one label-width to the right over 300 ms. A
	 * label never laid out has measured width 0, so it is measured first; otherwise the slide
	 * would start at 0 and not move.
	 */
	private void showFinalDeleteText(TextView finalDeleteText) {
		finalDeleteText.setVisibility(View.VISIBLE);
		if (finalDeleteText.getMeasuredWidth() == 0)
			finalDeleteText.measure(0, 0);
		TranslateAnimation anim = new TranslateAnimation(finalDeleteText.getMeasuredWidth(), 0, 0, 0);
		anim.setDuration(300);
		anim.setInterpolator(new AccelerateInterpolator(0.5f));
		finalDeleteText.startAnimation(anim);
	}
	
	/**
	 * Slides the label right by its width over 300 ms, keeping it visible while it moves and
	 * setting it GONE when the animation ends; with fillAfter false it is not left at the shifted
	 * offset.
	 */
	private void hideFinalDeleteText(final View finalDeleteText) {
		TranslateAnimation anim = new TranslateAnimation(0, finalDeleteText.getMeasuredWidth(), 0, 0);
		anim.setDuration(300);
		anim.setInterpolator(new AccelerateInterpolator(2));
		anim.setFillAfter(false);
		Animation.AnimationListener listener = new Animation.AnimationListener() {
	        @Override
	        public void onAnimationStart(Animation animation) {
	        	finalDeleteText.setVisibility(View.VISIBLE);
	        }
	        @Override
	        public void onAnimationRepeat(Animation animation) {}
	        @Override
	        public void onAnimationEnd(Animation animation) {
	        	finalDeleteText.setVisibility(View.GONE);
	        }
		};
		anim.setAnimationListener(listener);
		finalDeleteText.startAnimation(anim);
	}

	/**
	 * type 1 deletes a person and type 2 a project. position indexes sortedPersons or
	 * sortedProjects, not list rows. itemOnlyButton removes only the item; doneTasksButton and
	 * allTasksButton open a confirmation with toDelete 0 or 1.
	 */
	private void createDeleteAlertDialog(final int type, final int position, final String guid) {
        View dialoglayout = inflater.inflate(R.layout.dialog_delete, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialoglayout);
        builder.setCancelable(true);
        builder.setTitle(R.string.delete_item);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Projects reuse the person dialog layout with the first and third labels replaced; the
        // second keeps the layout's own text.
        if (type == 2) {
        	((TextView) dialoglayout.findViewById(R.id.text1)).setText(R.string.delete_team_project_only);
        	((TextView) dialoglayout.findViewById(R.id.text3)).setText(R.string.delete_all_tasks_in_project);
        }
        RelativeLayout itemOnlyButton = (RelativeLayout) dialoglayout.findViewById(R.id.btn1);
        RelativeLayout doneTasksButton = (RelativeLayout) dialoglayout.findViewById(R.id.btn2);
        RelativeLayout allTasksButton = (RelativeLayout) dialoglayout.findViewById(R.id.btn3);
        // Each button dismisses this dialog before acting, and the confirmation's No button
        // reopens it, so only one of the two is open at a time.
        itemOnlyButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		dialog.dismiss();
        		if (type == 1)
        			deleteOnlyPerson(v, position);
        		if (type == 2)
        			deleteOnlyProject(v, position);
        	}
        });
        doneTasksButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		dialog.dismiss();
        		createDeleteConfirmAlertDialog(type, position, 0, guid);
        	}
        });
        allTasksButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		dialog.dismiss();
        		createDeleteConfirmAlertDialog(type, position, 1, guid);
        	}
        });
        dialog.show();
	}

	/**
	 * Confirms deleting the person (type 1) or project (type 2) identified by guid together with
	 * its tasks. toDelete 0 keeps unfinished tasks by detaching them and removes only finished
	 * ones; toDelete 1 removes every task getTasksByGuid returns. The title is chosen from type
	 * and toDelete; other values leave it unset.
	 */
	private void createDeleteConfirmAlertDialog(final int type, final int position, final int toDelete, 
			final String guid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        Resources res = activity.getResources();
        if (type == 1) {
        	if (toDelete == 0)
        		builder.setTitle(res.getString(R.string.delete_with_done_tasks));
        	else if (toDelete == 1)
        		builder.setTitle(res.getString(R.string.delete_all_assigned_tasks));
        }
        else if (type == 2) {
        	if (toDelete == 0)
        		builder.setTitle(res.getString(R.string.delete_completed_tasks_in_project) + " ");
        	else if (toDelete == 1)
        		builder.setTitle(res.getString(R.string.delete_all_tasks_in_project));
        }
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        		if (type == 1) {
        			HashMap<String, CMTask> personTasks = cmData.getTasksByGuid(guid, false);
        			if (toDelete == 0) {
						for (CMTask task : personTasks.values()) {
							// A done date of -1 marks an unfinished task: it is kept and moved to
							// person guid "-1", the same guid the My row counts under, with person
							// id -1.
							if (task.getDoneDate() == -1) {
								task.setPersonGuid("-1");
								task.setPersonId(-1);
								task.updateDateOfUpdate();
								// Each detached task is sent as an edit request at once; the task
								// file is written only once, after the loop.
								cmData.editTaskRequest(task);
							}
							else
								if (!user.allFeaturesAvailable()) {
									cmData.getTaskMap().remove(task.getGuid());
								}
								else {
									task.delete();
									cmData.deleteTaskRequest(task);
								}
						}
        			}
        			else if (toDelete == 1) {
        				for (CMTask task : personTasks.values()) {
							if (!user.allFeaturesAvailable()) {
								cmData.getTaskMap().remove(task.getGuid());
							}
							else {
								task.delete();
								cmData.deleteTaskRequest(task);
							}
        				}
        			}
        			// Tasks are saved before the person itself is deleted, and the activity is
        			// notified last, after both changes are in CMData.
        			cmData.rewriteTasksFile();
					cmData.deletePerson(guid);
					mOnItemDeleted = (OnItemDeleted) activity;
					mOnItemDeleted.onItemDeleted();
        		}
        		else if (type == 2) {
        			HashMap<String, CMTask> projectTasks = cmData.getTasksByGuid(guid, false);
        			if (toDelete == 0) {
						for (CMTask task : projectTasks.values()) {
							// Unfinished project tasks lose only the project, set to guid "-1" and
							// id -1; their person fields are untouched.
							if (task.getDoneDate() == -1) {
								task.setProjectGuid("-1");
								task.setProjectId(-1);
								cmData.editTaskRequest(task);
							}
							else
								if (!user.allFeaturesAvailable()) {
									cmData.getTaskMap().remove(task.getGuid());
								}
								else {
									task.delete();
									cmData.deleteTaskRequest(task);
								}
						}
        			}
        			else if (toDelete == 1) {
        				for (CMTask task : projectTasks.values()) {
							if (!user.allFeaturesAvailable()) {
								cmData.getTaskMap().remove(task.getGuid());
							}							
							else {
								task.delete();
								cmData.deleteTaskRequest(task);
							}
        				}
        			}
        			cmData.rewriteTasksFile();
					cmData.deleteProject(guid);
					mOnItemDeleted = (OnItemDeleted) activity;
					mOnItemDeleted.onItemDeleted();
        		}
            }
        });
        // No reopens the first dialog with the same type, position and guid, so another option can
        // be chosen.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        		createDeleteAlertDialog(type, position, guid);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        builder.show();
	}
	
	/**
	 * position indexes sortedPersons, not list rows; the guid is looked up there before the person
	 * is removed and the activity notified.
	 */
	private void deleteOnlyPerson(View v, int position) {
		cmData.deletePersonAndSaveTasksToMy(sortedPersons.get(position).getGuid());
		mOnItemDeleted = (OnItemDeleted) activity;
		mOnItemDeleted.onItemDeleted();
	}
	
	/**
	 * position indexes sortedProjects. After notifying the activity it hides the view two levels
	 * above v; a missing parent throws, is printed and caught, and the deletion itself still
	 * stands.
	 */
	private void deleteOnlyProject(View v, int position) {
		cmData.deleteProjectAndClearTasksProjects(sortedProjects.get(position).getGuid());
		mOnItemDeleted = (OnItemDeleted) activity;
		mOnItemDeleted.onItemDeleted();
		try {
			v = (View) v.getParent().getParent();
			v.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Two fixed rows plus, for each non-empty section, a header and one row per item. Example: 2
	 * bosses, 3 persons and 1 project give 2 + 3 + 4 + 2 = 11; all lists empty give 2.
	 */
	@Override
	public int getCount() {
		int inboxCnt = sortedBosses.size(), personCnt = sortedPersons.size(), projectCnt = sortedProjects.size();
		return 2 + (inboxCnt > 0 ? inboxCnt + 1 : 0)
			+ (personCnt > 0 ? personCnt + 1 : 0)
			+ (projectCnt > 0 ? projectCnt + 1 : 0);
	}

	/**
	 * Rows carry no item object; what a row stands for is held in the tag getView sets on its
	 * view.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * convertView is ignored and a fresh row is inflated on every call, so listeners and text
	 * watchers are never carried over from another row. Row tags: "0" for All, "-1" for My, "-2"
	 * for every section header, and the item guid for item rows.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View itemView = null;
		// View mode: names, overdue and upcoming counters, and status badges.
		if (!edit) {
			if (position == 0) {
				itemView = inflater.inflate(R.layout.drawer_title, parent, false);
				itemView.findViewById(R.id.drawer_item_image).setVisibility(View.GONE);
				((TextView) itemView.findViewById(R.id.drawer_item_text)).setText(context.getString(R.string.drawer_all).toUpperCase());
				((TextView) itemView.findViewById(R.id.drawer_item_text)).setTypeface(fonts.getBoldFont());
				itemView.findViewById(R.id.drawer_item_has_done_tasks).setVisibility(View.GONE);
				itemView.findViewById(R.id.drawer_item_overdue).setVisibility(View.GONE);
				itemView.findViewById(R.id.drawer_item_upcoming).setVisibility(View.GONE);
				itemView.setTag("0");
			}
			else if (position == 1) {
				itemView = inflater.inflate(R.layout.drawer_title, parent, false);
				itemView.findViewById(R.id.drawer_item_image).setVisibility(View.GONE);
				((TextView) itemView.findViewById(R.id.drawer_item_text)).setText(context.getString(R.string.drawer_my).toUpperCase());
				((TextView) itemView.findViewById(R.id.drawer_item_text)).setTypeface(fonts.getBoldFont());
				itemView.findViewById(R.id.drawer_item_has_done_tasks).setVisibility(View.GONE);
				// The My row counts tasks under guid "-1", the value tasks of a deleted person are
				// moved to.
				int overdueCnt = cmData.getOverdueTasksCount("-1", false);
				// A counter badge is hidden when its count is 0, so no row shows a zero.
				if (overdueCnt > 0) {
					((TextView) itemView.findViewById(R.id.drawer_item_overdue_text)).setText(overdueCnt + "");
					((TextView) itemView.findViewById(R.id.drawer_item_overdue_text)).setTypeface(fonts.getRegularFont());
				}
				else
					itemView.findViewById(R.id.drawer_item_overdue).setVisibility(View.GONE);
				int upcomingCnt = cmData.getUpcomingTasksCount("-1", false);
				if (upcomingCnt > 0) {
					((TextView) itemView.findViewById(R.id.drawer_item_upcoming_text)).setText(upcomingCnt + "");
					((TextView) itemView.findViewById(R.id.drawer_item_upcoming_text)).setTypeface(fonts.getRegularFont());
				}
				else
					itemView.findViewById(R.id.drawer_item_upcoming).setVisibility(View.GONE);
				itemView.setTag("-1");
			}
			else if (inboxCnt > 0) {
				if (position == 2) {
					itemView = inflater.inflate(R.layout.drawer_title, parent, false);
					((ImageView) itemView.findViewById(R.id.drawer_item_image)).setImageResource(R.drawable.inbox_dark_gray);
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setText(context.getString(R.string.drawer_inbox).toUpperCase());
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setTypeface(Fonts.getInstance(activity).getBoldFont());
					itemView.findViewById(R.id.drawer_item_has_done_tasks).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_overdue).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_upcoming).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_divider).setVisibility(View.GONE);
					// All three section headers share tag "-2", so the tag alone does not tell
					// which header it is.
					itemView.setTag("-2");
				}
				else if (position > 2 && position < 2 + inboxCnt) {
					itemView = inflater.inflate(R.layout.drawer_text, parent, false);
					itemView.findViewById(R.id.drawer_item_watcher).setVisibility(View.VISIBLE);
					itemView.findViewById(R.id.drawer_item_editer).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_contacts).setVisibility(View.GONE);
					// In view mode a boss row's pending edit is reset to the item's current title
					// whenever the row is drawn.
					editTextContent.set(position, sortedBosses.get(position-3).getTitle());
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setText(sortedBosses.get(position-3).getTitle());
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setTypeface(fonts.getRegularFont());
					// Boss counters pass true as the second argument, while the My, person and
					// project rows pass false.
					int overdueCnt = cmData.getOverdueTasksCount(sortedBosses.get(position-3).getGuid(), true);
					if (overdueCnt > 0) {
						((TextView) itemView.findViewById(R.id.drawer_item_overdue_text)).setText(overdueCnt + "");
						((TextView) itemView.findViewById(R.id.drawer_item_overdue_text)).setTypeface(fonts.getRegularFont());
					}
					else
						itemView.findViewById(R.id.drawer_item_overdue).setVisibility(View.GONE);
					int upcomingCnt = cmData.getUpcomingTasksCount(sortedBosses.get(position-3).getGuid(), true);
					if (upcomingCnt > 0) {
						((TextView) itemView.findViewById(R.id.drawer_item_upcoming_text)).setText(upcomingCnt + "");
						((TextView) itemView.findViewById(R.id.drawer_item_upcoming_text)).setTypeface(fonts.getRegularFont());
					}
					else
						itemView.findViewById(R.id.drawer_item_upcoming).setVisibility(View.GONE);
					// The green exclamation shows when the boss has new tasks or not-activated
					// emails; it reuses the done-tasks image view.
					if (cmData.hasNewTasks(sortedBosses.get(position-3).getGuid()) || 
							cmData.hasNotActivatedEmails(sortedBosses.get(position-3).getGuid())) {
						itemView.findViewById(R.id.drawer_item_has_done_tasks).setVisibility(View.VISIBLE);
						((ImageView) itemView.findViewById(R.id.drawer_item_has_done_tasks)).setImageResource(R.drawable.exclamation_green);
					}
					else {
						itemView.findViewById(R.id.drawer_item_has_done_tasks).setVisibility(View.GONE);
					}
					itemView.setTag(sortedBosses.get(position-3).getGuid());
				}
			}
			if (personCnt > 0) {
				if (position == 2 + inboxCnt) {
					itemView = inflater.inflate(R.layout.drawer_title, parent, false);
					((ImageView) itemView.findViewById(R.id.drawer_item_image)).setImageResource(R.drawable.persons_dark_gray);
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setText(context.getString(R.string.drawer_persons).toUpperCase());
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setTypeface(fonts.getBoldFont());
					itemView.findViewById(R.id.drawer_item_has_done_tasks).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_overdue).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_upcoming).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_divider).setVisibility(View.GONE);
					itemView.setTag("-2");
				}
				else if (position > 2 + inboxCnt && position < 2 + inboxCnt + personCnt) {
					itemView = inflater.inflate(R.layout.drawer_text, parent, false);
					itemView.findViewById(R.id.drawer_item_watcher).setVisibility(View.VISIBLE);
					itemView.findViewById(R.id.drawer_item_editer).setVisibility(View.GONE);
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setText(sortedPersons.get(position-inboxCnt-3).getText());
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setTypeface(fonts.getRegularFont());
					// Person counters appear only in counter modes 0 and 1; project counters use
					// modes 0 and 2.
					if (user.getShowTasksCounterMode() == 0 ||
							user.getShowTasksCounterMode() == 1) {
						int overdueCnt = cmData.getOverdueTasksCount(sortedPersons.get(position-inboxCnt-3).getGuid(), false);
						if (overdueCnt > 0) {
							((TextView) itemView.findViewById(R.id.drawer_item_overdue_text)).setText(overdueCnt + "");
							((TextView) itemView.findViewById(R.id.drawer_item_overdue_text)).setTypeface(fonts.getRegularFont());
						}
						else
							itemView.findViewById(R.id.drawer_item_overdue).setVisibility(View.GONE);
						int upcomingCnt = cmData.getUpcomingTasksCount(sortedPersons.get(position-inboxCnt-3).getGuid(), false);
						if (upcomingCnt > 0) {
							((TextView) itemView.findViewById(R.id.drawer_item_upcoming_text)).setText(upcomingCnt + "");
							((TextView) itemView.findViewById(R.id.drawer_item_upcoming_text)).setTypeface(fonts.getRegularFont());
						}
						else
							itemView.findViewById(R.id.drawer_item_upcoming).setVisibility(View.GONE);
					}
					else {
						itemView.findViewById(R.id.drawer_item_overdue).setVisibility(View.GONE);
						itemView.findViewById(R.id.drawer_item_upcoming).setVisibility(View.GONE);
					}
					// The unread bubble shows when the person has at least one unread message.
					if (cmData.getUnreadMessagesByPersonGuid(sortedPersons.get(position-inboxCnt-3).getGuid()).size() > 0) {
						itemView.findViewById(R.id.drawer_item_has_unread_messages).setVisibility(View.VISIBLE);
						((ImageView) itemView.findViewById(R.id.drawer_item_has_unread_messages)).setImageResource(R.drawable.bubble_unread);
					}
					else
						itemView.findViewById(R.id.drawer_item_has_unread_messages).setVisibility(View.GONE);
					if (cmData.hasDoneTasks(sortedPersons.get(position-inboxCnt-3).getGuid())) {
						itemView.findViewById(R.id.drawer_item_has_done_tasks).setVisibility(View.VISIBLE);
						((ImageView) itemView.findViewById(R.id.drawer_item_has_done_tasks)).setImageResource(R.drawable.done_green);
					}
					else {
						itemView.findViewById(R.id.drawer_item_has_done_tasks).setVisibility(View.GONE);
					}
					itemView.setTag(sortedPersons.get(position-inboxCnt-3).getGuid());
				}
			}
			if (projectCnt > 0) {
				if (position == 2 + inboxCnt + personCnt) {
					itemView = inflater.inflate(R.layout.drawer_title, parent, false);
					((ImageView) itemView.findViewById(R.id.drawer_item_image)).setImageResource(R.drawable.projects_dark_gray);
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setText(context.getString(R.string.drawer_projects).toUpperCase());
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setTypeface(fonts.getBoldFont());
					itemView.findViewById(R.id.drawer_item_has_done_tasks).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_overdue).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_upcoming).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_divider).setVisibility(View.GONE);
					itemView.setTag("-2");
				}
				else if (position > 2 + inboxCnt + personCnt && position < 2 + inboxCnt + personCnt + projectCnt) {
					itemView = inflater.inflate(R.layout.drawer_text, parent, false);
					itemView.findViewById(R.id.drawer_item_watcher).setVisibility(View.VISIBLE);
					itemView.findViewById(R.id.drawer_item_editer).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_contacts).setVisibility(View.GONE);
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setText(sortedProjects.get(position-inboxCnt-personCnt-3).getText());
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setTypeface(fonts.getRegularFont());
					if (user.getShowTasksCounterMode() == 0 ||
							user.getShowTasksCounterMode() == 2) {
						int overdueCnt = cmData.getOverdueTasksCount(sortedProjects.get(position-inboxCnt-personCnt-3).getGuid(), false);
						if (overdueCnt > 0) {
							((TextView) itemView.findViewById(R.id.drawer_item_overdue_text)).setText(overdueCnt + "");
							((TextView) itemView.findViewById(R.id.drawer_item_overdue_text)).setTypeface(fonts.getRegularFont());
						}
						else
							itemView.findViewById(R.id.drawer_item_overdue).setVisibility(View.GONE);
						int upcomingCnt = cmData.getUpcomingTasksCount(sortedProjects.get(position-inboxCnt-personCnt-3).getGuid(), false);
						if (upcomingCnt > 0) {
							((TextView) itemView.findViewById(R.id.drawer_item_upcoming_text)).setText(upcomingCnt + "");
							((TextView) itemView.findViewById(R.id.drawer_item_upcoming_text)).setTypeface(fonts.getRegularFont());
						}
						else
							itemView.findViewById(R.id.drawer_item_upcoming).setVisibility(View.GONE);
					}
					else {
						itemView.findViewById(R.id.drawer_item_overdue).setVisibility(View.GONE);
						itemView.findViewById(R.id.drawer_item_upcoming).setVisibility(View.GONE);
					}
					// Project rows never show the done badge.
					itemView.findViewById(R.id.drawer_item_has_done_tasks).setVisibility(View.GONE);
					itemView.setTag(sortedProjects.get(position-inboxCnt-personCnt-3).getGuid());
				}
			}
			// Sits inside the view-mode branch, so no row is highlighted in edit mode.
			if (position == selectedPosition) {
				((TextView) itemView.findViewById(R.id.drawer_item_text)).setTextColor(context.getResources().getColor(R.color.dark_text));
				itemView.setBackgroundColor(context.getResources().getColor(R.color.drawer_selection));
			}
		}
		else {
			// Edit mode: fixed and header rows look as in view mode, while item rows swap counters
			// for an editor and delete controls.
			if (position == 0) {
				itemView = inflater.inflate(R.layout.drawer_title, parent, false);
				itemView.findViewById(R.id.drawer_item_image).setVisibility(View.GONE);
				((TextView) itemView.findViewById(R.id.drawer_item_text)).setText(context.getString(R.string.drawer_all).toUpperCase());
				((TextView) itemView.findViewById(R.id.drawer_item_text)).setTypeface(fonts.getBoldFont());
				itemView.findViewById(R.id.drawer_item_has_done_tasks).setVisibility(View.GONE);
				itemView.findViewById(R.id.drawer_item_overdue).setVisibility(View.GONE);
				itemView.findViewById(R.id.drawer_item_upcoming).setVisibility(View.GONE);
				itemView.setTag("0");
			}
			else if (position == 1) {
				itemView = inflater.inflate(R.layout.drawer_title, parent, false);
				itemView.findViewById(R.id.drawer_item_image).setVisibility(View.GONE);
				((TextView) itemView.findViewById(R.id.drawer_item_text)).setText(context.getString(R.string.drawer_my).toUpperCase());
				((TextView) itemView.findViewById(R.id.drawer_item_text)).setTypeface(fonts.getBoldFont());
				itemView.findViewById(R.id.drawer_item_has_done_tasks).setVisibility(View.GONE);
				int overdueCnt = cmData.getOverdueTasksCount("-1", false);
				if (overdueCnt > 0) {
					((TextView) itemView.findViewById(R.id.drawer_item_overdue_text)).setText(overdueCnt + "");
					((TextView) itemView.findViewById(R.id.drawer_item_overdue_text)).setTypeface(fonts.getRegularFont());
				}
				else
					itemView.findViewById(R.id.drawer_item_overdue).setVisibility(View.GONE);
				int upcomingCnt = cmData.getUpcomingTasksCount("-1", false);
				if (upcomingCnt > 0) {
					((TextView) itemView.findViewById(R.id.drawer_item_upcoming_text)).setText(upcomingCnt + "");
					((TextView) itemView.findViewById(R.id.drawer_item_upcoming_text)).setTypeface(fonts.getRegularFont());
				}
				else
					itemView.findViewById(R.id.drawer_item_upcoming).setVisibility(View.GONE);
				itemView.setTag("-1");
			}
			else if (inboxCnt > 0) {
				if (position == 2) {
					itemView = inflater.inflate(R.layout.drawer_title, parent, false);
					((ImageView) itemView.findViewById(R.id.drawer_item_image)).setImageResource(R.drawable.inbox_dark_gray);
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setText(context.getString(R.string.drawer_inbox).toUpperCase());
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setTypeface(fonts.getBoldFont());
					itemView.findViewById(R.id.drawer_item_has_done_tasks).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_overdue).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_upcoming).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_divider).setVisibility(View.GONE);
					itemView.setTag("-2");
				}
				else if (position > 2 && position < 2 + inboxCnt) {
					itemView = inflater.inflate(R.layout.drawer_text, parent, false);
					itemView.findViewById(R.id.drawer_item_watcher).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_editer).setVisibility(View.VISIBLE);
					itemView.findViewById(R.id.drawer_item_contacts).setVisibility(View.GONE);
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setText(sortedBosses.get(position-3).getTitle());
					((EditText) itemView.findViewById(R.id.drawer_item_edit)).setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
					// The editor's tag holds its row position.
					itemView.findViewById(R.id.drawer_item_edit).setTag(position);
					((EditText) itemView.findViewById(R.id.drawer_item_edit)).addTextChangedListener(new TextWatcher() {	
						@Override 
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							editTextContent.set(position, s.toString());
						} 
						@Override 
						public void beforeTextChanged(CharSequence s, int start, 
								int count, int after) {
						} 
						@Override 
						public void afterTextChanged(Editable s) {
						} 
					});
					((EditText) itemView.findViewById(R.id.drawer_item_edit)).setText(editTextContent.get(position));
					((EditText) itemView.findViewById(R.id.drawer_item_edit)).setTypeface(fonts.getRegularFont());
					final TextView finalDeleteText = ((TextView) itemView.findViewById(R.id.drawer_item_delete_final));
					finalDeleteText.setTypeface(fonts.getRegularFont());
					// Keeps the final label shown across redraws for the armed row; its click
					// handler is cleared here and set only when the row is armed.
					if (deletePosition == position)
						finalDeleteText.setVisibility(View.VISIBLE);
					else
						finalDeleteText.setVisibility(View.GONE);
					finalDeleteText.setOnClickListener(null);
					// Index into sortedBosses captured when the row is built.
					final int bossPos = position - 3;
					// The first tap arms this row: hides any other armed row's label, slides this
					// one in and makes it clickable. A second tap on the same row disarms it.
					itemView.findViewById(R.id.drawer_item_delete).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (deletePosition != position) {
								hidePrevFinalDeleteText();
								showFinalDeleteText(finalDeleteText);
								// Recorded after hidePrevFinalDeleteText, which needs the previous
								// value to find the old row.
								deletePosition = position;
								finalDeleteText.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Boss deletion needs no dialog: each incoming task of
										// this boss gets status 6 and a new update date and is
										// sent as an edit before the boss is removed and the
										// activity notified.
										for (CMTask task : cmData.getIncomingTaskMap().values()) {
											if (task.getBossGuid().equals(sortedBosses.get(bossPos).getGuid())) {
												task.setStatus(6);
												task.updateDateOfUpdate();
												cmData.editTaskRequest(task);
											}
										}
										cmData.deleteBossByGuid(sortedBosses.get(bossPos).getGuid());
										mOnItemDeleted = (OnItemDeleted) activity;
										mOnItemDeleted.onItemDeleted();
									}
								});
							}
							else {
								// deletePosition is cleared so a redraw draws this row's label
								// hidden.
								deletePosition = -1;
								hideFinalDeleteText(finalDeleteText);
								finalDeleteText.setOnClickListener(null);
							}
						}
					});
					itemView.setTag(sortedBosses.get(position-3).getGuid());
				}
			}
			if (personCnt > 0) {
				if (position == 2 + inboxCnt) {
					itemView = inflater.inflate(R.layout.drawer_title, parent, false);
					((ImageView) itemView.findViewById(R.id.drawer_item_image)).setImageResource(R.drawable.persons_dark_gray);
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setText(context.getString(R.string.drawer_persons).toUpperCase());
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setTypeface(fonts.getBoldFont());
					itemView.findViewById(R.id.drawer_item_has_done_tasks).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_overdue).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_upcoming).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_divider).setVisibility(View.GONE);
					itemView.setTag("-2");
				}
				else if (position > 2 + inboxCnt && position < 2 + inboxCnt + personCnt) {
					itemView = inflater.inflate(R.layout.drawer_text, parent, false);
					itemView.findViewById(R.id.drawer_item_watcher).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_editer).setVisibility(View.VISIBLE);
					// The contacts link is blue when the person's contacts string is longer than 2
					// characters and white otherwise.
					if (sortedPersons.get(position-inboxCnt-3).getContacts().length() > 2)
						((TextView) itemView.findViewById(R.id.drawer_item_contacts)).setTextColor(context.getResources().getColor(R.color.blue_text));
					else
						((TextView) itemView.findViewById(R.id.drawer_item_contacts)).setTextColor(context.getResources().getColor(R.color.white_text));
					itemView.findViewById(R.id.drawer_item_contacts).setTag(sortedPersons.get(position-inboxCnt-3).getGuid());
					// The guid is read back from the tag set just above. On phones
					// ContactsActivity starts as a new task with a guid extra; otherwise
					// ContactsFragment replaces the settings holder, which needs the activity to
					// be both a FragmentActivity and a TaskListActivityTablet.
					itemView.findViewById(R.id.drawer_item_contacts).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (Functions.isPhone)
								context.startActivity(new Intent(activity, ContactsActivity.class).putExtra("guid", (String) v.getTag()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							else {
								Log.i("MY", "Edit email");
								ContactsFragment f = new ContactsFragment();
								Bundle args = new Bundle();
								args.putString("guid", (String) v.getTag());
								f.setArguments(args);
								((FragmentActivity) activity).getSupportFragmentManager()
										.beginTransaction()
										.replace(R.id.settings_fragment_holder, f)
										.commit();
								((TaskListActivityTablet) activity).showFragmentsRL();
								((TaskListActivityTablet) activity).showFragmentHolder();
							}
						}
					});
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setText(sortedPersons.get(position-inboxCnt-3).getText());
					itemView.findViewById(R.id.drawer_item_edit).setTag(position);
					final EditText editer = ((EditText) itemView.findViewById(R.id.drawer_item_edit));
					editer.setText(editTextContent.get(position));
					editer.setTypeface(fonts.getRegularFont());
					// The focused editor is published in the static
					// TaskListActivityPhone.editText; pressing Enter clears it again.
					editer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus)
									TaskListActivityPhone.editText = editer;
						}
					});
					editer.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					// On Enter key down the keyboard is hidden; returning false still lets the
					// EditText handle the key.
					editer.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
						        if (keyCode == KeyEvent.KEYCODE_ENTER) {
									InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(editer.getWindowToken(), 0);
									TaskListActivityPhone.editText = null;
						        }
							}
							return false;
						}
					});
					// Added after setText, so only the user's typing updates editTextContent here.
					editer.addTextChangedListener(new TextWatcher() {	
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							editTextContent.set(position, s.toString());
						} 
						@Override 
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
						@Override 
						public void afterTextChanged(Editable s) {} 
					});
					
					final TextView finalDeleteText = ((TextView) itemView.findViewById(R.id.drawer_item_delete_final));
					finalDeleteText.setTypeface(fonts.getRegularFont());
					if (deletePosition == position)
						finalDeleteText.setVisibility(View.VISIBLE);
					else
						finalDeleteText.setVisibility(View.GONE);
					finalDeleteText.setOnClickListener(null);
					// Index into sortedPersons captured at build time; the final label opens the
					// delete dialog for this person instead of deleting at once.
					final int persPos = position - inboxCnt - 3;
					itemView.findViewById(R.id.drawer_item_delete).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (deletePosition != position) {
								hidePrevFinalDeleteText();
								showFinalDeleteText(finalDeleteText);
								deletePosition = position;
								finalDeleteText.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										createDeleteAlertDialog(1, persPos, sortedPersons.get(persPos).getGuid());
									}
								});
							}
							else {
								deletePosition = -1;
								hideFinalDeleteText(finalDeleteText);
								finalDeleteText.setOnClickListener(null);
							}
						}
					});
					itemView.setTag(sortedPersons.get(position-inboxCnt-3).getGuid());
				}
			}
			if (projectCnt > 0) {
				if (position == 2 + inboxCnt + personCnt) {
					itemView = inflater.inflate(R.layout.drawer_title, parent, false);
					((ImageView) itemView.findViewById(R.id.drawer_item_image)).setImageResource(R.drawable.projects_dark_gray);
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setText(context.getString(R.string.drawer_projects).toUpperCase());
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setTypeface(fonts.getBoldFont());
					itemView.findViewById(R.id.drawer_item_has_done_tasks).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_overdue).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_upcoming).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_divider).setVisibility(View.GONE);
					itemView.setTag("-2");
				}
				else if (position > 2 + inboxCnt + personCnt && position < 2 + inboxCnt + personCnt + projectCnt) {
					itemView = inflater.inflate(R.layout.drawer_text, parent, false);
					itemView.findViewById(R.id.drawer_item_watcher).setVisibility(View.GONE);
					itemView.findViewById(R.id.drawer_item_editer).setVisibility(View.VISIBLE);
					itemView.findViewById(R.id.drawer_item_contacts).setVisibility(View.GONE);
					((TextView) itemView.findViewById(R.id.drawer_item_text)).setText(sortedProjects.get(position-inboxCnt-personCnt-3).getText());
					itemView.findViewById(R.id.drawer_item_edit).setTag(position);
					final EditText editer = ((EditText) itemView.findViewById(R.id.drawer_item_edit));
					editer.setText(editTextContent.get(position));
					editer.setTypeface(fonts.getRegularFont());
					editer.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					// Unlike person rows, gaining focus here also asks the input method to show
					// the keyboard.
					editer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								TaskListActivityPhone.editText = editer;
								InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(editer, InputMethodManager.SHOW_IMPLICIT);
							}
						}
					});
					editer.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
						}
						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							editTextContent.set(position, s.toString());
						}
						@Override
						public void afterTextChanged(Editable s) {
						} 
					});
					editer.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
						        if (keyCode == KeyEvent.KEYCODE_ENTER) {
									InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(editer.getWindowToken(), 0);
									TaskListActivityPhone.editText = null;
						        }
							}
							return false;
						}
					});
					
					final TextView finalDeleteText = ((TextView) itemView.findViewById(R.id.drawer_item_delete_final));
					finalDeleteText.setTypeface(fonts.getRegularFont());
					if (deletePosition == position)
						finalDeleteText.setVisibility(View.VISIBLE);
					else
						finalDeleteText.setVisibility(View.GONE);
					finalDeleteText.setOnClickListener(null);
					// Index into sortedProjects captured at build time; the final label opens the
					// delete dialog with type 2.
					final int projPos = position - inboxCnt - personCnt - 3;
					itemView.findViewById(R.id.drawer_item_delete).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (deletePosition != position) {
								hidePrevFinalDeleteText();
								showFinalDeleteText(finalDeleteText);
								deletePosition = position;
								finalDeleteText.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										createDeleteAlertDialog(2, projPos, sortedProjects.get(projPos).getGuid());
									}
								});
							}
							else {
								deletePosition = -1;
								hideFinalDeleteText(finalDeleteText);
								finalDeleteText.setOnClickListener(null);
							}
						}
					});
					itemView.setTag(sortedProjects.get(position-inboxCnt-personCnt-3).getGuid());
				}
			}
		}
		return itemView;
	}
	
	/**
	 * Implemented by the host activity, which the adapter casts to this type and calls after a
	 * boss, person or project is deleted.
	 */
	public interface OnItemDeleted {
		public void onItemDeleted();
	}
}
