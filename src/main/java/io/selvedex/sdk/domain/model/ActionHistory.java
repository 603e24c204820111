/*
 * Holds one action history as immutable values, filled either by the constructor or by
 * fromJSONObject from one server JSON element. Every field is final and has a plain getter, so a
 * changed history means building a new instance. Whether the row counts as synced with the server
 * is never read from the JSON; the caller of fromJSONObject supplies it.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONObject;

/**
 * One row of the ActionHistory table: a push received on this device, or a history the server
 * sent. The contents are the action's details as a JSON string.
 */
public class ActionHistory {

    private final String historyId;
    private final String actionType;
    private final long timestamp;
    private final String stepId;
    private final String cycleTime;
    private final String contents;
    private final int campaignRevisionNo;
    private final String campaignId;
    private final String groupCode;
    /**
     * Set by the caller rather than by the server data, so the same JSON element can be stored as
     * synced or as not yet synced.
     */
    private final boolean isServerSynced;
    /**
     * Read from the is_read key when parsed from the server, and false when that key is missing.
     */
    private final boolean isRead;

    public ActionHistory(String historyId, String actionType, long timestamp, String stepId, String cycleTime,
                         String contents, int campaignRevisionNo, String campaignId, String groupCode,
                         boolean isServerSynced, boolean isRead) {
        this.historyId = historyId;
        this.actionType = actionType;
        this.timestamp = timestamp;
        this.stepId = stepId;
        this.cycleTime = cycleTime;
        this.contents = contents;
        this.campaignRevisionNo = campaignRevisionNo;
        this.campaignId = campaignId;
        this.groupCode = groupCode;
        this.isServerSynced = isServerSynced;
        this.isRead = isRead;
    }

    /**
     * Reads one element of the server's "histories" array. A "contents" object is kept as its
     * JSON string.
     */
    public static ActionHistory fromJSONObject(JSONObject json, boolean isServerSynced) {
        // Uses the opt getters, so a missing key gives an empty string, 0 or false instead of an
        // exception. For example, an element without campaign_revision_no becomes revision 0, and
        // one without history_id gets an empty id rather than null.
        return new ActionHistory(json.optString("history_id"),
                json.optString("action_type"),
                json.optLong("timestamp"),
                json.optString("step_id"),
                json.optString("cycle_time"),
                json.optString("contents"),
                json.optInt("campaign_revision_no"),
                json.optString("campaign_id"),
                json.optString("group_code"),
                isServerSynced,
                json.optBoolean("is_read"));
    }

    public String getHistoryId() {
        return historyId;
    }

    public String getActionType() {
        return actionType;
    }

    /** Milliseconds since the epoch. */
    public long getTimestamp() {
        return timestamp;
    }

    public String getStepId() {
        return stepId;
    }

    public String getCycleTime() {
        return cycleTime;
    }

    public String getContents() {
        return contents;
    }

    public int getCampaignRevisionNo() {
        return campaignRevisionNo;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public boolean isServerSynced() {
        return isServerSynced;
    }

    public boolean isRead() {
        return isRead;
    }
}
