/*
 * A history entry that records one change: the resource and field, the action, the old and new
 * values as strings, and an optional service1 string. It extends the base JSON round trip with
 * these keys. On read, the old and new values and service1 are optional. The numeric getters parse
 * the stored strings each time they are called.
 */
package cylaro;

import org.json.JSONException;
import org.json.JSONObject;

public class CMHistoryPoint extends CMHistoryObject {

    private String action;
    private String oldValue;
    private String newValue;
    private String resource;
    private String field;
    private String service1;

    public String getService1() {
        return service1;
    }

    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = action;
    }

    public String getResource() {
        return resource;
    }

    public String getField() {
        return field;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    /**
     * Null gives 0. Any other text must be a decimal int, so an empty or non-numeric value throws
     * NumberFormatException.
     */
    public int getIntOldValue() {
        if (oldValue == null) {
            return 0;
        }
        return Integer.parseInt(oldValue);
    }

    public String getNewValue() {
        return newValue;
    }

    public int getIntNewValue() {
        if (newValue == null) {
            return 0;
        }
        return Integer.parseInt(newValue);
    }

    /**
     * Works like getIntNewValue but for values beyond int range. For example, a millisecond
     * timestamp such as 1500000000000 parses here but would throw in the int version.
     */
    public long getLongNewValue() {
        if (newValue == null) {
            return 0;
        }
        return Long.parseLong(newValue);
    }

    /**
     * The resource name and the value arguments are stored as given; objectGuid becomes the base
     * resourceGuid.
     */
    public CMHistoryPoint(String resource_name, String field, String action, String old_value, String new_value, String objectGuid, String service1) {
        super(objectGuid);

        this.action = action;
        this.resource = resource_name;
        this.field = field;
        this.oldValue = old_value;
        this.newValue = new_value;
        this.service1 = service1;
    }

    /**
     * resource, field and action are required. If one is missing, it throws, the keys after it are
     * skipped and the error is only printed. A key that holds JSON null leaves its field null.
     */
    public CMHistoryPoint(JSONObject in) {
        super(in);

        try {
            resource = in.getString("resource");
            field = in.getString("field");
            action = in.getString("action");

            if (!in.isNull("old_value")) {
                oldValue = in.getString("old_value");
            }
            if (!in.isNull("new_value")) {
                newValue = in.getString("new_value");
            }

            if (!in.isNull("service1")) {
                service1 = in.getString("service1");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Extends the base JSON. Empty or null old and new values are left out, and service1 is added
     * only when non-null.
     */
    @Override
    public JSONObject getData(){
        JSONObject out = super.getData();

        try {
            out.put("resource", resource);
            out.put("field", field);
            out.put("action", action);
            if (oldValue != null && !oldValue.equals(""))
                out.put("old_value", oldValue);
            if (newValue != null && !newValue.equals(""))
                out.put("new_value", newValue);

            if (service1 != null) {
                out.put("service1", service1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return out;
    }
}
