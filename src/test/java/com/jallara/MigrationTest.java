/*
 * Checks that an app updated from the SDK's first storage version has its old SQLite data carried
 * over when MainActivity first starts. V1App writes the old database before the SDK starts. The
 * test then watches the bulk event uploads on TestServer and reads settings back through the
 * facade. The migrated events must go out before the open event, and the old tables must be gone
 * afterwards.
 */
package com.jallara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.selvedex.sdk.configuration.AbxFacade;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MigrationTest.V1App.class)
public class MigrationTest {

    /**
     * The app updated from the SDK's first version: its database (file, tables and columns as
     * storage.LegacyDatabase reads them) is there before the app starts.
     */
    public static class V1App extends TestApp {
        @Override
        public void onCreate() {
            // Written before super.onCreate so the database already exists when the SDK starts;
            // try-with-resources closes it before that happens.
            try (SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("abrix.v2.sql"), null)) {
                v1.setVersion(1);
                v1.execSQL("CREATE TABLE string_store (key TEXT PRIMARY KEY, value TEXT)");
                // Each event row holds a whole event as one JSON string in data.
                v1.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
                String[][] values = {
                        {"abx_generated_device_id", "v1-adid-7f3a"}, {"uuid", "v1-uuid-7f3a"},
                        {"last_firstopen_id", "v1-first-open"}, {"registration_id", "v1-push-token"},
                        {"push_enable", "true"}, {"push_enable_os", "true"},
                        {"abx:userProfile", "{\"user_id\":\"v1-user\",\"tier\":\"gold\"}"}, {"user_snapshot_id", "v1-snapshot"}};
                // Device ids, push token, push flags, user profile and snapshot id go in as plain
                // key/value rows.
                for (String[] value : values) {
                    ContentValues row = new ContentValues();
                    row.put("key", value[0]);
                    row.put("value", value[1]);
                    v1.insert("string_store", null, row);
                }
                // v1 kept typed values with a type suffix: "red_s" is the string "red".
                ContentValues sized = new ContentValues();
                // An untyped param value; the test expects "size":"M" to be uploaded unchanged.
                sized.put("data", "{\"event_id\":\"v1-event-0\",\"group\":\"custom\",\"event_name\":\"v1_size\",\"param\":{\"size\":\"M\"}}");
                v1.insert("events", null, sized);
                ContentValues event = new ContentValues();
                event.put("data", "{\"event_id\":\"v1-event-1\",\"prev_id\":null,\"group\":\"custom\",\"event_name\":\"v1_purchase\","
                        + "\"param\":{\"color\":\"red_s\"},\"event_datetime\":\"2024-01-02 03:04:05\",\"session_order_no\":3,\"event_order_no\":7}");
                v1.insert("events", null, event);
            }
            super.onCreate();
        }
    }

    private static AbxFacade facade() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).facade;
    }

    @Test
    public void v1StorageIsMigratedOnFirstOpenWhichCountsAsBasicOpen() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup().pause();

        // Waits for the open event sent with the migrated device id rather than a newly generated
        // one.
        String open = TestServer.await("POST /api/v6/event/bulk/", "\"adid\":\"v1-adid-7f3a\"", "\"basic_open\"");
        String v1 = TestServer.await("POST /api/v6/event/bulk/", "\"v1-event-1\"");
        assertTrue(v1, v1.contains("\"event_name\":\"v1_purchase\"") && v1.contains("\"color\":\"string:red\""));
        assertTrue(v1, v1.contains("\"v1-event-0\"") && v1.contains("\"size\":\"M\""));
        // The migrated events are uploaded in an earlier request than the open event.
        assertTrue(TestServer.requests.indexOf(v1) < TestServer.requests.indexOf(open));
        // With the first-open id migrated, this start is logged as basic_open and not as
        // first_open.
        assertFalse(open, open.contains("first_open"));

        AbxFacade facade = facade();
        assertTrue(facade.getPushEnable() && facade.getOsPushEnable());
        assertEquals("v1-push-token", facade.getRegistrationID());
        // The profile's user_id comes back typed, with the same string: prefix that the migrated
        // "red_s" value gets.
        assertEquals("string:v1-user", facade.getCurrentUserPropertyModel().properties.get("user_id"));

        Context context = RuntimeEnvironment.getApplication();
        // The database file still opens, but neither old table is left in it.
        try (SQLiteDatabase v1Database = SQLiteDatabase.openDatabase(context.getDatabasePath("abrix.v2.sql").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor tables = v1Database.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('string_store', 'events')", null)) {
            assertEquals(0, tables.getCount());
        }
    }
}
