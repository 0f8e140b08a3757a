package cylaro;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a task, kept beside the history points. Local comments wait in CMHistory until the
 * server confirms them; server comments come from GET path_server + "comments/" + id.
 */
public class CMComment extends CMHistoryObject implements Serializable {

    private String text;

    /**
     * New local comment: fresh guid, created now, resourceGuid = the task's guid.
     */
    public CMComment(String taskGuid, String text) {
        super(taskGuid);
        this.text = text;
    }

    /**
     * Reads the base fields (guid, created_at and gmt in seconds, resource_id, user_id, id), then
     * "text". A missing key is only printed.
     */
    public CMComment(JSONObject in) {
        super(in);
        try {
            text = in.getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getText() {
        return text;
    }
}
