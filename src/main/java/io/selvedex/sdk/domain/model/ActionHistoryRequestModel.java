/*
 * Carries the values of one action history list request and turns them into the request body on
 * demand. getJson assembles the common part, the id type and id, the requested history ids and the
 * paging values at the moment it is called.
 */
package io.selvedex.sdk.domain.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of the action history list request: whose histories (the id type and its id), which
 * of them, and the paging values.
 */
public class ActionHistoryRequestModel {

    private final CommonModel commonModel;
    private final ActionHistoryIdType idType;
    private final String id;
    private final List<String> historyIds;
    private final int page;
    private final int pageSize;
    private final long timestamp;

    public ActionHistoryRequestModel(CommonModel commonModel, ActionHistoryIdType idType, String id,
                                     List<String> historyIds, int page, int pageSize, long timestamp) {
        this.commonModel = commonModel;
        this.idType = idType;
        this.id = id;
        this.historyIds = historyIds;
        this.page = page;
        this.pageSize = pageSize;
        this.timestamp = timestamp;
    }

    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("common", commonModel.getJson());
        // The enum constant is stored as is, so the body carries its name, USER_ID or ADID.
        json.put("id_type", idType);
        json.put("id", id);
        // The JSON array is built from the list on each getJson call, so the body reflects the
        // list's contents at that moment.
        json.put("history_ids", new JSONArray(historyIds));
        json.put("page", page);
        json.put("page_size", pageSize);
        json.put("timestamp", timestamp);
        return json;
    }
}
