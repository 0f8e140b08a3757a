/*
 * Exercises task attachments on the phone task screen and on the tablet task panel through the
 * same user steps. These steps are the add menu behind text_add_delete, a gallery pick or camera
 * shot answered by hand through the shadow activity, voice notes recorded in GetVoiceActivity,
 * multi-select removal, FilesViewerActivity, and downloading again a file deleted from the device.
 * paidNewTask and paidTabletPanel register, log in, mark the user paid, open a new task and store
 * the list activity in the list field that later steps return to. Picked images come from jpeg,
 * which compresses a blank bitmap of the asked size, and file maps a CMFile to its copy under the
 * files directory, so the asserted sizes show how the app scales what it stores. Phone tests read
 * TaskActivity.currentFileList and tablet tests read TaskFragment.currentFileList.
 */
package ru.belmetro.ctrlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.belmetro.ctrlmanager.TaskScreenTest.backTo;
import static ru.belmetro.ctrlmanager.TaskScreenTest.click;
import static ru.belmetro.ctrlmanager.TaskScreenTest.open;
import static ru.belmetro.ctrlmanager.TaskScreenTest.openNewTask;
import static ru.belmetro.ctrlmanager.TaskScreenTest.text;
import static ru.belmetro.ctrlmanager.TaskScreenTest.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import cylaro.CMFile;
import cylaro.CMPerson;
import cylaro.CMTask;
import data.CMData;
import fragments.TaskFragment;
import other.Functions;
import other.ImageHelper;
import views.Ring;
import views.TouchImageView;

/** Attachments of the task screen: photos, voice notes, removing, viewing and downloading them. */
public class TaskFilesTest extends AppTest {

    // ---------------------------------------------------------------- J43 photo

    @Test
    public void phoneAttachIsBehindTheSubscription() throws Exception {
        // Logged in without setPaid, so the add button must ask for a subscription instead of
        // opening the add menu.
        logIn(app, register(app));
        TaskActivity task = openNewTask(startApp());
        click(task, R.id.text_add_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.unavailable_sub), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's posted work before the started intent is read; the button must
        // lead to SettingsActivity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(task).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(0, TaskActivity.currentFileList.size());
    }

    @Test
    public void phoneAttachesPhotosFromGalleryAndCamera() throws Exception {
        TaskActivity task = paidNewTask();
        CMFile big = attachFromGallery(task, 2000, 1500);
        // A 2000x1500 pick is stored at 1024x768, the long side cut to 1024 with the ratio kept,
        // and an 80x80 preview is written beside it under the same name plus preview.
        assertSize(1024, 768, file(big));
        assertSize(80, 80, new File(file(big).getPath() + "preview"));

        click(task, R.id.text_add_delete);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layout_add_photo).performClick();
        Intent camera = shadowOf(task).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names its output Uri in EXTRA_OUTPUT; registering a stream for that
        // Uri stands for the camera writing the photo there before the result comes back.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), jpeg(300, 300));
        shadowOf(task).receiveResult(camera, Activity.RESULT_OK, null);
        CMFile shot = TaskActivity.currentFileList.get(1);
        // A 300x300 camera shot is stored at 1024x1024, while the 300x200 gallery picks in the
        // download tests keep their size.
        assertSize(1024, 1024, file(shot));
        assertEquals(2, grid(task).getAdapter().getCount());

        click(task, R.id.text_done);
        // Saving may finish later, so the test waits for the screen to close before asking CMData
        // whether the task has files.
        waitUntil(task::isFinishing);
        assertTrue(CMData.getInstance(app).isTaskHaveFiles(task.task.getGuid(), false));
    }

    @Test
    @Config(qualifiers = TaskScreenTest.TABLET)
    public void tabletAttachesAVoiceNoteAndAPhotoInTheNewTaskPanel() throws Exception {
        View panel = paidTabletPanel();
        click(panel, R.id.text_add_delete);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layout_add_voice).performClick();
        GetVoiceActivity voice = open(list, GetVoiceActivity.class);
        // The recording screen gets its target path in the filename extra, and that file must
        // exist as soon as the screen opens.
        assertTrue("the recorder gets a ready file", new File(voice.getIntent().getStringExtra("filename")).exists());
        click(voice, R.id.text_save);
        // On a tablet the list activity started the voice screen for its panel, so the result goes
        // back to list.
        backTo(list, voice);

        CMFile photo = attachFromGallery(list, panel, 1500, 3000);
        // 1500x3000 becomes 512x1024: the long side is cut to 1024 and the ratio is kept.
        assertSize(512, 1024, file(photo));
        assertEquals(2, ((RecyclerView) panel.findViewById(R.id.grid_files)).getAdapter().getItemCount());
        click(panel, R.id.text_done);
        // The login is fresh, so the only task in the map is the one just saved.
        CMTask saved = CMData.getInstance(app).getTaskMap().values().iterator().next();
        assertEquals(2, CMData.getInstance(app).getFilesToDisplay(saved).size());
    }

    @Test
    public void phoneGalleryItemThatCannotBeOpenedAttachesNothing() throws Exception {
        TaskActivity task = paidNewTask();
        attachMissing(task, task.getWindow().getDecorView());
        // The Uri points at a cache file that was never written, so opening it fails and the list
        // of files stays empty.
        assertEquals(0, TaskActivity.currentFileList.size());
    }

    @Test
    @Config(qualifiers = TaskScreenTest.TABLET)
    public void tabletGalleryItemThatCannotBeOpenedAttachesNothing() throws Exception {
        View panel = paidTabletPanel();
        attachMissing(list, panel);
        assertEquals(0, TaskFragment.currentFileList.size());
    }

    // ---------------------------------------------------------------- J44 voice

    @Test
    public void phoneRecordsAVoiceNoteForAtMost30Seconds() throws Exception {
        TaskActivity task = paidNewTask();
        GetVoiceActivity voice = startVoice(task);
        File note = new File(voice.getIntent().getStringExtra("filename"));
        assertTrue("the recorder gets a ready file", note.exists());
        assertEquals(app.getString(R.string.recording), text(voice, R.id.text_state));
        ViewGroup main = (ViewGroup) voice.findViewById(R.id.layout_main);
        // While recording, the Ring view sits first in layout_main.
        assertTrue(main.getChildAt(0) instanceof Ring);
        // The countdown reads the wall clock, which Robolectric does not advance: the start is moved back.
        GetVoiceActivity.VoiceRecorderFragment recorder =
                (GetVoiceActivity.VoiceRecorderFragment) voice.getFragmentManager().findFragmentById(R.id.container);
        // Moving startTime back 12.5 s makes the next tick read 12.5 s elapsed, leaving 17.5 s of
        // the 30, which the screen shows as 00:18.
        recorder.startTime -= 12500;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("00:18", text(voice, R.id.text_time));
        // Another 18 s makes 30.5 s elapsed, past the 30 s limit, so the recorder must stop
        // itself.
        recorder.startTime -= 18000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("stops itself", app.getString(R.string.record_stopped), text(voice, R.id.text_state));
        click(voice, R.id.text_save);
        backTo(task, voice);
        assertEquals(1, grid(task).getAdapter().getCount());
        // The saved note joins the task with type 1, the type the voice tests check for.
        assertEquals(1, TaskActivity.currentFileList.get(0).getType());

        GetVoiceActivity cancelled = startVoice(task);
        File empty = new File(cancelled.getIntent().getStringExtra("filename"));
        click(cancelled, R.id.text_cancel);
        backTo(task, cancelled);
        // Cancel removes the prepared file and adds nothing to the task.
        assertFalse("a cancelled note leaves no file", empty.exists());
        assertEquals(1, TaskActivity.currentFileList.size());
    }

    @Test
    public void phoneRotationWhileRecordingFreesTheMicrophoneAndRecordsAnew() throws Exception {
        TaskActivity task = paidNewTask();
        click(task, R.id.text_add_delete);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layout_add_voice).performClick();
        ActivityController<GetVoiceActivity> voice =
                Robolectric.buildActivity(GetVoiceActivity.class, shadowOf(task).getNextStartedActivity()).setup();
        // mRecorder is read before recreate so that the old instance can still be checked once the
        // activity is rebuilt.
        MediaRecorder first = ((GetVoiceActivity.VoiceRecorderFragment) voice.get().getFragmentManager()
                .findFragmentById(R.id.container)).mRecorder;
        voice.recreate();
        // The old recorder must be released, and the rebuilt screen must be recording again with a
        // recorder of its own.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        assertEquals(app.getString(R.string.recording), text(voice.get(), R.id.text_state));
    }

    // ---------------------------------------------------------------- J48 voice task from the list

    @Test
    public void phoneListMicStartsAVoiceTask() throws Exception {
        logIn(app, register(app));
        Activity list = startApp();
        list.findViewById(R.id.task_list_image_voice).performClick();
        assertEquals(app.getString(R.string.unavailable_sub), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // While unpaid, the mic shows the subscription message and starts nothing.
        assertEquals(null, shadowOf(list).getNextStartedActivity());

        setPaid();
        list.findViewById(R.id.task_list_image_voice).performClick();
        GetVoiceActivity voice = open(list, GetVoiceActivity.class);
        click(voice, R.id.text_save);
        assertTrue(voice.isFinishing());
        // FLAG_ACTIVITY_FORWARD_RESULT hands the task screen's result straight back to the list
        // that started the voice screen; peek leaves the intent in place for open below.
        assertTrue((shadowOf(voice).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        TaskActivity task = open(voice, TaskActivity.class);
        assertEquals("", text(task, R.id.edit_text));
        click(task, R.id.text_done);
        waitUntil(task::isFinishing);
        // The result reaches the list under the voice intent, as a forwarded result does, carrying
        // the code the task screen set.
        shadowOf(list).receiveResult(voice.getIntent(), shadowOf(task).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TaskScreenTest.rowTexts(list).size());
        CMTask saved = CMData.getInstance(app).getScreenTasks().get(0);
        // The new task's first file is the voice note, type 1.
        assertEquals(1, CMData.getInstance(app).getFilesToDisplay(saved).get(0).getType());
    }

    // ---------------------------------------------------------------- J45 remove

    @Test
    public void phoneRemovesTheSelectedAttachments() throws Exception {
        TaskActivity task = paidNewTask();
        attachFromGallery(task, 50, 50);
        CMFile middle = attachFromGallery(task, 60, 60);
        attachFromGallery(task, 70, 70);
        GridView grid = grid(task);
        // After the long press starts selection, clicks on items 0 and 2 leave two files chosen,
        // as the button label counts, and deleting them keeps only the middle one.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        assertEquals(app.getString(R.string.delete_file) + " (2)", text(task, R.id.text_add_delete));
        click(task, R.id.text_add_delete);
        assertEquals(1, TaskActivity.currentFileList.size());
        assertEquals(middle, TaskActivity.currentFileList.get(0));

        click(task, R.id.text_done);
        CMData data = CMData.getInstance(app);
        // After Done, the stored task's first file is the middle one.
        assertEquals(middle.getGuid(), data.getFilesToDisplay(data.getTaskMap().get(task.task.getGuid())).get(0).getGuid());
    }

    @Test
    @Config(qualifiers = TaskScreenTest.TABLET)
    public void tabletRemovesAFileChosenByALongPress() throws Exception {
        View panel = paidTabletPanel();
        attachFromGallery(list, panel, 50, 50);
        CMFile kept = attachFromGallery(list, panel, 60, 60);
        RecyclerView strip = (RecyclerView) panel.findViewById(R.id.grid_files);
        // layOut gives the strip a size so it creates and binds its cells; without it
        // getChildAt(0) is null.
        layOut(strip);
        View first = strip.getChildAt(0);
        // Touch point at the centre of the first cell, in the strip's coordinates.
        float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        strip.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding one second between down and up passes the long-press timeout, so the press
        // selects the file, as the (1) in the label confirms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        strip.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(app.getString(R.string.delete_file) + " (1)", text(panel, R.id.text_add_delete));
        click(panel, R.id.text_add_delete);
        assertEquals(1, TaskFragment.currentFileList.size());
        assertEquals(kept, TaskFragment.currentFileList.get(0));
    }

    // ---------------------------------------------------------------- J46 view and play

    @Test
    public void phoneViewsAPhotoAndPlaysVoiceNotes() throws Exception {
        TaskActivity task = paidNewTask();
        attachFromGallery(task, 1200, 900);
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // The create listener collects every MediaPlayer the app makes, so the test can find the
        // one that plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (int i = 1; i <= 2; i++) {
            GetVoiceActivity voice = startVoice(task);
            click(voice, R.id.text_save);
            backTo(task, voice);
            // Registers each note's path with a duration of 5000·i ms, giving 5 s for note 1 and
            // 10 s for note 2; the shadow player needs media info for each source it is given.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(TaskActivity.currentFileList.get(i)).getPath()),
                    new ShadowMediaPlayer.MediaInfo(5000 * i, 0));
        }

        grid(task).performItemClick(null, 0, 0);
        FilesViewerActivity viewer = open(task, FilesViewerActivity.class);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager_files);
        assertEquals(0, pager.getCurrentItem());
        Bitmap shown = ((BitmapDrawable) ((TouchImageView) pager.findViewById(12321)).getDrawable()).getBitmap();
        // The viewer shows the stored 1024x768 copy of the 1200x900 pick.
        assertEquals("1024x768", shown.getWidth() + "x" + shown.getHeight());
        click(viewer, R.id.text_done);
        assertTrue(viewer.isFinishing());

        grid(task).performItemClick(null, 1, 1);
        players.clear();
        viewer = open(task, FilesViewerActivity.class);
        pager = (ViewPager) viewer.findViewById(R.id.viewpager_files);
        // Tapping item 1 opens the viewer on the same page.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Page 2 holds the second note, so its length reads /00:10; the view found by tag 2 sits
        // inside the page layout that holds the controls.
        View second = (View) pager.findViewWithTag(2).getParent();
        assertEquals("/00:10", text(second, R.id.text_voicelength));
        click(second, R.id.image_playpause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // After 2.5 s of playing, the progress shows 00:02.
        assertEquals("00:02", text(second, R.id.text_progress));
        MediaPlayer playing = players.get(players.size() - 1);
        assertTrue(playing.isPlaying());
        // A voice page the pager drops (two pages away) releases its player; a new one plays when it comes back.
        slide(pager, 0);
        // END is the shadow state of a player that has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        slide(pager, 2);
        click((View) pager.findViewWithTag(2).getParent(), R.id.image_playpause);
        playing = players.get(players.size() - 1);
        assertTrue(playing.isPlaying());
        click(viewer, R.id.text_done);
        assertTrue(viewer.isFinishing());
        assertFalse("Done stops playback", playing.isPlaying());
    }

    @Test
    public void phoneViewerUnzoomsThePhotoItLeaves() throws Exception {
        TaskActivity task = paidNewTask();
        attachFromGallery(task, 50, 50);
        attachFromGallery(task, 60, 60);
        grid(task).performItemClick(null, 1, 1);
        ViewPager pager = (ViewPager) open(task, FilesViewerActivity.class).findViewById(R.id.viewpager_files);
        TouchImageView second = null;
        for (int c = 0; c < pager.getChildCount(); c++) {
            TouchImageView page = (TouchImageView) pager.getChildAt(c);
            // Both photo pages are children of the pager; the one whose bitmap is 60 px wide
            // belongs to the second pick.
            if (((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == 60) second = page;
        }
        // Taps at 0 ms and 100 ms, each lifted 10 ms after its down, fall inside the double-tap
        // window.
        for (long t : new long[] {0, 100}) { // a double tap zooms in
            second.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
            second.dispatchTouchEvent(MotionEvent.obtain(0, t + 10, MotionEvent.ACTION_UP, 20, 20, 0));
        }
        assertEquals(2, second.normalizedScale, 0);
        pager.setCurrentItem(0);
        assertEquals(1, second.normalizedScale, 0);
    }

    // ---------------------------------------------------------------- J47 download

    @Test
    public void phoneDownloadsAnAttachmentMissingOnTheDevice() throws Exception {
        TaskActivity task = paidNewTask();
        final CMFile photo = attachFromGallery(task, 300, 200);
        click(task, R.id.text_done);
        // After Done the upload gives the file an http path; only then is the local copy deleted,
        // so the task refers to the server copy.
        waitUntil(() -> photo.getPath().startsWith("http"));
        assertTrue(file(photo).delete());
        assertTrue(new File(file(photo).getPath() + "preview").delete());
        waitUntil(task::isFinishing);
        // list was set by paidNewTask and is the activity that started the task screen.
        backTo(list, task);

        TaskActivity again = TaskScreenTest.openRow(list, 0);
        final View cell = grid(again).getChildAt(0);
        // Reopening row 0 finds the file missing and fetches it; the cell's progress bar turns
        // GONE when the fetch ends, and the file and its preview are back at their sizes.
        waitUntil(() -> cell.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertSize(300, 200, file(photo));
        assertSize(80, 80, new File(file(photo).getPath() + "preview"));
    }

    @Test
    @Config(qualifiers = TaskScreenTest.TABLET)
    public void tabletDownloadsAnAttachmentMissingOnTheDevice() throws Exception {
        View panel = paidTabletPanel();
        final CMFile photo = attachFromGallery(list, panel, 300, 200);
        click(panel, R.id.text_done);
        waitUntil(() -> photo.getPath().startsWith("http"));
        // On the tablet only the photo is deleted and checked, not its preview.
        assertTrue(file(photo).delete());

        panel = TaskScreenTest.openTabletRow(list, 0);
        RecyclerView strip = (RecyclerView) panel.findViewById(R.id.grid_files);
        // The reopened panel's strip must be laid out before its first cell exists.
        layOut(strip);
        final View cell = strip.getChildAt(0);
        waitUntil(() -> cell.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertSize(300, 200, file(photo));
    }

    /** J47: a strip cell reused for a missing file shows its spinner, and a download lands only in the cell of its own file. */
    @Test
    @Config(qualifiers = TaskScreenTest.TABLET)
    public void tabletReusedStripCellsShowOnlyTheirOwnFile() throws Exception {
        View panel = paidTabletPanel();
        for (int i = 0; i < 6; i++)
            attachFromGallery(list, panel, 300, 200);
        click(panel, R.id.text_done);
        // A sync may replace the file objects, so the stored ones are asked.
        final CMData data = CMData.getInstance(app);
        // Waits until all six stored files of the only task have http paths.
        waitUntil(() -> data.getFilesToDisplay(data.getTaskMap().values().iterator().next()).stream()
                .filter(f -> f.getPath().startsWith("http")).count() == 6);
        RecyclerView strip = (RecyclerView) TaskScreenTest.openTabletRow(list, 0).findViewById(R.id.grid_files);
        final File second = file(TaskFragment.currentFileList.get(1)), last = file(TaskFragment.currentFileList.get(5));
        // Deleting files 1 and 5 makes their cells download them again when they are bound.
        assertTrue(second.delete() && last.delete());
        // Narrowed to one cell, the strip reuses the cells of other files as it scrolls.
        strip.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // With a 100 px strip, scrolling 100 brings position 1 into view.
        strip.layout(0, 0, 100, 100);
        strip.scrollBy(100, 0);
        View cell = strip.findViewHolderForAdapterPosition(1).itemView;
        // The cell of a missing file shows its spinner and holds no bitmap.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(null, bitmap(cell));
        // Scrolling to the end and back reuses cells across positions while the two downloads run.
        for (int i = 0; i < 4; i++)
            strip.scrollBy(100, 0);
        for (int i = 0; i < 5; i++)
            strip.scrollBy(-100, 0);
        View first = strip.findViewHolderForAdapterPosition(0).itemView;
        Bitmap shown = bitmap(first);
        waitUntil(() -> second.exists() && last.exists());
        shadowOf(Looper.getMainLooper()).idle();
        // Compared by reference: the first cell must still hold the same bitmap after both
        // downloads finish, so neither landed in it.
        assertTrue("the first cell keeps its own picture", shown == bitmap(first));
    }

    private static Bitmap bitmap(View cell) {
        return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    /** MISSING §10.4: the viewer opened from an incoming task shows that task's files. */
    @Test
    public void phoneIncomingTaskFileIsDownloadedAndOpensInTheViewer() throws Exception {
        // The owner's side as TaskActivity's Send leaves it (CMData.saveTask with the photo), then the assignee's phone.
        JSONObject assignee = register(app);
        // Two users are registered; the second, logged in here, owns and sends the task, and
        // assignee is logged in later.
        logIn(app, register(app));
        setPaid();
        CMData data = CMData.getInstance(app);
        // Bob needs a server id before his contacts can be edited, and must become chatable before
        // a task can be assigned to him.
        data.createPerson("Bob");
        CMPerson bob = data.getPersonByGuid(data.getGuidByPersonName("Bob"));
        waitUntil(() -> bob.getId() != -1);
        bob.setContacts("[{\"type\":\"email\",\"contact\":\"" + assignee.getString("email") + "\",\"primary\":1}]");
        data.editPersonRequest(bob);
        waitUntil(bob::isChatable);
        CMTask sent = new CMTask();
        final CMFile photo = new CMFile(0, sent.getGuid(), -1);
        // The bitmap is saved under the photo's guid, which is where file(photo) looks.
        ImageHelper.saveFileFromBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), photo.getGuid(), app);
        ArrayList<CMFile> files = new ArrayList<CMFile>();
        files.add(photo);
        data.saveTask(true, sent, "Read the plan", -1, -1, false, -1, "-1", "Bob", "", 1, 1, null,
                new ArrayList<CMFile>(), files, new CMData.OnTaskSavedInCMData() {
                    public void onTaskSavedSuccessfully(boolean sendingTask) {
                    }

                    public void onTaskSavedUnsuccessfully(boolean sendingTask) {
                    }
                }, true);
        // Waits until the photo is uploaded and the task has reached STATUS_ASSIGNED_PUSH.
        waitUntil(() -> photo.getPath().startsWith("http") && sent.getStatus() == CMTask.STATUS_ASSIGNED_PUSH);

        logIn(app, assignee);
        // The local copy is deleted so that the assignee's side has to download it.
        assertTrue(file(photo).delete());
        // Robolectric's default network is a slow mobile one, which the app treats as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Starting the list syncs the incoming task into CMData, which the next line waits for.
        Activity list = startApp();
        waitUntil(() -> data.getTaskByGuid(true, sent.getGuid()) != null);
        ((ListView) list.findViewById(R.id.task_list_list_tasks)).performItemClick(null, 0, 0);
        IncTaskActivity incoming = open(list, IncTaskActivity.class);
        // Opening the incoming task downloads its photo.
        waitUntil(() -> file(photo).exists());

        grid(incoming).performItemClick(null, 0, 0);
        FilesViewerActivity viewer = open(incoming, FilesViewerActivity.class);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager_files);
        // The viewer holds only this task's single file, both in the pager and in its strip.
        assertEquals(1, pager.getAdapter().getCount());
        Bitmap shown = ((BitmapDrawable) ((TouchImageView) pager.findViewById(12321)).getDrawable()).getBitmap();
        assertEquals("300x200", shown.getWidth() + "x" + shown.getHeight());
        assertEquals(1, ((RecyclerView) viewer.findViewById(R.id.grid_files)).getAdapter().getItemCount());
    }

    // ---------------------------------------------------------------- helpers

    private GetVoiceActivity startVoice(TaskActivity task) {
        click(task, R.id.text_add_delete);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layout_add_voice).performClick();
        return open(task, GetVoiceActivity.class);
    }

    /**
     * Set by paidNewTask and paidTabletPanel, and used by tablet steps and by backTo and openRow.
     */
    private Activity list;

    private TaskActivity paidNewTask() throws Exception {
        logIn(app, register(app));
        setPaid();
        list = startApp();
        TaskActivity task = openNewTask(list);
        type(task, task, R.id.edit_text, "With files");
        return task;
    }

    private View paidTabletPanel() throws Exception {
        logIn(app, register(app));
        setPaid();
        list = startApp();
        list.findViewById(R.id.new_task_button).performClick();
        View panel = TaskScreenTest.taskPanel(list);
        type(list, panel, R.id.edit_text, "With files");
        return panel;
    }

    /** Turns the pager to a page and runs its slide frame by frame (Robolectric draws no frames). */
    private static void slide(ViewPager pager, int page) {
        // setCurrentItem starts a smooth scroll that only moves when computeScroll is called.
        pager.setCurrentItem(page);
        // 60 frames of 16 ms, about one second, let the scroll finish, so the pager drops or
        // rebuilds pages as it would on a device.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    /** The tablet's file strip laid out so that it binds its cells. */
    private static void layOut(RecyclerView strip) {
        // 600x100 is wide enough for the strip to bind the first cells.
        strip.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 600, 100);
    }

    /** Gallery, and the picked image handed back as Android returns it: a content Uri. */
    private CMFile attachFromGallery(TaskActivity task, int w, int h) {
        return attachFromGallery(task, task.getWindow().getDecorView(), w, h);
    }

    /** The same from the tablet's task panel (the list activity starts the gallery for its fragment). */
    private CMFile attachFromGallery(Activity starter, View screen, int w, int h) {
        click(screen, R.id.text_add_delete);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layout_add_gallery).performClick();
        // The gallery intent is started by starter: the task activity on a phone, or the list
        // activity for its fragment on a tablet.
        Intent pick = shadowOf(starter).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // nanoTime makes each Uri distinct, so the stream registered for one pick never answers
        // another.
        Uri picked = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, jpeg(w, h));
        shadowOf(starter).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        // Functions.isPhone picks the static list that the current layout fills; the newest file
        // is the last one.
        ArrayList<CMFile> files = Functions.isPhone ? TaskActivity.currentFileList : TaskFragment.currentFileList;
        return files.get(files.size() - 1);
    }

    /** The gallery hands back an item whose file is gone. */
    private void attachMissing(Activity starter, View screen) {
        click(screen, R.id.text_add_delete);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layout_add_gallery).performClick();
        Intent pick = shadowOf(starter).getNextStartedActivity();
        // A file Uri for a file that was never created, instead of a registered content Uri.
        shadowOf(starter).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone.jpg"))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static java.util.function.Supplier<java.io.InputStream> jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap compressed to JPEG at quality 90 gives a decodable image of exactly
        // w by h.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        final byte[] bytes = out.toByteArray();
        // The supplier returns a new stream on each call, so the content can be read more than
        // once.
        return () -> new ByteArrayInputStream(bytes);
    }

    private File file(CMFile f) {
        return new File(app.getFilesDir(), "files/" + f.getGuid());
    }

    private static void assertSize(int w, int h, File image) {
        assertTrue(image + " exists", image.exists());
        Bitmap bm = BitmapFactory.decodeFile(image.getPath());
        // Comparing width and height as one WxH string shows both in a failure message.
        assertEquals(w + "x" + h, bm.getWidth() + "x" + bm.getHeight());
    }

    private static GridView grid(Activity task) {
        return (GridView) task.findViewById(R.id.grid_files);
    }
}
