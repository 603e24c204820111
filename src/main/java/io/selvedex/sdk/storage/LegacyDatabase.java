/*
 * Reads data left by an older SDK storage format from the SQLite file "abrix.v2.sql" so it can be
 * moved into newer storage. The constructor opens the file once and keeps the handle in a shared
 * field; every public method checks it for null first and does nothing useful if opening failed.
 * Events come from the "events" table and are rewritten by sanitizeEvent, which uses decodeKey to
 * turn suffixed strings into the "type:value" form. Single values come from "string_store". When
 * migration is finished, deleteLegacyTables drops both tables and checks that they are gone.
 */
package io.selvedex.sdk.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.event.LegacyEvent;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegacyDatabase extends SQLiteOpenHelper implements LegacyDataSource {
    /**
     * Stays null when the constructor could not open the file; every method below treats null as
     * "no legacy data".
     */
    public SQLiteDatabase database;

    public LegacyDatabase(Context context) {
        // Version 1 with empty onCreate, onUpgrade and onDowngrade hooks, so opening this file
        // never creates or changes any schema. A brand-new file simply has no legacy tables.
        super(context, "abrix.v2.sql", null, 1);
        try {
            // Any failure here is logged and swallowed, so constructing this object never throws.
            database = getReadableDatabase();
        } catch (Exception e) {
            database = null;
            AbxLog.e(e, true);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // Turns a legacy value with a type suffix (_s, _l, _d, _b) into the "type:value" form
    public final String decodeKey(String key) {
        // Drops the last two characters; a key shorter than that has no suffix. For example,
        // "abc_l" becomes "long:abc". A key with no known suffix is returned unchanged.
        String withoutSuffix = key.length() < 2 ? key : key.substring(0, key.length() - 2);

        if (key.endsWith("_s")) {
            key = "string:" + withoutSuffix;
        } else if (key.endsWith("_l")) {
            key = "long:" + withoutSuffix;
        } else if (key.endsWith("_d")) {
            key = "double:" + withoutSuffix;
        } else if (key.endsWith("_b")) {
            key = "boolean:" + withoutSuffix;
        }

        return key;
    }

    @Override
    public LegacyEvent loadEvents() {
        // Returned even on failure, so the caller always gets a LegacyEvent, possibly empty.
        ConcurrentLinkedQueue<EventModel> eventList = new ConcurrentLinkedQueue<>();

        if (database == null) {
            return new LegacyEvent(eventList);
        }

        try {
            // Rows are read in ascending id order, so events keep the order in which they were
            // stored.
            try (Cursor cursor = database.query("events", new String[] { "id", "data" }, null, null, null, null,
                    "id ASC", null)) {
                while (cursor.moveToNext()) {
                    String data = cursor.getString(1);
                    if (CommonUtils.isNullOrEmpty(data)) {
                        continue;
                    }

                    // A single bad row throws and ends the whole loop, but events already offered
                    // stay in the queue and are still returned below.
                    eventList.offer(EventModel.fromJson(sanitizeEvent(new JSONObject(data))));
                }
            }
        } catch (JSONException e) {
            AbxLog.e(e, true);
        } catch (SQLiteException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", "events", e.getMessage()), true);
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("getValue from %s failed: %s", "events", e.getMessage()), true);
        } catch (RuntimeException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", "events", e.getMessage()), true);
        }

        return new LegacyEvent(eventList);
    }

    @Override
    public String get(String key) {
        // Stays null when the database is unavailable, the key has no row, or the query fails.
        String ret = null;

        if (database == null) {
            return ret;
        }

        try {
            try (Cursor cursor = database.query("string_store", new String[] { "key", "value" }, "key = ?",
                    new String[] { key }, null, null, null, null)) {
                // Only the first matching row's value column is used.
                if (cursor.moveToFirst()) {
                    ret = cursor.getString(1);
                }
            }
        } catch (SQLiteException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", "string_store", e.getMessage()), true);
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("getValue from %s failed: %s", "string_store", e.getMessage()), true);
        } catch (RuntimeException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", "string_store", e.getMessage()), true);
        }

        return ret;
    }

    @Override
    public boolean hasLegacyTables() {
        if (database == null) {
            return false;
        }

        boolean ret = false;
        // Failures from these queries are not caught here and reach the caller.
        try (Cursor stringStoreCursor = database
                .rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'string_store'", null)) {
            try (Cursor eventsCursor = database
                    .rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'events'", null)) {
                if (stringStoreCursor == null || eventsCursor == null) {
                    return false;
                }
                // True if either table exists, so a half-deleted legacy store still counts as
                // present.
                if (stringStoreCursor.getCount() > 0 || eventsCursor.getCount() > 0) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Builds a new object rather than changing the input. On a JSONException, the keys copied
     * before the error are kept and the partial object is returned.
     */
    public final JSONObject sanitizeEvent(JSONObject event) {
        JSONObject sanitized = new JSONObject();

        try {
            Iterator<String> keys = event.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                // These three keys hold nested objects that are sanitized recursively. Any other
                // value under them, such as a string or a number, becomes JSON null.
                if (key.equals("param") || key.equals("user_properties") || key.equals("location")) {
                    if (event.optJSONObject(key) != null) {
                        sanitized.put(key, sanitizeEvent(event.optJSONObject(key)));
                    } else {
                        sanitized.put(key, JSONObject.NULL);
                    }
                } else if (key.equals("abx:items")) {
                    // Each array element must be an object; a non-object element throws and stops
                    // sanitizing at that point.
                    JSONArray items = event.getJSONArray(key);
                    JSONArray sanitizedItems = new JSONArray();

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        if (item != null) {
                            sanitizedItems.put(sanitizeEvent(item));
                        }
                    }

                    sanitized.put(key, sanitizedItems);
                } else {
                    Object val = event.get(key);

                    // Only string values are decoded. For example, the value "abc_l" becomes
                    // "long:abc", while numbers and booleans are copied unchanged.
                    if (val instanceof String) {
                        sanitized.put(key, decodeKey((String) val));
                    } else {
                        sanitized.put(key, val);
                    }
                }
            }
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

        return sanitized;
    }

    @Override
    public void deleteLegacyTables() {
        if (database == null) {
            return;
        }

        // Both drops run before the check, and the check queries sqlite_master again to confirm
        // that neither table remains.
        database.execSQL("DROP TABLE IF EXISTS string_store");
        database.execSQL("DROP TABLE IF EXISTS events");

        if (!hasLegacyTables()) {
            AbxLog.d("V1 Database is deleted!", true);
        } else {
            AbxLog.e("V1 Database is not deleted!", true);
        }
    }
}
