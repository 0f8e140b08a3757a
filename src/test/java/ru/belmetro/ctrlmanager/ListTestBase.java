package ru.belmetro.ctrlmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;

import cylaro.CMFile;
import cylaro.CMTask;
import data.CMData;
import other.Functions;

/** Shared steps of the task list and drawer tests (TaskListTest, DrawerTest). */
abstract class ListTestBase extends AppTest {
    static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    CMData data() {
        return CMData.getInstance(app);
    }

    /** Setup: a task saved as the task screen saves it (person and project by name, "" for none). */
    CMTask task(String text, long deadline, long done, String person, String project) {
        return task(text, deadline, done, person, project, "-1");
    }

    CMTask task(String text, long deadline, long done, String person, String project, String cron) {
        CMTask task = new CMTask();
        data().saveTask(true, task, text, done, deadline, false, -1, cron, person, project, 0, 0, null,
                new ArrayList<CMFile>(), new ArrayList<CMFile>(), new CMData.OnTaskSavedInCMData() {
                    public void onTaskSavedSuccessfully(boolean sendingTask) { }
                    public void onTaskSavedUnsuccessfully(boolean sendingTask) { }
                }, false);
        return task;
    }

    /** The given hour of today plus days. */
    static long at(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTimeInMillis();
    }

    /** Setup: the app logged in to a new paying account, on Wi-Fi; returns its e-mail and token. */
    JSONObject paidUser() throws Exception {
        signUp("u" + System.nanoTime() + "@example.com");
        setPaid();
        online();
        return new JSONObject().put("email", user().getEmail()).put("token", user().getToken());
    }

    /** Setup: a Wi-Fi connection (Robolectric's default mobile link counts as slow, so as offline). */
    void online() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Setup: another account on the backend, as its own app registers it. */
    JSONObject account() throws Exception {
        String email = "b" + System.nanoTime() + "@example.com";
        return http("POST", app.getString(R.string.path_register),
                "email=" + URLEncoder.encode(email, "UTF-8") + "&password=secret1", null).getJSONObject("user");
    }

    /** Setup: an account sends a task to person Bob at the address, as its app sends one (status 1). */
    JSONObject send(JSONObject from, String text, String to) throws Exception {
        return send(from, text, to, -1);
    }

    JSONObject send(JSONObject from, String text, String to, long deadline) throws Exception {
        String contacts = new JSONArray().put(new JSONObject().put("type", "email").put("contact", to).put("primary", 1)).toString();
        String form = "guid=" + UUID.randomUUID() + "&name=" + URLEncoder.encode(text, "UTF-8") + "&deadline=" + deadline
                + "&updated_at=" + System.currentTimeMillis() + "&status=1&state=1"
                + "&person_guid=" + UUID.nameUUIDFromBytes((from.getString("email") + to).getBytes())
                + "&person_name=Bob&person_contacts=" + URLEncoder.encode(contacts, "UTF-8");
        return http("POST", app.getString(R.string.path_task), form, from.getString("token")).getJSONObject("todo");
    }

    JSONObject http(String method, String url, String form, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null)
            c.setRequestProperty("X-Auth-token", token);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject("data");
    }

    /** The account's own task as the backend holds it (a sync with nothing pushed), null when none. */
    JSONObject serverTodo(JSONObject account, String guid) throws Exception {
        JSONArray todos = http("POST", app.getString(R.string.path_get_all_data), "", account.getString("token")).getJSONArray("todos");
        for (int i = 0; i < todos.length(); i++)
            if (guid.equals(todos.getJSONObject(i).getString("guid")))
                return todos.getJSONObject(i);
        return null;
    }

    ListView taskList(Activity list) {
        ListView view = (ListView) list.findViewById(R.id.task_list_list_tasks);
        shadowOf(view).populateItems();
        return view;
    }

    /** The texts of the shown task rows, and of the show/hide row. */
    List<String> rows(Activity list) {
        ListView view = taskList(list);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < view.getChildCount(); i++)
            texts.add(rowText(view.getChildAt(i)));
        return texts;
    }

    static String rowText(View row) {
        if (row instanceof TextView)
            return ((TextView) row).getText().toString();
        return text(row, Functions.isPhone ? R.id.task_text : R.id.taskTV);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int drawable(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    ListView drawer(Activity list) {
        ListView view = (ListView) list.findViewById(R.id.task_list_drawer_list);
        shadowOf(view).populateItems();
        return view;
    }

    /** The drawer row of a guid ("0" All, "-1" My, a boss, person or project), -1 when none. */
    int drawerRow(Activity list, String guid) {
        ListView view = drawer(list);
        for (int i = 0; i < view.getChildCount(); i++)
            if (guid.equals(view.getChildAt(i).getTag()))
                return i;
        return -1;
    }

    /** The names on the drawer's boss, person and project rows, top down. */
    List<String> drawerNames(Activity list) {
        ListView view = drawer(list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < view.getChildCount(); i++)
            if (!Arrays.asList("0", "-1", "-2").contains(view.getChildAt(i).getTag()))
                names.add(text(view.getChildAt(i), R.id.drawer_item_text));
        return names;
    }

    View drawerView(Activity list, String guid) {
        return drawer(list).getChildAt(drawerRow(list, guid));
    }

    void pick(Activity list, String guid) {
        ListView view = drawer(list);
        shadowOf(view).performItemClick(drawerRow(list, guid));
        idle();
    }

    /** Types into a field and presses Enter. */
    static void enter(View field, String text) {
        ((EditText) field).setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Pulls the list down by a finger, as pull-to-refresh is done. The widget calls the activity's
     * listener when its spinner animation ends; Robolectric draws no frames, so that end is run here.
     */
    void pull(Activity list) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.findViewById(R.id.task_list_swipe_refresh_layout);
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 10 + 60 * i, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 610, 0));
        Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        end.setAccessible(true);
        ((Animation.AnimationListener) end.get(layout)).onAnimationEnd(null);
    }

    boolean refreshing(Activity list) {
        return ((SwipeRefreshLayout) list.findViewById(R.id.task_list_swipe_refresh_layout)).isRefreshing();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
