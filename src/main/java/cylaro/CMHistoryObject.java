/*
 * Abstract base for history entries that convert to and from JSON. Each entry has a guid, ids, a
 * target resource and a creation time. A new entry takes a random guid, the current time and the
 * local zone offset. The JSON constructor reads times in seconds and scales them to milliseconds,
 * and getData divides them by 1000 on the way back out. DateOfCreateComparator orders entries by
 * creation time.
 */
package cylaro;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CMHistoryObject implements Serializable {
    String guid;
    long id;
    long resourceId;
    String resourceGuid;
    long userId;
    long gmt;
    long dateOfCreate;

    public void setGuid(String guid) {

        this.guid = guid;
    }
    public String getGuid() {
        return this.guid;
    }

    public long getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public long getDateOfCreate(){
        return dateOfCreate;
    }

    public String getResourceGuid() {
        return resourceGuid;
    }

    public long getResourceId() {
        return resourceId;
    }
    public void setResourceId(int id) {
        resourceId = id;
    }

    public long getUserId() {
        return userId;
    }

    public long getGmt() {return gmt;}

    public CMHistoryObject(String _resourceGuid) {
        guid = UUID.randomUUID().toString();

        GregorianCalendar gc = new GregorianCalendar();
        // ZONE_OFFSET is the raw offset from UTC in milliseconds, without daylight saving. For
        // example, UTC+3 gives 10800000, which getData writes out as 10800.
        gmt = gc.get(Calendar.ZONE_OFFSET);


        dateOfCreate = gc.getTimeInMillis();
        resourceGuid = _resourceGuid;
    }



    /**
     * Keys are read in the order shown. A missing or mistyped key stops reading there: fields read
     * before it keep their values, the rest stay at their defaults, and the exception is only
     * printed. resourceGuid is never read from JSON.
     */
    public CMHistoryObject(JSONObject in) {
        try {
            guid = in.getString("guid");
            dateOfCreate = in.getLong("created_at") * 1000;
            gmt = in.getLong("gmt") * 1000;
            resourceId = in.getInt("resource_id");
            userId = in.getLong("user_id");
            id = in.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getData(){
        JSONObject out = null;
        try {
            out = new JSONObject();
            out.put("guid", guid);
            // Integer division drops the sub-second part; for example, 1500999 ms becomes 1500 s.
            // id and userId are not written.
            out.put("created_at", dateOfCreate/1000);
            out.put("gmt", gmt/1000);
            out.put("resource_guid", resourceGuid);
            out.put("resource_id", resourceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  out;
    }
    public  static class DateOfCreateComparator  implements Comparator<CMHistoryObject> {
        @Override
        public int compare(CMHistoryObject first, CMHistoryObject other){
            // Compared, not subtracted: a difference over about 24.8 days overflows an int.
            return first.getDateOfCreate() < other.getDateOfCreate() ? -1
                    : first.getDateOfCreate() == other.getDateOfCreate() ? 0 : 1;
        }
    }
}
