/*
 * Opens the action history database for the DAO. It inserts rows, replacing any row with the same
 * HistoryId, and reads pages newest first. It also marks local rows as synced up to the server's
 * last timestamp, and deletes single rows. Each query binds its values through "?" placeholders.
 * Cursors close in try-with-resources and are mapped to ActionHistory in the order of COLUMNS.
 */
package io.selvedex.sdk.k;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import io.selvedex.sdk.domain.model.ActionHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ActionHistory table. Its schema is the one RepositoryImpl.handleRestartResult recreates
 * after a delete. Timestamps are milliseconds since the epoch; IsServerSynced marks rows the
 * server knows.
 */
public class ActionHistoryDatabase extends SQLiteOpenHelper {

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS ActionHistory (HistoryId TEXT UNIQUE, ActionType TEXT ,TimeStamp INT, StepId TEXT, CycleTime TEXT, Contents TEXT, CampaignRevisionNO INT, CampaignId TEXT, GroupCode TEXT, IsServerSynced INT DEFAULT 0, IsRead INT DEFAULT 0)";

    /**
     * readActionHistories reads these columns by index in this order. Index 2 (TimeStamp) is read
     * as a long and index 6 as an int, and indexes 9 and 10 become booleans by comparison with 1.
     */
    private static final String[] COLUMNS = {"HistoryId", "ActionType", "TimeStamp", "StepId", "CycleTime", "Contents",
            "CampaignRevisionNO", "CampaignId", "GroupCode", "IsServerSynced", "IsRead"};

    public ActionHistoryDatabase(Context context) {
        // onUpgrade does nothing, so raising this version would leave an existing table unchanged.
        super(context, "action_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /** The newest timestamp among the synced rows, or 0 when there is none. */
    public long getLastServerTimeStamp() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT MAX(TimeStamp) FROM ActionHistory WHERE IsServerSynced = ?", new String[]{"1"})) {
            // An aggregate query returns one row even when no row is synced; MAX is then SQL NULL.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    /**
     * Marks the local rows up to the server's last timestamp as synced: the server's list already
     * covers them, so clearing the synced rows removes them as well.
     */
    public void applyServerTimeStamp(long lastServerTimeStamp) {
        ContentValues values = new ContentValues();
        values.put("IsServerSynced", 1);
        // Only unsynced rows at or before the given time change. For example, with 5000, local
        // rows at 4000 and 5000 become synced, while a row at 6000 stays local.
        getWritableDatabase().update("ActionHistory", values, "IsServerSynced = ? AND TimeStamp <= ?",
                new String[]{"0", String.valueOf(lastServerTimeStamp)});
    }

    /**
     * One page, newest first. The page is counted from 0. An empty or null group code list reads
     * every group.
     */
    public List<ActionHistory> getActionHistories(int page, int pageSize, List<String> actionGroupCodeList) {
        String selection = null;
        String[] selectionArgs = null;
        if (actionGroupCodeList != null && !actionGroupCodeList.isEmpty()) {
            // Builds one placeholder per group code and binds the codes as arguments.
            selection = "GroupCode IN (" + placeholders(actionGroupCodeList.size()) + ")";
            selectionArgs = actionGroupCodeList.toArray(new String[0]);
        }
        try (Cursor cursor = getReadableDatabase().query("ActionHistory", COLUMNS, selection, selectionArgs,
                null, null, "TimeStamp DESC", page * pageSize + "," + pageSize)) {
            return readActionHistories(cursor);
        }
    }

    /** The rows with the given history ids, newest first. */
    public List<ActionHistory> getActionHistoriesByIds(List<String> historyIds) {
        try (Cursor cursor = getReadableDatabase().query("ActionHistory", COLUMNS,
                "HistoryId IN (" + placeholders(historyIds.size()) + ")", historyIds.toArray(new String[0]),
                null, null, "TimeStamp DESC")) {
            return readActionHistories(cursor);
        }
    }

    public void deleteActionHistory(String historyId, long timestamp) {
        // The id and the timestamp must both match. If a row was replaced with a different
        // timestamp, a call that still carries the old timestamp deletes nothing.
        getWritableDatabase().delete("ActionHistory", "HistoryId = ? AND TimeStamp = ?",
                new String[]{historyId, String.valueOf(timestamp)});
    }

    /** A row with the same HistoryId is replaced. */
    public void insertActionHistory(String historyId, String actionType, String contents, long timestamp,
                                    String campaignId, int campaignRevisionNo, String stepId, String cycleTime,
                                    String groupCode, boolean isServerSynced, boolean isRead) {
        ContentValues values = new ContentValues();
        values.put("HistoryId", historyId);
        values.put("ActionType", actionType);
        values.put("TimeStamp", timestamp);
        values.put("StepId", stepId);
        values.put("CycleTime", cycleTime);
        values.put("Contents", contents);
        values.put("CampaignRevisionNO", campaignRevisionNo);
        values.put("CampaignId", campaignId);
        values.put("GroupCode", groupCode);
        values.put("IsServerSynced", isServerSynced ? 1 : 0);
        values.put("IsRead", isRead ? 1 : 0);
        // The replace depends on the UNIQUE HistoryId. The old row is deleted and the new one
        // inserted, so every column, IsRead included, takes the new value. Rows with a null
        // HistoryId never conflict with one another.
        getWritableDatabase().insertWithOnConflict("ActionHistory", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static String placeholders(int count) {
        // For example, a count of 3 gives "?,?,?".
        return TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    private static List<ActionHistory> readActionHistories(Cursor cursor) {
        List<ActionHistory> actionHistories = new ArrayList<>();
        // The cursor starts before the first row, so the loop reads every row in the query's
        // order.
        while (cursor.moveToNext()) {
            actionHistories.add(new ActionHistory(cursor.getString(0), cursor.getString(1), cursor.getLong(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6),
                    cursor.getString(7), cursor.getString(8), cursor.getInt(9) == 1, cursor.getInt(10) == 1));
        }
        return actionHistories;
    }
}
