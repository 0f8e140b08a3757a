/*
 * Drives the app in Robolectric from its splash screen to the task list and checks what the list
 * does once it is open. Most tests rely on startApp, signUp and waitUntil from AppTest and on the
 * inherited app instance. The splash tests build StartActivity themselves so they can read the
 * services and activities it starts. The list tests cover the phone and tablet layouts, the drawer
 * selection, analytics hits and the rows CMData feeds the list. A logged-in start is checked
 * against the session store of BackendServer, which is read by reflection through backendPushToken
 * and field.
 */
package ru.belmetro.ctrlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import analytics.Analytics;
import backend.BackendServer;
import cylaro.CMFile;
import cylaro.CMTask;
import data.CMData;
import data.User;
import services.HistoryService;
import services.NotificationCreatorService;

public class StartTest extends AppTest {

    @Test
    public void splashStartsServicesAndOpensOnePhoneListOnTap() throws Exception {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        ShadowApplication shadowApp = shadowOf(app);
        // The shadow hands back started services in the order they were started, so the splash
        // must start HistoryService before NotificationCreatorService; swapping them fails these
        // two asserts.
        assertEquals(HistoryService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(NotificationCreatorService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        start.get().findViewById(R.id.activity_start_image).performClick();
        // Idling three seconds also lets any delayed start of the splash fire, which makes the
        // null check two lines down meaningful.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(TaskListActivityPhone.class.getName(), shadowOf(start.get()).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity consumes each intent it returns, so null here means the tap and
        // the timer together started exactly one list.
        assertNull("the timer must not open a second list", shadowOf(start.get()).getNextStartedActivity());
        assertTrue(start.get().isFinishing());
    }

    @Test
    public void backDuringTheSplashOpensNoList() throws Exception {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        // Back is pressed and the activity is torn down before the clock runs, so a delayed start
        // still pending would fire after destroy and show up in the assert below.
        start.get().onBackPressed();
        start.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertNull(shadowOf(start.get()).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletStartOpensTabletTaskList() throws Exception {
        Activity list = startApp();
        assertEquals(TaskListActivityTablet.class, list.getClass());
        // A width above zero means the date view was laid out with room; the test expects this
        // while nobody is logged in.
        assertTrue("logged out, the date keeps its width without the bell", list.findViewById(R.id.task_list_text_date).getWidth() > 0);
        assertPictures(list.getWindow().getDecorView(), R.id.task_list_search_button, R.id.image_add, R.id.image_edit);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletKeepsTheChosenDrawerRowWhenItRebuildsTheDrawer() throws Exception {
        TaskListActivityTablet list = (TaskListActivityTablet) startApp();
        ListView drawer = (ListView) list.findViewById(R.id.task_list_drawer_list);
        // populateItems makes the ListView create its row views so that getChildAt returns them;
        // it is repeated after onTaskSaved because that call rebuilds the drawer.
        shadowOf(drawer).populateItems();
        shadowOf(drawer).performItemClick(0);
        list.onTaskSaved(true);
        shadowOf(drawer).populateItems();
        // Row 0 was clicked before the rebuild and must still carry the selection color as a plain
        // ColorDrawable background; a ClassCastException here means the row has some other
        // background.
        assertEquals(app.getResources().getColor(R.color.drawer_selection), ((ColorDrawable) drawer.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void loggedInStartPostsPushIdToBackend() throws Exception {
        // nanoTime makes the address unique, so each run signs up a new user with the backend.
        final User user = signUp("push" + System.nanoTime() + "@example.com");
        startApp();
        // Passes once the app holds a non-empty push token and the backend session keyed by the
        // user's token stores the same value under push_token.
        waitUntil(() -> !user.getPushToken().isEmpty() && user.getPushToken().equals(backendPushToken(user.getToken())));
    }

    @Test
    public void screensAndButtonsSendAnalyticsHits() throws Exception {
        Activity list = startApp();
        list.findViewById(R.id.tab_today).performClick();
        // The application is cast to Analytics to read its tracker's recorded hits; the first hit
        // carries the main screen name under &cd, and the last carries the today-tab click under
        // &el.
        List<Map<String, String>> hits = ((Analytics) app).getTracker().hits;
        assertEquals("sMainScreen", hits.get(0).get("&cd"));
        assertEquals("todayTabClk", hits.get(hits.size() - 1).get("&el"));
    }

    @Test
    public void listShowsTheTasksCmDataHoldsWithTheirState() throws Exception {
        CMData cmData = CMData.getInstance(app);
        // Three tasks: one not done with a deadline an hour ahead, one not done with a deadline an
        // hour past, and one done now with no deadline; -1 is passed for each date left unset.
        saveTask(cmData, "Buy milk", -1, System.currentTimeMillis() + 3600000L);
        saveTask(cmData, "Pay rent", -1, System.currentTimeMillis() - 3600000L);
        saveTask(cmData, "Call Bob", System.currentTimeMillis(), -1);

        Activity screen = startApp();
        assertTrue("logged out, the header keeps its title and date without the bell",
                screen.findViewById(R.id.task_list_title).getWidth() > 0 && screen.findViewById(R.id.task_list_text_date).getWidth() > 0);
        assertPictures(screen.getWindow().getDecorView(), R.id.task_list_search, R.id.task_list_sort, R.id.image_add, R.id.image_edit);
        ListView list = (ListView) screen.findViewById(R.id.task_list_list_tasks);
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        // The expected order puts the overdue task first, then the open one, then the done one,
        // each with its own circle drawable.
        assertRow(list.getChildAt(0), "Pay rent", R.drawable.circle_red);
        assertRow(list.getChildAt(1), "Buy milk", R.drawable.circle_gray);
        assertRow(list.getChildAt(2), "Call Bob", R.drawable.circle_done);
    }

    /**
     * Saves through CMData with fixed values for the other arguments and callbacks that do
     * nothing, so the outcome of the save itself is not checked here.
     */
    private void saveTask(CMData cmData, String text, long doneDate, long deadline) {
        cmData.saveTask(true, new CMTask(), text, doneDate, deadline, false, -1, "-1", "", "", 0, 0, null,
                new ArrayList<CMFile>(), new ArrayList<CMFile>(), new CMData.OnTaskSavedInCMData() {
                    public void onTaskSavedSuccessfully(boolean sendingTask) { }
                    public void onTaskSavedUnsuccessfully(boolean sendingTask) { }
                }, false);
    }

    private static void assertRow(View row, String text, int circle) {
        assertEquals(text, ((TextView) row.findViewById(R.id.task_text)).getText().toString());
        // getCreatedFromResId tells which drawable resource the circle came from, so the task
        // state is checked by resource id rather than by pixels.
        assertEquals(circle, shadowOf(((ImageView) row.findViewById(R.id.image_circle)).getDrawable()).getCreatedFromResId());
    }

    private static String backendPushToken(String token) throws Exception {
        // Reads the static store field of BackendServer, hence the null target, and then its
        // private sessions map, which holds one JSONObject per session token.
        Object store = field(BackendServer.class, null, "store");
        Map<?, ?> sessions = (Map<?, ?>) field(store.getClass(), store, "sessions");
        return ((JSONObject) sessions.get(token)).getString("push_token");
    }

    private static Object field(Class<?> c, Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared on c itself, not inherited ones, and
        // setAccessible lets private fields be read.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
