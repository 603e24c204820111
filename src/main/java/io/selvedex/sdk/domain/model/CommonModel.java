/*
 * Groups the five info objects that go under "common" in request bodies and nests them under fixed
 * keys. The fields are public and mutable, and getJson reads them only when it is called, so a
 * change made after construction shows up in the next body built.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "common" part of every request body: app, SDK, identity, device and location info.
 * Built by {@link io.selvedex.sdk.i.CommonModelBuilder}.
 */
public class CommonModel {

    public JSONObject appInfo;
    public JSONObject sdkInfo;
    public JSONObject identityInfo;
    public JSONObject deviceInfo;
    public JSONObject locationInfo;

    public CommonModel(JSONObject appInfo, JSONObject sdkInfo, JSONObject identityInfo, JSONObject deviceInfo,
                       JSONObject locationInfo) {
        this.appInfo = appInfo;
        this.sdkInfo = sdkInfo;
        this.identityInfo = identityInfo;
        this.deviceInfo = deviceInfo;
        this.locationInfo = locationInfo;
    }

    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put drops the key when its value is null, so a missing info part is left out
        // of the body rather than written as null.
        json.put("app", appInfo);
        json.put("sdk", sdkInfo);
        json.put("identity", identityInfo);
        json.put("device", deviceInfo);
        json.put("location", locationInfo);
        return json;
    }
}
