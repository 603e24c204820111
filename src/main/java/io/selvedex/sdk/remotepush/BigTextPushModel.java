package io.selvedex.sdk.remotepush;

import io.selvedex.sdk.component.AbxLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content of a big text local push. It travels as the JSON of toJSONObject under the
 * "bigPushProperties" extra and is read back with setFromJSONObject. Texts default to "".
 */
public class BigTextPushModel {

    protected String title = "";
    protected String contentText = "";
    protected String summaryText = "";
    protected String bigContentTitle = "";
    protected String bigText = "";
    protected int eventId;

    public BigTextPushModel setFromJSONObject(JSONObject json) throws JSONException {
        title = json.optString("title", "");
        contentText = json.optString("contentText", "");
        summaryText = json.optString("summaryText", "");
        bigContentTitle = json.optString("bigContentTitle", "");
        bigText = json.optString("bigText", "");
        // the event id is the notification id and the alarm's request code, so it is required
        eventId = json.getInt("eventId");
        return this;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("title", title)
                    .put("contentText", contentText)
                    .put("summaryText", summaryText)
                    .put("bigContentTitle", bigContentTitle)
                    .put("bigText", bigText)
                    .put("eventId", eventId);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        return json;
    }

    public String getTitle() {
        return title;
    }

    public String getContentText() {
        return contentText;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public String getBigContentTitle() {
        return bigContentTitle;
    }

    public String getBigText() {
        return bigText;
    }

    public int getEventId() {
        return eventId;
    }
}
