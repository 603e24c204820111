package io.selvedex.sdk.remotepush;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The texts and the event id that both kinds of local push carry, under the same JSON keys. Texts
 * default to "".
 */
public abstract class LocalPushModel {

    protected String title = "";
    protected String contentText = "";
    protected String summaryText = "";
    protected String bigContentTitle = "";
    /**
     * 0 until read; a fresh model writes eventId 0.
     */
    protected int eventId;

    /**
     * The texts are assigned before eventId is read, so a throw on a missing id leaves them
     * already changed.
     */
    protected void readTexts(JSONObject json) throws JSONException {
        title = json.optString("title", "");
        contentText = json.optString("contentText", "");
        summaryText = json.optString("summaryText", "");
        bigContentTitle = json.optString("bigContentTitle", "");
        // the event id is the notification id and the alarm's request code, so it is required
        eventId = json.getInt("eventId");
    }

    /**
     * Returns the same object so the subclass can chain its own puts.
     */
    protected JSONObject putTexts(JSONObject json) throws JSONException {
        return json.put("title", title)
                .put("contentText", contentText)
                .put("summaryText", summaryText)
                .put("bigContentTitle", bigContentTitle)
                .put("eventId", eventId);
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
}
