package io.selvedex.sdk.remotepush;

import io.selvedex.sdk.component.AbxLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content of a big picture local push. It travels as the JSON of toJSONObject under the
 * "bigPictureProperties" extra and is read back with setFromJSONObject. Texts default to "", and a
 * resourceId of 0 means no bundled picture, so bigPictureUrl is used.
 */
public class BigPicturePushModel {

    protected String title = "";
    protected String contentText = "";
    protected String summaryText = "";
    protected String bigContentTitle = "";
    protected int eventId;
    protected int resourceId;
    protected String bigPictureUrl = "";

    public BigPicturePushModel setFromJSONObject(JSONObject json) throws JSONException {
        title = json.optString("title", "");
        contentText = json.optString("contentText", "");
        summaryText = json.optString("summaryText", "");
        bigContentTitle = json.optString("bigContentTitle", "");
        // the event id is the notification id and the alarm's request code, so it is required
        eventId = json.getInt("eventId");
        resourceId = json.optInt("resourceId", 0);
        bigPictureUrl = json.optString("bigPictureUrl", "");
        return this;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("title", title)
                    .put("contentText", contentText)
                    .put("summaryText", summaryText)
                    .put("bigContentTitle", bigContentTitle)
                    .put("eventId", eventId)
                    .put("resourceId", resourceId)
                    .put("bigPictureUrl", bigPictureUrl);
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

    public int getEventId() {
        return eventId;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getBigPictureUrl() {
        return bigPictureUrl;
    }
}
