package io.selvedex.sdk.remotepush;

import io.selvedex.sdk.component.AbxLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content of a big picture local push. It travels as the JSON of toJSONObject under the
 * "bigPictureProperties" extra and is read back with setFromJSONObject. Texts default to "", and a
 * resourceId of 0 means no bundled picture, so bigPictureUrl is used.
 */
public class BigPicturePushModel extends LocalPushModel {

    protected int resourceId;
    protected String bigPictureUrl = "";

    /**
     * Throws only through readTexts, when eventId is missing or not an int.
     */
    public BigPicturePushModel setFromJSONObject(JSONObject json) throws JSONException {
        readTexts(json);
        // A missing resourceId reads as 0, which selects bigPictureUrl.
        resourceId = json.optInt("resourceId", 0);
        bigPictureUrl = json.optString("bigPictureUrl", "");
        return this;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // After a JSONException the partly filled object is still returned.
            putTexts(json).put("resourceId", resourceId).put("bigPictureUrl", bigPictureUrl);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        return json;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getBigPictureUrl() {
        return bigPictureUrl;
    }
}
