package io.selvedex.sdk.push;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the scheduled local pushes, one entry per event id.
 */
public interface PushStorage {

    /**
     * Returns the stored entries, each a JSONObject with "eventId" (int) and "notification_time"
     * (long, ms). Throws when the stored list cannot be parsed.
     */
    JSONArray getPushEventList() throws JSONException;

    /**
     * Stores a scheduled local push. An entry with the same event id is replaced, as its alarm is.
     */
    void insertLocalPush(String bigContentTitle, String contentText, int eventId, long notificationTime, int flag);

    /**
     * Drops the entry of this event id, if any.
     */
    void removeLocalPush(int eventId);
}
