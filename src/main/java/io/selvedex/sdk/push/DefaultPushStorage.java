package io.selvedex.sdk.push;

import android.content.Context;
import android.content.SharedPreferences;

import io.selvedex.sdk.component.AbxLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the scheduled local pushes as one JSON array string in the SharedPreferences file named by
 * the constructor, so the list survives a restart of the process.
 */
public class DefaultPushStorage implements PushStorage {

    public static DefaultPushStorage instance;

    private final SharedPreferences preferences;

    public DefaultPushStorage(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized JSONArray getPushEventList() throws JSONException {
        // A missing key reads as "[]", an empty list. Malformed stored text throws.
        return new JSONArray(preferences.getString("push_event_list", "[]"));
    }

    /**
     * synchronized so the read-modify-write of insert and remove does not interleave within one
     * instance.
     */
    @Override
    public synchronized void insertLocalPush(String bigContentTitle, String contentText, int eventId, long notificationTime, int flag) {
        try {
            // Any older entry with this id is dropped first, so each id appears at most once and
            // the new entry goes last.
            JSONArray list = withoutEvent(eventId);
            list.put(new JSONObject()
                    .put("eventId", eventId)
                    .put("notification_time", notificationTime)
                    .put("bigContentTitle", bigContentTitle)
                    .put("contentText", contentText)
                    .put("flag", flag));
            // apply() updates the in-memory value at once, so the next read sees it, and writes to
            // disk in the background.
            preferences.edit().putString("push_event_list", list.toString()).apply();
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
    }

    @Override
    public synchronized void removeLocalPush(int eventId) {
        // Rewrites the list even when no entry matched; a malformed stored list becomes "[]".
        preferences.edit().putString("push_event_list", withoutEvent(eventId).toString()).apply();
    }

    // A malformed stored list, or an entry in it that is not an object, is dropped.
    private JSONArray withoutEvent(int eventId) {
        JSONArray list;
        try {
            list = getPushEventList();
        } catch (JSONException e) {
            AbxLog.e(e, true);
            list = new JSONArray();
        }
        JSONArray kept = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            // optInt reads a missing eventId as 0, so such an entry is dropped together with event
            // id 0.
            if (entry != null && entry.optInt("eventId") != eventId) {
                kept.put(entry);
            }
        }
        return kept;
    }
}
