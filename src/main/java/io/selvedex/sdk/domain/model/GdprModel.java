/*
 * Builds the body of an OpenGDPR erasure request that names the device by its ADID. getJson puts
 * the one identity into a single-element subject_identities array, next to the request id,
 * submission time and app key.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OpenGDPR erasure request for the device's ADID, sent when the user asks to be forgotten.
 */
public class GdprModel {

    public String subjectRequestId;
    public String submittedTime;
    public String appKey;
    public String adid;

    public GdprModel(String subjectRequestId, String submittedTime, String appKey, String adid) {
        this.subjectRequestId = subjectRequestId;
        this.submittedTime = submittedTime;
        this.appKey = appKey;
        this.adid = adid;
    }

    /**
     * The request type "erasure", the api_version "0.1", the identity type "adid" and the identity
     * format "raw" are fixed. Only the four fields vary between requests.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject identity = new JSONObject();
        identity.put("identity_type", "adid");
        // A null adid makes put drop identity_value, leaving an identity with only its type and
        // format.
        identity.put("identity_value", adid);
        identity.put("identity_format", "raw");

        JSONObject json = new JSONObject();
        json.put("subject_request_id", subjectRequestId);
        json.put("subject_request_type", "erasure");
        json.put("submitted_time", submittedTime);
        json.put("api_version", "0.1");
        json.put("property_id", appKey);
        // The array always holds exactly one identity, the device's ADID.
        json.put("subject_identities", new JSONArray().put(identity));
        return json;
    }
}
