package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A delete of action histories on the server. The endpoint names whose histories and, for a
 * single history, which one; the JSON repeats it for the log.
 */
public class ActionHistoryApiModel {

    /**
     * The endpoint is kept apart from the body; getJson never writes it.
     */
    private final CommonModel commonModel;
    private final String endpoint;
    private final String historyId;
    private final long timestamp;

    public ActionHistoryApiModel(CommonModel commonModel, String endpoint, String historyId, long timestamp) {
        this.commonModel = commonModel;
        this.endpoint = endpoint;
        this.historyId = historyId;
        this.timestamp = timestamp;
    }

    /**
     * commonModel must be non-null. A null historyId leaves "history_id" out of the body, because
     * put with a null value removes the key.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("common", commonModel.getJson());
        json.put("history_id", historyId);
        json.put("timestamp", timestamp);
        return json;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
