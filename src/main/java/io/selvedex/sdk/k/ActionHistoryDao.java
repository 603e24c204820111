package io.selvedex.sdk.k;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.l.DataRegistry;

import org.json.JSONArray;

/**
 * The local store of action histories: the server's histories (synced) and the pushes received
 * here (not synced).
 */
public class ActionHistoryDao {

    public Context context;
    public ActionHistoryDatabase database;

    public ActionHistoryDao(Context context, DataRegistry dataRegistry) {
        this.context = context;
        this.database = new ActionHistoryDatabase(context);
    }

    /**
     * Stores the server's histories as synced rows. A failure is only logged; the rows stored
     * before it stay.
     */
    public void saveActionHistories(JSONArray histories) {
        try {
            for (int i = 0; i < histories.length(); ++i) {
                ActionHistory actionHistory = ActionHistory.fromJSONObject(histories.getJSONObject(i), true);
                // Rows are stored as synced, so deleteAllActionHistoryInLocalDB clears them later.
                // A row with an existing HistoryId is replaced.
                database.insertActionHistory(actionHistory.getHistoryId(), actionHistory.getActionType(),
                        actionHistory.getContents(), actionHistory.getTimestamp(), actionHistory.getCampaignId(),
                        actionHistory.getCampaignRevisionNo(), actionHistory.getStepId(), actionHistory.getCycleTime(),
                        actionHistory.getGroupCode(), true, actionHistory.isRead());
            }
        } catch (Exception e) {
            // The first entry that fails ends the loop, so the entries after it are not stored.
            AbxLog.e(e, true);
        }
    }

    /** Deletes the synced rows; the pushes not yet synced stay. */
    public Result<Empty> deleteAllActionHistoryInLocalDB() {
        try {
            AbxLog.d("deleteAllActionHistoryInLocalDB: Deleted row count = "
                    + database.getWritableDatabase().delete("ActionHistory", "IsServerSynced = ?", new String[]{"1"}), true);
            return Success.empty();
        } catch (Exception e) {
            // Any failure, including opening the database, is returned as this error instead of
            // thrown.
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }
}
