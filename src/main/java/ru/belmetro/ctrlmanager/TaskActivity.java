/*
 * Shows one task for viewing and editing, or a new task when the intent sets "new_task" or
 * "from_voice", and keeps the edits in local fields until Done or Send passes them to
 * CMData.saveTask. onCreate copies the task's values into those fields, and initViews and
 * initValues bind and fill the views; the single buttonsListener then routes every tap by view id.
 * Attachments collect in currentFileList through gallery, camera and voice sub-activities, whose
 * results come back in onActivityResult. A plain save closes the screen from the CMData callbacks,
 * while a send keeps it open and updates the status bar from assignHandler. Results are RESULT_OK,
 * or 1000 when a save or upload request reported failure.
 */
package ru.belmetro.ctrlmanager;

import adapters.FileGridAdapter;

import analytics.Analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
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

import other.Functions;
import other.ImageHelper;
import other.ToastShower;

public class TaskActivity extends Activity implements CMData.OnTaskSavedInCMData {

    boolean editingFiles = false;
    /**
     * True only while a send is in progress: sendTask sets it and Done clears it, and the value
     * goes into saveTask and comes back in the save callbacks, which close the screen only when it
     * is false.
     */
    boolean sendingTask = false;

    Context context;
    Activity activity;

    User user;

    RelativeLayout layoutStatus;
    TextView textStatus;
    ImageView imageStatus;
    EditText editTask;
    ImageView imageCircle, imageRingbell, imageRepeat;
    TextView textDate;
    AutoCompleteTextView editPerson;
    RelativeLayout layoutDiscuss;
    TextView textDiscuss;
    AutoCompleteTextView editProject;
    RelativeLayout layoutHistory;
    TextView textHistory;
    TextView textAddDeleteFile;
    GridView gridFiles;
    TextView textDelete, textDone, textSend;

    /**
     * Content URI of the MediaStore row made just before the camera starts; the CAMERA_REQUEST
     * branch reads the full-size photo back from it.
     */
    Uri imageUri;
    /**
     * Request codes that onActivityResult switches on to tell the picker, camera, recorder, date,
     * name and contact screens apart.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int GALLERY_REQUEST = 1889;
    private static final int VOICE_REQUEST = 1890;
    private static final int DATE_REQUEST = 1891;
    private static final int NAME_REQUEST = 1892;
    private static final int PERSON_EMAIL_REQUEST = 1893;
    /**
     * The attachment list as edited on this screen. It is static, so each onCreate replaces the
     * one shared value, and adding, removing and the ready check all work on it.
     */
    static ArrayList<CMFile> currentFileList;
    /**
     * The attachments as loaded, fetched by a separate getFilesToDisplay call and left untouched
     * after that; saveTask receives it next to currentFileList.
     */
    ArrayList<CMFile> oldFileList;

    /**
     * Null until showFilesDialog first runs. The gallery and voice branches dismiss it directly,
     * and the camera branch checks it for null first.
     */
    AlertDialog addFileDialog;
    /**
     * Both are set together before the recorder starts. On a successful result cmVoiceFile is
     * attached, and on cancel the empty file is deleted and cmVoiceFile cleared.
     */
    CMFile cmVoiceFile;
    File voiceFile;

    /**
     * Taken from the "new_task" extra and passed to every saveTask call.
     */
    boolean createTask;
    /**
     * Kept by checkIfItsReadyForSave; Done and Send do nothing while it is false.
     */
    boolean ready = false;
    /**
     * Armed by the first tap on Delete, and cleared by disableDeleting, which almost every other
     * action calls, so only two Delete taps in a row remove the task.
     */
    boolean deleting = false;
    String guid;

    Fonts fonts;
    CMData cmData;

    CMTask task;

    /**
     * Working copies of the task's fields. doneDate, deadlineDate and alarmPreInterval use -1 for
     * "not set", and personGuid and projectGuid use "-1".
     */
    String taskText;
    long doneDate;
    long deadlineDate;
    String personGuid;
    String projectGuid;
    int alarmPreInterval;
    boolean withTime;
    String cron;

    /**
     * status drives the status bar. state is given a value only in sendTask, so a Done without a
     * prior send passes its default of 0.
     */
    int status;
    int state;

    /**
     * Shared by the task, person and project fields, so focusing any of them disarms a pending
     * delete.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (deleting)
                disableDeleting();
        }
    };

    boolean finish;

    /**
     * Handles every button on the screen; each case starts with disableDeleting where a pending
     * delete should be dropped.
     */
    View.OnClickListener buttonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.text_done:
                    disableDeleting();
                    // Person and project go as the raw typed text, not as guids; saveTask receives
                    // the names. The screen closes later, from onTaskSavedSuccessfully or
                    // onTaskSavedUnsuccessfully.
                    if (ready) {
                        task.updateDateOfUpdate();
                        finish = true;
                        sendingTask = false;
                        cmData.saveTask(createTask, task, editTask.getText().toString().trim(),
                                doneDate, deadlineDate, withTime, alarmPreInterval, cron,
                                editPerson.getText().toString(), editProject.getText().toString(),
                                status, state, null, oldFileList, currentFileList, TaskActivity.this, sendingTask);
                    }
                    break;
                case R.id.image_circle:
                    disableDeleting();
                    // A doneDate of -1 means not done. Tapping toggles between now and -1, and
                    // only what the done mark changes is redrawn, so typed edits stay.
                    doneDate = doneDate == -1 ? System.currentTimeMillis() : -1;
                    initCircle();
                    initStatus();
                    editTask.setTextColor(getResources().getColor(doneDate == -1 ? R.color.dark_text : R.color.light_text));
                    initDate();
                    break;
                case R.id.text_date:
                    disableDeleting();
                    // The picker gets the current values; its answer is read in the DATE_REQUEST
                    // branch from the picker's static fields, not from the result intent.
                    startActivityForResult(new Intent(TaskActivity.this, TimeDatePickerActivity.class)
                            .putExtra("deadlineDate", deadlineDate)
                            .putExtra("withTime", withTime)
                            .putExtra("cron", cron)
                            .putExtra("alarmPreInterval", alarmPreInterval)
                        , DATE_REQUEST);
                    break;
                case R.id.text_chat:
                    // The task is marked with setTaskIndependence(false, ...) before the chat
                    // opens, keyed by the task guid and its person guid.
                    cmData.setTaskIndependence(false, task);
                    disableDeleting();
                    TaskActivity.this.startActivity(new Intent(TaskActivity.this, ChatActivity.class)
                            .putExtra("task_guid", task.getGuid())
                            .putExtra("is_inc", false)
                            .putExtra("person_guid", task.getPersonGuid()));
                    break;
                case R.id.text_delete:
                    // The first tap only arms the delete and turns the button red; the next tap,
                    // with nothing in between, does the deletion.
                    if (!deleting) {
                        deleting = true;
                        textDelete.setBackgroundResource(R.drawable.rounded_button_red_push);
                        textDelete.setTextColor(getResources().getColor(R.color.white_text));
                    } else {
                        // A task with no parent ("-1") is removed outright; a child task is hidden
                        // by setting its pinout date to now. With all features the change also
                        // goes to the server, and a negative return from editTaskRequest makes the
                        // result code 1000 instead of RESULT_OK.
                        if (!task.isRepeat()) {
                            boolean badUpload = false;
                            if (user.allFeaturesAvailable()) {
                                if ("-1".equals(task.getParentGuid())) {
                                    task.delete();
                                    cmData.deleteTaskRequest(task);
                                } else {
                                    task.setPinoutDate(System.currentTimeMillis());
                                    if (cmData.editTaskRequest(task) < 0)
                                        badUpload = true;
                                }
                            } else {
                                if ("-1".equals(task.getParentGuid()))
                                    cmData.getTaskMap().remove(task.getGuid());
                                else
                                    task.setPinoutDate(System.currentTimeMillis());
                            }
                            // The tasks file is rewritten in every branch before the screen
                            // closes, so the local copy matches the in-memory map.
                            cmData.rewriteTasksFile();
                            setResult(badUpload ? 1000 : RESULT_OK);
                            finish();
                        } else {
                            // A repeating task offers two choices: end the whole series at this
                            // occurrence, or detach and hide only this one.
                            new AlertDialog.Builder(TaskActivity.this).setCancelable(true)
                                    .setMessage(R.string.this_is_repeat_delete)
                                    .setPositiveButton(R.string.delete_edit_future, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            CMTask parent = cmData.getParentTask(task);
                                            boolean badUpload = false;
                                            // Ends the parent series one second before this
                                            // occurrence. Example: a deadline of 1,700,000,000,000
                                            // ms gives a finish date of 1,699,999,999,000 ms, so
                                            // this occurrence and later ones fall after the end.
                                            parent.setFinishDate(task.getDeadlineDate() - 1000l);
                                            cmData.rewriteTasksFile();
                                            if (user.allFeaturesAvailable()) if (cmData.editTaskRequest(parent) < 0) badUpload = true;
                                            setResult(badUpload ? 1000 : RESULT_OK);
                                            finish();
                                        }
                                    }).setNegativeButton(R.string.delete_edit_one, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The occurrence gets a pinout date and cron "-1" so
                                                    // it no longer repeats, then is stored in the task
                                                    // map under its own guid and uploaded as a task of
                                                    // its own.
                                                    task.setPinoutDate(System.currentTimeMillis());
                                                    task.setCron("-1");
                                                    boolean badUpload = false;
                                                    cmData.getTaskMap().put(task.getGuid(), task);
                                                    cmData.rewriteTasksFile();
                                                    if (user.allFeaturesAvailable()) if (cmData.uploadTaskRequest(task) < 0) badUpload = true;
                                                    setResult(badUpload ? 1000 : RESULT_OK);
                                                    finish();
                                                }
                                            }).show();

                        }
                    }
                    break;
                case R.id.text_send:
                    disableDeleting();
                    Functions.hideKeyboard(activity);
                    // Checks run in a fixed order: features, ready, user name, assigned person,
                    // person contacts. The name and contact screens return with RESULT_OK to a
                    // branch that taps Send again, so the chain restarts from the top.
                    if (user.allFeaturesAvailable()) {
                        if (ready) {
                            if ("".equals(user.getName()))
                                startActivityForResult(new Intent(TaskActivity.this, SetNameActivity.class)
                                        .putExtra("send_task", true), NAME_REQUEST);
                            else if (editPerson.getText().toString().trim().length() == 0) {
                                ToastShower.show(context, getString(R.string.assign_person), Gravity.CENTER);
                                editPerson.requestFocus();
                            } else {
                                String persGuid = "";
                                CMPerson cmPerson = null;
                                // Takes the first person whose text equals the trimmed input
                                // exactly, so a name that differs only in letter case does not
                                // match.
                                for (Map.Entry<String, CMPerson> entry : cmData.getPersonMap().entrySet()) {
                                    if (editPerson.getText().toString().trim().equals(entry.getValue().getText())) {
                                        persGuid = entry.getKey();
                                        cmPerson = entry.getValue();
                                        break;
                                    }
                                }
                                // With no match, a person is created from the typed name and then
                                // looked up again by that name to get the new object.
                                if ("".equals(persGuid)) {
                                    cmData.createPerson(editPerson.getText().toString().trim());
                                    cmPerson = cmData.getPersonByGuid(cmData.getGuidByPersonName(editPerson.getText().toString().trim()));
                                }
                                // Contacts shorter than 3 characters count as missing, and the
                                // contact screen opens for that person before anything is sent.
                                if (cmPerson.getContacts().length() < 3) {
                                    startActivityForResult(new Intent(TaskActivity.this, ContactsActivity.class)
                                            .putExtra("guid", cmPerson.getGuid())
                                            .putExtra("send_task", true), PERSON_EMAIL_REQUEST);
                                } else {
                                    TaskActivity.this.sendTask();
                                }
                            }
                        }
                    } else {
                        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                        // The title tells an expired subscription (daysLeft below 0) apart from
                        // features that are not available at all; the positive button opens
                        // settings on tab 1.
                        adb.setTitle(user.getDaysLeft() < 0 ? getString(R.string.unavailable_sub) : getString(R.string.unavailable))
                                .setPositiveButton(context.getString(R.string.register), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(TaskActivity.this, SettingsActivity.class);
                                        startActivity(intent.putExtra("tab", 1));
                                    }
                                })
                                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog dialog = adb.create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                    break;
                case R.id.text_history:
                    // History needs both a non-empty token and daysLeft of 0 or more; otherwise a
                    // dialog offers the settings screen.
                    if (!user.getToken().equals("") && user.getDaysLeft() >= 0) {
                        Intent intentHistory = new Intent(activity, TaskHistoryActivity.class);
                        Log.i("MY", "task_text=" + task.getText());
                        Log.i("MY", "task_id=" + task.getId());

                        intentHistory.putExtra("task_id", task.getId());
                        intentHistory.putExtra("task_guid", task.getGuid());
                        intentHistory.putExtra("task_parent_guid", task.getParentGuid());
                        startActivity(intentHistory);
                    } else {
                        new AlertDialog.Builder(TaskActivity.this).setCancelable(true)
                                .setMessage(user.getDaysLeft() < 0 ? getString(R.string.unavailable_sub) : getString(R.string.unavailable))
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(TaskActivity.this, SettingsActivity.class);
                                        startActivity(intent.putExtra("tab", 1));
                                    }
                                }).show();
                    }
                    break;
                case R.id.text_add_delete:
                    disableDeleting();
                    // Without a token the settings dialog opens tab 1, and with a token but an
                    // expired subscription it opens tab 2.
                    if (!user.hasToken() || user.getDaysLeft() < 0) {
                        new AlertDialog.Builder(TaskActivity.this).setCancelable(true)
                                .setMessage(user.getDaysLeft() < 0 ? getString(R.string.unavailable_sub) : getString(R.string.unavailable))
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(TaskActivity.this, SettingsActivity.class);
                                startActivity(intent.putExtra("tab", user.hasToken()?2:1));
                            }
                        }).show();
                    } else {
                        // In edit mode this button deletes the selected files; otherwise it opens
                        // the add-file dialog.
                        if (filesAdapter.isEditing()) {
                            textAddDeleteFile.setText(getString(R.string.add_file));
                            ArrayList<Integer> filesToDelete = filesAdapter.getFilesToDelete();
                            // remove from the highest index down so earlier removals don't shift later ones
                            Collections.sort(filesToDelete, new Comparator<Integer>() {
                                @Override
                                public int compare(Integer lhs, Integer rhs) {
                                    return rhs - lhs;
                                }
                            });
                            // remove(int) is chosen through intValue(); remove(Integer) would
                            // remove by equal value, not by index. Example: selections [1, 4, 2]
                            // sorted to [4, 2, 1] remove indexes 4, 2, 1 of the original list.
                            for (Integer n : filesToDelete)
                                currentFileList.remove(n.intValue());
                            // The grid gets a fresh adapter over the shortened list, and the ready
                            // check is not run here.
                            gridFiles.setAdapter(filesAdapter = new FileGridAdapter(currentFileList, context));
                        } else {
                            showFilesDialog();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Passed to saveTask only by sendTask. On 200 or 201 the reply is parsed for the new status, a
     * negative result leaves status as it was, and the tasks file is rewritten for any success
     * code.
     */
    AsyncHttpResponseHandler assignHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            switch (statusCode) {
                case 200:
                case 201:
                    int newStatus = cmData.getSendedTaskFromServerResponse(responseBody);
                    if (newStatus >= 0)
                        status = newStatus;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((Analytics) getApplication()).sendScreenEvent("sTaskScreen");
        // Views are looked up in initViews before any task value is written to them, so initViews
        // must run before initValues.
        setContentView(R.layout.activity_task);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        activity = this;
        context = getApplicationContext();

        cmData = CMData.getInstance(context);

        fonts = Fonts.getInstance(context);
        user = User.getInstance(context);

        initViews();

        boolean fromVoice = getIntent().getBooleanExtra("from_voice", false);
        createTask = getIntent().getBooleanExtra("new_task", false);
        CMFile cmFile = null;

        // A new task gets a fresh CMTask and guid. A voice start also receives the recorded CMFile
        // and links it to that guid.
        if (fromVoice || createTask) {
            task = new CMTask();
            guid = task.getGuid();
            if (fromVoice) {
                cmFile = (CMFile) getIntent().getSerializableExtra("cmfile");
                cmFile.setTodoGuid(guid);
            }
        } else {
            guid = getIntent().getStringExtra("guid");
            // Only tasks returned by getScreenTasks can be opened, and the last guid match wins.
            // If nothing matches, task stays null, a toast is shown and the screen closes.
            for (CMTask todo : cmData.getScreenTasks()) {
                if (todo.getGuid().equals(guid)) {
                    task = todo;
                }
            }
        }

        // finish() does not stop onCreate, so the else branch is what keeps the null task from
        // being used.
        if (task == null) {
            ToastShower.show(context, "Error loading task", Gravity.CENTER);
            finish();
        } else {
            taskText = task.getText();
            doneDate = task.getDoneDate();
            deadlineDate = task.getDeadlineDate();
            withTime = task.isWithTime();
            cron = task.getCron();
            status = task.getStatus();
            personGuid = task.getPersonGuid();
            projectGuid = task.getProjectGuid();
            alarmPreInterval = task.getAlarmPreInterval();
            // The voice file is added only to currentFileList, so oldFileList does not contain it.
            oldFileList = cmData.getFilesToDisplay(task);
            currentFileList = cmData.getFilesToDisplay(task);
            if (fromVoice) currentFileList.add(cmFile);
            initValues();
            // Runs after initValues because it reads the text just put into editTask.
            checkIfItsReadyForSave();
            if (createTask) {
                editTask.requestFocusFromTouch();
                Functions.showKeyboard(activity);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK and RESULT_CANCELED are handled; any other result code is ignored.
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
                    // Only an image whose longer side is over 1024 is shrunk, to 1024 with the
                    // ratio kept. Example: 3000×2000 gives 1024×682, since 2000*1024/3000 = 682
                    // after integer division; a 900×700 image stays as it is.
                    int w = photo.getWidth();
                    int h = photo.getHeight();
                    if (w > 1024 || h > 1024) {
                        if (w > h)
                            photo = Bitmap.createScaledBitmap(photo, 1024, h * 1024 / w, true);
                        else
                            photo = Bitmap.createScaledBitmap(photo, w * 1024 / h, 1024, true);
                    }
                    // The image is written under the new file's guid, a preview is made from it,
                    // and the file is attached to the task's guid and id.
                    CMFile file = new CMFile(CMFile.TYPE_IMAGE, task.getGuid(), task.getId());
                    ImageHelper.saveFileFromBitmap(photo, file.getGuid(), context);
                    Functions.createPreview(file, context);
                    currentFileList.add(file);
                    gridFiles.setAdapter(filesAdapter = new FileGridAdapter(currentFileList, context));
                    addFileDialog.dismiss();
                    checkIfItsReadyForSave();
                    ((Analytics) getApplication()).sendTrackEvent("fileAdded");
                    break;
                case VOICE_REQUEST:
                    currentFileList.add(cmVoiceFile);
                    gridFiles.setAdapter(filesAdapter = new FileGridAdapter(currentFileList, context));
                    addFileDialog.dismiss();
                    checkIfItsReadyForSave();
                    ((Analytics) getApplication()).sendTrackEvent("fileAdded");
                    break;
                case DATE_REQUEST:
                    // The values come from static fields of TimeDatePickerActivity, so the picker
                    // must have set them before it returns RESULT_OK.
                    deadlineDate = TimeDatePickerActivity.deadlineDate;
                    alarmPreInterval = TimeDatePickerActivity.alarmPreInterval;
                    withTime = TimeDatePickerActivity.withTime;
                    cron = TimeDatePickerActivity.cron;
                    initDate();
                    initCircle();
                    break;
                case NAME_REQUEST:
                    // Tapping Send again reruns the whole check chain now that the name or the
                    // contact may be filled in.
                    textSend.performClick();
                    break;
                case PERSON_EMAIL_REQUEST:
                    textSend.performClick();
                    break;
                case CAMERA_REQUEST:
                    Bitmap cameraPhoto = null;
                    try {
                        cameraPhoto = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A shot that cannot be read back attaches nothing.
                    if (cameraPhoto == null)
                        return;
                    // Unlike the gallery branch, this always scales so the longer side is exactly
                    // 1024, enlarging small shots too. Example: 800×600 becomes 1024×768, and
                    // 3264×2448 becomes 1024×768.
                    int cameraWidth = cameraPhoto.getWidth();
                    int cameraHeight = cameraPhoto.getHeight();
                    if (cameraWidth > cameraHeight)
                        cameraPhoto = Bitmap.createScaledBitmap(cameraPhoto, 1024, cameraHeight * 1024 / cameraWidth, false);
                    else
                        cameraPhoto = Bitmap.createScaledBitmap(cameraPhoto, cameraWidth * 1024 / cameraHeight, 1024, false);
                    CMFile cameraFile = new CMFile(CMFile.TYPE_IMAGE, task.getGuid(), task.getId());
                    ImageHelper.saveFileFromBitmap(cameraPhoto, cameraFile.getGuid(), context);
                    Functions.createPreview(cameraFile, context);
                    currentFileList.add(cameraFile);
                    gridFiles.setAdapter(filesAdapter = new FileGridAdapter(currentFileList, context));
                    if (addFileDialog != null)
                        addFileDialog.dismiss();
                    checkIfItsReadyForSave();
                    ((Analytics) getApplication()).sendTrackEvent("fileAdded");
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                // On cancel, the empty file made before recording is deleted and the pending voice
                // attachment dropped.
                case VOICE_REQUEST:
                    voiceFile.delete();
                    cmVoiceFile = null;
                    break;
            }
        }
    }

    /**
     * Looks up views, sets fonts and attaches listeners. filesAdapter is first set in initValues,
     * so the grid's click handlers rely on initValues having run.
     */
    private void initViews() {
        textDone = (TextView) findViewById(R.id.text_done);
        textDone.setTypeface(fonts.getRegularFont());
        textDone.setOnClickListener(buttonsListener);

        textSend = (TextView) findViewById(R.id.text_send);
        textSend.setTypeface(fonts.getRegularFont());
        textSend.setOnClickListener(buttonsListener);

        imageCircle = (ImageView) findViewById(R.id.image_circle);
        imageCircle.setOnClickListener(buttonsListener);

        layoutStatus = (RelativeLayout) findViewById(R.id.layout_status);
        textStatus = (TextView) findViewById(R.id.text_status);
        imageStatus = (ImageView) findViewById(R.id.image_corner);

        editTask = (EditText) findViewById(R.id.edit_text);
        editTask.setTypeface(fonts.getRegularFont());
        editTask.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkIfItsReadyForSave();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        editTask.setOnFocusChangeListener(focusListener);

        imageRingbell = (ImageView) findViewById(R.id.image_ringbell);
        imageRepeat = (ImageView) findViewById(R.id.image_repeat);
        textDate = (TextView) findViewById(R.id.text_date);
        textDate.setTypeface(fonts.getRegularFont());
        textDate.setOnClickListener(buttonsListener);
        editPerson = (AutoCompleteTextView) findViewById(R.id.edit_person);
        editPerson.setTypeface(fonts.getRegularFont());
        editPerson.setOnFocusChangeListener(focusListener);
        layoutDiscuss = (RelativeLayout) findViewById(R.id.layout_chat);
        textDiscuss = (TextView) findViewById(R.id.text_chat);
        textDiscuss.setTypeface(fonts.getRegularFont());
        textDiscuss.setOnClickListener(buttonsListener);
        editProject = (AutoCompleteTextView) findViewById(R.id.edit_project);
        editProject.setTypeface(fonts.getRegularFont());
        editProject.setOnFocusChangeListener(focusListener);
        layoutHistory = (RelativeLayout) findViewById(R.id.layout_history);
        textHistory = (TextView) findViewById(R.id.text_history);
        textHistory.setTypeface(fonts.getRegularFont());
        textHistory.setOnClickListener(buttonsListener);
        textAddDeleteFile = (TextView) findViewById(R.id.text_add_delete);
        textAddDeleteFile.setTypeface(fonts.getRegularFont());
        textAddDeleteFile.setOnClickListener(buttonsListener);
        gridFiles = (GridView) findViewById(R.id.grid_files);
        gridFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press puts the adapter in edit mode and shows the number of files
                // selected for deletion on the add/delete button.
                filesAdapter.edit();
                textAddDeleteFile.setText(getString(R.string.delete_file)+" ("+filesAdapter.getFilesToDeleteCount()+")");
                return false;
            }
        });
        gridFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap toggles the item's selection and updates the count; otherwise
                // the viewer opens at that position.
                if (filesAdapter.isEditing()) {
                    filesAdapter.changeState(position);
                    textAddDeleteFile.setText(getString(R.string.delete_file)+" ("+filesAdapter.getFilesToDeleteCount()+")");
                } else {
                    startActivity(new Intent(TaskActivity.this, FilesViewerActivity.class).putExtra("num", position));
                }
            }
        });
        textDelete = (TextView) findViewById(R.id.text_delete);
        textDelete.setTypeface(fonts.getRegularFont());
        textDelete.setOnClickListener(buttonsListener);
    }

    FileGridAdapter filesAdapter;

    /**
     * Fills the views from the working copies. The chat row and its divider are hidden when no
     * person is assigned or the person cannot chat.
     */
    private void initValues() {
        initCircle();
        initStatus();
        editTask.setText(taskText);
        editTask.setTextColor(getResources().getColor(doneDate == -1 ? R.color.dark_text : R.color.light_text));
        textDate.setPadding(Functions.fromDpToPixels(context, 50), 0, Functions.fromDpToPixels(context, 16), 0);
        initDate();
        // Autocomplete suggestions come from the sorted person and project names, so the typed
        // text can match an existing entry exactly.
        String[] names = cmData.getPersonNamesFromSortedPersons();
        editPerson.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        if (!personGuid.equals("-1")) {
            CMPerson person = cmData.getPersonByGuid(personGuid);
            editPerson.setText(person.getText());
            if (!person.isChatable()) {
                layoutDiscuss.setVisibility(View.GONE);
                findViewById(R.id.image_divider_discuss).setVisibility(View.GONE);
            }
        } else {
            layoutDiscuss.setVisibility(View.GONE);
            findViewById(R.id.image_divider_discuss).setVisibility(View.GONE);
        }
        String[] projectNames = cmData.getProjectNamesFromSortedProjects();
        editProject.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, projectNames));
        if (!projectGuid.equals("-1")) {
            editProject.setText(cmData.getProjectNameByGuid(projectGuid));
        }

        gridFiles.setAdapter(filesAdapter = new FileGridAdapter(currentFileList, context));
    }

    /**
     * A done mark wins over everything else. Otherwise a deadline that is set and already past
     * shows red, and all other cases show gray.
     */
    private void initCircle() {
        if (doneDate != -1)
            imageCircle.setImageResource(R.drawable.circle_done);
        else if (task.getDeadlineDate() < System.currentTimeMillis() && task.getDeadlineDate() != -1)
            imageCircle.setImageResource(R.drawable.circle_red);
        else
            imageCircle.setImageResource(R.drawable.circle_gray);
    }

    /**
     * A done task hides the bar. NOT_ASSIGNED shows it only when the task has a person, REJECTED
     * uses red text and DONE uses green, and a status value with no case leaves the bar as it was.
     */
    private void initStatus() {
        if (doneDate == -1) {
            switch (status) {
                case CMTask.STATUS_NOT_ASSIGNED:
                    if ("-1".equals(task.getPersonGuid())) {
                        layoutStatus.setVisibility(View.GONE);
                    } else {
                        layoutStatus.setVisibility(View.VISIBLE);
                        textStatus.setText(getString(R.string.status0));
                        textStatus.setTextColor(getResources().getColor(R.color.blue_text));
                        textStatus.setBackgroundColor(getResources().getColor(R.color.status_gray_background));
                        imageStatus.setImageResource(R.drawable.status_bar_left);
                    }
                    break;
                case CMTask.STATUS_SENDING:
                    layoutStatus.setVisibility(View.VISIBLE);
                    textStatus.setText(getString(R.string.status1));
                    textStatus.setTextColor(getResources().getColor(R.color.blue_text));
                    textStatus.setBackgroundColor(getResources().getColor(R.color.status_gray_background));
                    imageStatus.setImageResource(R.drawable.status_bar_left);
                    break;
                case CMTask.STATUS_ASSIGNED_EMAIL:
                    layoutStatus.setVisibility(View.VISIBLE);
                    textStatus.setText(getString(R.string.status2));
                    textStatus.setTextColor(getResources().getColor(R.color.blue_text));
                    textStatus.setBackgroundColor(getResources().getColor(R.color.status_gray_background));
                    imageStatus.setImageResource(R.drawable.status_bar_left);
                    break;
                case CMTask.STATUS_ASSIGNED_PUSH:
                    layoutStatus.setVisibility(View.VISIBLE);
                    textStatus.setText(getString(R.string.status3));
                    textStatus.setTextColor(getResources().getColor(R.color.blue_text));
                    textStatus.setBackgroundColor(getResources().getColor(R.color.status_gray_background));
                    imageStatus.setImageResource(R.drawable.status_bar_left);
                    break;
                case CMTask.STATUS_DELIVERED:
                    layoutStatus.setVisibility(View.VISIBLE);
                    textStatus.setText(getString(R.string.status4));
                    textStatus.setTextColor(getResources().getColor(R.color.blue_text));
                    textStatus.setBackgroundColor(getResources().getColor(R.color.status_gray_background));
                    imageStatus.setImageResource(R.drawable.status_bar_left);
                    break;
                case CMTask.STATUS_READ:
                    layoutStatus.setVisibility(View.VISIBLE);
                    textStatus.setText(getString(R.string.status5));
                    textStatus.setTextColor(getResources().getColor(R.color.blue_text));
                    textStatus.setBackgroundColor(getResources().getColor(R.color.status_gray_background));
                    imageStatus.setImageResource(R.drawable.status_bar_left);
                    break;
                case CMTask.STATUS_REJECTED:
                    layoutStatus.setVisibility(View.VISIBLE);
                    textStatus.setText(getString(R.string.status6));
                    textStatus.setTextColor(getResources().getColor(R.color.red_text));
                    textStatus.setBackgroundColor(getResources().getColor(R.color.status_gray_background));
                    imageStatus.setImageResource(R.drawable.status_bar_left);
                    break;
                case CMTask.STATUS_DONE:
                    layoutStatus.setVisibility(View.VISIBLE);
                    textStatus.setText(getString(R.string.status7));
                    textStatus.setTextColor(getResources().getColor(R.color.white_text));
                    textStatus.setBackgroundColor(getResources().getColor(R.color.status_green_background));
                    imageStatus.setImageResource(R.drawable.status_bar_left_green);
                    break;
            }
        } else {
            layoutStatus.setVisibility(View.GONE);
        }
    }

    private void initDate() {
        // Resets the left padding and the repeat icon's left margin to the 50dp base on every
        // call. The icons below add 20dp to them, so without this reset they would grow on every
        // redraw.
        textDate.setPadding(Functions.fromDpToPixels(context, 50), textDate.getPaddingTop(), Functions.fromDpToPixels(context, 16), textDate.getPaddingBottom());
        ((RelativeLayout.LayoutParams) imageRepeat.getLayoutParams()).leftMargin = Functions.fromDpToPixels(context, 50);
        // Midnight at the start of the day after tomorrow, that is the end of tomorrow. Example:
        // at 14:30 on the 10th it gives 00:00 on the 12th, so deadlines before then count as near.
        // Milliseconds are not cleared and keep their current value.
        GregorianCalendar tomorrowN = new GregorianCalendar();
        tomorrowN.set(GregorianCalendar.SECOND, 0);
        tomorrowN.set(GregorianCalendar.MINUTE, 0);
        tomorrowN.set(GregorianCalendar.HOUR_OF_DAY, 0);
        tomorrowN.add(GregorianCalendar.DAY_OF_YEAR, 2);
        long tomorrowNight = tomorrowN.getTimeInMillis();
        // With no deadline the placeholder text is shown and both icons are hidden.
        if (deadlineDate == -1) {
            textDate.setTextColor(getResources().getColor(R.color.light_text));
            textDate.setText(getString(R.string.due_date));
            imageRepeat.setVisibility(View.GONE);
            imageRingbell.setVisibility(View.GONE);
        } else {
            // The bell shows only when a reminder is set. Its color is gray when done, red when
            // past, blue when near and gray otherwise, and the text moves 20dp right to make room
            // for it.
            if (alarmPreInterval != -1) {
                imageRingbell.setVisibility(View.VISIBLE);
                if (doneDate != -1) imageRingbell.setImageResource(R.drawable.ringbell_gray);
                else if (deadlineDate < System.currentTimeMillis())
                    imageRingbell.setImageResource(R.drawable.ringbell_red);
                else if (deadlineDate < tomorrowNight)
                    imageRingbell.setImageResource(R.drawable.ringbell_blue);
                else
                    imageRingbell.setImageResource(R.drawable.ringbell_gray);
                textDate.setPadding(textDate.getPaddingLeft() + Functions.fromDpToPixels(context, 20), textDate.getPaddingTop(), textDate.getPaddingRight(), textDate.getPaddingBottom());
            } else
                imageRingbell.setVisibility(View.GONE);
            // With a repeat schedule the repeat icon uses the same colors. When the bell is also
            // shown, the icon moves 20dp right of it. Example: the left padding grows 50dp → 70dp
            // → 90dp and the icon's margin 50dp → 70dp.
            if (CMTask.isRepeat(cron)) {
                imageRepeat.setVisibility(View.VISIBLE);
                if (doneDate != -1) imageRepeat.setImageResource(R.drawable.repeat_gray);
                else if (deadlineDate < System.currentTimeMillis())
                    imageRepeat.setImageResource(R.drawable.repeat_red);
                else if (deadlineDate < tomorrowNight)
                    imageRepeat.setImageResource(R.drawable.repeat_blue);
                else
                    imageRepeat.setImageResource(R.drawable.repeat_gray);
                textDate.setPadding(textDate.getPaddingLeft() + Functions.fromDpToPixels(context, 20), textDate.getPaddingTop(), textDate.getPaddingRight(), textDate.getPaddingBottom());
                if (alarmPreInterval != -1) {
                    RelativeLayout.LayoutParams imageRepeatLp = (RelativeLayout.LayoutParams) imageRepeat.getLayoutParams();
                    imageRepeatLp.setMargins(imageRepeatLp.leftMargin + Functions.fromDpToPixels(context, 20), 0, 0, 0);
                    imageRepeat.setLayoutParams(imageRepeatLp);
                }
            } else {
                imageRepeat.setVisibility(View.GONE);
            }
            textDate.setText(Functions.formTaskDateText(deadlineDate, withTime, context));
            // The deadline text uses the same scheme: light when done, red when past, blue when
            // near, dark otherwise.
            if (doneDate != -1)
                textDate.setTextColor(getResources().getColor(R.color.light_text));
            else {
                if (deadlineDate < System.currentTimeMillis())
                    textDate.setTextColor(getResources().getColor(R.color.red_text));
                else if (deadlineDate < tomorrowNight)
                    textDate.setTextColor(getResources().getColor(R.color.blue_text));
                else
                    textDate.setTextColor(getResources().getColor(R.color.dark_text));
            }
        }
    }

    /**
     * status is set to sending and shown at once. state is worked out from task.getStatus(), the
     * stored status, because the local field has just been overwritten. A stored REJECTED or
     * higher gives REOPENED, NOT_ASSIGNED gives NEW, and anything else gives UPDATED.
     */
    private void sendTask() {
        finish = false;
        status = CMTask.STATUS_SENDING;
        state = task.getStatus() >= CMTask.STATUS_REJECTED ? CMTask.STATE_REOPENED : task.getStatus() == CMTask.STATUS_NOT_ASSIGNED ? CMTask.STATE_NEW : CMTask.STATE_UPDATED;
        initStatus();
        // With sendingTask true the save callbacks leave the screen open, and assignHandler
        // receives the server's reply.
        sendingTask = true;
        cmData.saveTask(createTask, task, editTask.getText().toString().trim(), doneDate, deadlineDate,
                withTime, alarmPreInterval, cron, editPerson.getText().toString(),
                editProject.getText().toString(), status, state, assignHandler, oldFileList, currentFileList,
                this, sendingTask);
    }

    /**
     * Builds the add-file dialog with three choices; each starts a sub-activity whose result is
     * handled in onActivityResult.
     */
    private void showFilesDialog() {
        LinearLayout dialog = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_file_adder, null);
        dialog.findViewById(R.id.layout_add_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*");
                startActivityForResult(i, GALLERY_REQUEST);
            }
        });
        dialog.findViewById(R.id.layout_add_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A MediaStore row is inserted first and its URI passed as EXTRA_OUTPUT, so the
                // camera writes the full-size photo there for the CAMERA_REQUEST branch to read.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                imageUri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, CAMERA_REQUEST);
            }
        });
        dialog.findViewById(R.id.layout_add_voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty file named by the new file's guid is created under files/ before
                // recording, and the recorder gets its absolute path to write into.
                cmVoiceFile = new CMFile(CMFile.TYPE_SOUND, task.getGuid(), task.getId());
                voiceFile = new File(getFilesDir(), "files/" + cmVoiceFile.getGuid());
                voiceFile.getParentFile().mkdirs();
                try {
                    voiceFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Intent voiceIntent = new Intent(TaskActivity.this, GetVoiceActivity.class);
                startActivityForResult(voiceIntent.putExtra("filename", voiceFile.getAbsolutePath()), VOICE_REQUEST);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(dialog).setCancelable(true);
        addFileDialog = builder.create();
        addFileDialog.setCanceledOnTouchOutside(true);
        addFileDialog.show();
    }

    /**
     * Disarms the two-tap delete and restores the button's idle colors.
     */
    private void disableDeleting() {
        deleting = false;
        textDelete.setBackgroundResource(R.drawable.rounded_corners_red_transparent);
        textDelete.setTextColor(getResources().getColor(R.color.red_text));
    }

    private void checkIfItsReadyForSave() {
        // Ready means at least one attachment or non-blank text. Example: "   " with no files is
        // not ready, and an empty text with one photo is ready.
        if (currentFileList.size() <= 0 && editTask.getText().toString().trim().length() <= 0) {
            ready = false;
            textDone.setTextColor(getResources().getColor(R.color.light_text));
            textSend.setTextColor(getResources().getColor(R.color.light_text));
        } else {
            ready = true;
            textDone.setTextColor(getResources().getColor(R.color.blue_text));
            textSend.setTextColor(getResources().getColor(R.color.blue_text));
        }
    }

    @Override
    public void onTaskSavedSuccessfully(boolean sendingTask) {
        // Only a plain save closes the screen here; after a send it stays open and the status bar
        // is updated by assignHandler.
        if (!sendingTask) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onTaskSavedUnsuccessfully(boolean sendingTask) {
        // A failed plain save closes with 1000, the same code the delete paths use when an upload
        // reports failure.
        if (!sendingTask) {
            setResult(1000);
            finish();
        }
    }
}
