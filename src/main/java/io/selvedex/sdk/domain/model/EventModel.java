package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event as it is sent in the "evts" list of the bulk request, with the user properties of the
 * moment it was logged. The same JSON form is kept in the stored event queue, and the v1 events
 * of the legacy database are read from it.
 */
public class EventModel {

    public final String eventId;
    public final String prevId;
    public final String group;
    public final String name;
    /** The event's parameters; null when it has none. */
    public final JSONObject param;
    public final String userSnapshotId;
    public final JSONObject userProperties;
    /** Only v1 events carry one; new events leave it null. */
    public final JSONObject location;
    public final String eventDateTime;
    public final long sessionInterval;
    public final long sessionLength;
    public final long sessionOrderNo;
    public final long eventOrderNo;

    public EventModel(String eventId, String prevId, String group, String name, JSONObject param,
                      String userSnapshotId, JSONObject userProperties, JSONObject location, String eventDateTime,
                      long sessionInterval, long sessionLength, long sessionOrderNo, long eventOrderNo) {
        this.eventId = eventId;
        this.prevId = prevId;
        this.group = group;
        this.name = name;
        this.param = param;
        this.userSnapshotId = userSnapshotId;
        this.userProperties = userProperties;
        this.location = location;
        this.eventDateTime = eventDateTime;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        this.sessionOrderNo = sessionOrderNo;
        this.eventOrderNo = eventOrderNo;
    }

    /**
     * Reads the form getJson writes. Missing or null keys give null, or 0 for the numbers.
     */
    public static EventModel fromJson(JSONObject json) {
        // json must be non-null. A "param", "user_properties" or "location" value that is not an
        // object reads as null.
        return new EventModel(optString(json, "event_id"), optString(json, "prev_id"),
                optString(json, "group"), optString(json, "event_name"), json.optJSONObject("param"),
                optString(json, "user_snapshot_id"), json.optJSONObject("user_properties"),
                json.optJSONObject("location"), optString(json, "event_datetime"),
                json.optLong("session_interval"), json.optLong("session_length"),
                json.optLong("session_order_no"), json.optLong("event_order_no"));
    }

    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Missing values are written as explicit JSON null so that every key is present. fromJson
        // turns them back into null.
        json.put("event_id", orNull(eventId));
        json.put("prev_id", orNull(prevId));
        json.put("group", orNull(group));
        json.put("event_name", orNull(name));
        json.put("param", orNull(param));
        json.put("user_snapshot_id", orNull(userSnapshotId));
        json.put("user_properties", orNull(userProperties));
        // location is left out entirely rather than written as null. fromJson gives null either
        // way.
        if (location != null) {
            json.put("location", location);
        }
        json.put("event_datetime", orNull(eventDateTime));
        // The numbers are always written, so after a round trip a 0 cannot be told apart from a
        // value that was never set.
        json.put("session_interval", sessionInterval);
        json.put("session_length", sessionLength);
        json.put("session_order_no", sessionOrderNo);
        json.put("event_order_no", eventOrderNo);
        return json;
    }

    private static String optString(JSONObject json, String key) {
        // optString alone would turn a missing key or JSON null into text. The isNull check keeps
        // a getJson and fromJson round trip giving null back.
        return json.isNull(key) ? null : json.optString(key);
    }

    private static Object orNull(Object value) {
        // put with a plain null would drop the key. JSONObject.NULL keeps it as an explicit null.
        return value == null ? JSONObject.NULL : value;
    }
}
