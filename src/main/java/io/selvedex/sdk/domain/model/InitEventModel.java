/*
 * Describes an initialize, restart or delete request and turns it into its endpoint and body. The
 * short constructor fixes the type to INITIALIZE, and the full one takes any of the three types.
 * getJson nests the payload's own JSON and the event object, and getEndpoint fills the app key
 * into ApiUrls.initUrl.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.network.ApiUrls;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An initialize, restart or delete request. All three go to the same endpoint of the app key;
 * the body says which one it is.
 */
public class InitEventModel {

    public enum RequestType {
        INITIALIZE, RESTART, DELETE
    }

    public RequestType requestType;
    public InitPayload payload;
    public JSONObject sdkInfo;
    public JSONObject appInfo;
    public String datetime;
    /** {"common": ..., "evt": ...}; "evt" only in an initialize request. */
    public JSONObject evtJson;
    public String appKey;

    /**
     * An initialize request.
     */
    public InitEventModel(InitPayload payload, JSONObject sdkInfo, JSONObject appInfo, String datetime,
                          JSONObject evtJson, String appKey) {
        // Only the initialize type has this short form; restart and delete requests go through the
        // full constructor with their type.
        this(RequestType.INITIALIZE, payload, sdkInfo, appInfo, datetime, evtJson, appKey);
    }

    public InitEventModel(RequestType requestType, InitPayload payload, JSONObject sdkInfo, JSONObject appInfo,
                          String datetime, JSONObject evtJson, String appKey) {
        this.requestType = requestType;
        this.payload = payload;
        this.sdkInfo = sdkInfo;
        this.appInfo = appInfo;
        this.datetime = datetime;
        this.evtJson = evtJson;
        this.appKey = appKey;
    }

    public String getEndpoint() {
        // The app key is substituted into the format template, so the URL depends only on the key
        // and not on the request type.
        return String.format(ApiUrls.initUrl, appKey);
    }

    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Lowercasing with Locale.US keeps the value fixed on every device: under a Turkish
        // default locale, INITIALIZE would otherwise lose the dotted i and no longer read
        // "initialize".
        json.put("request_type", requestType.name().toLowerCase(Locale.US));
        json.put("app_key", appKey);
        json.put("datetime", datetime);
        json.put("sdk", sdkInfo);
        json.put("app", appInfo);
        // The payload's JSON is built anew on each call, so changes to its public fields show up
        // in the next body.
        json.put("payload", payload.getJson());
        // The event object goes under "event"; when it is null, put removes the key, so the body
        // then carries no event.
        json.put("event", evtJson);
        return json;
    }
}
