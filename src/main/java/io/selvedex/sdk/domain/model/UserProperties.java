package io.selvedex.sdk.domain.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A snapshot of the user properties and the id of that snapshot (null until one is recorded).
 */
public class UserProperties {

    public String snapshotId;
    public HashMap<String, Object> properties;

    public UserProperties(String snapshotId, HashMap<String, Object> properties) {
        this.snapshotId = snapshotId;
        this.properties = properties;
    }

    /**
     * The properties as one flat object, the form SessionState stores and reads back.
     */
    public JSONObject getJson() throws JSONException {
        // Values are put as they are, so one JSON cannot hold, such as a NaN double, makes put
        // throw JSONException.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }
}
