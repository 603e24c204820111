package io.selvedex.sdk.domain.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of the in-app message campaigns request.
 */
public class InAppMessageRequestModel {

    public CommonModel commonModel;
    /** The checksum of the campaigns stored from the last response, or null. */
    public String checksum;
    /** The stored DfnInAppMessageFetchMode value, -1 when unset. */
    public int fetchMode;
    /**
     * This must be non-null, because getJson calls it without a check.
     */
    public UserProperties userProperties;
    public JSONArray campaignIds;

    public InAppMessageRequestModel(CommonModel commonModel, String checksum, int fetchMode,
                                    UserProperties userProperties, JSONArray campaignIds) {
        this.commonModel = commonModel;
        this.checksum = checksum;
        this.fetchMode = fetchMode;
        this.userProperties = userProperties;
        this.campaignIds = campaignIds;
    }

    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // commonModel must be non-null, or getJson throws.
        json.put("common", commonModel.getJson());
        // A null checksum leaves the key out, so the request then carries no checksum.
        json.put("checksum", checksum);
        // The value is sent as stored, including -1 when no mode is set.
        json.put("fetch_mode", fetchMode);
        json.put("user_properties", userProperties.getJson());
        // A null array leaves "campaign_ids" out of the body.
        json.put("campaign_ids", campaignIds);
        return json;
    }
}
