package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of the DFN id request: the app and identity parts of the common model and the time of
 * the request.
 */
public class DfnIdModel {

    /**
     * Only the app and identity parts are sent, not the whole common model.
     */
    public JSONObject appInfo;
    public JSONObject identityInfo;
    public String datetime;

    public DfnIdModel(JSONObject appInfo, JSONObject identityInfo, String datetime) {
        this.appInfo = appInfo;
        this.identityInfo = identityInfo;
        this.datetime = datetime;
    }

    /**
     * A null part is left out of the body. The datetime string is sent as given, in whatever form
     * the caller built it.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("app", appInfo);
        json.put("identity", identityInfo);
        json.put("datetime", datetime);
        return json;
    }
}
