/*
 * Robolectric tests that drive the task list's drawer through its own views: icon clicks, typed
 * text and hand-built touch events, each followed by a looper pass, after which the drawer's row
 * names, visibilities, dialogs or stored data are checked. Most scenarios live in one private
 * method that a phone test and a tablet test (TABLET qualifier) both call. Persistence is checked
 * by clearing the CMData singleton with reflection and starting the app again, so the drawer is
 * rebuilt from what was written. Touch helpers end with drawerFrames or idle, because the drawer's
 * slide and the list's reaction only happen once queued frames and messages run.
 */
package ru.belmetro.ctrlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cylaro.CMBoss;
import cylaro.CMProject;
import cylaro.CMTask;
import data.CMData;
import other.Functions;

/** The drawer: add, rename, reorder and delete its rows, and the navigation around it (J28–J35). */
public class DrawerTest extends ListTestBase {

    // J28 add a person

    @Test
    public void phoneAddsAPerson() throws Exception {
        added(R.id.task_list_layout_add_person, R.string.drawer_persons);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletAddsAPersonAndRefusesAnExistingName() throws Exception {
        // After the first "Ann Lee" is added, a second add with the same name must be refused: the
        // latest toast is person_exists and the drawer still lists a single name.
        Activity list = added(R.id.task_list_layout_add_person, R.string.drawer_persons);
        add(list, R.id.task_list_layout_add_person, "Ann Lee");
        assertEquals(app.getString(R.string.person_exists), ShadowToast.getTextOfLatestToast());
        assertEquals("[Ann Lee]", drawerNames(list).toString());
    }

    // J29 add a project

    @Test
    public void phoneAddsAProject() throws Exception {
        added(R.id.task_list_layout_add_project, R.string.drawer_projects);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletAddsAProjectAndRefusesAnExistingName() throws Exception {
        Activity list = added(R.id.task_list_layout_add_project, R.string.drawer_projects);
        // Same duplicate check for projects: the second "Ann Lee" project gives the project_exists
        // toast and leaves one row.
        add(list, R.id.task_list_layout_add_project, "Ann Lee");
        assertEquals(app.getString(R.string.project_exists), ShadowToast.getTextOfLatestToast());
        assertEquals("[Ann Lee]", drawerNames(list).toString());
    }

    /**
     * Starts the app, adds "Ann Lee" through the given adder button, then checks that the name
     * field has been hidden again, that the drawer lists exactly that one name, and that the third
     * laid-out drawer child shows the given section header in upper case. Returns the list screen
     * so the tablet tests can add the same name again.
     */
    private Activity added(int button, int header) throws Exception {
        Activity list = startApp();
        add(list, button, "Ann Lee");
        assertEquals(View.GONE, list.findViewById(R.id.edit_text_adder).getVisibility());
        assertEquals("[Ann Lee]", drawerNames(list).toString());
        assertEquals(app.getString(header).toUpperCase(), text(drawer(list).getChildAt(2), R.id.drawer_item_text));
        return list;
    }

    /**
     * The adder panel must be visible before the person or project button is clicked; clicking
     * that button hides the panel and leaves the name field for enter(). idle lets the posted add
     * run before the caller reads the drawer.
     */
    private void add(Activity list, int button, String name) {
        list.findViewById(R.id.image_add).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.task_list_drawer_layout_adder).getVisibility());
        list.findViewById(button).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.task_list_drawer_layout_adder).getVisibility());
        enter(list.findViewById(R.id.edit_text_adder), name);
        idle();
    }

    // J30 rename bosses, persons and projects in edit mode

    @Test
    public void phoneRenamesDrawerRows() throws Exception {
        rename();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletRenamesDrawerRows() throws Exception {
        rename();
    }

    private void rename() throws Exception {
        // A paid user is needed for the boss row: another account sends "Boss task" to this user's
        // email, and waiting for the refresh to end lets that boss arrive in the drawer.
        JSONObject me = paidUser();
        send(account(), "Boss task", me.getString("email"));
        data().createPerson("Ann");
        data().createPerson("Bob");
        data().createProject("Garden");
        final Activity list = startApp();
        waitUntil(() -> !refreshing(list));
        list.findViewById(R.id.image_edit).performClick();
        type(list, data().getSortedBosses().get(0).getGuid(), "Chief");
        type(list, data().getGuidByPersonName("Ann"), "Anna");
        // Bob is given the text of R.string.i and Garden only spaces; the expected names below
        // show both renames are refused, so those rows keep their old names.
        type(list, data().getGuidByPersonName("Bob"), app.getString(R.string.i));
        type(list, data().getSortedProjects().get(0).getGuid(), "  ");
        list.findViewById(R.id.text_done).performClick();
        assertEquals("[Chief, Anna, Bob, Garden]", drawerNames(list).toString());

        // Clearing the CMData singleton makes the next startApp read the drawer back from its
        // files, so the same four names prove the renames were stored.
        restart();
        final Activity again = startApp();
        waitUntil(() -> !refreshing(again));
        assertEquals("[Chief, Anna, Bob, Garden]", drawerNames(again).toString());
    }

    /**
     * Sets the row's edit field directly, without focus; the new name only takes effect when edit
     * mode ends (Done, or closing the drawer).
     */
    private void type(Activity list, String guid, String text) {
        ((EditText) drawerView(list, guid).findViewById(R.id.drawer_item_edit)).setText(text);
    }

    // J31 reorder drawer rows by dragging their handle

    @Test
    @Config(qualifiers = "h800dp")
    public void phoneReordersRowsByDrag() throws Exception {
        // Run on a screen 800dp tall because laidOutRow only finds rows that are current children
        // of the ListView, so every row has to be laid out at once.
        reorder();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletReordersRowsByDrag() throws Exception {
        reorder();
    }

    private void reorder() throws Exception {
        for (String name : new String[] {"Ann", "Bob", "Cid"})
            data().createPerson(name);
        for (String name : new String[] {"Garden", "Home", "Shop"})
            data().createProject(name);
        Activity list = startApp();
        // On the phone the drawer starts closed: the strips icon opens it and drawerFrames runs
        // its slide so the rows get laid out.
        if (Functions.isPhone) {
            list.findViewById(R.id.task_list_strips).performClick();
            drawerFrames(list);
        }
        list.findViewById(R.id.image_edit).performClick();
        idle();
        // In edit mode a row shows a delete picture and the drag handle.
        assertPictures(laidOutRow((ListView) list.findViewById(R.id.task_list_drawer_list), "Ann"), R.id.drawer_item_delete, R.id.drawer_item_drager);
        // Ann dropped on Cid gives [Bob, Cid, Ann]; Shop dropped on Home gives [Garden, Shop,
        // Home].
        drag(list, "Ann", "Cid");
        drag(list, "Shop", "Home");
        assertEquals("[Bob, Cid, Ann, Garden, Shop, Home]", laidOutNames(list).toString());
        // Bob dropped on Garden, a project row, is not moved into the projects: it ends up last
        // among the persons.
        drag(list, "Bob", "Garden");
        assertEquals("a row stays in its section", "[Cid, Ann, Bob, Garden, Shop, Home]", laidOutNames(list).toString());
        list.findViewById(R.id.text_done).performClick();

        restart();
        // The new order must survive the singleton being cleared and the app started again.
        assertEquals("[Cid, Ann, Bob, Garden, Shop, Home]", drawerNames(startApp()).toString());
    }

    /** J31: a boss dragged up onto a middle row of the bosses lands above that row. */
    @Test
    @Config(qualifiers = "h800dp")
    public void phoneDragsABossUpAboveAMiddleRow() throws Exception {
        // Three bosses put straight into the boss map, "b1" to "b3", with order values 1 to 3 so
        // they show as Boss 1, Boss 2, Boss 3.
        for (int i = 1; i <= 3; i++)
            data().getBossMap().put("b" + i, new CMBoss("Boss " + i, -1, -1, -1, -1, "b" + i, i, 0, 0, 0, 0, "[]", "[]"));
        Activity list = startApp();
        list.findViewById(R.id.task_list_strips).performClick();
        drawerFrames(list);
        list.findViewById(R.id.image_edit).performClick();
        idle();
        // Dragging upward: Boss 3 dropped on the middle of Boss 2 ends up between Boss 1 and Boss
        // 2.
        drag(list, "Boss 3", "Boss 2");
        assertEquals("[Boss 1, Boss 3, Boss 2]", laidOutNames(list).toString());
    }

    /** Drags the row's handle (drawer_item_drager) onto the other row, finger down, move, up. */
    private void drag(Activity list, String from, String to) {
        // The handle's drawing rect is moved into the list's own coordinates, so its center is
        // where the list sees the finger go down.
        ListView drawer = (ListView) list.findViewById(R.id.task_list_drawer_list);
        View handle = laidOutRow(drawer, from).findViewById(R.id.drawer_item_drager);
        Rect at = new Rect();
        handle.getDrawingRect(at);
        drawer.offsetDescendantRectToMyCoords(handle, at);
        View target = laidOutRow(drawer, to);
        // The drop point is the vertical middle of the target row; for a row with top 120 and
        // height 60 the finger lifts at y 150, with x kept at the handle's center.
        float y = target.getTop() + target.getHeight() / 2f;
        // All three events share one down time and are spaced 50 ms apart; idle then lets the list
        // apply the drop.
        long t = SystemClock.uptimeMillis();
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, at.centerX(), y, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at.centerX(), y, 0));
        idle();
    }

    /** A row as the screen lays it out (no test layout pass), found by its name. */
    private View laidOutRow(ListView drawer, String name) {
        // Only the list's current children are searched, so a row scrolled out of view throws an
        // AssertionError that names it.
        for (int i = 0; i < drawer.getChildCount(); i++)
            if (name.equals(text(drawer.getChildAt(i), R.id.drawer_item_text)))
                return drawer.getChildAt(i);
        throw new AssertionError(name + " is not laid out");
    }

    private List<String> laidOutNames(Activity list) {
        ListView drawer = (ListView) list.findViewById(R.id.task_list_drawer_list);
        List<String> names = new ArrayList<String>();
        // Only children holding a drawer_item_edit field are counted, which skips header rows and
        // leaves the editable rows in screen order.
        for (int i = 0; i < drawer.getChildCount(); i++)
            if (drawer.getChildAt(i).findViewById(R.id.drawer_item_edit) != null)
                names.add(text(drawer.getChildAt(i), R.id.drawer_item_text));
        return names;
    }

    // J32 delete a person with each of its options

    @Test
    public void phoneDeletesPersonsWithEachOption() throws Exception {
        deletePersons();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletDeletesPersonsWithEachOption() throws Exception {
        deletePersons();
    }

    private void deletePersons() throws Exception {
        String[] names = {"Ann", "Bob", "Cid"};
        // Each person gets an open task, due at day i+1, and a done task finished i minutes ago,
        // so the surviving rows can show which option kept what.
        for (int i = 0; i < 3; i++) {
            task(names[i] + " open", at(i + 1, 10), -1, names[i], "");
            task(names[i] + " done", -1, System.currentTimeMillis() - i * 60000L, names[i], "");
        }
        Activity list = startApp();
        list.findViewById(R.id.image_edit).performClick();
        // Ann is deleted with btn1, which removes only the row: both of her tasks survive in the
        // final list.
        deleteRow(list, data().getGuidByPersonName("Ann")).findViewById(R.id.btn1).performClick();
        assertEquals("[Bob, Cid]", drawerNames(list).toString());
        // Bob is deleted with btn2 and its confirmation: only his open task survives, so done
        // tasks were removed.
        deleteRow(list, data().getGuidByPersonName("Bob")).findViewById(R.id.btn2).performClick();
        confirm(R.string.delete_with_done_tasks);
        deleteRow(list, data().getGuidByPersonName("Cid")).findViewById(R.id.btn3).performClick();
        // Cid's btn3 confirmation is cancelled; the latest dialog then holds btn3 again, which is
        // clicked and confirmed, removing both of Cid's tasks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn3).performClick();
        confirm(R.string.delete_all_assigned_tasks);
        assertEquals("[]", drawerNames(list).toString());

        list.findViewById(R.id.text_done).performClick();
        // After leaving edit mode, the tasks are listed under the drawer entry "-1"; the expected
        // rows are Ann's two tasks and Bob's open one.
        pick(list, "-1");
        assertEquals("[Ann open, Bob open, Ann done]", rows(list).toString());
    }

    /** J32: with the subscription on, the deleted person's tasks are deleted on the backend, and locally once it confirms. */
    @Test
    public void deletingWhilePaidDeletesOnTheBackend() throws Exception {
        final JSONObject me = paidUser();
        final String guid = task("Call Ann", at(1, 10), -1, "Ann", "").getGuid();
        // The task's id only changes from -1 once the backend has stored it, which the server-side
        // deletion below needs.
        waitUntil(() -> data().getTaskByGuid(false, guid).getId() != -1);
        final Activity list = startApp();
        waitUntil(() -> !refreshing(list));
        list.findViewById(R.id.image_edit).performClick();
        deleteRow(list, data().getGuidByPersonName("Ann")).findViewById(R.id.btn3).performClick();
        confirm(R.string.delete_all_assigned_tasks);
        // Deletion is checked on the server first (deleted_at set), then the local task has to
        // disappear as well.
        waitUntil(() -> serverTodo(me, guid).getLong("deleted_at") != -1);
        waitUntil(() -> data().getTaskByGuid(false, guid) == null);
    }

    // J33 delete a project with each of its options

    @Test
    public void phoneDeletesProjectsWithEachOption() throws Exception {
        deleteProjects();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletDeletesProjectsWithEachOption() throws Exception {
        deleteProjects();
    }

    private void deleteProjects() throws Exception {
        String[] names = {"Garden", "Home", "Shop"};
        for (int i = 0; i < 3; i++) {
            task(names[i] + " open", at(i + 1, 10), -1, "", names[i]);
            task(names[i] + " done", -1, System.currentTimeMillis() - i * 60000L, "", names[i]);
        }
        Activity list = startApp();
        list.findViewById(R.id.image_edit).performClick();
        AlertDialog dialog = deleteRow(list, project("Garden"));
        // The project dialog's first line is the delete_team_project_only text; btn1 then removes
        // only the project.
        assertEquals(app.getString(R.string.delete_team_project_only), text(dialog.getWindow().getDecorView(), R.id.text1));
        dialog.findViewById(R.id.btn1).performClick();
        deleteRow(list, project("Home")).findViewById(R.id.btn2).performClick();
        confirm(R.string.delete_completed_tasks_in_project);
        deleteRow(list, project("Shop")).findViewById(R.id.btn3).performClick();
        confirm(R.string.delete_all_tasks_in_project);
        assertEquals("[]", drawerNames(list).toString());

        list.findViewById(R.id.text_done).performClick();
        // Garden kept both tasks, Home lost its done task and Shop lost both; every surviving
        // task's project guid is then "-1".
        pick(list, "-1");
        assertEquals("[Garden open, Home open, Garden done]", rows(list).toString());
        for (CMTask task : data().getTaskMap().values())
            assertEquals("-1", task.getProjectGuid());
    }

    /**
     * Looks the project up by its exact text in the sorted projects; null when no project has that
     * name.
     */
    private String project(String name) {
        for (CMProject project : data().getSortedProjects())
            if (project.getText().equals(name))
                return project.getGuid();
        return null;
    }

    /** Edit mode: the row's delete icon, then the confirm text that slides in; returns the dialog it opens. */
    private AlertDialog deleteRow(Activity list, String guid) {
        // Deleting takes two taps: the delete icon shows the final delete control, and tapping
        // that opens the options dialog, read as the latest alert dialog.
        View row = drawerView(list, guid);
        row.findViewById(R.id.drawer_item_delete).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.drawer_item_delete_final).getVisibility());
        row.findViewById(R.id.drawer_item_delete_final).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void confirm(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is trimmed before comparing, so padding around the dialog title does not fail
        // the check; idle lets the chosen deletion run.
        assertEquals(app.getString(title), shadowOf(dialog).getTitle().toString().trim());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    // J34 delete a boss: its tasks are rejected

    @Test
    public void phoneDeletesABossAndRejectsItsTasks() throws Exception {
        deleteBoss();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletDeletesABossAndRejectsItsTasks() throws Exception {
        deleteBoss();
    }

    private void deleteBoss() throws Exception {
        JSONObject me = paidUser();
        final JSONObject boss = account();
        // The boss is another account that sends a task to this user; its guid ties the local task
        // to the server record.
        final String guid = send(boss, "Boss task", me.getString("email")).getString("guid");
        final Activity list = startApp();
        waitUntil(() -> !refreshing(list));
        String row = data().getSortedBosses().get(0).getGuid();
        list.findViewById(R.id.image_edit).performClick();
        View view = drawerView(list, row);
        // A boss row is deleted with the two taps alone, with no options dialog: drawerRow then
        // reports -1, meaning the row is gone.
        view.findViewById(R.id.drawer_item_delete).performClick();
        view.findViewById(R.id.drawer_item_delete_final).performClick();
        assertEquals(-1, drawerRow(list, row));
        // The boss's task is kept locally with the rejected status, and the rejection must also
        // reach the server as the boss sees it.
        assertEquals(CMTask.STATUS_REJECTED, data().getTaskByGuid(true, guid).getStatus());
        waitUntil(() -> serverTodo(boss, guid).getInt("status") == CMTask.STATUS_REJECTED);
    }

    // J35 drawer and back navigation

    @Test
    public void phoneDrawerSlidesAndBackClosesPanelsThenGoesHome() throws Exception {
        data().createPerson("Ann");
        Activity list = startApp();
        DrawerLayout layout = (DrawerLayout) list.findViewById(R.id.task_list_drawer_layout);
        list.findViewById(R.id.task_list_strips).performClick();
        drawerFrames(list);
        assertTrue(layout.isDrawerOpen(Gravity.START));
        // While the drawer is open, the main content is shifted right by a positive translation.
        assertTrue("the list slides with the drawer", list.findViewById(R.id.task_list_main_content).getTranslationX() > 0);

        list.findViewById(R.id.image_add).performClick();
        // Closing the drawer with a tap beside it also hides the adder panel opened just before.
        tapBesideDrawer(list);
        assertFalse(layout.isDrawerOpen(Gravity.START));
        assertEquals("closing ends adding", View.GONE, list.findViewById(R.id.task_list_drawer_layout_adder).getVisibility());

        list.findViewById(R.id.task_list_strips).performClick();
        drawerFrames(list);
        list.findViewById(R.id.image_edit).performClick();
        // Back while editing does nothing: the drawer stays open; closing it by a tap then applies
        // the typed rename.
        list.onBackPressed();
        assertTrue("back is ignored while editing", layout.isDrawerOpen(Gravity.START));
        type(list, data().getGuidByPersonName("Ann"), "Anna");
        tapBesideDrawer(list);
        assertEquals("closing applies the edit", "[Anna]", drawerNames(list).toString());

        list.findViewById(R.id.task_list_sort).performClick();
        // Each back press closes one panel (sort, then search) without starting any activity; the
        // next one sends the home intent while the activity keeps running.
        list.onBackPressed();
        assertEquals(View.GONE, list.findViewById(R.id.layout_sorter).getVisibility());
        list.findViewById(R.id.task_list_search).performClick();
        list.onBackPressed();
        assertEquals(View.GONE, list.findViewById(R.id.tasklist_search_block).getVisibility());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        list.onBackPressed();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(list.isFinishing());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletMenuFlingsOpenAndShutAndBackClosesSettingsFirst() throws Exception {
        Activity list = startApp();
        View menu = list.findViewById(R.id.task_list_drawer_menu);
        // The open menu is 270dp wide, converted to pixels for this screen.
        int open = Functions.fromDpToPixels(app, 270);
        assertEquals(open, menu.getLayoutParams().width);
        // A fling left collapses the menu to width 0, a fling right brings it back to the full
        // width.
        fling(list, -300);
        assertEquals(0, menu.getLayoutParams().width);
        fling(list, 300);
        assertEquals(open, menu.getLayoutParams().width);

        list.findViewById(R.id.image_settings).performClick();
        assertTrue(list.findViewById(R.id.settings).isShown());
        // The first back closes the settings panel and keeps the activity; only the second back
        // finishes it.
        list.onBackPressed();
        assertEquals(View.GONE, list.findViewById(R.id.settings).getVisibility());
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    /** A fling on the strip between menu and list, then the menu's size animation run to its end. */
    private void fling(Activity list, int dx) {
        View strip = list.findViewById(R.id.swipe_supporter);
        long t = SystemClock.uptimeMillis();
        // Down at x 5, move halfway and up at 5+dx, all at y 300 within 40 ms; for dx -300 the x
        // values are 5, -145 and -295.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 300, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 5 + dx / 2, 300, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 5 + dx, 300, 0));
        // The fling must have set an animation on the menu; the first getTransformation starts it
        // at the current time and the second, one duration later, runs it to its final width.
        Animation animation = list.findViewById(R.id.task_list_drawer_menu).getAnimation();
        long now = AnimationUtils.currentAnimationTimeMillis();
        animation.getTransformation(now, new Transformation());
        animation.getTransformation(now + animation.getDuration(), new Transformation());
    }

    /** A tap on the list strip the open drawer leaves visible, as closing it by hand. */
    private void tapBesideDrawer(Activity list) {
        View layout = list.findViewById(R.id.task_list_drawer_layout);
        // Five pixels from the layout's right edge is past the open drawer, on the visible part of
        // the list.
        float x = layout.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 300, 0));
        drawerFrames(list);
    }

    /** Runs the drawer's slide frame by frame (Robolectric draws no frames of its own). */
    private void drawerFrames(Activity list) {
        DrawerLayout layout = (DrawerLayout) list.findViewById(R.id.task_list_drawer_layout);
        // Sixty 16 ms frames, about one second; each computeScroll advances the DrawerLayout's
        // slide by one frame.
        for (int i = 0; i < 60; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            layout.computeScroll();
        }
        idle();
    }

    /** The app started anew: CMData read back from its files. */
    private void restart() throws Exception {
        // Only the static localInstance field is set to null, so the next CMData.getInstance
        // builds a new instance from the stored files; the files themselves are left as they are.
        Field instance = CMData.class.getDeclaredField("localInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
