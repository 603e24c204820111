package io.selvedex.sdk.remotepush;

import io.selvedex.sdk.component.AbxLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content of a big text local push. It travels as the JSON of toJSONObject under the
 * "bigPushProperties" extra and is read back with setFromJSONObject. Texts default to "".
 */
public class BigTextPushModel extends LocalPushModel {

    protected String bigText = "";

    /**
     * Throws only through readTexts, when eventId is missing or not an int.
     */
    public BigTextPushModel setFromJSONObject(JSONObject json) throws JSONException {
        readTexts(json);
        bigText = json.optString("bigText", "");
        return this;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // After a JSONException the partly filled object is still returned.
            putTexts(json).put("bigText", bigText);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        return json;
    }

    public String getBigText() {
        return bigText;
    }
}
