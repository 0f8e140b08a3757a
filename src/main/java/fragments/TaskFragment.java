/*
 * Edits a single task on the tablet task list, either a new task or an existing one looked up by
 * guid among the screen tasks. The task's fields are copied into working fields here. The text
 * box, the date picker, the done circle and the file strip change those copies, and the done or
 * send button hands them, with the old and current file lists, to cmData.saveTask. Images from the
 * gallery or camera and voice recordings come back through onActivityResult and join
 * currentFileList. The outer expandableViewGroup is animated open once the view exists, resized as
 * files come and go, and collapsed on done. Deletion results reach the hosting activity through
 * OnTaskSaved.
 */
package fragments;

import adapters.RecyclerViewFileAdapter;

import analytics.Analytics;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cylaro.CMFile;
import cylaro.CMPerson;
import cylaro.CMTask;

import com.loopj.android.http.AsyncHttpResponseHandler;

import data.CMData;
import data.Fonts;
import data.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Map;

import org.apache.http.Header;

import other.ExtendedAnimation;
import other.Functions;
import other.ImageHelper;
import other.RecyclerItemClickListener;
import other.RecyclerViewItemDecoration;
import other.ToastShower;

import ru.belmetro.ctrlmanager.FilesViewerActivity;
import ru.belmetro.ctrlmanager.GetVoiceActivity;
import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

/**
 * The host must be a TaskListActivityTablet, because onCreateView casts to it; finishFragment also
 * uses it as the OnTaskSaved listener.
 */
public class TaskFragment extends Fragment {

	/**
	 * The task's files as they were on opening, handed to saveTask next to the edited list.
	 */
	public ArrayList<CMFile> oldFileList;
	/**
	 * The edited file list, which is static and so shared by every instance of this fragment; each
	 * onCreateView that loads a task replaces it.
	 */
	public static ArrayList<CMFile> currentFileList;
	/**
	 * Kept so that onActivityResult can close the add-file dialog after a result arrives.
	 */
	AlertDialog addFileDialog;
	Typeface font;
	ViewGroup container;
	/**
	 * MediaStore entry made before the camera starts; the full-size shot is read back from it on
	 * CAMERA_REQUEST.
	 */
	Uri imageUri;
	/**
	 * Record and empty file prepared before recording starts; they are added on a voice result, or
	 * the file is deleted on cancel.
	 */
	CMFile cmVoiceFile;
	File voiceFile;

	/**
	 * Working copies of task values; a personGuid or projectGuid of "-1" means none is set.
	 */
	String guid, cron, personGuid, projectGuid;
	ImageView imageCircle, imageRepeat, imageRingbell;
	CMTask task;
	TaskListActivityTablet activity;
	public RecyclerView gridFiles;
	RecyclerViewFileAdapter filesAdapter;
	EditText editTask;
	AutoCompleteTextView editPerson, editProject;
	TextView textDate, textDelete, textDiscuss, textHistory, textAddDeleteFile;
	public TextView textDone, textSend;
	public ViewGroup expandableViewGroup;
	View rootView;
	Bundle args;
	OnTaskSaved mOnTaskSaved;
	CMData cmData;
	private RelativeLayout layoutDelete;
	RelativeLayout layoutDiscuss, layoutHistory;
	User user;
	Context context;
	String taskText;
	/**
	 * A value of -1 means not done, or no deadline.
	 */
	long doneDate, deadlineDate;
	int status, state, alarmPreInterval;

	/**
	 * ready means there is enough content to save; deleting is true after the first tap on delete
	 * arms it; sendingTask and finish are set before each save.
	 */
	boolean withTime, sendingTask = false, createTask = false, finish, ready = false, deleting = false;
	/**
	 * RESULT_OK and RESULT_CANCELED use the same values as Activity's (-1 and 0); the request
	 * codes tell results apart in onActivityResult.
	 */
	private static final int RESULT_OK = -1, RESULT_CANCELED = 0, DATE_REQUEST = 1891, CAMERA_REQUEST = 1888, 
	GALLERY_REQUEST = 1889, VOICE_REQUEST = 1890;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, this.container, savedInstanceState);
		activity = (TaskListActivityTablet) getActivity();
		this.container = container;
		rootView = inflater.inflate(R.layout.fragment_edit_task_tablet, container, false);
		context = getActivity().getApplicationContext();
		cmData = CMData.getInstance(context);
		font = Fonts.getInstance(context).getRegularFont();
		user = User.getInstance(context);

		initViews(rootView);

		// "newTask" picks creation mode; otherwise "guid" names the task to edit. args is read
		// again later for padding in expandViewGroup.
		args = getArguments();
		if (args != null)
			createTask = args.getBoolean("newTask", createTask);
		if (createTask) {
			layoutDelete.setVisibility(View.GONE);
			layoutDiscuss.setVisibility(View.GONE);
			layoutHistory.setVisibility(View.GONE);
			// A fresh CMTask supplies the guid, and its getters supply the default values copied
			// below.
			task = new CMTask();
			guid = task.getGuid();
			editTask.requestFocusFromTouch();
			Functions.showKeyboard(activity);
		}
		else {
			if (args != null)
				guid = args.getString("guid");
			// Linear search with no break, so the last match wins; if nothing matches, task stays
			// null and only the error toast follows.
			for (CMTask todo : cmData.getScreenTasks())
				if (todo.getGuid().equals(guid))
					task = todo;
		}

		if (task == null) {
			ToastShower.show(context, "Error loading task", Gravity.CENTER);
		}
		else {
			taskText = task.getText();
			doneDate = task.getDoneDate();
			deadlineDate = task.getDeadlineDate();
			withTime = task.isWithTime();
			cron =  task.getCron();
			status = task.getStatus();
			personGuid = task.getPersonGuid();
			projectGuid = task.getProjectGuid();
			alarmPreInterval = task.getAlarmPreInterval();
			// oldFileList keeps the starting set, while currentFileList is the list that additions
			// and deletions change.
			oldFileList = cmData.getFilesToDisplay(task);
			currentFileList = cmData.getFilesToDisplay(task);
			initValues();
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The opening animation reads args and expandableViewGroup, so the view group must be
		// assigned from outside before the view is created.
		expandViewGroup();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results attach anything; a cancelled voice recording instead drops the empty
		// file prepared for it.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case GALLERY_REQUEST:
				Bitmap photo = null;
				try {
					photo = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(data.getData()));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// A picked item that cannot be opened or decoded attaches nothing.
				if (photo == null)
					return;
				int w = photo.getWidth();
				int h = photo.getHeight();
				// Gallery images are scaled down only when a side exceeds 1024, keeping the aspect
				// ratio: 3000x2000 becomes 1024 by 1024*2000/3000 = 682.
				if (w > 1024 || h > 1024) {
					if (w > h) // horizontal photo
						photo = Bitmap.createScaledBitmap(photo, 1024, 1024*h/w, true);
					else // vertical photo
						photo = Bitmap.createScaledBitmap(photo, 1024*w/h, 1024, true);
				}
				// The bitmap is saved under the new file's guid and a preview is made before the
				// file joins the list; the adapter is then rebuilt so the strip shows it.
				CMFile file = new CMFile(CMFile.TYPE_IMAGE, task.getGuid(), task.getId());
				ImageHelper.saveFileFromBitmap(photo, file.getGuid(), context);
				Functions.createPreview(file, context);
				currentFileList.add(file);
				gridFiles.setAdapter(filesAdapter = new RecyclerViewFileAdapter(currentFileList, context));
				addFileDialog.dismiss();
				// A file alone makes the task saveable, so ready is worked out again.
				checkIfItsReadyForSave();
				((Analytics)activity.getApplication()).sendTrackEvent("fileAdded");
				break;
			case CAMERA_REQUEST:
				photo = null;
				try {
					photo = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A shot that cannot be read back attaches nothing.
				if (photo == null)
					return;
				w = photo.getWidth();
				h = photo.getHeight();
				// Camera shots are always scaled so the longer side is 1024, smaller ones
				// included: 800x600 becomes 1024x768, and a square image takes the else branch as
				// 1024x1024.
				if (w > h) // horizontal photo
					photo = Bitmap.createScaledBitmap(photo, 1024, 1024*h/w, true);
				else // vertical photo
					photo = Bitmap.createScaledBitmap(photo, 1024*w/h, 1024, true);
				file = new CMFile(CMFile.TYPE_IMAGE, task.getGuid(), task.getId());
				ImageHelper.saveFileFromBitmap(photo, file.getGuid(), context);
				Functions.createPreview(file, context);
				currentFileList.add(file);
				gridFiles.setAdapter(filesAdapter = new RecyclerViewFileAdapter(currentFileList, context));
				if (addFileDialog != null) addFileDialog.dismiss();
				checkIfItsReadyForSave();
				((Analytics)activity.getApplication()).sendTrackEvent("fileAdded");
				break;
			case VOICE_REQUEST:
				// cmVoiceFile was built in showFilesDialog before recording, so it only needs
				// adding here.
				currentFileList.add(cmVoiceFile);
				gridFiles.setAdapter(filesAdapter = new RecyclerViewFileAdapter(currentFileList, context));
				addFileDialog.dismiss();
				checkIfItsReadyForSave();
				((Analytics)activity.getApplication()).sendTrackEvent("fileAdded");
				break;
			}
			// A size of one after an add means the list was empty, so the strip's 100dp of room is
			// opened.
			if (currentFileList.size()==1)
				expandViewGroupOnAddFile();
		} else if (resultCode == RESULT_CANCELED && requestCode == VOICE_REQUEST) {
			// Removes the empty file that showFilesDialog created before recording.
			voiceFile.delete();
			cmVoiceFile = null;
		}
	}

	/**
	 * Finds the views, sets the regular font and wires clicks; every button goes through
	 * buttonsListener, which switches on the view id.
	 */
	private void initViews(View rootView) {

		layoutDelete = (RelativeLayout) rootView.findViewById(R.id.layout_delete);

		textDone = (TextView) rootView.findViewById(R.id.text_done);
		textDone.setTypeface(font);
		textDone.setOnClickListener(buttonsListener);

		textSend = (TextView) rootView.findViewById(R.id.text_send);
		textSend.setTypeface(font);
		textSend.setOnClickListener(buttonsListener);

		imageCircle = (ImageView) rootView.findViewById(R.id.image_circle);
		imageCircle.setOnClickListener(buttonsListener);

		editTask = (EditText) rootView.findViewById(R.id.edit_text);
		editTask.setTypeface(font);
		editTask.addTextChangedListener(new TextWatcher() {
			// Any typing disarms the two-tap delete button.
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { disableDeleting(); }
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Here ready follows only the text length, and the send label turns blue while
				// there is text; files are counted only by checkIfItsReadyForSave.
				if (s.length() > 0) {
					ready = true;
					textSend.setTextColor(getResources().getColor(R.color.blue_text));
				}
				else {
					ready = false;
					textSend.setTextColor(getResources().getColor(R.color.light_text));
				}
			}
			public void afterTextChanged(Editable s) {}
		});

		imageRingbell = (ImageView) rootView.findViewById(R.id.image_ringbell);

		imageRepeat = (ImageView) rootView.findViewById(R.id.image_repeat);

		textDate = (TextView) rootView.findViewById(R.id.text_date);
		textDate.setTypeface(font);
		textDate.setOnClickListener(buttonsListener);

		editPerson = (AutoCompleteTextView) rootView.findViewById(R.id.edit_person);
		editPerson.setTypeface(font);

		layoutDiscuss = (RelativeLayout) rootView.findViewById(R.id.layout_chat);
		textDiscuss = (TextView) rootView.findViewById(R.id.text_chat);
		textDiscuss.setTypeface(font);
		textDiscuss.setOnClickListener(buttonsListener);

		editProject = (AutoCompleteTextView) rootView.findViewById(R.id.edit_project);
		editProject.setTypeface(font);

		layoutHistory = (RelativeLayout) rootView.findViewById(R.id.layout_history);
		textHistory = (TextView) rootView.findViewById(R.id.text_history);
		textHistory.setTypeface(font);
		textHistory.setOnClickListener(buttonsListener);

		textAddDeleteFile = (TextView) rootView.findViewById(R.id.text_add_delete);
		textAddDeleteFile.setTypeface(font);
		textAddDeleteFile.setOnClickListener(buttonsListener);
		gridFiles = (RecyclerView) rootView.findViewById(R.id.grid_files);
		// The files appear in a horizontal strip with 10dp spacing; taps and long presses go to
		// filesClickListener.
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
		mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		gridFiles.setLayoutManager(mLayoutManager);
		gridFiles.addItemDecoration(new RecyclerViewItemDecoration(Functions.fromDpToPixels(context, 10)));
		gridFiles.addOnItemTouchListener(
				new RecyclerItemClickListener(getActivity(), gridFiles, filesClickListener)
				);

		textDelete = (TextView) rootView.findViewById(R.id.text_delete);
		textDelete.setTypeface(font);
		textDelete.setOnClickListener(buttonsListener);
	}

	/**
	 * Fills the views from the working fields, so it must run after they are copied from the task.
	 */
	public void initValues() {
		initDate();
		initCircle();
		initStatus();
		editTask.setText(taskText);
		// Done tasks show their text in the light colour, and open tasks in the dark colour.
		editTask.setTextColor(getResources().getColor(doneDate == -1 ? R.color.dark_text : R.color.light_text));
		// Both fields autocomplete from sorted name lists; a personGuid of "-1" or a person who
		// cannot chat hides the discussion row.
		String[] names = cmData.getPersonNamesFromSortedPersons();
		editPerson.setAdapter(new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_list_item_1, names));
		if (!"-1".equals(personGuid)) {
			CMPerson person = cmData.getPersonMap().get(personGuid);
			if (person != null) {
				editPerson.setText(person.getText());
				if (!person.isChatable()) {
					layoutDiscuss.setVisibility(View.GONE);
				}
			}
			else { // Такого ответственного нет, возможно что-то изменилось на сервере
				editPerson.setText("");
			}
		}
		else {
			layoutDiscuss.setVisibility(View.GONE);
		}
		String[] projectNames = cmData.getProjectNamesFromSortedProjects();
		editProject.setAdapter(new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_list_item_1, projectNames));
		// The project field is filled only when a project is set.
		if (!"-1".equals(projectGuid)) {
			editProject.setText(cmData.getProjectNameByGuid(projectGuid));
		}
		gridFiles.setAdapter(filesAdapter = new RecyclerViewFileAdapter(currentFileList, context));
	}

	/**
	 * Sets the date text, its colour and the bell and repeat icons using one rule: done gives
	 * light or gray, a past deadline gives red, a deadline before tomorrowNight gives blue, and
	 * anything later gives dark or gray.
	 */
	private void initDate() {
		// The left padding of the date text and the repeat icon's left margin start from their 50dp
		// base on every call, as the icons below add 20dp to them.
		textDate.setPadding(Functions.fromDpToPixels(context, 50), textDate.getPaddingTop(), textDate.getPaddingRight(), textDate.getPaddingBottom());
		((RelativeLayout.LayoutParams) imageRepeat.getLayoutParams()).leftMargin = Functions.fromDpToPixels(context, 50);
		// Midnight today plus two days, which is the end of tomorrow: 15:30 on one day gives 00:00
		// two days later, so deadlines today or tomorrow count as near.
		GregorianCalendar tomorrowN = new GregorianCalendar();
		tomorrowN.set(GregorianCalendar.SECOND,0);
		tomorrowN.set(GregorianCalendar.MINUTE,0);
		tomorrowN.set(GregorianCalendar.HOUR_OF_DAY,0);
		tomorrowN.add(GregorianCalendar.DAY_OF_YEAR, 2);
		long tomorrowNight = tomorrowN.getTimeInMillis();
		// With no deadline, a placeholder text is shown in the light colour and both icons are
		// hidden.
		if (deadlineDate == -1) {
			textDate.setTextColor(getResources().getColor(R.color.light_text));
			textDate.setText(getString(R.string.due_date));
			imageRepeat.setVisibility(View.GONE);
			imageRingbell.setVisibility(View.GONE);
		}
		else {
			if (alarmPreInterval != -1) {
				imageRingbell.setVisibility(View.VISIBLE);
				if (doneDate != -1)
					imageRingbell.setImageResource(R.drawable.ringbell_gray);
				else if (deadlineDate < System.currentTimeMillis())
					imageRingbell.setImageResource(R.drawable.ringbell_red);
				else if (deadlineDate < tomorrowNight)
					imageRingbell.setImageResource(R.drawable.ringbell_blue);
				else
					imageRingbell.setImageResource(R.drawable.ringbell_gray);
				// The bell adds 20dp of left padding to make room for itself; with the repeat icon
				// too, the text starts at 50 + 20 + 20 = 90dp.
				textDate.setPadding(
						textDate.getPaddingLeft() + Functions.fromDpToPixels(context, 20), 
						textDate.getPaddingTop(), 
						textDate.getPaddingRight(), 
						textDate.getPaddingBottom()
						);
			}
			else
				imageRingbell.setVisibility(View.GONE);

			if (CMTask.isRepeat(cron)) {
				imageRepeat.setVisibility(View.VISIBLE);
				if (doneDate != -1)
					imageRepeat.setImageResource(R.drawable.repeat_gray);
				else if (deadlineDate < System.currentTimeMillis())
					imageRepeat.setImageResource(R.drawable.repeat_red);
				else if (deadlineDate < tomorrowNight)
					imageRepeat.setImageResource(R.drawable.repeat_blue);
				else
					imageRepeat.setImageResource(R.drawable.repeat_gray);
				textDate.setPadding(
						textDate.getPaddingLeft() + Functions.fromDpToPixels(context, 20), 
						textDate.getPaddingTop(), 
						textDate.getPaddingRight(), 
						textDate.getPaddingBottom()
						);
				// When both icons show, the repeat icon moves from its 50dp base to 70dp so that
				// it sits past the bell.
				if (alarmPreInterval != -1) {
					RelativeLayout.LayoutParams imageRepeatLp = (RelativeLayout.LayoutParams) imageRepeat.getLayoutParams();
					imageRepeatLp.setMargins(
							imageRepeatLp.leftMargin + Functions.fromDpToPixels(context, 20), 
							0, 
							0, 
							0
							);
					imageRepeat.setLayoutParams(imageRepeatLp);
				}
			}
			else
				imageRepeat.setVisibility(View.GONE);
			textDate.setText(Functions.formTaskDateText(deadlineDate, withTime, context));
			if (doneDate != -1)	textDate.setTextColor(getResources().getColor(R.color.light_text));
			else if (deadlineDate < System.currentTimeMillis()) textDate.setTextColor(getResources().getColor(R.color.red_text));
			else if (deadlineDate < tomorrowNight) textDate.setTextColor(getResources().getColor(R.color.blue_text));
			else textDate.setTextColor(getResources().getColor(R.color.dark_text));
		}
	}

	/**
	 * A done task shows the done circle, an overdue one (deadline set and already past) shows red,
	 * and any other task shows gray.
	 */
	private void initCircle() {
		if (doneDate != -1)
			imageCircle.setImageResource(R.drawable.circle_done);
		else if (deadlineDate < System.currentTimeMillis() && deadlineDate != -1) 
			imageCircle.setImageResource(R.drawable.circle_red);
		else
			imageCircle.setImageResource(R.drawable.circle_gray);
	}

	/**
	 * Maps status codes to the send label; a value outside 0 to 7 leaves the label as it was.
	 */
	private void initStatus() {
		switch (status) {
		case 0: textSend.setText(R.string.send);			    break;
		case 1: textSend.setText(R.string.status1);				break;
		case 2: case 3: case 4: case 5:
			textSend.setText(R.string.status2);					break;
		case 6: case 7: textSend.setText(R.string.task_done_resend); break;
		}
	}

	/**
	 * In edit mode a tap toggles the file's mark and shows the count on the add/delete button;
	 * otherwise it opens the viewer at that position.
	 */
	RecyclerItemClickListener.OnItemClickListener filesClickListener = 
			new RecyclerItemClickListener.OnItemClickListener() {
		public void onItemClick(View view, int position) {
			if (filesAdapter.isEditing()) {
				filesAdapter.changeState(position);
				textAddDeleteFile.setText(getString(R.string.delete_file) + " (" + 
						filesAdapter.getFilesToDeleteCount() + ")");
			}
			else
				startActivity(new Intent(getActivity(), FilesViewerActivity.class).putExtra("num", position));
		}
		// A long press switches the adapter to edit mode and then runs the tap path, so the
		// pressed file is marked at once.
		public void onItemLongClick(View view, int position) {
			filesAdapter.edit();
			textAddDeleteFile.setText(getString(R.string.delete_file) + " (" + 
					filesAdapter.getFilesToDeleteCount() + ")");
			onItemClick(view, position);
		}
	};

	View.OnClickListener buttonsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.text_done: // Нажали на кнопку done
				Functions.hideKeyboard(activity);
				disableDeleting();
				// Saves only when ready, with no response handler and sendingTask false; the
				// activity is told and the view collapses either way.
				if (ready) {
					task.setDateOfUpdate(System.currentTimeMillis());
					finish = true;
					sendingTask = false;
					cmData.saveTask(createTask, task, editTask.getText().toString().trim(), doneDate, deadlineDate, withTime, 
							alarmPreInterval, cron, editPerson.getText().toString(), editProject.getText().toString(), status, state, 
							null, oldFileList, currentFileList, activity, sendingTask);
				}
				activity.onEditTaskDoneButtonPressed();
				collapseViewGroup();
				break;
			case R.id.image_circle: // Нажали на круг!
				Log.i("MY", "Нажали на круг!");
				disableDeleting();
				// Toggles between done now and not done (-1). Only the date, circle and text colour
				// are redrawn, so typed edits stay.
				doneDate = doneDate == -1 ? System.currentTimeMillis() : -1;
				initDate();
				initCircle();
				editTask.setTextColor(getResources().getColor(doneDate == -1 ? R.color.dark_text : R.color.light_text));
				break;
			case R.id.text_date: // Установка даты!
				Log.i("MY", "Установка даты!");
				Functions.hideKeyboard(activity);
				// The picker is seeded from the task's stored date values, not the working copies
				// that updateDateValues changes; its result comes back through updateDateValues.
				TimeDatePickerFragment pickerFragment = new TimeDatePickerFragment();
				pickerFragment.onChangeDateListener = new TimeDatePickerFragment.OnChangeDate() {
					@Override
					public void onChangeDate(
							long deadlineDate, 
							boolean withTime, 
							String cron, 
							int alarmPreInterval) {
						updateDateValues(deadlineDate, withTime, cron, alarmPreInterval);
					}
				};
				Bundle pickerArgs = new Bundle();
				pickerArgs.putLong("deadlineDate", task.getDeadlineDate());
				pickerArgs.putBoolean("withTime", task.isWithTime());
				pickerArgs.putString("cron", task.getCron());
				pickerArgs.putInt("alarmPreInterval", task.getAlarmPreInterval());
				pickerFragment.setArguments(pickerArgs);
				// Like the other panels opened here, it is added to the activity's settings
				// holder, and the activity then shows that holder.
				getFragmentManager().beginTransaction()
				.add(R.id.settings_fragment_holder, pickerFragment).commit();
				activity.hideSettings();
				activity.showFragmentHolder();
				activity.showFragmentsRL();
				break;
			case R.id.text_chat:
				disableDeleting();
				cmData.setTaskIndependence(false, task);
				ChatFragment chatFragment = new ChatFragment();
				Bundle chatArgs = new Bundle();
				chatArgs.putString("task_guid", task.getGuid());
				chatArgs.putBoolean("is_inc", false);
				chatArgs.putString("person_guid", task.getPersonGuid());
				chatFragment.setArguments(chatArgs);
				getFragmentManager().beginTransaction()
				.add(R.id.settings_fragment_holder, chatFragment).commit();
				activity.hideSettings();
				activity.showFragmentsRL();
				activity.showFragmentHolder();
				break;
			case R.id.text_delete: // Удалить!
				Log.i("MY", "Удалить!");
				// Deleting takes two taps: the first arms the button and turns it red, and the
				// second deletes; any other action calls disableDeleting and disarms it.
				if (!deleting) {
					deleting = true;
					textDelete.setBackgroundResource(R.drawable.rounded_button_red_push);
					textDelete.setTextColor(getResources().getColor(R.color.white_text));
				}
				else {
					// For a repeating task the user chooses between this and future occurrences
					// (positive button) or this one only (negative button).
					if (task.isRepeat()) {
						AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
						adb.setCancelable(true)
						.setMessage(R.string.this_is_repeat_delete)
						.setPositiveButton(R.string.delete_edit_future, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The parent comes from the task map, and its series is ended one
								// second before this occurrence: a deadline of 10:00:00 gives a
								// finish of 09:59:59. The server is told only when there is a
								// token and days left is zero or more.
								CMTask parent = cmData.getTaskMap().get(task.getParentGuid()); // берём из мапы версию
								parent.setFinishDate(task.getDeadlineDate() - 1000);
								cmData.rewriteTasksFile();
								if (!user.getToken().equals("") && user.getDaysLeft() >= 0)
									cmData.editTaskRequest(parent);
								finishFragment(true);
							}
						})
						.setNegativeButton(R.string.delete_edit_one, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// A pinout date plus a cron of "-1" separates this occurrence from
								// its series; it is stored under its own guid, and a negative
								// upload result is reported as failure.
								task.setPinoutDate(System.currentTimeMillis());
								task.setCron("-1");
								cmData.getTaskMap().put(task.getGuid(), task);
								cmData.rewriteTasksFile();
								boolean successUpload = true;
								if (user.allFeaturesAvailable()) {
									if (cmData.uploadTaskRequest(task) < 0)
										successUpload = false;
								}
								finishFragment(successUpload);
							}
						})
						.show();
					}
					else {
						boolean successUpload = true;
						if (user.allFeaturesAvailable()) {
							// A parentGuid of "-1" marks a standalone task, which is deleted
							// outright; a task with a parent is marked with a pinout date instead.
							// Only a failing editTaskRequest reports failure.
							if ("-1".equals(task.getParentGuid())) {
								task.delete();
								cmData.deleteTaskRequest(task);
							}
							else {
								task.setPinoutDate(System.currentTimeMillis());
								if (cmData.editTaskRequest(task) < 0)
									successUpload = false;
							}
						}
						else {
							if ("-1".equals(task.getParentGuid()))
								cmData.getTaskMap().remove(task.getGuid());
							else
								task.setPinoutDate(System.currentTimeMillis());
						}
						// Every branch changes tasks in memory, so the tasks file is written
						// before the result is reported.
						cmData.rewriteTasksFile();
						finishFragment(successUpload);
					}
				}
				break;
			case R.id.text_send:
				disableDeleting();
				Functions.hideKeyboard(activity);
				// Sending checks, in order: features available, ready, a user name, a person
				// typed, the person found or created, and contacts of at least three characters. A
				// missing name or missing contacts opens a panel flagged send_task instead.
				if (user.allFeaturesAvailable()) {
					if (ready) {
						if (user.getName().equals("")) { // выбрать имя
							SetNameFragment nameFragment = new SetNameFragment();
							Bundle nameArgs = new Bundle();
							nameArgs.putBoolean("send_task", true);
							nameFragment.setArguments(nameArgs);
							getFragmentManager().beginTransaction().add(R.id.settings_fragment_holder, nameFragment).commit();
							activity.hideSettings();
							activity.showFragmentHolder();
							activity.showFragmentsRL();
						}
						else if (editPerson.getText().toString().trim().length() == 0) { // выбрать ответственного
							ToastShower.show(context, getString(R.string.assign_person), Gravity.CENTER);
							editPerson.requestFocus();
						}
						else {
							String persGuid = "";
							CMPerson cmPerson = null;
							// Matches the typed name exactly, after trimming, against each
							// person's text; the first match is taken.
							for (Map.Entry<String, CMPerson> entry : cmData.getPersonMap().entrySet()) {
								if (editPerson.getText().toString().trim().equals(entry.getValue().getText())) {
									persGuid = entry.getKey();
									cmPerson = entry.getValue();
									break;
								}
							}
							// With no match, a person is created under the typed name and then
							// found again by that name.
							if ("".equals(persGuid)) { // Создать нового
								cmData.createPerson(editPerson.getText().toString().trim());
								cmPerson = cmData.getPersonByGuid(
										cmData.getGuidByPersonName(editPerson.getText().toString().trim()));
							}

							if (cmPerson.getContacts().length() < 3) {
								ContactsFragment contactsFragment = new ContactsFragment();
								Bundle contactsArgs = new Bundle();
								contactsArgs.putString("guid", cmPerson.getGuid());
								contactsArgs.putBoolean("send_task", true);
								contactsFragment.setArguments(contactsArgs);
								getFragmentManager().beginTransaction()
								.add(R.id.settings_fragment_holder, contactsFragment).commit();
								activity.hideSettings();
								activity.showFragmentHolder();
								activity.showFragmentsRL();
							} else
								sendTask();
						}
					}
				}
				else {
					// The title depends on whether days left is negative; OK takes the user to the
					// settings on the first tab.
					AlertDialog.Builder adb=new AlertDialog.Builder(activity);
					adb.setTitle(user.getDaysLeft() < 0 ? 
							getString(R.string.unavailable_sub) : getString(R.string.unavailable))
							.setPositiveButton(context.getString(R.string.ok), 
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									activity.showFragmentsRL();
									activity.showSettings();
									activity.hideFragmentHolder();
									activity.tabs.getTabWidget().setCurrentTab(0);
								}
							})
							.setNegativeButton(context.getString(R.string.cancel), 
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									dialog.dismiss();
								}

							});
					AlertDialog dialog = adb.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
				break;
			case R.id.text_history:
				// The history panel receives the task's id, guid and parent guid through its
				// fields rather than through arguments.
				TaskHistoryFragment fHistory = new TaskHistoryFragment();
				fHistory.taskId = task.getId();
				fHistory.taskGuid = task.getGuid();
				fHistory.taskParentGuid = task.getParentGuid();
				getFragmentManager().beginTransaction()
				.add(R.id.settings_fragment_holder, fHistory).commit();
				activity.hideSettings();
				activity.showFragmentsRL();
				activity.showFragmentHolder();
				break;
			case R.id.text_add_delete: // Добавить файл
				Log.i("MY", "Добавить файл!");
				disableDeleting();
				if (user.allFeaturesAvailable()) {
					// In edit mode this button removes the marked files; otherwise it opens the
					// add-file dialog.
					if (filesAdapter.isEditing()) {
						textAddDeleteFile.setText(getString(R.string.add_file));
						ArrayList<Integer> filesToDelete = filesAdapter.getFilesToDelete();
						// Indices are removed from highest to lowest so earlier removals do not
						// shift later ones: with marks {1, 3}, index 3 goes first and then 1,
						// whereas the other order would take what was index 4.
						Collections.sort(filesToDelete, new Comparator<Integer>() {
							@Override
							public int compare(Integer lhs, Integer rhs) {
								return rhs - lhs;
							}
						});
						for (int n : filesToDelete)
							currentFileList.remove(n);
						gridFiles.setAdapter(filesAdapter = new RecyclerViewFileAdapter(currentFileList, context));
						// Removing the last file gives back the 100dp that
						// expandViewGroupOnAddFile added.
						if (currentFileList.size() == 0)
							collapseViewGroupOnRemoveAllFiles();
					}
					else
						showFilesDialog();
				} else {
					AlertDialog.Builder adb=new AlertDialog.Builder(activity);
					adb.setTitle(user.getDaysLeft() < 0 ? 
							getString(R.string.unavailable_sub) : getString(R.string.unavailable))
							.setPositiveButton(context.getString(R.string.ok), 
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									activity.showFragmentsRL();
									activity.showSettings();
									activity.hideFragmentHolder();
									activity.tabs.getTabWidget().setCurrentTab(0);
								}
							})
							.setNegativeButton(context.getString(R.string.cancel), 
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									dialog.dismiss();
								}

							});
					AlertDialog dialog = adb.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
				break;
			}
		}
	};

	/**
	 * The status becomes SENDING, and state is chosen from the task's stored status: REOPENED if
	 * it is at least REJECTED, NEW if NOT_ASSIGNED, and UPDATED otherwise. The label is refreshed
	 * before the save, and assignHandler gets the reply.
	 */
	private void sendTask() {
		finish = false;
		status = CMTask.STATUS_SENDING;
		state = task.getStatus() >= CMTask.STATUS_REJECTED ? CMTask.STATE_REOPENED : task.getStatus() == CMTask.STATUS_NOT_ASSIGNED ? CMTask.STATE_NEW : CMTask.STATE_UPDATED;
		initStatus();
		sendingTask = true;
		cmData.saveTask(createTask, task, editTask.getText().toString().trim(), doneDate, deadlineDate, withTime, 
				alarmPreInterval, cron, editPerson.getText().toString(), editProject.getText().toString(), status, state, 
				assignHandler, oldFileList, currentFileList, activity, sendingTask);
	}

	/**
	 * On 200 or 201 the status is read from the body, where a negative value keeps the current
	 * one; the tasks file is rewritten after any success code.
	 */
	AsyncHttpResponseHandler assignHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			switch(statusCode){
			case 200: case 201:
				int newStatus = cmData.getSendedTaskFromServerResponse(responseBody);
				if (newStatus >= 0) status = newStatus;
				initStatus();
				break;
			}
			cmData.rewriteTasksFile();
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			super.onFailure(statusCode, headers, responseBody, error);
		}
	};

	/**
	 * Each of the three choices starts an activity for a result and closes the dialog; the dialog
	 * is kept in addFileDialog so onActivityResult can close it as well.
	 */
	private void showFilesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LinearLayout dialog = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_file_adder, null);

		dialog.findViewById(R.id.layout_add_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { // pressed gallery icon
				Intent i = new Intent(Intent.ACTION_PICK);
				i.setType("image/*");
				startActivityForResult(i, GALLERY_REQUEST);
				addFileDialog.dismiss();
			}
		});

		dialog.findViewById(R.id.layout_add_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { // pressed photo icon
				// An empty MediaStore entry is inserted and its uri passed as EXTRA_OUTPUT, so the
				// camera writes the full image where CAMERA_REQUEST reads it back.
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, "New Picture");
				values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
				imageUri = getActivity().getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				Intent intent = new Intent();
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, CAMERA_REQUEST);
				addFileDialog.dismiss();
			}
		});

		dialog.findViewById(R.id.layout_add_voice).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { // pressed voice icon
				// The record and an empty file under files/<guid> in the app's files directory are
				// made first, and their absolute path goes to GetVoiceActivity as "filename".
				cmVoiceFile = new CMFile(CMFile.TYPE_SOUND, task.getGuid(), task.getId());
				voiceFile = new File(getActivity().getFilesDir(), "files/" + cmVoiceFile.getGuid());
				voiceFile.getParentFile().mkdirs();
				try {
					voiceFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Intent voiceIntent = new Intent(getActivity(), GetVoiceActivity.class);
				startActivityForResult(voiceIntent.putExtra("filename", voiceFile.getAbsolutePath()), VOICE_REQUEST);
				addFileDialog.dismiss();
			}
		});
		builder.setView(dialog);
		builder.setCancelable(true);
		addFileDialog=builder.show();
		addFileDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * Disarms the delete button and restores its white look with red text.
	 */
	void disableDeleting() {
		deleting = false;
		textDelete.setBackgroundResource(R.drawable.rounded_corners_white);
		textDelete.setTextColor(getResources().getColor(R.color.red_text));
	}


	/**
	 * resultOK is false when an upload reported failure.
	 */
	private void finishFragment(boolean resultOK) {
		mOnTaskSaved = activity;
		mOnTaskSaved.onTaskSaved(resultOK);
	}

	public interface OnTaskSaved {
		public void onTaskSaved(boolean resultOK);
	}

	//
	//========== АНИМАЦИЯ ============
	//

	private void expandViewGroup() {
		
		// Padding comes from args. The height is top + height * factor + 100dp if there are files
		// + bottom, so with height 100, top 10, bottom 20, files present and 1px per dp on an
		// existing task: 10 + 266 + 100 + 20 = 396.
		int addTop = args.getInt("addTopPadding");
		int addBottom = args.getInt("addBottomPadding");
		int addSpaceForFiles = cmData.getFilesToDisplay(task).size() > 0 
				? Functions.fromDpToPixels(context, 100) : 0;
		float heightFactor = createTask ? 3.2F : 2.66F;
		
		final ViewGroup.LayoutParams params = expandableViewGroup.getLayoutParams();
		int newHeight = (int)(addTop + params.height * heightFactor + addSpaceForFiles + addBottom);
		expandableViewGroup.setPadding(
				expandableViewGroup.getPaddingLeft(), 
				addTop,
				expandableViewGroup.getPaddingRight(), 
				addBottom
				);
		int w = expandableViewGroup.getMeasuredWidth();
		Animation animation = new ExtendedAnimation(
				expandableViewGroup, w, w, params.height, newHeight);
		// Fill-after keeps the end size once the 200ms animation finishes.
		animation.setFillAfter(true);
		animation.setDuration(200);
		expandableViewGroup.startAnimation(animation);

	}

	/**
	 * Collapses to a fixed 69dp, whatever the current height is.
	 */
	private void collapseViewGroup() {
		final ViewGroup.LayoutParams params = expandableViewGroup.getLayoutParams();
		int w = expandableViewGroup.getMeasuredWidth();
		Animation animation = new ExtendedAnimation(expandableViewGroup, w, w, 
				params.height, Functions.fromDpToPixels(context, 69));
		animation.setFillAfter(true);
		animation.setDuration(200);
		expandableViewGroup.startAnimation(animation);
	}
	
	/**
	 * Grows by the 100dp that the file strip needs, starting from the layout height.
	 */
	private void expandViewGroupOnAddFile() {
		final ViewGroup.LayoutParams params = expandableViewGroup.getLayoutParams();
		int w = expandableViewGroup.getMeasuredWidth();
		int baseHeight = params.height;
		Animation animation = new ExtendedAnimation(expandableViewGroup, w, w, 
				baseHeight, baseHeight + Functions.fromDpToPixels(context, 100));
		animation.setFillAfter(true);
		animation.setDuration(200);
		expandableViewGroup.startAnimation(animation);
	}
	
	private void collapseViewGroupOnRemoveAllFiles() {
		final ViewGroup.LayoutParams params = expandableViewGroup.getLayoutParams();
		int w = expandableViewGroup.getMeasuredWidth();
		Animation animation = new ExtendedAnimation(expandableViewGroup, w, w, params.height, 
				params.height - Functions.fromDpToPixels(context, 100));
		animation.setFillAfter(true);
		animation.setDuration(200);
		expandableViewGroup.startAnimation(animation);
	}

	//
	//========== ВСЯКОЕ РАЗНОЕ ============
	//

	public void updateDateValues(
			long newDeadlineDate, 
			boolean newWithTime, 
			String newCron, 
			int newAlarmPreInterval) {
		// Called back by the date picker; it refreshes only the date row and the circle, leaving
		// the text and files as they are.
		deadlineDate = newDeadlineDate;
		alarmPreInterval = newAlarmPreInterval;
		withTime = newWithTime;
		cron = newCron;
		initDate();
		initCircle();
	}
	
	/**
	 * The task is saveable when it has at least one file or non-blank text.
	 */
	private void checkIfItsReadyForSave() {
		if (currentFileList.size() > 0 || editTask.getText().toString().trim().length() > 0)
			ready = true;
		else
			ready = false;
	}

}
