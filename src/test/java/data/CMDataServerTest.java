/*
 * Runs two end-to-end checks of CMData against the live server, with accounts made fresh for each
 * run. In the first, a task goes from one account to a person carrying the second account's email;
 * after a sync the second account has it as a delivered incoming task, marks it done and sends the
 * edit, and a sync back on the first account shows it done. The second starts with an account
 * whose subscription is over: the list opens on the pricing dialog, a task still saves locally, no
 * request leaves, and the server's own data, read directly by post, stays empty.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import cylaro.CMFile;
import cylaro.CMPerson;
import cylaro.CMTask;
import ru.belmetro.ctrlmanager.AppTest;
import ru.belmetro.ctrlmanager.R;

/** CMData's requests: a task sent between two accounts and back, and nothing sent once the subscription is over. */
public class CMDataServerTest extends AppTest {

    @Test
    public void sentTaskArrivesAsIncomingOfTheAddressOwnerAndItsDoneComesBack() throws Exception {
        setPaid();
        JSONObject owner = register(app);
        JSONObject assignee = register(app);
        final CMData data = logIn(app, owner);
        final CMPerson bob = personWithEmail(data, "Bob", assignee.getString("email"));
        data.rewritePersonsFile();
        data.editPersonRequest(bob);
        // Sending is only tried once the server has matched the contact's email to an account, so
        // the task has somewhere to go.
        waitUntil(() -> bob.isChatable());

        // One-element arrays let the anonymous handlers write results back, since captured locals
        // must be effectively final; -1 stays if onSuccess never runs.
        final int[] sentStatus = {-1};
        final boolean[] saved = {false};
        CMTask task = new CMTask();
        data.saveTask(true, task, "Fix the roof", -1, -1, false, -1, "-1", "Bob", "", 1, 1, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                sentStatus[0] = data.getSendedTaskFromServerResponse(responseBody);
            }
        }, new ArrayList<CMFile>(), new ArrayList<CMFile>(), callback(saved), true);
        // The status check below expects the response handler to have run before the saved
        // callback fired.
        waitUntil(() -> saved[0]);
        assertEquals(CMTask.STATUS_ASSIGNED_PUSH, sentStatus[0]);

        // The returned instance is not kept; sync and the lookups go on through data.
        logIn(app, assignee);
        sync(data);
        CMTask incoming = data.getTaskByGuid(true, task.getGuid());
        assertEquals("Fix the roof", incoming.getText());
        assertEquals(CMTask.STATUS_DELIVERED, incoming.getStatus());
        assertTrue(data.isBossExistInBossMap(incoming.getBossGuid()));
        // The assignee holds the task only as incoming, never among its own tasks.
        assertNull(data.getTaskByGuid(false, task.getGuid()));
        incoming.setStatus(CMTask.STATUS_DONE);
        data.rewriteIncomingTasksFile();
        // 0 here and -1 in the expired case below are the two outcomes the tests tell apart.
        assertEquals(0, data.editTaskRequest(incoming));
        // A pause so the edit reaches the server before the owner syncs.
        settle(500);

        logIn(app, owner);
        sync(data);
        assertEquals(CMTask.STATUS_DONE, data.getTaskByGuid(false, task.getGuid()).getStatus());
        assertTrue(data.hasDoneTasks(bob.getGuid()));
    }

    @Test
    public void withTheSubscriptionOverNothingLeavesAndTheListSaysWhy() throws Exception {
        JSONObject account = register(app);
        CMData data = logIn(app, account);
        assertTrue(user().isSubscriptionExpired());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is reported as connected Wi-Fi, so whatever the list does next comes from
        // the subscription, not from being offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Activity list = startApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.text_choose_prising_plan).isShown());
        assertFalse(((SwipeRefreshLayout) list.findViewById(R.id.task_list_swipe_refresh_layout)).isRefreshing());

        // The nanoTime suffix makes an address no registered account can share.
        personWithEmail(data, "Bob", "bob" + System.nanoTime() + "@example.com");
        boolean[] saved = {false};
        CMTask task = new CMTask();
        data.saveTask(true, task, "Fix the roof", -1, -1, false, -1, "-1", "Bob", "", 1, 1, null,
                new ArrayList<CMFile>(), new ArrayList<CMFile>(), callback(saved), true);
        // With the subscription over, the callback has already run by the time saveTask returns.
        assertTrue("saved locally at once", saved[0]);
        assertEquals(-1, data.editTaskRequest(task));
        settle(300);

        // The server is read with the account's token, bypassing CMData, so only what truly
        // arrived is counted.
        JSONObject server = post(R.string.path_get_all_data, "", account.getString("token"));
        assertEquals(0, server.getJSONArray("todos").length());
        assertEquals(0, server.getJSONArray("persons").length());
        assertEquals("Fix the roof", data.getTaskByGuid(false, task.getGuid()).getText());
    }

    /**
     * The person is found again by name, so names must be unique within a test. The wait for a
     * server id is skipped when not all features are available, because no request is expected
     * then.
     */
    private CMPerson personWithEmail(CMData data, String name, String email) throws Exception {
        data.createPerson(name);
        final CMPerson person = data.getPersonByGuid(data.getGuidByPersonName(name));
        if (user().allFeaturesAvailable())
            waitUntil(() -> person.getId() != -1);
        JSONObject contact = new JSONObject().put("type", "email").put("contact", email).put("primary", 1);
        person.setContacts(new JSONArray().put(contact).toString());
        return person;
    }

    private void sync(final CMData data) throws Exception {
        final int[] code = {0};
        data.syncData(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is applied before the code is set, so once waitUntil sees a code the
                // local data is already updated.
                data.newSynchronizeData(new String(responseBody));
                code[0] = statusCode;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                code[0] = -1;
            }
        });
        // 0 means no answer yet; a failure becomes -1 and then fails the 200 check.
        waitUntil(() -> code[0] != 0);
        assertEquals(200, code[0]);
    }

    /**
     * Only success sets the flag; a failed save leaves it false, so the waitUntil on it never
     * ends.
     */
    private static CMData.OnTaskSavedInCMData callback(final boolean[] saved) {
        return new CMData.OnTaskSavedInCMData() {
            public void onTaskSavedSuccessfully(boolean sendingTask) {
                saved[0] = true;
            }

            public void onTaskSavedUnsuccessfully(boolean sendingTask) {
            }
        };
    }

    private JSONObject post(int path, String form, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(path)).openConnection();
        // setDoOutput(true) makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        if (token != null)
            c.setRequestProperty("X-Auth-token", token);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        // The \A delimiter makes Scanner read the whole body as one token; the reply's data object
        // is returned.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject("data");
    }
}
