/*
 * Uploads queued comments and history points to the server once a minute, and drops each one only
 * after the server confirms it. onCreate builds a Handler and a Runnable that reschedules itself.
 * onStartCommand sets the static working flag and starts the loop. Each tick calls sendMessages,
 * which posts comments one by one, and then sendHistory, which batches up to ten history points
 * into one request. The two response handlers remove the confirmed guids from the CMHistory maps
 * and rewrite the matching file, so anything not confirmed stays queued and is sent again on a
 * later tick.
 */
package services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import cylaro.CMComment;
import cylaro.CMHistoryPoint;

import com.loopj.android.http.AsyncHttpResponseHandler;

import data.CMData;
import data.CMHistory;
import data.User;

import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import other.RequestClient;
import other.RequestParamsCreator;

import ru.belmetro.ctrlmanager.R;

public class HistoryService extends Service{
    /**
     * Set to true when the service is started; it is public and static so other code can read it
     * without a reference to the service.
     */
    public static boolean working = false;
    Runnable runnable;
    Handler handler;
    @Override
    public void onCreate() {
        super.onCreate();

        // The no-argument Handler binds to the Looper of the thread running onCreate, so every
        // tick of the runnable runs on that thread.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
               // Syncing happens only while allFeaturesAvailable() returns true, and the loop
               // reschedules itself in both cases.
               if (User.getInstance(getApplicationContext()).allFeaturesAvailable()){
                   sendMessages();
                   sendHistory();
               }
                // 60000 ms is one minute.
                handler.postDelayed(this, 60000L);
            }
        };
    }

    private void sendMessages() {
        for (CMComment comment : CMHistory.getInstance(getApplicationContext())
                .getCommentMap().values()) {
            // A comment whose task is not in the task map (deleted, or of an account logged out
            // since) is skipped, as sendHistory skips such a point, and stays queued.
            if (CMData.getInstance(getApplicationContext()).getTaskMap()
                    .get(comment.getResourceGuid()) == null)
                continue;
            // A task id of -1 is not sent, so the comment stays in the comment map until its task
            // has another id.
            if (CMData.getInstance(getApplicationContext()).getTaskMap()
                    .get(comment.getResourceGuid()).getId() != -1){
                // created_at is sent in whole seconds: a creation time of 90500 ms becomes "90",
                // because the integer division drops the fraction.
                RequestClient client = new RequestClient(true,
                        getString(R.string.path_comments),
                        new RequestParamsCreator(
                        "text", comment.getText(),
                        "guid", comment.getGuid(),
                        "resource_id",
                        (CMData.getInstance(getApplicationContext()).getTaskMap()
                                .get(comment.getResourceGuid()).getId()) + "",
                        "created_at", comment.getDateOfCreate() / 1000 + ""
                ).getParams(), responseCommentsHandler, getApplicationContext());
                // Each comment is its own asynchronous POST. Removing it from the queue happens
                // later in responseCommentsHandler, keyed by the guid the server echoes back.
                client.post();
            }
        }
    }

    private void sendHistory() {
        Log.d("history appending", "sending " + CMHistory.getInstance(getApplicationContext())
                .getHistoryMap().size());
        // With an empty token no history is sent at all; the points wait until a token exists.
        if (!User.getInstance(getApplicationContext()).getToken().equals("")){
            int n = 0;
            JSONArray array = new JSONArray();
            for (CMHistoryPoint point : CMHistory.getInstance(getApplicationContext())
                    .getHistoryMap().values()) {
                // n counts only points actually put in the array, capping one request at ten. For
                // example, 25 sendable points go out as 10, 10 and 5 over three ticks if each
                // batch is confirmed.
                if (n >= 10)
                    break;
                // The resource type picks which CMData map turns the point's guid into a server
                // id. A guid missing from that map makes get return null, and getId then throws.
                // The catch below swallows this, so the point is skipped and stays queued.
                if (point.getResource().equals("todo")) {
                    try {
                        int resourceId = CMData.getInstance(getApplicationContext()).getTaskMap()
                                .get(point.getResourceGuid())
                                .getId();
                        if (resourceId != -1){
                            // JSONObject.put returns the object it was called on, so the point's
                            // data with resource_id added is what lands in the array.
                            array.put(point
                                    .getData()
                                    .put("resource_id", resourceId));
                            n++;
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else if (point.getResource().equals("person")) {
                    try {
                        int resourceId = CMData.getInstance(getApplicationContext()).getPersonMap()
                                .get(point.getResourceGuid())
                                .getId();
                        if (resourceId != -1){
                            array.put(point
                                    .getData()
                                    .put("resource_id", resourceId));
                            n++;
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else if (point.getResource().equals("project")) {
                    try {
                        int resourceId = CMData.getInstance(getApplicationContext()).getProjectMap()
                                .get(point.getResourceGuid())
                                .getId();
                        if (resourceId != -1){
                            array.put(point
                                    .getData()
                                    .put("resource_id", resourceId));
                            n++;
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            // No request is made when no point could be resolved to a real id.
            if (n > 0){
                // The whole batch travels as one form parameter "points", holding the array
                // serialized as a JSON string.
                RequestClient client = new RequestClient(true,
                        getString(R.string.path_history),
                        new RequestParamsCreator(
                                "points", array.toString()).getParams(),
                    responseHandler, getApplicationContext());
                client.post();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service can only be started.
        return null;
    }

    /**
     * Handles the replies to comment posts. Only a body code of 201 removes a comment, using
     * data.comment.guid from the reply. Any other code, a parse error or a transport failure
     * leaves the comment queued for the next tick.
     */
    AsyncHttpResponseHandler responseCommentsHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                JSONObject ans = new JSONObject(new String(responseBody));
                int code = ans.getInt("code");
                switch (code){
                    case 201:
                        String guid = ans.getJSONObject("data").getJSONObject("comment")
                                .getString("guid");
                        CMHistory.getInstance(getApplicationContext()).getCommentMap().remove(guid);
                        // The comment file is rewritten right after the removal, so the persisted
                        // queue matches the map.
                        CMHistory.getInstance(getApplicationContext()).rewriteCommentFile();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);
        }
    };

    /**
     * Handles the replies to history batches. On body code 200 or 201, each key of
     * data.history.success is the guid of an accepted point and is removed from the history map.
     * Points not listed there stay queued and are resent later.
     */
    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                JSONObject ans = new JSONObject(new String(responseBody));
                int code = ans.getInt("code");
                switch (code){
                    case 201:
                    case 200:
                        JSONObject success = ans.getJSONObject("data").getJSONObject("history")
                                .getJSONObject("success");
                        Iterator<String> iter = success.keys();
                        while (iter.hasNext()) {
                            String guid = String.valueOf(iter.next());
                            CMHistory.getInstance(getApplicationContext()).getHistoryMap()
                                    .remove(guid);
                        }
                        // The history file is rewritten once, after all removals, rather than once
                        // per guid.
                        CMHistory.getInstance(getApplicationContext()).rewriteHistoryFile();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        working = true;
        // post runs the first tick on the next pass of the Looper; the runnable then keeps
        // rescheduling itself.
        handler.post(runnable);
        return super.onStartCommand(intent, flags, startId);
    }
}
