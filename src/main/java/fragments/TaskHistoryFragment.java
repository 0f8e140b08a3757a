/*
 * Shows a task's change history and comments as one time-ordered list in a RecyclerView, and lets
 * the user add a comment. onViewCreated first shows comments still queued in CMHistory, then
 * issues GET requests for history and comments. Each response appends parsed objects to
 * historyPointsArray, and updateHistoryList turns that list into view entities. It filters, sorts,
 * groups by time, splits by resource, drops superseded or repeated points, and maps what remains
 * to typed entities. updateAdapter then installs a new adapter. A posted comment is shown and
 * queued at once, and leaves the queue when the server answers with code 201.
 */
package fragments;

import adapters.RecyclerViewHistoryAdapter;

import analytics.Analytics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cylaro.CMComment;
import cylaro.CMHistoryObject;
import cylaro.CMHistoryPoint;
import cylaro.CMTask;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import data.CMData;
import data.CMHistory;
import data.Fonts;
import data.User;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import other.Functions;
import other.RequestClient;
import other.RequestParamsCreator;
import other.ToastShower;

import ru.belmetro.ctrlmanager.R;

public class TaskHistoryFragment extends Fragment {

    /**
     * Set in onAttach; used as the Context for singletons, strings, toasts and requests, so
     * onAttach must run before any of them.
     */
    Activity activity;

    /**
     * Adjacent comments less than 59 000 ms apart are merged into one group in
     * groupAndCleanPointsArray.
     */
    static final int COMMENTS_FILTER_TIME_MILLISEC = 59 * 1000;
    /**
     * Adjacent history points less than 59 000 ms apart, with the same action and a compatible
     * user, are merged into one group.
     */
    static final int HISTORY_FILTER_TIME_MILLISEC = 59 * 1000;

    private RecyclerView recyclerView;
    private CMData cmData;
    private User user;
    private EditText editTV;
    private TextView addBtn, okBtn;
    private ProgressBar loadIndicator;
    /**
     * Counts finished load requests (success or failure); checkLoadIndicator hides the progress
     * bar when it reaches 2.
     */
    private int loadIndicatorCounter = 0;

    /**
     * Created in onViewCreated, before any createUrlAndRequest call, because that method hands
     * these handlers to RequestClient.
     */
    private AsyncHttpResponseHandler mResponseHistoryHandler, mResponseCommentsHandler;

    /**
     * Not assigned in this class; onViewCreated and the OK click read them, so they must already
     * hold the task's values by then.
     */
    public String taskParentGuid, taskGuid;
    public int taskId;

    /**
     * Replaced by a fresh list on every updateHistoryList; updateAdapter must follow, or the
     * RecyclerView keeps showing the old list.
     */
    private ArrayList<CMViewBaseEntity> arraylistForAdapter;
    /**
     * Mixed list of CMHistoryPoint and CMComment objects, held raw so the whole display can be
     * rebuilt from scratch after every response or new comment.
     */
    ArrayList<CMHistoryObject> historyPointsArray;

    /**
     * Common base of the rows handed to RecyclerViewHistoryAdapter; comment rows set pointDate,
     * while history rows keep their date under "pointDate" in pointMap.
     */
    public class CMViewBaseEntity {
        public long pointDate;
    }

    /**
     * Row kinds for history entries, chosen in updateHistoryList, entityFromHistoryPoint and
     * entitiesFromArray from the field, action and old/new values of the points.
     */
    public enum HistoryViewEntityType {
        CREATE, CREATE_WITH_ASSIGN, ASSIGN, CHANGE, CHANGE_WITH_RETURN, DONE_BY_PERSON, UNDONE_BY_PERSON, REJECTED_BY_PERSON, RETURNED_BY_AUTHOR, DONE, UNDONE, CONFIRMED
    }

    /**
     * pointMap holds "pointDate" and, for creation or assignment, "assigned_to" taken from
     * getService1(); descrValues holds HistoryViewDescriptionEntity items and may stay null when a
     * single point has no description.
     */
    public class CMHistoryViewEntity extends CMViewBaseEntity {
        public HistoryViewEntityType type;
        public HashMap pointMap;
        public ArrayList descrValues;
    }

    /**
     * dateStr is filled only for the first comment of a time group; later comments in that group
     * carry null so one timestamp covers the burst.
     */
    public class CMCommentViewEntity extends CMViewBaseEntity {
        public String dateStr;
        public String text;
        public String commentGuid;
    }

    /**
     * One title/value line under a history row, built by descriptionElementFromPoint for deadline
     * and personname points.
     */
    public class HistoryViewDescriptionEntity {
        public String title;
        public String elementValue;
    }

    @Override
    public void onAttach(Activity attachedActivity) {
        // The CMData and User singletons are taken here, before onCreateView, because the click
        // handler and grouping code read them later.
        super.onAttach(attachedActivity);
        activity = attachedActivity;
        cmData = CMData.getInstance(activity);
        user = User.getInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Report screen opening to analytics
        ((Analytics) getActivity().getApplication()).sendTrackEvent("HistoryScreen");

        // Views are looked up in initViews right after inflation, so the fields they fill are
        // ready by the time onViewCreated starts the requests.
        View rootView = inflater.inflate(R.layout.fragment_task_history, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Holds the raw CMHistoryPoint and CMComment objects from every response, plus comments
        // typed here and those still queued in CMHistory. Responses only append to it.
        historyPointsArray = new ArrayList<>();
        // Handler for history responses; the indicator counter is bumped before parsing, so a
        // parse error still counts the request as finished.
        mResponseHistoryHandler = new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                checkLoadIndicator();
                onSuccessReceiveJSONData(0, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // A failed load shows a toast and still counts toward the two completions that
                // hide the progress bar.
                ToastShower.show(activity, "Невозможно загрузить историю.", Toast.LENGTH_LONG);
                checkLoadIndicator();
            }
        };
        // Handler for comment responses; it mirrors the history handler but passes type 1 so the
        // "comments" array is parsed into CMComment objects.
        mResponseCommentsHandler = new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                checkLoadIndicator();
                onSuccessReceiveJSONData(1, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                ToastShower.show(activity, "Невозможно загрузить историю", Toast.LENGTH_LONG);
                checkLoadIndicator();
            }
        };

        // A parent guid that is non-null, non-empty and not "-1" marks a task with a parent
        // (series); the parent's history is then loaded as well.
        if (taskParentGuid != null && !"".equals(taskParentGuid) && !"-1".equals(taskParentGuid)){
            CMTask taskInHashMap = cmData.getTaskByGuid(false, taskGuid);
            CMTask parentTask = cmData.getTaskByGuid(false, taskParentGuid);
            // When the task itself is not in cmData, both history and comments come from the
            // parent's id; e.g. parent id 42 gives history/42 and comments/42.
            if (taskInHashMap == null){
                fillWithLocalData();
                createUrlAndRequest(0, parentTask.getId());
                createUrlAndRequest(1, parentTask.getId());
            } else {
                // Known task: its own history, the parent's history and the task's comments are
                // requested, three requests in all, and the indicator hides after the first two
                // finish.
                fillWithLocalData();
                createUrlAndRequest(0, taskId);
                createUrlAndRequest(0, parentTask.getId());
                createUrlAndRequest(1, taskId);
            }
        } else {
            // Without a parent, only the task's own history and comments are loaded; local
            // comments are shown first so they appear before the network answers.
            fillWithLocalData();
            createUrlAndRequest(0, taskId);
            createUrlAndRequest(1, taskId);
        }
    }

    /**
     * Applies the regular font to the buttons and edit field and shares one click listener among
     * the three views; clicks on the edit field fall to the listener's default branch and do
     * nothing.
     */
    private void initViews(View view){
        Typeface font = Fonts.getInstance(activity).getRegularFont();

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Starts empty so updateAdapter has a list even before the first rebuild.
        arraylistForAdapter = new ArrayList<>();

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        addBtn = (TextView) view.findViewById(R.id.history_add_tv);
        addBtn.setTypeface(font);
        addBtn.setOnClickListener(buttonPressedListener);
        okBtn = (TextView) view.findViewById(R.id.history_ok_tv);
        okBtn.setTypeface(font);
        okBtn.setOnClickListener(buttonPressedListener);
        editTV = (EditText) view.findViewById(R.id.editText);
        editTV.setTypeface(font);
        editTV.setOnClickListener(buttonPressedListener);

        loadIndicator = (ProgressBar) view.findViewById(R.id.load_indicator);
    }

    /**
     * Called once per finished request; with three requests in flight, the bar is hidden after the
     * second and the third only raises the counter to 3.
     */
    private void checkLoadIndicator(){
        loadIndicatorCounter++;
        if (loadIndicatorCounter == 2) {
            loadIndicator.setVisibility(View.GONE);
        }
    }

    private void fillWithLocalData(){
        // Comments of this task still queued in CMHistory (not yet confirmed by the server).
        for (CMComment comment : CMHistory.getInstance(activity).getCommentMap().values()) {
            // Only queued comments whose resource guid equals this task's guid are added; comments
            // of the parent are not taken from the queue.
            if (comment.getResourceGuid().equals(taskGuid)) {
                historyPointsArray.add(comment);
            }
        }
        // Rebuilding right away shows queued comments while the network requests are still
        // pending.
        updateHistoryList();
        updateAdapter();
    }

    /**
     * type 0 requests the task history, type 1 its comments; id is the server id, and an id of 0
     * or less means the task has none, so no request is sent.
     */
    private void createUrlAndRequest(int type, int id){
        if (id > 0) {
            String server = getString(R.string.path_server);
            String url = "";
            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler();
            switch (type) {
                case 0:
                    url = server + "history/" + id + "?resource=todo";
                    responseHandler = mResponseHistoryHandler;
                    break;
                case 1:
                    url = server + "comments/" + id;
                    responseHandler = mResponseCommentsHandler;
                    break;
                // Only 0 and 1 are passed in this class; any other value would send a request to
                // an empty path with a handler that does nothing.
                default:
                    break;
            }
            RequestClient requestClient = new RequestClient(true, url, new RequestParams(), responseHandler, activity);
            requestClient.get();
        } else {
            // With no server id the bar is hidden directly rather than through the counter, since
            // no response will arrive for this request.
            loadIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Expects a body of the form {"data": {"history": [...]}} for type 0 or {"data": {"comments":
     * [...]}} for type 1, and appends one object per array element to historyPointsArray.
     */
    private void onSuccessReceiveJSONData(int typeOfData, byte[] responseBody){
        try {
            // The whole body is decoded with the platform default charset by new String(byte[]).
            JSONObject data = new JSONObject(new String(responseBody)).getJSONObject("data");
            JSONArray pointsJSONArray;

            switch (typeOfData) {
                case 0:
                    pointsJSONArray = data.getJSONArray("history");
                    for (int i = 0; i < pointsJSONArray.length(); i++) {
                        historyPointsArray.add(new CMHistoryPoint(pointsJSONArray.getJSONObject(i)));
                    }
                    break;
                case 1:
                    pointsJSONArray = data.getJSONArray("comments");
                    for (int i = 0; i < pointsJSONArray.length(); i++) {
                        historyPointsArray.add(new CMComment(pointsJSONArray.getJSONObject(i)));
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            Log.i("MY", "--------------------- JSON exception ---------------------" + historyPointsArray.size());
            e.printStackTrace();
        }
        // The rebuild runs even after a parse error, so whatever was parsed so far still reaches
        // the screen.
        updateHistoryList();
        updateAdapter();
    }

    /**
     * Rebuilds arraylistForAdapter from historyPointsArray: prefilter, sort by creation date,
     * group and clean, then turn the first entry into a creation row when possible and each later
     * entry into one or more rows.
     */
    private void updateHistoryList(){
        ArrayList filteredPointsArray = prefilterHistoryPointsArray(historyPointsArray);

        // Grouping compares neighbours only, so it relies on this sort; the code after it treats
        // index 0 as the task's creation.
        Collections.sort(filteredPointsArray, new CMHistoryObject.DateOfCreateComparator());

        ArrayList resArray = groupAndCleanPointsArray(filteredPointsArray);
        ArrayList<CMViewBaseEntity> toShowEntities = new ArrayList<>();

        int startI = 0;
        // Entries in resArray are either single CMHistoryPoint/CMComment objects or lists of at
        // least two of the same kind, since cleanResArr collapses single-item lists and drops
        // empty ones.
        if (resArray.size() > 0) {

            // A leading group whose first point has action "create" becomes one creation row,
            // CREATE_WITH_ASSIGN if the group holds a status point and CREATE otherwise.
            if (resArray.get(0) instanceof ArrayList) {
                if (((ArrayList) resArray.get(0)).get(0) instanceof CMHistoryPoint
                        && "create".equals(((CMHistoryPoint)((ArrayList) resArray.get(0)).get(0)).getAction())) {
                    ArrayList<CMHistoryPoint> curArr = (ArrayList<CMHistoryPoint>) resArray.get(0);
                    CMHistoryViewEntity startEntity = new CMHistoryViewEntity();
                    CMHistoryPoint statusPoint = null;
                    for (CMHistoryPoint hp : curArr) {
                        if ("status".equals(hp.getField())) {
                            statusPoint = hp;
                            break;
                        }
                    }
                    HashMap<String, Serializable> map = new HashMap<>();
                    // With a status point the row is dated at that point; without one it is dated
                    // at the group's first point.
                    if (statusPoint != null) {

                        startEntity.type = HistoryViewEntityType.CREATE_WITH_ASSIGN;
                        map.put("pointDate", statusPoint.getDateOfCreate());
                    } else {
                        startEntity.type = HistoryViewEntityType.CREATE;
                        map.put("pointDate", curArr.get(0).getDateOfCreate());
                    }
                    // "assigned_to" is added only for a non-empty getService1() of the status
                    // point.
                    if (statusPoint != null && statusPoint.getService1() != null && statusPoint.getService1().length() > 0) {
                        map.put("assigned_to", statusPoint.getService1());
                    }
                    startEntity.pointMap = map;

                    ArrayList<HistoryViewDescriptionEntity> elementDescrArr = new ArrayList<>();
                    // Deadline and personname values of the creation are listed only when the same
                    // field shows up again in a later entry (isCreateHistoryPoint). E.g. a
                    // deadline set at creation and changed later shows its first value here.
                    for (CMHistoryPoint hp : curArr) {
                        if (isShowHistoryPointDescriptionWithFieldType(hp.getField())) {
                            if (isCreateHistoryPoint(hp, resArray)) {
                                HistoryViewDescriptionEntity element = descriptionElementFromPoint(hp);
                                if (element != null) {
                                    elementDescrArr.add(element);
                                }
                            }
                        }
                    }
                    startEntity.descrValues = elementDescrArr;
                    toShowEntities.add(startEntity);
                    startI = 1; // next interval
                }
            } else if (resArray.get(0) instanceof CMHistoryPoint){
                CMHistoryPoint curHP = (CMHistoryPoint) resArray.get(0);
                if ("create".equals(curHP.getAction())) {
                    CMHistoryViewEntity startEntity = new CMHistoryViewEntity();
                    if ("status".equals(curHP.getField())){
                        startEntity.type = HistoryViewEntityType.CREATE_WITH_ASSIGN;
                    } else {
                        startEntity.type = HistoryViewEntityType.CREATE;
                    }
                    HashMap<String, Serializable> map = new HashMap<>();
                    map.put("pointDate", curHP.getDateOfCreate());
                    // For a status point "assigned_to" is put even when getService1() is null; for
                    // other fields it is put when getService1() is non-null, even if empty.
                    if ("status".equals(curHP.getField())){
                        map.put("assigned_to", curHP.getService1());
                    } else if (curHP.getService1() != null) {
                        map.put("assigned_to", curHP.getService1());
                    }
                    startEntity.pointMap = map;
                    if (isShowHistoryPointDescriptionWithFieldType(curHP.getField())) {
                        if (isCreateHistoryPoint(curHP, resArray)) {
                            HistoryViewDescriptionEntity element = descriptionElementFromPoint(curHP);
                            if (element != null) {
                                ArrayList<HistoryViewDescriptionEntity> elementDescr = new ArrayList<>();
                                elementDescr.add(element);
                                startEntity.descrValues = elementDescr;
                            }
                        }
                    }
                    toShowEntities.add(startEntity);
                    // The creation row has been emitted, so the loop below starts after it; if
                    // index 0 was not a creation, startI stays 0 and it is rendered like any other
                    // entry.
                    startI = 1; // next interval
                }
            }

            // Groups of points may become several rows through entitiesFromArray, groups of
            // comments become one row per comment, and single items become one row; null results
            // are skipped.
            for (int i = startI; i < resArray.size(); i++) {

                if (resArray.get(i) instanceof ArrayList){
                    if (((ArrayList)resArray.get(i)).get(0) instanceof CMHistoryPoint) {
                        ArrayList<CMHistoryPoint> curArr = (ArrayList<CMHistoryPoint>) resArray.get(i);
                        ArrayList<CMHistoryViewEntity> nEntities = entitiesFromArray(curArr);
                        if (nEntities != null) {
                            toShowEntities.addAll(nEntities);
                        }
                    } else if (((ArrayList)resArray.get(i)).get(0) instanceof CMComment) {
                        ArrayList<CMComment> curArr = (ArrayList<CMComment>) resArray.get(i);
                        ArrayList<CMCommentViewEntity> nEntities = commentEntitiesFromArray(curArr);
                        if (nEntities != null) {
                            toShowEntities.addAll(nEntities);
                        }
                    }
                } else if (resArray.get(i) instanceof CMHistoryPoint){
                    CMHistoryPoint curHP = (CMHistoryPoint) resArray.get(i);
                    CMHistoryViewEntity nEntity = entityFromHistoryPoint(curHP);
                    if (nEntity != null) {
                        toShowEntities.add(nEntity);
                    }
                } else if (resArray.get(i) instanceof CMComment){
                    CMComment curComment = (CMComment) resArray.get(i);
                    CMCommentViewEntity nEntity = commentEntityFromComment(curComment);
                    if (nEntity != null) {
                        toShowEntities.add(nEntity);
                    }
                }

            }
        }

        // Only the reference is swapped; the adapter keeps the old list until updateAdapter
        // creates a new one.
        arraylistForAdapter = toShowEntities;
    }

    private void updateAdapter(){
        // create and set adapter
        RecyclerViewHistoryAdapter adapter = new RecyclerViewHistoryAdapter(arraylistForAdapter, activity);
        recyclerView.setAdapter(adapter);

    }

    private ArrayList prefilterHistoryPointsArray(ArrayList list){
        ArrayList resultArray = new ArrayList<>();
        for (int i = 0; i < list.size(); i++){
            if (list.get(i) instanceof CMHistoryPoint){
                CMHistoryPoint hp = (CMHistoryPoint) list.get(i);
                if ("todo".equals(hp.getResource()) && (isShowHistoryPointFieldType(hp.getField()) || "create".equals(hp.getAction()))){
                    if ("status".equals(hp.getField())){
                        int oldV = hp.getIntOldValue();
                        int newV = hp.getIntNewValue();
                        // && binds tighter than ||, so the test reads: new 7, or new 6, or (old 7
                        // and new > 2), or (new 1 and old 0, 6 or 7). E.g. 0→1 and 7→3 pass, 2→3
                        // and 7→2 are dropped.
                        if (newV == 7 || newV == 6 || oldV == 7 && newV > 2 || newV == 1 && (oldV == 0 || oldV == 6 || oldV == 7)) {
                            resultArray.add(hp);
                        }
                    } else {
                        resultArray.add(hp);
                    }
                }
            } else {
                resultArray.add(list.get(i));
            }
        }
        return resultArray;
    }

    /**
     * Fields that can appear in the list at all; a null field would throw NullPointerException,
     * because Java's switch on a String dereferences it.
     */
    private boolean isShowHistoryPointFieldType(String field){
        boolean result;
        switch (field) {
            case "deadline":
            case "personname":
            case "done":
            case "status":
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Subset of fields rendered as description lines (deadline, personname); done and status
     * points are instead "key" points that decide a row's type.
     */
    private boolean isShowHistoryPointDescriptionWithFieldType(String field){
        boolean result;
        switch (field) {
            case "deadline":
            case "personname":
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * True when the field of hp reappears in a single history point or a history group at index 1
     * or later of resArr; comment groups are skipped, and a resArr shorter than 2 gives false.
     */
    private boolean isCreateHistoryPoint(CMHistoryPoint hp, ArrayList resArr){
        boolean result = false;
        if (hp != null && resArr != null && resArr.size() >= 2){
            for (int i = 1; i < resArr.size(); i++){
                if (resArr.get(i) instanceof ArrayList){
                    if (((ArrayList)resArr.get(i)).get(0) instanceof CMHistoryPoint) {
                        ArrayList<CMHistoryPoint> curArr = (ArrayList<CMHistoryPoint>) resArr.get(i);
                        for (CMHistoryPoint p : curArr) {
                            // Any point in a later group with the same field is enough; e.g. a
                            // create group with a personname and a later personname change makes
                            // the creation's personname visible.
                            if (hp.getField().equals(p.getField())) {
                                return true;
                            }
                        }
                    }
                } else if (resArr.get(i) instanceof CMHistoryPoint){
                    CMHistoryPoint entryPoint = (CMHistoryPoint) resArr.get(i);
                    if (hp.getField().equals(entryPoint.getField())) {
                        return true;
                    }
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns null for fields other than deadline and personname, which callers use to tell that a
     * point adds no description line.
     */
    private HistoryViewDescriptionEntity descriptionElementFromPoint(CMHistoryPoint hp){
        HistoryViewDescriptionEntity resultElement = null;
        if (isShowHistoryPointDescriptionWithFieldType(hp.getField())) {
            switch (hp.getField()) {
                case "deadline":
                    resultElement = new HistoryViewDescriptionEntity();
                    resultElement.title = getString(R.string.due_date) + ":";
                    // A deadline is shown only when the new value is non-empty and positive;
                    // anything else reads as no due date. The value is in seconds, getGmt() in
                    // milliseconds: it is subtracted from the value in milliseconds.
                    if (hp.getNewValue() != null && hp.getNewValue().length() > 0 && hp.getIntNewValue() > 0) {
                        // E.g. a new value of "86400" with getGmt() 10 800 000 gives 86 400 000 −
                        // 10 800 000 = 75 600 000 ms, formatted by historyDeadlineDateString.
                        resultElement.elementValue = historyDeadlineDateString(hp.getLongNewValue() * 1000 - hp.getGmt());
                    } else {
                        resultElement.elementValue = getString(R.string.no_due_date);
                    }
                    break;
                case "personname":
                    resultElement = new HistoryViewDescriptionEntity();
                    if (hp.getNewValue() != null && hp.getNewValue().length() > 0) {
                        resultElement.title = getString(R.string.history_responsible) + ":";
                        resultElement.elementValue = hp.getNewValue();
                    } else {
                        resultElement.title = getString(R.string.history_responsible);
                        resultElement.elementValue = "";
                    }
                    break;
            }
        }
        return resultElement;
    }

    /**
     * Turns the sorted mixed list into display entries. It groups neighbours by time, splits point
     * groups by resource and removes points superseded later in their group. It also drops status
     * points that repeat the previous status value, then collapses groups. A null input yields an
     * empty list, and a list of fewer than two items is returned unchanged.
     */
    private ArrayList groupAndCleanPointsArray(ArrayList allArr){

        if (allArr == null){
            allArr = new ArrayList();
        } else if (allArr.size() >= 2) {
            ArrayList resArr = new ArrayList();
            int currentUserId;
            // Without a token the current user id is 0, so a user id of 0 on one point then pairs
            // only with another 0.
            if (user.hasToken()) {
              currentUserId = user.getId();
            } else {
                currentUserId = 0;
            }

            // group points with same date of create (< 59 sec) && that have the same action && who can change
            ArrayList curArr = null;
            // Only neighbours are compared, so a group can span more than 59 s: points at 0 s, 50
            // s and 100 s form one group, while a gap of 60 s closes it.
            for (int i = 1; i < allArr.size(); i++) {
                if (allArr.get(i-1) instanceof CMHistoryPoint && allArr.get(i) instanceof CMHistoryPoint){ // history points case
                    CMHistoryPoint prevPoint = (CMHistoryPoint) allArr.get(i - 1);
                    CMHistoryPoint curPoint = (CMHistoryPoint) allArr.get(i);

                    // The user test also pairs a point with user id 0 and one by the current user,
                    // in either order; otherwise the two user ids must be equal.
                    if (Math.abs(prevPoint.getDateOfCreate() - curPoint.getDateOfCreate()) < HISTORY_FILTER_TIME_MILLISEC && prevPoint.getAction().equals(curPoint.getAction()) && (prevPoint.getUserId() == curPoint.getUserId() || (prevPoint.getUserId() == 0 && curPoint.getUserId() == currentUserId) || (prevPoint.getUserId() == currentUserId && curPoint.getUserId() == 0))) {
                        if (curArr != null) {
                            curArr.add(curPoint);
                        } else {
                            curArr = new ArrayList();
                            curArr.add(prevPoint);
                            curArr.add(curPoint);
                        }
                    } else if (curArr != null){ // add array to result array
                        resArr.add(curArr);
                        curArr = null;
                    } else {
                        resArr.add(allArr.get(i-1));
                    }

                } else if (allArr.get(i-1) instanceof CMComment && allArr.get(i) instanceof CMComment){ // comments case
                    CMComment prevComment = (CMComment) allArr.get(i - 1);
                    CMComment curComment = (CMComment) allArr.get(i);

                    if (Math.abs(prevComment.getDateOfCreate() - curComment.getDateOfCreate()) < COMMENTS_FILTER_TIME_MILLISEC) {
                        if (curArr != null) {
                            curArr.add(curComment);
                        } else {
                            curArr = new ArrayList();
                            curArr.add(prevComment);
                            curArr.add(curComment);
                        }
                    } else if (curArr != null){ // add array to result array
                        resArr.add(curArr);
                        curArr = null;
                    } else {
                        resArr.add(allArr.get(i-1));
                    }

                } else if (curArr != null){ // add array to result array
                    resArr.add(curArr);
                    curArr = null;
                } else {
                    resArr.add(allArr.get(i-1));
                }
            }
            // The last item is either inside the still-open group or emitted alone here, so no
            // item is lost at the end of the list.
            if (curArr != null){
                resArr.add(curArr);
            } else {
                resArr.add(allArr.get(allArr.size()-1));
            }

            // A point group may mix points of the task and of its parent; when it refers to more
            // than one resource it is split into one entry per resource, ordered by each
            // resource's earliest point.
            for (int i = 0; i < resArr.size(); i++){
                if (resArr.get(i) instanceof ArrayList){
                    if (((ArrayList)resArr.get(i)).get(0) instanceof CMHistoryPoint) {
                        ArrayList<CMHistoryPoint> pointsOfGroup = (ArrayList<CMHistoryPoint>) resArr.get(i);
                        HashMap<Object, Long> guidsDict = new HashMap<>();

                        for (CMHistoryPoint hp : pointsOfGroup) {
                            // Keys are the server resource id when positive, else the resource
                            // guid; the value kept is the earliest getDateOfCreate() seen for that
                            // key.
                            if (hp.getResourceId() > 0) {
                                if (guidsDict.get(hp.getResourceId()) != null) {
                                    if (guidsDict.get(hp.getResourceId()) - hp.getDateOfCreate() > 0) {
                                        guidsDict.put(hp.getResourceId(), hp.getDateOfCreate());
                                    }
                                } else {
                                    guidsDict.put(hp.getResourceId(), hp.getDateOfCreate());
                                }
                            } else if (hp.getResourceGuid() != null && (cmData.getTaskMap().containsKey(hp.getResourceGuid()) || cmData.getIncomingTaskMap().containsKey(hp.getResourceGuid()))) {
                                int serverId;
                                if (cmData.getTaskMap().containsKey(hp.getResourceGuid())) {
                                    serverId = cmData.getTaskMap().get(hp.getResourceGuid()).getId();
                                } else {
                                    serverId = cmData.getIncomingTaskMap().get(hp.getResourceGuid()).getId();
                                }
                                if (serverId > 0){
                                    hp.setResourceId(serverId);
                                    if (guidsDict.get(hp.getResourceId()) != null) {
                                        if (guidsDict.get(hp.getResourceId()) - hp.getDateOfCreate() > 0) {
                                            guidsDict.put(hp.getResourceId(), hp.getDateOfCreate());
                                        }
                                    } else {
                                        guidsDict.put(hp.getResourceId(), hp.getDateOfCreate());
                                    }
                                } else if (guidsDict.get(hp.getResourceGuid()) != null) {
                                    if (guidsDict.get(hp.getResourceGuid()) - hp.getDateOfCreate() > 0) {
                                        guidsDict.put(hp.getResourceGuid(), hp.getDateOfCreate());
                                    }
                                } else {
                                    guidsDict.put(hp.getResourceGuid(), hp.getDateOfCreate());
                                }
                            } else if (hp.getResourceGuid() != null) {
                                if (guidsDict.get(hp.getResourceGuid()) != null) {
                                    if (guidsDict.get(hp.getResourceGuid()) - hp.getDateOfCreate() > 0) {
                                        guidsDict.put(hp.getResourceGuid(), hp.getDateOfCreate());
                                    }
                                } else {
                                    guidsDict.put(hp.getResourceGuid(), hp.getDateOfCreate());
                                }
                            }
                        }

                        // With a single resource key the group stays as it is.
                        if (guidsDict.size() > 1){

                            ArrayList sortedDates = new ArrayList(guidsDict.values());
                            Collections.sort(sortedDates, new Comparator() {
                                public int compare(Object lhs, Object rhs) {
                                    return (int)((Long)lhs - (Long)rhs);
                                }
                            });

                            ArrayList sortedGUIDs = new ArrayList(guidsDict.size());
                            Set allKeys = guidsDict.keySet();
                            for (int k = 0; k < sortedDates.size(); k++){
                                long curDate = (Long)sortedDates.get(k);
                                // keySet() is a view of guidsDict, so iterator.remove() deletes
                                // the key from the map; a key is thus matched once, and two
                                // resources whose earliest dates fall in the same second each get
                                // their own slot.
                                for (Iterator iterator = allKeys.iterator(); iterator.hasNext();) {
                                    Object key = iterator.next();
                                    // Dates are compared in whole seconds; e.g. 125 400 and 125
                                    // 900 ms both give 125.
                                    if (guidsDict.get(key)/1000 - curDate/1000 == 0) {
                                        sortedGUIDs.add(key);
                                        iterator.remove();
                                        break;
                                    }
                                }
                            }

                            ArrayList partArrays = new ArrayList();
                            for (int k = 0; k < sortedGUIDs.size(); k++){

                                String curGuid = null;
                                long curServerId = 0;
                                // A key is either a guid String or a Long id; the matching points
                                // of the group are gathered for it below.
                                if (sortedGUIDs.get(k) instanceof String) {
                                    curGuid = (String)sortedGUIDs.get(k);
                                } else if (sortedGUIDs.get(k) instanceof Long){
                                    curServerId = (Long)sortedGUIDs.get(k);
                                }

                                ArrayList partArr = new ArrayList();
                                for (int kk = 0; kk < pointsOfGroup.size(); kk++){
                                    CMHistoryPoint chp = pointsOfGroup.get(kk);
                                    if (curGuid != null && chp.getResourceGuid() != null) {
                                        if (curGuid.equals(chp.getResourceGuid())) {
                                            partArr.add(chp);
                                        }
                                    } else if (curServerId > 0){
                                        if (curServerId == chp.getResourceId()) {
                                            partArr.add(chp);
                                        }
                                    }
                                }
                                // A part with one point is stored bare and a larger part as a
                                // list, keeping the rule that lists hold at least two items; an
                                // empty part is skipped.
                                if (partArr.size() == 1){
                                    partArrays.add(partArr.get(0));
                                } else if (partArr.size() > 1) {
                                    partArrays.add(partArr);
                                }
                            }

                            // Replace result array element with new elements from splitted pointsOfGroup
                            for (int j = 0; j < partArrays.size(); j++){
                                // The first part takes the group's place and later parts are
                                // inserted just after it; the outer loop then visits the inserted
                                // parts, which hold one resource each and are not split again.
                                if (j == 0){
                                    resArr.set(i, partArrays.get(j));
                                } else if (i+j <= resArr.size() - 1) {
                                    resArr.add(i+j, partArrays.get(j));
                                } else {
                                    resArr.add(partArrays.get(j));
                                }
                            }
                        }
                    }
                }
            }


            // clean points by field (all groups in the arrays considered)
            for (int i = 0; i < resArr.size(); i++){
                // Within a point group, a point is dropped when a later point in the same group
                // has the same field and either the same user id or a user id of 0 or less, so the
                // last value of a field wins. E.g. two deadline edits by one user in a group leave
                // only the second.
                if (resArr.get(i) instanceof ArrayList) {
                    if (((ArrayList)resArr.get(i)).get(0) instanceof CMHistoryPoint) {
                        ArrayList objectsToRemove = new ArrayList();
                        for (int j = 0; j < ((ArrayList) resArr.get(i)).size(); j++) {
                            CMHistoryPoint curPoint = (CMHistoryPoint) ((ArrayList) resArr.get(i)).get(j);
                            for (int k = j + 1; k < ((ArrayList) resArr.get(i)).size(); k++) {
                                if (((CMHistoryPoint) ((ArrayList) resArr.get(i)).get(k)).getField().equals(curPoint.getField())) {
                                    if (((CMHistoryPoint) ((ArrayList) resArr.get(i)).get(k)).getUserId() == curPoint.getUserId() || ((CMHistoryPoint) ((ArrayList) resArr.get(i)).get(k)).getUserId() <= 0) {
                                        objectsToRemove.add(curPoint);
                                        break;
                                    }
                                }
                            }
                        }
                        for (Object objectToRemove : objectsToRemove) {
                            ((ArrayList) resArr.get(i)).remove(objectToRemove);
                        }
                    }
                }
            }
            // Groups reduced to one point become that point and emptied groups disappear before
            // the status check reads resArr.
            cleanResArr(resArr);

            // The check if the status history point is redundant
            ArrayList bigPointsToRemove = new ArrayList();
            // Index 0 is not checked, so a leading creation keeps its status point. For each later
            // status point, the nearest earlier entry holding a status point is found; when both
            // new values are null or equal, the later point adds nothing and is dropped.
            for (int i = 1; i < resArr.size(); i++){
                if (resArr.get(i) instanceof ArrayList){
                    if (((ArrayList)resArr.get(i)).get(0) instanceof CMHistoryPoint) {
                        ArrayList pointsToRemove = new ArrayList();
                        for (int j = 0; j < ((ArrayList) resArr.get(i)).size(); j++) {
                            CMHistoryPoint curPoint = (CMHistoryPoint) ((ArrayList) resArr.get(i)).get(j);

                            if ("status".equals(curPoint.getField())) {
                                boolean isSameFound = false;
                                for (int m = i - 1; m >= 0; m--) {
                                    if (resArr.get(m) instanceof ArrayList && ((ArrayList) resArr.get(m)).size() > 0) {
                                        if (((ArrayList) resArr.get(m)).get(0) instanceof CMHistoryPoint) {
                                            for (int n = 0; n < ((ArrayList) resArr.get(m)).size(); n++) {
                                                if (((CMHistoryPoint) ((ArrayList) resArr.get(m)).get(n)).getField().equals(curPoint.getField())) {
                                                    isSameFound = true;
                                                    String curPointNString = curPoint.getNewValue();
                                                    String prevPointNString = ((CMHistoryPoint) ((ArrayList) resArr.get(m)).get(n)).getNewValue();

                                                    if (( prevPointNString == null && curPointNString == null) || (prevPointNString != null && curPointNString != null && prevPointNString.equals(curPointNString))) {
                                                        // Points inside a group are collected and removed
                                                        // from that group after its scan, so indices into
                                                        // the group stay valid while it is read.
                                                        pointsToRemove.add(((ArrayList) resArr.get(i)).get(j));
                                                    }
                                                    // Setting m to -1 before break also ends the
                                                    // backward scan once the nearest earlier status
                                                    // point has been compared.
                                                    m = -1;
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (resArr.get(m) instanceof CMHistoryPoint) {
                                        if (((CMHistoryPoint) resArr.get(m)).getField().equals(curPoint.getField())) {
                                            isSameFound = true;
                                            String curPointNString = curPoint.getNewValue();
                                            String prevPointNString = ((CMHistoryPoint) resArr.get(m)).getNewValue();

                                            if (( prevPointNString == null && curPointNString == null) || (prevPointNString != null && curPointNString != null && prevPointNString.equals(curPointNString))) {
                                                pointsToRemove.add(((ArrayList) resArr.get(i)).get(j));
                                            }
                                            break;
                                        }
                                    }
                                }
                                // A status point with action "create" and no earlier status point
                                // is dropped.
                                if (!isSameFound && curPoint.getAction().equals("create")){
                                    pointsToRemove.add(((ArrayList) resArr.get(i)).get(j));
                                }
                            }
                        }
                        for (Object obj : pointsToRemove){
                            ((ArrayList)resArr.get(i)).remove(obj);
                        }
                    }
                } else if (resArr.get(i) instanceof CMHistoryPoint) {
                    CMHistoryPoint curPoint = (CMHistoryPoint) resArr.get(i);

                    if (curPoint.getField().equals("status")) {
                        boolean isSameFound = false;
                        for (int m = i - 1; m >= 0; m--) {
                            if (resArr.get(m) instanceof ArrayList && ((ArrayList) resArr.get(m)).size() > 0) {
                                if (((ArrayList) resArr.get(m)).get(0) instanceof CMHistoryPoint) {
                                    for (int n = 0; n < ((ArrayList) resArr.get(m)).size(); n++) {
                                        if (((CMHistoryPoint) ((ArrayList) resArr.get(m)).get(n)).getField().equals(curPoint.getField())) {
                                            isSameFound = true;
                                            String curPointNString = curPoint.getNewValue();
                                            String prevPointNString = ((CMHistoryPoint) ((ArrayList) resArr.get(m)).get(n)).getNewValue();

                                            if (( prevPointNString == null && curPointNString == null) || (prevPointNString != null && curPointNString != null && prevPointNString.equals(curPointNString))) {
                                                // Single entries are collected and removed from
                                                // resArr only after the loop, so the indices used by
                                                // the backward scans do not shift.
                                                bigPointsToRemove.add(resArr.get(i));
                                            }
                                            m = -1;
                                            break;
                                        }
                                    }
                                }
                            } else if (resArr.get(m) instanceof CMHistoryPoint) {
                                if (((CMHistoryPoint) resArr.get(m)).getField().equals(curPoint.getField())) {
                                    isSameFound = true;
                                    String curPointNString = curPoint.getNewValue();
                                    String prevPointNString = ((CMHistoryPoint) resArr.get(m)).getNewValue();

                                    if (( prevPointNString == null && curPointNString == null) || (prevPointNString != null && curPointNString != null && prevPointNString.equals(curPointNString))) {
                                        bigPointsToRemove.add(resArr.get(i));
                                    }
                                    break;
                                }
                            }
                        }
                        if (!isSameFound && curPoint.getAction().equals("create")){
                            bigPointsToRemove.add(resArr.get(i));
                        }
                    }
                }
            }
            for (Object obj : bigPointsToRemove){
                resArr.remove(obj);
            }

            // The status pass can leave groups with one or no points, so they are collapsed again
            // before the result is returned.
            cleanResArr(resArr);

            allArr = resArr;
        }

        return allArr;
    }

    /**
     * Drops empty sublists and replaces single-item sublists by their item. Replacements are done
     * by index before any removal, because removing first would shift the recorded positions.
     */
    private void cleanResArr(ArrayList resArr){
        if (resArr != null) {
            ArrayList objectsToRemove = new ArrayList();
            ArrayList positionsToEdit = new ArrayList();
            ArrayList objectsToEdit = new ArrayList();
            for (int i = 0; i < resArr.size(); i++) {
                if (resArr.get(i) instanceof ArrayList) {
                    ArrayList curSubArr = (ArrayList) resArr.get(i);
                    if (curSubArr.size() == 0) {
                        objectsToRemove.add(resArr.get(i));
                    } else if (curSubArr.size() == 1) {
                        positionsToEdit.add(i);
                        objectsToEdit.add(curSubArr.get(0));
                    }
                }
            }
            for (int i = 0; i < positionsToEdit.size(); i++){
                resArr.set((Integer) positionsToEdit.get(i), objectsToEdit.get(i));
            }
            for (Object objectToRemove : objectsToRemove){
                // Removal goes through equals; an empty ArrayList equals any other empty one, and
                // every object in this list is an empty sublist, so the count removed stays right.
                resArr.remove(objectToRemove);
            }
        }
    }

    private String historyDeadlineDateString(long date){
        // Uses the default locale's medium date-time format from getDateTimeInstance().
        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
        return sdf.format(new Date(date));
    }

    private String commentDateString(long date){
        // Fixed day.month.year pattern with seconds, in the default time zone; used for comment
        // timestamps.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return sdf.format(new Date(date));
    }

    /**
     * Maps one history point to a row type from its field and old/new values, with "pointDate" in
     * pointMap and at most one description line. For the status values that
     * prefilterHistoryPointsArray lets through, one of the status branches below always matches.
     */
    private CMHistoryViewEntity entityFromHistoryPoint(CMHistoryPoint hp){
        CMHistoryViewEntity resEntity = null;
        if (hp != null && hp instanceof CMHistoryPoint){
            resEntity = new CMHistoryViewEntity();
            HashMap pointMap = new HashMap<>();
            pointMap.put("pointDate", hp.getDateOfCreate());

            if ("personname".equals(hp.getField())){
                resEntity.type = HistoryViewEntityType.CHANGE;
            } else if ("deadline".equals(hp.getField())){
                resEntity.type = HistoryViewEntityType.CHANGE;
            } else if ("done".equals(hp.getField())){
                // A done value of 1 gives DONE; any other value, such as 0, gives UNDONE.
                if (hp.getIntNewValue() == 1) {
                    resEntity.type = HistoryViewEntityType.DONE;
                } else {
                    resEntity.type = HistoryViewEntityType.UNDONE;
                }
            } else if ("status".equals(hp.getField())){
                // Branch order matters: 7 and 6 are tested before the return and undo cases, so
                // e.g. 7→6 gives REJECTED_BY_PERSON.
                if (hp.getIntNewValue() == 7){
                    resEntity.type = HistoryViewEntityType.DONE_BY_PERSON;
                } else if (hp.getIntNewValue() == 6){
                    resEntity.type = HistoryViewEntityType.REJECTED_BY_PERSON;
                } else if (hp.getIntNewValue() == 1 && (hp.getIntOldValue() == 7 || hp.getIntOldValue() == 6)){
                    resEntity.type = HistoryViewEntityType.RETURNED_BY_AUTHOR;
                } else if (hp.getIntNewValue() >= 2 && hp.getIntOldValue() == 7){
                    resEntity.type = HistoryViewEntityType.UNDONE_BY_PERSON;
                } else if (hp.getIntNewValue() == 1 && hp.getIntOldValue() == 0){
                    resEntity.type = HistoryViewEntityType.ASSIGN;
                    if (hp.getService1() != null && hp.getService1().length() > 0){
                        pointMap.put("assigned_to", hp.getService1());
                    }
                }
            } else {
                // Other fields reach here only as create points; since descriptionElementFromPoint
                // returns null for them, they produce no row.
                resEntity.type = HistoryViewEntityType.CHANGE;
                HistoryViewDescriptionEntity element = descriptionElementFromPoint(hp);
                if (element == null) return null;
            }

            resEntity.pointMap = pointMap;
            HistoryViewDescriptionEntity element = descriptionElementFromPoint(hp);
            if (element != null){
                ArrayList<HistoryViewDescriptionEntity> descrValuesArr = new ArrayList<>();
                descrValuesArr.add(element);
                resEntity.descrValues = descrValuesArr;
            }

        }
        return resEntity;
    }

    /**
     * The comment date is kept both as a number for sorting in the row and as formatted text for
     * display.
     */
    private CMCommentViewEntity commentEntityFromComment(CMComment hc){
        CMCommentViewEntity resEntity = null;
        if (hc != null && hc instanceof CMComment){
            resEntity = new CMCommentViewEntity();
            resEntity.pointDate = hc.getDateOfCreate();
            resEntity.text = hc.getText();
            resEntity.dateStr = commentDateString(hc.getDateOfCreate());
            resEntity.commentGuid = hc.getGuid();
        }
        return resEntity;
    }

    /**
     * Turns a comment group into one row per comment; from index 1 on dateStr is set to null so
     * the group shows a single timestamp. An empty or null list yields null.
     */
    private ArrayList<CMCommentViewEntity> commentEntitiesFromArray(ArrayList<CMComment> hcArr){
        ArrayList<CMCommentViewEntity> resArr = null;
        if (hcArr != null && hcArr.size() != 0){
            resArr = new ArrayList<>();
            for (int i = 0; i < hcArr.size(); i++){
                CMComment hc = hcArr.get(i);
                CMCommentViewEntity cve = commentEntityFromComment(hc);
                if (cve != null) {
                    if (i > 0) {
                        cve.dateStr = null;
                    }
                    resArr.add(cve);
                }
            }
        }
        return resArr;
    }

    /**
     * Splits a point group into rows. Each done/status key point takes the description points that
     * follow it within 1000 ms, and description points after the last taken range form one CHANGE
     * row. A group with no key point becomes a single row.
     */
    private ArrayList<CMHistoryViewEntity> entitiesFromArray(ArrayList<CMHistoryPoint> arr){
        ArrayList<CMHistoryViewEntity> resArr = null;
        if (arr != null && arr.size() != 0 && arr.get(0) instanceof CMHistoryPoint){
            resArr = new ArrayList<>();

            // Check if the task was done & confirmed
            CMHistoryPoint statusReturnPoint = null;
            CMHistoryPoint doneStartPoint = null;
            for (CMHistoryPoint hp : arr){
                // done 0→1 and status 7→5 are the two points the confirmation case looks for; the
                // loop keeps the last of each found in the group.
                if ("done".equals(hp.getField()) && hp.getIntNewValue() == 1 && hp.getIntOldValue() == 0){
                    doneStartPoint = hp;
                } else if ("status".equals(hp.getField()) && hp.getIntNewValue() == 5 && hp.getIntOldValue() == 7){
                    statusReturnPoint = hp;
                }
            }
            // A group holding both done 0 to 1 and status 7 to 5 collapses into one CONFIRMED
            // entity. It is dated at the done point and lists every description field of the
            // group.
            if (statusReturnPoint != null && doneStartPoint != null) {
                CMHistoryViewEntity resEntity = new CMHistoryViewEntity();
                resEntity.type = HistoryViewEntityType.CONFIRMED;
                resEntity.pointMap = new HashMap();
                resEntity.pointMap.put("pointDate", doneStartPoint.getDateOfCreate());
                ArrayList<HistoryViewDescriptionEntity> descrArr = new ArrayList<>();
                for (CMHistoryPoint hp : arr) {
                    HistoryViewDescriptionEntity element = descriptionElementFromPoint(hp);
                    if (element != null){
                        descrArr.add(element);
                    }
                }
                resEntity.descrValues = descrArr;
                resArr.add(resEntity);
            } else {

                int startInd = 0;
                // E.g. [status at 0 ms, personname at 500 ms, deadline at 3000 ms] gives the row
                // [status, personname]; the deadline is beyond 1000 ms and goes to the tail row.
                for (int i = 0; i < arr.size(); i++) {
                    if (!isShowHistoryPointDescriptionWithFieldType(arr.get(i).getField())) {
                        int finishInd = i;
                        for (int j = i + 1; j < arr.size(); j++) {
                            CMHistoryPoint nextHP = arr.get(j);
                            // The scan continues past description points that are too far apart
                            // and stops only at the next key point; the range still ends at the
                            // last one within 1000 ms.
                            if (isShowHistoryPointDescriptionWithFieldType(nextHP.getField())) {
                                if (Math.abs(nextHP.getDateOfCreate() - arr.get(i).getDateOfCreate()) <= 1000) {
                                    finishInd = j;
                                }
                            } else break;
                        }
                        ArrayList sublist = new ArrayList(arr.subList(i, finishInd + 1));
                        CMHistoryViewEntity nEntity = entityFromCleanArr(sublist);
                        if (nEntity != null) {
                            resArr.add(nEntity);
                            // startInd moves only when a row was made, marking where the trailing
                            // description points begin.
                            startInd = finishInd + 1;
                        }
                    }
                }

                // Points from startInd to the end are emitted together, which for a group without
                // key points is the whole group.
                if (startInd < arr.size()) {
                    ArrayList sublist = new ArrayList(arr.subList(startInd, arr.size()));
                    CMHistoryViewEntity nEntity = entityFromCleanArr(sublist);
                    if (nEntity != null) {
                        resArr.add(nEntity);
                    }
                }
            }
        }
        return resArr;
    }

    /**
     * Builds one row from a run of points: the first key point decides the type through
     * entityFromHistoryPoint, or CHANGE when there is none. Every point contributes its
     * description line. Returns null for an empty run, or when there is no key point and no
     * description.
     */
    private CMHistoryViewEntity entityFromCleanArr(ArrayList<CMHistoryPoint> arr){
        if (arr != null && arr.size() != 0) {

            CMHistoryPoint keyPoint = null;
            for (CMHistoryPoint hp : arr) {
                if (!isShowHistoryPointDescriptionWithFieldType(hp.getField())) {
                    keyPoint = hp;
                    break;
                }
            }

            CMHistoryViewEntity resEntity = new CMHistoryViewEntity();
            if (keyPoint != null) {
                resEntity = entityFromHistoryPoint(keyPoint);
            } else {
                resEntity.type = HistoryViewEntityType.CHANGE;
            }
            // pointMap is replaced by a map holding only the date of the run's last point, so the
            // row is dated at its latest change.
            HashMap pointMap = new HashMap();
            pointMap.put("pointDate",arr.get(arr.size() - 1).getDateOfCreate());
            resEntity.pointMap = pointMap;

            ArrayList<HistoryViewDescriptionEntity> descrArr = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                HistoryViewDescriptionEntity element = descriptionElementFromPoint(arr.get(i));
                if (element != null) {
                    descrArr.add(element);
                }
            }
            resEntity.descrValues = descrArr;

            if (keyPoint == null && descrArr.size() == 0) {
                resEntity = null;
            }
            return resEntity;
        } else {
            return null;
        }
    }


    View.OnClickListener buttonPressedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The add button hides itself, focuses the field and asks for the soft keyboard; the
            // OK button reverses the button state and, for non-blank text, posts a comment.
            switch (v.getId()) {
                case R.id.history_add_tv:
                    addBtn.setVisibility(View.INVISIBLE);
                    editTV.requestFocusFromTouch();
                    InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(editTV, InputMethodManager.SHOW_IMPLICIT);
                    break;
                case R.id.history_ok_tv:
                    addBtn.setVisibility(View.VISIBLE);
                    Functions.hideKeyboard(getActivity());

                    // Blank or whitespace-only text sends nothing, but the add button is still
                    // shown again and the keyboard hidden.
                    if (editTV.getText().toString().trim().length() > 0) {
                        CMComment newComment = new CMComment(taskGuid, editTV.getText().toString().trim());
                        editTV.setText("");

                        // Added to the local list so it appears before the server answers; it is
                        // not removed from this list later.
                        historyPointsArray.add(newComment);

                        // Queued in CMHistory, which fillWithLocalData reads on the next screen
                        // load, until responseCommentsHandler removes it after a 201 answer.
                        CMHistory.getInstance(activity).addCommentToTaskHistory(newComment);

                        // resource_id comes from the task found by the comment's resource guid,
                        // or, for an occurrence not in cmData, from its series, whose comments
                        // this screen shows. created_at is sent in whole seconds, so 125 999 ms
                        // becomes "125".
                        RequestClient client = new RequestClient(
                                true,
                                getString(R.string.path_comments),
                                new RequestParamsCreator(
                                        "text", newComment.getText(),
                                        "guid", newComment.getGuid(),
                                        "resource_id", cmData.getTaskByGuid(false, cmData.getTaskMap().containsKey(newComment.getResourceGuid()) ? newComment.getResourceGuid() : taskParentGuid).getId() + "",
                                        "created_at", newComment.getDateOfCreate()/1000 + "").getParams(),
                                responseCommentsHandler,
                                getActivity().getApplicationContext()
                        );
                        client.post();

                        // The list is rebuilt right after the request starts, without waiting for
                        // its answer.
                        updateHistoryList();
                        updateAdapter();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles answers to posted comments; it is shared by every post, so it finds the queued
     * comment by the guid returned in the body rather than keeping state of its own.
     */
    AsyncHttpResponseHandler responseCommentsHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                JSONObject ans = new JSONObject(new String(responseBody));
                // The decision uses the "code" field of the JSON body, not the HTTP status; only
                // 201 clears the queue entry.
                int code = ans.getInt("code");
                switch (code){
                    case 201:
                        String guid = ans.getJSONObject("data").getJSONObject("comment").getString("guid");
                        // Removing the comment from the map and then rewriting the file keeps the
                        // stored queue in step with memory; the comment stays in
                        // historyPointsArray and on screen.
                        CMHistory.getInstance(activity).getCommentMap().remove(guid);
                        CMHistory.getInstance(activity).rewriteCommentFile();
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // A failed post leaves the comment queued in CMHistory, and no message is shown.
            super.onFailure(statusCode, headers, responseBody, error);
        }
    };
}
